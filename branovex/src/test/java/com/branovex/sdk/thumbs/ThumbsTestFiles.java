/*
 * Builds test inputs for the thumbnail tests: two DASH manifests that differ only in whether they
 * carry an image track, blank PNG images of a chosen size, and BIF files assembled in memory from
 * those images. The manifests are constant strings, and the two byte-building methods are
 * independent static helpers that tests can combine, e.g. by passing png outputs to bif.
 */
package com.branovex.sdk.thumbs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;

/** Image files for the thumbnail tests: plain PNGs and a BIF file holding them. */
public final class ThumbsTestFiles {

    /** A DASH stream of 30 s with a thumbnail track of 10 s tiles, each image a 2x1 grid. */
    static final String MPD_WITH_TILES = "<?xml version=\"1.0\"?>"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT30S\" minBufferTime=\"PT1S\">"
            + "<Period><AdaptationSet mimeType=\"video/mp4\">"
            + "<SegmentTemplate media=\"v$Number$.m4s\" initialization=\"init.mp4\" duration=\"2\" timescale=\"1\"/>"
            + "<Representation id=\"v1\" codecs=\"avc1.4d401f\" bandwidth=\"500000\" width=\"640\" height=\"360\"/>"
            + "</AdaptationSet>"
            + "<AdaptationSet contentType=\"image\" mimeType=\"image/jpeg\">"
            + "<SegmentTemplate media=\"tile$Number$.jpg\" duration=\"10\" timescale=\"1\" startNumber=\"1\"/>"
            + "<Representation id=\"thumbs\" bandwidth=\"10000\" width=\"80\" height=\"20\">"
            + "<EssentialProperty schemeIdUri=\"http://dashif.org/thumbnail_tile\" value=\"2x1\"/>"
            + "</Representation></AdaptationSet></Period></MPD>";

    /** The same stream without a thumbnail track. */
    static final String MPD = MPD_WITH_TILES.replaceAll("<AdaptationSet contentType=\"image\".*</AdaptationSet>", "");

    private ThumbsTestFiles() {
    }

    /**
     * The image is a blank RGB buffer, so only its width and height differ between calls; an
     * IOException from ImageIO is turned into an AssertionError so callers need not declare it.
     */
    public static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A BIF file (magic, version, count, multiplier 1, index of ms/offset pairs, images). */
    public static byte[] bif(long[] timesMs, byte[]... images) {
        // The index holds one 8-byte entry per image plus one closing entry, after the fixed
        // 64-byte header; for two images that is 64 + 3 * 8 = 88 bytes before the first image.
        int headerSize = 64 + (images.length + 1) * 8;
        int size = headerSize;
        for (byte[] image : images) {
            size += image.length;
        }
        // The magic is written big-endian before the byte order switches, and the switch only
        // affects the writes after it, so every later header and index field is little-endian.
        ByteBuffer bif = ByteBuffer.allocate(size).putLong(0x894249460D0A1A0AL).order(ByteOrder.LITTLE_ENDIAN);
        // Version 0, the image count and the multiplier are written, then position(64) skips the
        // rest of the header so the index starts at a fixed offset whatever the field count.
        bif.putInt(0).putInt(images.length).putInt(1).position(64);
        int offset = headerSize;
        for (int i = 0; i < images.length; i++) {
            // timesMs must hold at least as many entries as there are images; each time is cut to
            // an int, and each offset is the running sum of the header and earlier image sizes.
            bif.putInt((int) timesMs[i]).putInt(offset);
            offset += images[i].length;
        }
        // The closing entry pairs -1 with the end of the last image, which equals the buffer size,
        // so a reader can take each image's length as the next entry's offset minus its own.
        bif.putInt(-1).putInt(offset);
        for (byte[] image : images) {
            bif.put(image);
        }
        return bif.array();
    }
}
