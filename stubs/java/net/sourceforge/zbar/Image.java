package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's image, whose native decoder can't load here: a frame whose first
 * width*height bytes are read as grey ("Y800"); any bytes after those (e.g. NV21 chroma) are
 * ignored, as is the format name.
 */
public class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
