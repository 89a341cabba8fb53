package com.selderix.sdk.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

/** Looks at printed pages: where the ink is, what a code says. */
public final class Ink {
    /** {leftmost, rightmost} x of dark pixels in rows [y0, y1), or {-1, -1} for none. */
    public static int[] span(Bitmap b, int y0, int y1) {
        int min = -1, max = -1;
        for (int y = y0; y < y1; y++) {
            for (int x = 0; x < b.getWidth(); x++) {
                int c = b.getPixel(x, y);
                if (Color.alpha(c) > 128 && Color.red(c) + Color.green(c) + Color.blue(c) < 384) {
                    if (min < 0 || x < min) min = x;
                    max = Math.max(max, x);
                }
            }
        }
        return new int[] {min, max};
    }

    /** The text of the barcode or QR code found in rows [y0, y1). */
    public static String decode(Bitmap b, int y0, int y1) throws Exception {
        int w = b.getWidth();
        int[] px = new int[w * (y1 - y0)];
        b.getPixels(px, 0, w, 0, y0, w, y1 - y0);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, y1 - y0, px)))).getText();
    }

    public static String png(Bitmap b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static Bitmap filled(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }
}
