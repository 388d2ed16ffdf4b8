package org.m4m.android;

import android.content.Context;

/**
 * Stand-in for m4m's Android factory (m4m, a video transcoder, isn't served and needs the
 * device's codecs): it only holds the context it was given.
 */
public class AndroidMediaObjectFactory {

    private final Context context;

    public AndroidMediaObjectFactory(Context context) {
        this.context = context;
    }
}
