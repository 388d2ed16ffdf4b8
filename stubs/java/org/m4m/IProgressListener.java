package org.m4m;

/**
 * Stand-in for m4m's progress callbacks (m4m, a video transcoder, isn't served and needs the
 * device's codecs); MediaComposer calls them from its copying thread.
 */
public interface IProgressListener {

    void onMediaStart();

    void onMediaProgress(float progress);

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
