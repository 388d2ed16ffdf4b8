package it.fenmero.fenmero.helpers;

// Tipi di media supportati
public class CameraMediaType {
    /**
     * Compared case-insensitively against a media's type during export.
     */
    public static String IMAGE = "Image";
    public static String VIDEO = "Video";
}
