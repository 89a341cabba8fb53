package com.selderix.sdk.print.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws text and bitmaps onto one white page bitmap that grows downwards as content is added.
 * Alignment: 0 left, 1 centre, 2 right; 3 is drawn as left and 4 as right.
 */
public class PaintView {

    private int width;
    private Bitmap page;
    private int used;

    /** Starts a new empty page of the given width. */
    public void init(int width) {
        this.width = width;
        page = null;
        used = 0;
    }

    /**
     * Draws the text from y, wrapped to the page width.
     *
     * @return the height drawn
     */
    public int drawText(String text, int y, int fontSize, int align) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int lineHeight = Math.max(fm.descent - fm.ascent, fontSize);
        int ascent = fm.ascent < 0 ? -fm.ascent : fontSize;

        List<String> lines = wrap(paint, text, width);

        int height = lines.size() * lineHeight;
        Canvas canvas = new Canvas(reserve(y + height));
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int free = width - (int) paint.measureText(line);
            int x = align == 1 ? free / 2 : (align == 2 || align == 4) ? free : 0;
            canvas.drawText(line, x, y + i * lineHeight + ascent, paint);
        }
        used = Math.max(used, y + height);
        return height;
    }

    /** The text split at its newlines and wherever a line would grow wider than width. */
    public static List<String> wrap(Paint paint, String text, int width) {
        List<String> lines = new ArrayList<>();
        String[] paragraphs = text.split("\n", -1);
        /* a closing newline ends the last line rather than starting an empty one */
        int count = paragraphs.length > 1 && paragraphs[paragraphs.length - 1].isEmpty() ? paragraphs.length - 1 : paragraphs.length;
        for (int p = 0; p < count; p++) {
            String para = paragraphs[p];
            int start = 0;
            do {
                int end = start + 1;
                while (end < para.length() && paint.measureText(para.substring(start, end + 1)) <= width) {
                    end++;
                }
                lines.add(para.substring(start, Math.min(end, para.length())));
                start = end;
            } while (start < para.length());
        }
        return lines;
    }

    /** Draws the bitmap at y: at x = offset when left-aligned, else centred or right-aligned. */
    public void drawBitmap(Bitmap bitmap, int offset, int y, int align) {
        if (bitmap == null) {
            return;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int x = align == 1 ? (width - w) / 2 : (align == 2 || align == 4) ? width - w : offset;
        Bitmap target = reserve(y + h);
        int sx = Math.max(0, -x);
        int dx = Math.max(0, x);
        int cw = Math.min(w - sx, width - dx);
        if (cw > 0 && y >= 0) {
            int[] px = new int[cw * h];
            bitmap.getPixels(px, 0, cw, sx, 0, cw, h);
            target.setPixels(px, 0, cw, dx, y, cw, h);
        }
        used = Math.max(used, y + h);
    }

    /** @return the page cut to the height drawn, or null when nothing was drawn */
    public Bitmap getBitmap() {
        if (page == null || used <= 0) {
            return null;
        }
        return Bitmap.createBitmap(page, 0, 0, width, used);
    }

    private Bitmap reserve(int height) {
        height = Math.max(height, 1);
        if (page != null && page.getHeight() >= height) {
            return page;
        }
        Bitmap grown = Bitmap.createBitmap(width, page == null ? height : Math.max(height, page.getHeight() * 2),
                Bitmap.Config.ARGB_8888);
        grown.eraseColor(Color.WHITE);
        if (page != null) {
            int[] px = new int[width * page.getHeight()];
            page.getPixels(px, 0, width, 0, 0, width, page.getHeight());
            grown.setPixels(px, 0, width, 0, 0, width, page.getHeight());
        }
        page = grown;
        return page;
    }
}
