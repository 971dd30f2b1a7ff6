/*
 * Stand-in for the native common ABR library's Format (com.branovex.abr.gen, built from native
 * code that is not available here): the size and bitrate of one quality.
 */
package com.branovex.abr.gen;

public class Format {

    private int bitrate;
    private int width;
    private int height;

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    int getBitrate() {
        return bitrate;
    }
}
