/*
 * The track choice of a finished download, kept in a small JSON file next to the downloaded
 * manifest so that playback of the download selects the same tracks: the video qualities and
 * the audio and subtitle tracks by their indices in the original manifest, and the side-loaded
 * subtitle tracks the download carries. write stores it when the manifest is saved; load reads it
 * for a content URL and gives an empty info (all fields null) for anything that is not a local
 * file with such a record.
 */
package com.branovex.android.downloader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.TrackIndexOverride;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.logutils.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class DownloadInfo {

    private static final String TAG = "DownloadInfo";
    private static final String SUFFIX = ".downloadinfo";

    private static final String KEY_VIDEO = "video";
    private static final String KEY_AUDIO = "audio";
    private static final String KEY_SUBTITLES = "subtitles";
    private static final String KEY_SIDELOADED = "sideloaded";
    private static final String KEY_GROUP = "group";
    private static final String KEY_TRACK = "track";

    /**
     * Indices of the downloaded video qualities in the original manifest, or null if not known.
     */
    @Nullable
    public final int[] videoTracks;

    @Nullable
    private final List<TrackIndexOverride> audioTracks;
    @Nullable
    private final List<TrackIndexOverride> subtitleTracks;
    @Nullable
    private final List<Track> sideloadedTracks;

    private DownloadInfo(@Nullable int[] videoTracks,
                         @Nullable List<TrackIndexOverride> audioTracks,
                         @Nullable List<TrackIndexOverride> subtitleTracks,
                         @Nullable List<Track> sideloadedTracks) {
        this.videoTracks = videoTracks;
        this.audioTracks = audioTracks;
        this.subtitleTracks = subtitleTracks;
        this.sideloadedTracks = sideloadedTracks;
    }

    /**
     * @return The downloaded audio tracks, or null if not known.
     */
    @Nullable
    public List<TrackIndexOverride> getAudioTracks() {
        return audioTracks;
    }

    /**
     * @return The downloaded subtitle tracks of the manifest, or null if not known.
     */
    @Nullable
    public List<TrackIndexOverride> getSubtitleTracks() {
        return subtitleTracks;
    }

    /**
     * @return The side-loaded subtitle tracks of the download, or null if there are none.
     */
    @Nullable
    public List<Track> getSideloadedTracks() {
        return sideloadedTracks;
    }

    /**
     * Reads the record stored for the given content URL.
     *
     * @param contentUrl The URL or path of the played manifest.
     * @return The record, or an empty one if there is none.
     */
    @NonNull
    public static DownloadInfo load(@Nullable String contentUrl) {
        File file = infoFile(contentUrl);
        if (file == null || !file.isFile()) {
            return new DownloadInfo(null, null, null, null);
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int r = in.read(data, read, data.length - read);
                if (r < 0) {
                    break;
                }
                read += r;
            }
            JSONObject json = new JSONObject(new String(data, 0, read, StandardCharsets.UTF_8));
            return new DownloadInfo(
                    readInts(json.optJSONArray(KEY_VIDEO)),
                    readOverrides(json.optJSONArray(KEY_AUDIO)),
                    readOverrides(json.optJSONArray(KEY_SUBTITLES)),
                    readSideloaded(json.optJSONArray(KEY_SIDELOADED)));
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to read download info " + file + ": " + e.getMessage());
            return new DownloadInfo(null, null, null, null);
        }
    }

    /**
     * Stores the record for the manifest at {@code manifestPath}, replacing an older one.
     *
     * @param manifestPath      Path (or file URL) of the downloaded manifest.
     * @param videoTracks       Indices of the downloaded video qualities, may be null.
     * @param audioTracks       The downloaded audio tracks, may be null.
     * @param subtitleTracks    The downloaded subtitle tracks of the manifest, may be null.
     * @param allSubtitleTracks All subtitle tracks of the download; the side-loaded ones among
     *                          them are stored. May be null.
     */
    public static void write(@NonNull String manifestPath,
                             @Nullable int[] videoTracks,
                             @Nullable Track[] audioTracks,
                             @Nullable Track[] subtitleTracks,
                             @Nullable SubtitleTrack[] allSubtitleTracks) {
        File file = infoFile(manifestPath);
        if (file == null) {
            Log.w(TAG, "Not a local manifest, download info not stored: " + manifestPath);
            return;
        }
        try {
            JSONObject json = new JSONObject();
            if (videoTracks != null) {
                JSONArray array = new JSONArray();
                for (int index : videoTracks) {
                    array.put(index);
                }
                json.put(KEY_VIDEO, array);
            }
            if (audioTracks != null) {
                json.put(KEY_AUDIO, writeOverrides(audioTracks));
            }
            if (subtitleTracks != null) {
                json.put(KEY_SUBTITLES, writeOverrides(subtitleTracks));
            }
            if (allSubtitleTracks != null) {
                JSONArray array = new JSONArray();
                for (SubtitleTrack track : allSubtitleTracks) {
                    if (track != null && track.getSideloaded()) {
                        JSONObject entry = new JSONObject();
                        entry.putOpt("id", track.getId());
                        entry.putOpt("url", track.getUrl());
                        entry.putOpt("mimeType", track.getMimeType());
                        entry.putOpt("language", track.getLanguage());
                        entry.putOpt("name", track.getName());
                        entry.put("trackIndex", track.getTrackIndex());
                        array.put(entry);
                    }
                }
                if (array.length() > 0) {
                    json.put(KEY_SIDELOADED, array);
                }
            }
            File tmp = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot rename " + tmp + " to " + file);
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Unable to write download info " + file + ": " + e.getMessage());
        }
    }

    /**
     * The record lives beside the manifest file; URLs other than local files have none.
     */
    @Nullable
    private static File infoFile(@Nullable String manifest) {
        if (manifest == null || manifest.isEmpty()) {
            return null;
        }
        String path;
        Uri uri = Uri.parse(manifest);
        String scheme = uri.getScheme();
        if (scheme == null) {
            path = manifest;
        } else if ("file".equalsIgnoreCase(scheme)) {
            path = uri.getPath();
        } else {
            return null;
        }
        return path == null || path.isEmpty() ? null : new File(path + SUFFIX);
    }

    @NonNull
    private static JSONArray writeOverrides(@NonNull Track[] tracks) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            if (track != null) {
                JSONObject entry = new JSONObject();
                entry.put(KEY_GROUP, track.getOriginalGroupIndex());
                entry.put(KEY_TRACK, track.getOriginalTrackIndex());
                array.put(entry);
            }
        }
        return array;
    }

    @Nullable
    private static int[] readInts(@Nullable JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getInt(i);
        }
        return values;
    }

    @Nullable
    private static List<TrackIndexOverride> readOverrides(@Nullable JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<TrackIndexOverride> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            list.add(new TrackIndexOverride(entry.getInt(KEY_GROUP), entry.getInt(KEY_TRACK)));
        }
        return list;
    }

    @Nullable
    private static List<Track> readSideloaded(@Nullable JSONArray array) throws JSONException {
        if (array == null) {
            return null;
        }
        List<Track> list = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            SubtitleTrack track = new SubtitleTrack();
            track.setId(optString(entry, "id"));
            track.setUrl(optString(entry, "url"));
            track.setMimeType(optString(entry, "mimeType"));
            track.setLanguage(optString(entry, "language"));
            track.setName(optString(entry, "name"));
            track.setTrackIndex(entry.optInt("trackIndex", -1));
            track.setSideloaded(true);
            list.add(track);
        }
        return list;
    }

    @Nullable
    private static String optString(@NonNull JSONObject entry, @NonNull String key) {
        return entry.isNull(key) ? null : entry.optString(key, null);
    }
}
