package org.m4m;

import org.m4m.android.AndroidMediaObjectFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for m4m's transcoder (m4m isn't served and needs the device's codecs): there being no
 * encoder, start() copies the source file to the target file unchanged on a background thread
 * and reports onMediaStart, onMediaProgress (up to 1) and onMediaDone, or onError if the copy
 * fails. The target formats and rotation are accepted and ignored.
 */
public class MediaComposer {

    private final IProgressListener listener;
    private Uri sourceFile;
    private String targetFile;

    public MediaComposer(AndroidMediaObjectFactory factory, IProgressListener listener) {
        this.listener = listener;
    }

    public void addSourceFile(Uri uri) {
        this.sourceFile = uri;
    }

    public void setTargetFile(String path, int rotation) {
        this.targetFile = path;
    }

    public void setTargetVideoFormat(VideoFormat format) {
    }

    public void setTargetAudioFormat(AudioFormat format) {
    }

    public void start() {
        new Thread("MediaComposer copy") {
            public void run() {
                copy();
            }
        }.start();
    }

    /**
     * Only reports onMediaStop: a copy cut short would be useless, so it runs to its end and still
     * reports onMediaDone or onError.
     */
    public void stop() {
        listener.onMediaStop();
    }

    private void copy() {
        listener.onMediaStart();
        try {
            File source = new File(sourceFile.getString());
            long total = source.length();
            long copied = 0;
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(targetFile);
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        copied += read;
                        if (copied < total) {
                            listener.onMediaProgress((float) copied / total);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            listener.onError(e);
            return;
        }
        listener.onMediaProgress(1f);
        listener.onMediaDone();
    }
}
