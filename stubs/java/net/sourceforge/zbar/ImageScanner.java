package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ZBar's scanner, whose native decoder can't load here: QR codes are decoded with
 * ZXing instead. Only QR codes can be switched on; the density settings are accepted and ignored.
 */
public class ImageScanner {

    private boolean qrEnabled = true;
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
    }

    /**
     * With Config.ENABLE, switches QR codes on (value != 0) or off for symbol QRCODE or NONE
     * (every symbology). Other settings and symbologies are ignored.
     */
    public void setConfig(int symbol, int config, int value) {
        if (config == Config.ENABLE && (symbol == Symbol.NONE || symbol == Symbol.QRCODE)) {
            qrEnabled = value != 0;
        }
    }

    /**
     * Returns the number of symbols found, 0 when none.
     */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        byte[] data = image.data;
        int width = image.width;
        int height = image.height;
        if (qrEnabled && data != null && width > 0 && height > 0 && data.length >= width * height) {
            LuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
            try {
                Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
                found.add(new Symbol(result.getText()));
            } catch (ReaderException e) {
                // no QR code in this frame
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
