package org.m4m;

import org.m4m.domain.Resolution;

/**
 * Stand-in for m4m's video format (m4m, a video transcoder, isn't served and needs the device's
 * codecs): a mime type and frame size.
 */
public class VideoFormat {

    private final String mimeType;
    private final Resolution frameSize;

    protected VideoFormat(String mimeType, int width, int height) {
        this.mimeType = mimeType;
        this.frameSize = new Resolution(width, height);
    }

    public Resolution getVideoFrameSize() {
        return frameSize;
    }
}
