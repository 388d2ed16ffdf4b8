package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's scanner settings, whose native decoder can't load here: the setting names
 * passed to ImageScanner.setConfig.
 */
public class Config {

    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
