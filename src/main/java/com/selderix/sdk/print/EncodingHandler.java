package com.selderix.sdk.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns text into QR code and barcode bitmaps (black on white) through ZXing.
 */
public class EncodingHandler {

    private static final int CODE_TEXT_SIZE = 20;

    /**
     * @return a w × h QR code of the UTF-8 text, with a one-module quiet zone
     */
    public static Bitmap createQRImage(String content, int w, int h) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        return toBitmap(new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints));
    }

    /**
     * Encodes contents in the given format. A desired width below what the code needs gives the
     * code at its natural width; barWidth then sets the dots per module (at least 1).
     *
     * @param context     not needed for drawing; may be null
     * @param displayCode true to print the contents in text under the bars
     * @throws IllegalArgumentException when the contents cannot be encoded in the format
     */
    public static Bitmap creatBarcode(Context context, String contents, int desiredWidth, int desiredHeight,
                                      boolean displayCode, int barWidth, BarcodeFormat format) {
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix matrix;
        try {
            matrix = writer.encode(contents, format, 0, desiredHeight);
            int width = Math.max(desiredWidth, matrix.getWidth() * Math.max(1, barWidth));
            if (width != matrix.getWidth()) {
                matrix = writer.encode(contents, format, width, desiredHeight);
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        Bitmap bars = toBitmap(matrix);
        if (!displayCode) {
            return bars;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(CODE_TEXT_SIZE);
        paint.setTextAlign(Paint.Align.CENTER);
        Bitmap out = Bitmap.createBitmap(bars.getWidth(), bars.getHeight() + CODE_TEXT_SIZE + 4, Bitmap.Config.ARGB_8888);
        out.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(out);
        canvas.drawBitmap(bars, 0, 0, null);
        canvas.drawText(contents, out.getWidth() / 2f, bars.getHeight() + CODE_TEXT_SIZE, paint);
        return out;
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
