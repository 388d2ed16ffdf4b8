package org.m4m.android;

import org.m4m.VideoFormat;

/**
 * Stand-in for m4m's Android video target format (m4m, a video transcoder, isn't served and needs
 * the device's codecs): the settings are kept but nothing encodes with them.
 */
public class VideoFormatAndroid extends VideoFormat {

    private int bitRateInKBytes;
    private int frameRate;
    private int iFrameInterval;

    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(mimeType, width, height);
    }

    public void setVideoBitRateInKBytes(int bitRateInKBytes) {
        this.bitRateInKBytes = bitRateInKBytes;
    }

    public void setVideoFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }
}
