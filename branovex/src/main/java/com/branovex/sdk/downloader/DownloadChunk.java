/*
 * Describes one downloadable piece of media: its source URI, media and chunk type, optional media
 * time range, byte offset and length, plus progress flags that the loading thread updates.
 * Instances come from a plain URL or a player Chunk through the two create factories, and dataSpec
 * builds a request that resumes after the bytes already read. compareTo sets the download order:
 * text tracks first, then by media type, then higher chunk type first, then by byte position.
 * getChunksLca finds the common parent path of the chunk URIs, and getFile uses it to map each URI
 * to a file inside the download folder, rejecting any path that escapes it.
 */
package com.branovex.sdk.downloader;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.utils.FileHelper;
import com.branovex.utils.UriUtils;
import com.branovex.media3.common.C;
import com.branovex.media3.exoplayer.source.chunk.Chunk;
import com.branovex.media3.exoplayer.source.chunk.MediaChunk;
import com.branovex.media3.datasource.DataSpec;

import java.io.File;
import java.io.IOException;

class DownloadChunk implements Comparable<DownloadChunk> {

    final Uri uri;

    final int mediaType;

    final int chunkType;

    // it's from MediaChunk if applicable
    long mediaStartUs, mediaEndUs;

    /**
     * Byte offset in the resource where this chunk starts; both factories set it to 0.
     */
    final long position;

    /**
     * Size in bytes, or -1 when it is not known, as with chunks built from a player Chunk.
     */
    long length;

    /**
     * Bytes already written for this chunk. It is volatile because the loading thread updates it
     * while other threads read it. dataSpec adds it to position, so a restarted load continues
     * where the last one stopped.
     */
    volatile long bytesRead;

    // set when the chunk file already existed and was not downloaded again
    volatile boolean cached;

    volatile boolean started;

    /**
     * Local path of the finished chunk. The loader writes to this path plus ".tmp" and renames the
     * result to this path.
     */
    String file;

    int index;

    int trackIndex = -1;

    @Nullable
    TrackDownload track;

    volatile boolean finished;

    /**
     * When true, the loader also adds bytes to track.bytesRead and reports progress while copying.
     */
    boolean rangeRequest;


    DownloadChunk(@NonNull Uri uri, int mediaType, int chunkType, long mediaStartUs, long mediaEndUs, long position, long length) {
        this.uri = uri;
        this.mediaType = mediaType;
        this.chunkType = chunkType;
        this.mediaStartUs = mediaStartUs;
        this.mediaEndUs = mediaEndUs;
        this.position = position;
        this.length = length;
    }

    @NonNull
    DataSpec dataSpec() {
        // A length of -1 requests everything to the end of the resource. For example, position 0
        // with 1000 bytes already read opens the resource at offset 1000.
        return new DataSpec(uri, position + bytesRead, -1L, null);
    }

    @SuppressLint("SwitchIntDef")
    @Override
    public int compareTo(@NonNull DownloadChunk other) {

        // For example, text against video returns -1 and video against text returns 1. Any other
        // pair is ordered by subtracting their small integer type constants.
        if (mediaType != other.mediaType) {
            switch (mediaType) {
                case C.TRACK_TYPE_TEXT:
                    // subtitles always sort first
                    return -1;

                default:
                    if (other.mediaType == C.TRACK_TYPE_TEXT) {
                        return 1;
                    }
                    return mediaType - other.mediaType;
            }
        }

        // The operands are reversed, so a higher chunk type sorts earlier.
        int typeCompare = other.chunkType - chunkType;
        if (typeCompare != 0) {
            return typeCompare;
        }

        // Explicit comparisons avoid casting a long difference to int, which could overflow and
        // flip the sign.
        if (position < other.position) {
            return -1;

        } else if (position == other.position) {
            return 0;

        } else {
            return 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DownloadChunk that = (DownloadChunk) o;

        if (mediaType != that.mediaType) return false;
        if (chunkType != that.chunkType) return false;
        if (mediaStartUs != that.mediaStartUs) return false;
        if (mediaEndUs != that.mediaEndUs) return false;
        if (position != that.position) return false;
        if (length != that.length) return false;
        if (bytesRead != that.bytesRead) return false;
        return uri.equals(that.uri);
    }

    @Override
    public int hashCode() {
        int result = uri.hashCode();
        result = 31 * result + mediaType;
        result = 31 * result + chunkType;
        // Each 64-bit field is folded to 32 bits by XOR-ing its high and low halves before it is
        // mixed in with the factor 31.
        result = 31 * result + (int) (mediaStartUs ^ (mediaStartUs >>> 32));
        result = 31 * result + (int) (mediaEndUs ^ (mediaEndUs >>> 32));
        result = 31 * result + (int) (position ^ (position >>> 32));
        result = 31 * result + (int) (length ^ (length >>> 32));
        result = 31 * result + (int) (bytesRead ^ (bytesRead >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "DownloadChunk{" +
                "uri=" + uri +
                ", position=" + position +
                ", length=" + length +
                ", mediaType=" + mediaType +
                ", chunkType=" + chunkType +
                '}';
    }

    /**
     * Used for a plain URL whose size is known up front. It has no media time range (-1, -1) and
     * starts at byte 0.
     */
    static DownloadChunk create(@NonNull String uri, int mediaType, int type, long size) {
        return new DownloadChunk(Uri.parse(uri), mediaType, type, -1, -1, 0, size);
    }

    /**
     * The time range is taken only when the chunk is a MediaChunk and is otherwise -1. The length
     * stays -1 because the size is not known yet.
     */
    static DownloadChunk create(int mediaType, Chunk chunk) {

        long mediaStartUs = -1;
        long mediaEndUs = -1;
        if (chunk instanceof MediaChunk) {
            MediaChunk mc = (MediaChunk) chunk;
            mediaStartUs = mc.startTimeUs;
            mediaEndUs = mc.endTimeUs;
        }

        return new DownloadChunk(chunk.dataSpec.uri, mediaType, chunk.type, mediaStartUs, mediaEndUs, 0, -1);
    }

    /**
     * With a null lca the file is named only by the last path segment, which gives a flat layout.
     * Otherwise the FileHelper local path keeps its subfolders, minus the common prefix. For
     * example, lca "/a/b/" and path "/a/b/v/1.ts" give "v/1.ts". An empty lca leaves the path
     * whole.
     */
    static File getFile(DownloadChunk chunk, String downloadFolder, String lca) {

        if (lca == null) {
            return fileInFolder(downloadFolder, chunk.uri.getLastPathSegment());
        } else {

            String localFilePath = FileHelper.convertToLocalFilePath(chunk.uri);
            if (!lca.isEmpty() && localFilePath.startsWith(lca)) {
                localFilePath = localFilePath.substring(lca.length());
            }

            return fileInFolder(downloadFolder, localFilePath);
        }
    }

    private static File fileInFolder(String downloadFolder, String child) {
        // An empty child resolves to the folder itself. Canonical paths resolve ".." and symlinks,
        // so a child such as "../x" fails the prefix check. The trailing separator stops "/dl/xy"
        // from matching a base of "/dl/x".
        File base = new File(downloadFolder, "");
        File file = new File(downloadFolder, child);
        try {
            String basePath = base.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (!file.getCanonicalPath().startsWith(prefix)) {
                throw new IllegalArgumentException("Chunk file is outside the download folder: " + child);
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot resolve chunk file: " + child, e);
        }
        return file;
    }

    /**
     * Returns null for fewer than two chunks, which tells getFile to use last segments. Returns ""
     * when the URIs share no parent, and the loop stops as soon as that happens.
     */
    static String getChunksLca(DownloadChunk[] chunks) {
        if (chunks == null || chunks.length < 2) {
            return null;
        }

        Uri lca = UriUtils.parent(chunks[0].uri);
        for (int i = 1; i < chunks.length; i++) {
            if (lca == null) {
                break;
            }
            lca = UriUtils.getLca(lca, UriUtils.parent(chunks[i].uri));
        }

        return lca != null ? lca.getPath() : "";
    }
}
