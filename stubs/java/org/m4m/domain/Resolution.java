package org.m4m.domain;

/**
 * Stand-in for m4m's frame size (m4m, a video transcoder, isn't served and needs the device's
 * codecs).
 */
public class Resolution {

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }
}
