package org.m4m;

/**
 * Stand-in for m4m's audio format (m4m, a video transcoder, isn't served and needs the device's
 * codecs): a mime type, sample rate and channel count.
 */
public class AudioFormat {

    private final String mimeType;
    private final int sampleRateInHz;
    private final int channelCount;

    protected AudioFormat(String mimeType, int sampleRateInHz, int channelCount) {
        this.mimeType = mimeType;
        this.sampleRateInHz = sampleRateInHz;
        this.channelCount = channelCount;
    }

    public int getAudioSampleRateInHz() {
        return sampleRateInHz;
    }

    public int getAudioChannelCount() {
        return channelCount;
    }
}
