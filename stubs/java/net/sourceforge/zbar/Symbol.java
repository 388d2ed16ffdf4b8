package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's decoded symbol, whose native decoder can't load here: the text of one code
 * found by ImageScanner.
 */
public class Symbol {

    /** As a symbol type in ImageScanner.setConfig, NONE (0) means every symbology. */
    public static final int NONE = 0;
    public static final int QRCODE = 64;

    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
