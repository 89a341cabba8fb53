/*
 * Stand-in for android.device.PrinterManager, the thermal printer API of the terminal's platform
 * (the device ROM supplies the real one). Only the members the app calls. Device state is static,
 * as the printer is one device whatever handle reaches it: a run sets createError, openResult and
 * status first, and reads the pages that went out on paper from printed.
 * Each page is drawn with android.graphics as the calls come.
 */
package android.device;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.selderix.sdk.print.EncodingHandler;
import com.selderix.sdk.print.paint.PaintView;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrinterManager {

    public static final int DEFAULT_PAGE_WIDTH = 384;
    public static final int BARCODE_QRCODE = 58;

    /** Thrown by the constructor when set, as a platform that refuses the app does (e.g. SecurityException). */
    public static volatile RuntimeException createError;
    /** What open() answers: 0 opened, anything else a failure. */
    public static volatile int openResult = 0;
    /** Device status: 0 ready, -1 out of paper, -2 overheated, -3 low voltage, -4 busy; printPage and paperFeed fail with it. */
    public static volatile int status = 0;
    public static volatile boolean opened;
    public static volatile int grayLevel = -1;
    public static volatile int speedLevel = -1;
    /** Dot lines fed by paperFeed since the class loaded. */
    public static volatile int fedLines;
    /** Pages that went out on paper, in order. */
    public static final List<Bitmap> printed = Collections.synchronizedList(new ArrayList<Bitmap>());

    private int pageWidth = DEFAULT_PAGE_WIDTH;
    private int pageHeight = -1;   // -1: the page grows with its content
    private Bitmap page;
    private int used;              // lowest dot line drawn so far

    public PrinterManager() {
        if (createError != null) {
            throw createError;
        }
    }

    public int open() {
        opened = openResult == 0;
        return openResult;
    }

    public void close() {
        opened = false;
    }

    public int getStatus() {
        return status;
    }

    public void setGrayLevel(int level) {
        grayLevel = level;
    }

    public void setSpeedLevel(int level) {
        speedLevel = level;
    }

    /** width or height -1 gives the default width and a page that grows with what is drawn. */
    public void setupPage(int width, int height) {
        pageWidth = width > 0 ? width : DEFAULT_PAGE_WIDTH;
        pageHeight = height > 0 ? height : -1;
        clearPage();
    }

    public void clearPage() {
        page = null;
        used = 0;
    }

    /** Drops the page and its setup. */
    public void prn_clearPage() {
        setupPage(-1, -1);
    }

    public int paperFeed(int lines) {
        if (status != 0) {
            return status;
        }
        fedLines += lines;
        return 0;
    }

    /** Puts the page drawn so far on paper. */
    public int printPage(int rotate) {
        if (status != 0) {
            return status;
        }
        if (page != null && used > 0) {
            printed.add(Bitmap.createBitmap(page, 0, 0, pageWidth, Math.min(used, page.getHeight())));
        }
        return 0;
    }

    /**
     * Draws text wrapped into [x, x + width) from y, at most maxLine lines (-1 no limit).
     * style: 2 italic, 4 bold; align: 0 left, 1 centre, 2 right in the region.
     *
     * @return the height drawn
     */
    public int drawTextEx(String text, int x, int y, int width, int maxLine, String fontName, int fontSize,
                          int align, int style, int lineSpace) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        if (width <= 0) {
            width = pageWidth - x;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        int tfStyle = ((style & 4) != 0 ? Typeface.BOLD : 0) | ((style & 2) != 0 ? Typeface.ITALIC : 0);
        paint.setTypeface(Typeface.create(fontName, tfStyle));
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int lineHeight = Math.max(fm.descent - fm.ascent, fontSize) + lineSpace;
        int ascent = fm.ascent < 0 ? -fm.ascent : fontSize;

        List<String> lines = PaintView.wrap(paint, text, width);
        if (maxLine > 0 && lines.size() > maxLine) {
            lines = lines.subList(0, maxLine);
        }

        int height = lines.size() * lineHeight;
        Canvas canvas = new Canvas(reserve(y + height));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int lx = x;
            if (align == 1 || align == 2) {
                int free = width - (int) paint.measureText(line);
                lx += align == 1 ? free / 2 : free;
            }
            canvas.drawText(line, lx, y + i * lineHeight + ascent, paint);
        }
        used = Math.max(used, y + height);
        return height;
    }

    /** @return 0 when drawn, -1 for no bitmap */
    public int drawBitmap(Bitmap bitmap, int x, int y) {
        if (bitmap == null) {
            return -1;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Bitmap target = reserve(y + h);
        int sx = Math.max(0, -x);
        int dx = Math.max(0, x);
        int cw = Math.min(w - sx, pageWidth - dx);
        int ch = Math.min(h, target.getHeight() - y);
        if (cw > 0 && ch > 0 && y >= 0) {
            /* pixel copy: the page holds what was drawn whatever the graphics back end */
            int[] px = new int[cw * ch];
            bitmap.getPixels(px, 0, cw, sx, 0, cw, ch);
            target.setPixels(px, 0, cw, dx, y, cw, ch);
        }
        used = Math.max(used, y + h);
        return 0;
    }

    /**
     * Draws a QR code (type 58) as a square of the given height; align 0 left at x, 1 centre,
     * 2 right on the page. Other symbologies are not in this stand-in and answer -1.
     *
     * @return the height drawn, or -1
     */
    public int drawBarcode(String data, int x, int y, int type, int moduleSide, int height, int align) {
        if (type != BARCODE_QRCODE || data == null || data.isEmpty()) {
            return -1;
        }
        int side = Math.min(Math.max(height, 1), pageWidth);
        Bitmap code;
        try {
            code = EncodingHandler.createQRImage(data, side, side);
        } catch (Exception e) {
            return -1;
        }
        if (align == 1) {
            x = (pageWidth - side) / 2;
        } else if (align == 2) {
            x = pageWidth - side;
        }
        drawBitmap(code, x, y);
        return side;
    }

    /** The page bitmap, grown (white) to at least the given height unless the setup fixed it. */
    private Bitmap reserve(int height) {
        int want = pageHeight > 0 ? pageHeight : Math.max(height, 1);
        if (page != null && page.getHeight() >= want) {
            return page;
        }
        int newHeight = page == null || pageHeight > 0 ? want : Math.max(want, page.getHeight() * 2);
        Bitmap grown = Bitmap.createBitmap(pageWidth, newHeight, Bitmap.Config.ARGB_8888);
        grown.eraseColor(Color.WHITE);
        if (page != null) {
            int[] px = new int[pageWidth * page.getHeight()];
            page.getPixels(px, 0, pageWidth, 0, 0, pageWidth, page.getHeight());
            grown.setPixels(px, 0, pageWidth, 0, 0, pageWidth, page.getHeight());
        }
        page = grown;
        return page;
    }
}
