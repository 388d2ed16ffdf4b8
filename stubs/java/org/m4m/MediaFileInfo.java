package org.m4m;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.m4m.android.AndroidMediaObjectFactory;

import java.io.IOException;

/**
 * Stand-in for m4m's source file info (m4m, a video transcoder, isn't served and needs the
 * device's codecs): the first video and audio tracks are read with android.media.MediaExtractor.
 * Video: width, height and rotation ("rotation-degrees", 0 when absent). Audio: sample rate and
 * channel count. A format is null when the file has no such track.
 */
public class MediaFileInfo {

    private VideoFormat videoFormat;
    private AudioFormat audioFormat;
    private int rotation;

    public MediaFileInfo(AndroidMediaObjectFactory factory) {
    }

    public void setUri(Uri uri) throws IOException {
        videoFormat = null;
        audioFormat = null;
        rotation = 0;
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(uri.getString());
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime == null) {
                    continue;
                }
                if (mime.startsWith("video/") && videoFormat == null) {
                    videoFormat = new VideoFormat(mime, format.getInteger(MediaFormat.KEY_WIDTH),
                            format.getInteger(MediaFormat.KEY_HEIGHT));
                    if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                        rotation = format.getInteger(MediaFormat.KEY_ROTATION);
                    }
                } else if (mime.startsWith("audio/") && audioFormat == null) {
                    audioFormat = new AudioFormat(mime, format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                            format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                }
            }
        } finally {
            extractor.release();
        }
    }

    public VideoFormat getVideoFormat() {
        return videoFormat;
    }

    public AudioFormat getAudioFormat() {
        return audioFormat;
    }

    public int getRotation() {
        return rotation;
    }
}
