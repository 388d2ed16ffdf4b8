package org.m4m;

/**
 * Stand-in for m4m's Uri (m4m, a video transcoder, isn't served and needs the device's codecs):
 * here it only holds a file path.
 */
public class Uri {

    private final String uri;

    public Uri(String uri) {
        this.uri = uri;
    }

    public String getString() {
        return uri;
    }
}
