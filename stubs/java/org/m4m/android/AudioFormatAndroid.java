package org.m4m.android;

import org.m4m.AudioFormat;

/**
 * Stand-in for m4m's Android audio target format (m4m, a video transcoder, isn't served and needs
 * the device's codecs): the settings are kept but nothing encodes with them.
 */
public class AudioFormatAndroid extends AudioFormat {

    private int bitrateInBytes;
    private int profile;

    public AudioFormatAndroid(String mimeType, int sampleRateInHz, int channelCount) {
        super(mimeType, sampleRateInHz, channelCount);
    }

    public void setAudioBitrateInBytes(int bitrateInBytes) {
        this.bitrateInBytes = bitrateInBytes;
    }

    public void setAudioProfile(int profile) {
        this.profile = profile;
    }
}
