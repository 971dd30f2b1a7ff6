/*
 * Fetches a WebVTT thumbnail track through a loader and turns each cue into a ThumbnailEntry
 * holding a start time, an image URI and optional sprite-grid coordinates. loadIndex fetches the
 * bytes and, unless the loader was interrupted, hands them to VttParser. The parser clears the
 * shared index and refills it line by line, alternating between expecting a timing line and
 * expecting a payload line. Relative image paths resolve against the directory of the VTT itself.
 */
package com.branovex.sdk.thumbs;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.PlayerController;
import com.branovex.logutils.Log;
import com.branovex.utils.IOUtils;
import com.branovex.media3.extractor.text.webvtt.WebvttParserUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * It builds an index from a vtt and provides ready-to-display thumbnails using the given loader.
 */
public class VttThumbnailProvider extends AbstractThumbnailProvider {
    private final ThumbnailLoader loader;

    public VttThumbnailProvider(@NonNull ThumbnailLoader.Factory loaderFactory, @Nullable PlayerController playerController, @Nullable LoadingStrategy loadingStrategy, @NonNull Uri sourceUri) {
        super(loaderFactory, playerController, loadingStrategy, sourceUri);
        // One loader is created per provider and reused by every call to loadIndex.
        this.loader = loaderFactory.create();
    }

    @Override
    protected void loadIndex() throws Exception {
        byte[] data = this.loader.load(sourceUri);
        // The flag is checked after the blocking fetch, so an interrupted load leaves the existing
        // index as it was instead of clearing it.
        if (!loaderInterrupted.get()) {
            VttParser vttParser = new VttParser(index, sourceUri);
            vttParser.load(data);
        }
    }

    /**
     * A helper class to parse VTT files.
     */
    private static class VttParser {

        /**
         * Only group 1, the start timestamp, is used; the end time and any trailing cue settings
         * are matched but discarded.
         */
        static final Pattern CUE_HEADER_PATTERN = Pattern.compile("^(\\S+)\\s+-->\\s+(\\S+)(.*)?$");

        // Coordinate values for the thumbnail bitmap
        static final Pattern GRID_COORDINATES_PATTERN = Pattern.compile("^xywh=(\\d+),(\\d+),(\\d+),(\\d+)$");

        private final ThumbnailIndex index;
        private final Uri sourceUri;

        private VttParser(ThumbnailIndex index, Uri sourceUri) {
            this.index = index;
            this.sourceUri = sourceUri;
        }

        void load(byte[] data) throws IOException {
            this.load(new ByteArrayInputStream(data));
        }

        void load(InputStream inputStream) throws IOException {
            // Clearing first makes each load a full replacement, so entries from an earlier load
            // never remain.
            index.clear();
            BufferedReader bin = null;
            try {
                bin = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                readVttHeader(bin);
                ThumbnailEntry currentEntry = null;
                while ((line = bin.readLine()) != null) {
                    if (line.trim().isEmpty()) {
                        // Ignore empty lines
                        continue;
                    }
                    // A non-null entry means a timing line was just read and this line is its
                    // payload. The entry is reset afterwards whether or not the payload parsed.
                    // For example, "00:00:05.000 --> 00:00:10.000" followed by
                    // "t.jpg#xywh=0,0,160,90" yields an entry at 5000000 us with a 160x90 region
                    // at 0,0. A line that fails the timing match leaves the entry null, so a cue
                    // identifier line is simply skipped.
                    if (currentEntry != null) {
                        // if we already had our time line, then this line should be the thumb or coordinate
                        currentEntry = readVttCueLine(line, currentEntry);
                        if (currentEntry != null) {
                            index.add(currentEntry);
                        }
                        currentEntry = null;
                    } else {
                        currentEntry = readVttTimeLine(line);
                    }
                }
            } finally {
                IOUtils.closeQuietly(bin);
            }
        }

        @Nullable
        private ThumbnailEntry readVttTimeLine(String line) {
            Matcher cueHeaderMatcher = CUE_HEADER_PATTERN.matcher(line);
            if (cueHeaderMatcher.matches()) {
                try {
                    long startTimeUs = WebvttParserUtil.parseTimestampUs(cueHeaderMatcher.group(1));
                    ThumbnailEntry thumbnailEntry = new ThumbnailEntry();
                    thumbnailEntry.timestampUs = startTimeUs;
                    return thumbnailEntry;
                } catch (NumberFormatException e) {
                    Log.w("MediaCodecInfo", "Skipping cue with bad header: " + cueHeaderMatcher.group());
                }
            }
            return null;
        }

        @Nullable
        private ThumbnailEntry readVttCueLine(String line, ThumbnailEntry currentEntry) {
            String id = line.trim();
            // Requiring the '#' past position 0 means a leading '#' is kept as part of the path. A
            // fragment that is not in xywh form leaves the coordinates unset, but the entry is
            // still kept.
            if (id.indexOf("#") > 0) {
                String[] split = id.split("#");
                // Trailing empty strings are dropped by split, so "t.jpg#" yields one part and is
                // rejected along with "a#b#c".
                if (split.length != 2) {
                    Log.w("MediaCodecInfo", "Multiple anchors found, skipping " + line);
                    return null;
                }
                id = split[0];
                Matcher gridMatcher = GRID_COORDINATES_PATTERN.matcher(split[1]);
                if (gridMatcher.matches()) {
                    try {
                        currentEntry.x = Integer.parseInt(gridMatcher.group(1));
                        currentEntry.y = Integer.parseInt(gridMatcher.group(2));
                        currentEntry.w = Integer.parseInt(gridMatcher.group(3));
                        currentEntry.h = Integer.parseInt(gridMatcher.group(4));
                    } catch (NumberFormatException e) {
                        Log.w("MediaCodecInfo", "Unable to parse grid coordinates, skipping " + line);
                        return null;
                    }
                }
            }
            currentEntry.imageUri = getEntryUri(id);
            return currentEntry;
        }

        @NonNull
        private Uri getEntryUri(String url) {
            Uri uri = null;
            if (url.startsWith("http://") || url.startsWith("https://")) {
                uri = Uri.parse(url);
            } else {
                String vttUrl = sourceUri.toString();
                // Everything after the last '/' is removed, so a source ending in "/v/thumbs.vtt"
                // with payload "img/1.jpg" resolves to "/v/img/1.jpg"; the payload is appended
                // without further encoding.
                String vttBaseUrl = vttUrl.substring(0, vttUrl.lastIndexOf('/'));
                uri = Uri.parse(vttBaseUrl).buildUpon().appendEncodedPath(url).build();
            }
            return uri;
        }

        private void readVttHeader(BufferedReader bin) throws IOException {
            String firstLine = bin.readLine();
            // A leading byte-order mark is stripped so it does not break the header match.
            if (firstLine != null && firstLine.startsWith("\uFEFF")) {
                firstLine = firstLine.substring(1);
            }
            // Only "WEBVTT" alone or followed by a space or tab is accepted; anything else aborts
            // the whole load.
            if (firstLine == null || !(firstLine.equals("WEBVTT") || firstLine.startsWith("WEBVTT ") || firstLine.startsWith("WEBVTT\t"))) {
                throw new IOException("Expected WEBVTT header. Got " + firstLine);
            }
        }
    }

}
