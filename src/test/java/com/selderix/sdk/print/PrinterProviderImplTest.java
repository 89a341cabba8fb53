/*
 * Checks the printer provider's page layout and status handling through PrinterManager's static
 * fields. status is what the device reports, printed collects each page bitmap, and opened and
 * grayLevel show the open state and gray setting. fresh resets these and drops the singleton, so
 * each test gets a new provider with currentYPoint 0. Content calls draw onto one page and move
 * currentYPoint down, and startPrint sends that page and starts the next from the top. The Ink
 * helpers then find ink and decode codes on the sent page, using native graphics so text and codes
 * are really drawn.
 */
package com.selderix.sdk.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import com.selderix.sdk.print.paint.PaintView;
import com.selderix.sdk.print.paint.PrintContentBean;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterProviderImplTest {
    PrinterProviderImpl p;

    @Before
    public void fresh() {
        PrinterManager.status = 0;
        PrinterManager.printed.clear();
        PrinterProviderImpl.mPrinterProvider = null;
        p = PrinterProviderImpl.getInstance();
    }

    static Bundle b(String k1, int v1, String k2, int v2) {
        Bundle b = new Bundle();
        b.putInt(k1, v1);
        b.putInt(k2, v2);
        return b;
    }

    @Test
    public void printsAReceiptPage() throws Exception {
        p.initPrint();
        assertTrue(PrinterManager.opened);
        // Gray 7 reaches the device as level 3, and 12 as level 8.
        p.setGray(7);
        assertEquals(3, PrinterManager.grayLevel);
        p.setGray(12);
        assertEquals(8, PrinterManager.grayLevel);
        // y[0] stays 0 for the page top. Each y[i] is currentYPoint after item i, so item i lies
        // in rows y[i-1]..y[i].
        int[] y = new int[12];
        p.addText(b("font", 0, "align", 0), "LEFT");
        y[1] = p.currentYPoint;
        p.addText(b("font", 1, "align", 1), "centre");   // measured in lower case
        y[2] = p.currentYPoint;
        p.addText(b("font", 2, "align", 2), "RIGHT");
        y[3] = p.currentYPoint;
        p.addTextLeft_Right("Total", "12.50", 1);
        y[4] = p.currentYPoint;
        p.addTextLeft_Center_Right("A", "B", "C", 1);
        y[5] = p.currentYPoint;
        p.addBarCode(b("height", 80, "align", 1), "SC-20415");
        y[6] = p.currentYPoint;
        p.addQrCode(null, "https://r.invalid/9");
        y[7] = p.currentYPoint;
        p.addImage(null, Ink.png(Ink.filled(20, 20, Color.BLACK)).getBytes()); // not PNG bytes: skipped
        y[8] = p.currentYPoint;
        // Real PNG bytes are drawn, and the 20-row image moves currentYPoint down by 20.
        p.addImage(null, java.util.Base64.getDecoder().decode(Ink.png(Ink.filled(20, 20, Color.BLACK))));
        y[9] = p.currentYPoint;
        // With offset 50, pixel 55 is black and pixel 45 white, so the 10-wide bitmap begins at x
        // 50.
        p.addBitmap(Ink.filled(10, 10, Color.BLACK), 50);
        y[10] = p.currentYPoint;
        p.feedLine(2);
        y[11] = p.currentYPoint;
        assertEquals(PrinterProviderImpl.ERROR_NONE, p.startPrint());
        assertEquals(PrinterProviderImpl.ERROR_NONE, p.getStatus());

        Bitmap page = PrinterManager.printed.get(0);
        assertEquals(0, p.currentYPoint);                                    // next page from the top
        assertTrue(page.getHeight() >= y[11] + 3 * 24);
        assertTrue(Ink.span(page, y[0], y[1])[0] < 4);
        int[] c = Ink.span(page, y[1], y[2]);
        // Centre alignment on the 384-wide page puts the ink's midpoint within 6 pixels of 192.
        assertEquals(192, (c[0] + c[1]) / 2, 6);
        assertTrue(Ink.span(page, y[2], y[3])[1] > 355);                 // big font: 369 wide
        int[] lr = Ink.span(page, y[3], y[4]);
        assertTrue(lr[0] < 4 && lr[1] > 370);
        int[] acr = Ink.span(page, y[4], y[5]);
        assertTrue(acr[0] < 4 && acr[1] > 370);
        // Cuts the 84-pixel band from x 150 across the three-column line to show the middle text
        // was drawn.
        assertTrue(Ink.span(Bitmap.createBitmap(page, 150, y[4], 84, y[5] - y[4]), 0, y[5] - y[4])[0] >= 0);
        // Decodes rows 10..90 after the barcode item starts, inside its 80-row height.
        assertEquals("SC-20415", Ink.decode(page, y[5] + 10, y[5] + 90));
        // With a null bundle, the QR code takes 150 rows.
        assertEquals(150, y[7] - y[6]);
        assertEquals("https://r.invalid/9", Ink.decode(page, y[6], y[7]));
        // The skipped image leaves currentYPoint unchanged.
        assertEquals(y[7], y[8]);
        assertEquals(20, y[9] - y[8]);
        assertEquals(Color.BLACK, page.getPixel(10, y[8] + 10));
        assertEquals(Color.BLACK, page.getPixel(55, y[9] + 5));
        assertEquals(Color.WHITE, page.getPixel(45, y[9] + 5));
        // feedLine(2) moves down by at least two 24-row lines.
        assertTrue(y[11] - y[10] >= 2 * 24);

        p.close();
        assertFalse(PrinterManager.opened);
    }

    @Test
    public void startPrintAndGetStatusMapTheDeviceStatus() {
        // Each pair is a device status and the code getStatus must give after it; startPrint
        // returns the device status as it is.
        int[][] map = {{-1, 0xF0}, {-2, 0xF3}, {-3, 0xE1}, {-256, 0xFB}, {-257, 0xF2}};
        for (int[] m : map) {
            p.initPrint();
            p.addText(null, "x");
            PrinterManager.status = m[0];
            assertEquals(m[0], p.startPrint());
            assertEquals(m[1], p.getStatus());
            p.close();
            // close clears the stored error, so getStatus reads ERROR_NONE again.
            assertEquals(PrinterProviderImpl.ERROR_NONE, p.getStatus());
        }
        // Failed prints add no page.
        assertTrue(PrinterManager.printed.isEmpty());
        assertEquals(PrinterProviderImpl.ERROR_BUSY, p.startPrint());       // not opened
        assertEquals(PrinterProviderImpl.ERROR_NONE, p.getStatus());
        p.initPrint();
        // While open, device status -4 reads as ERROR_BUSY, and once status is 0 again it reads as
        // ERROR_NONE.
        PrinterManager.status = -4;
        assertEquals(PrinterProviderImpl.ERROR_BUSY, p.getStatus());
        PrinterManager.status = 0;
        assertEquals(PrinterProviderImpl.ERROR_NONE, p.getStatus());       // busy passes
        for (int i = 0; i < 2; i++) {
            p.addText(null, "x");
            assertEquals(0, p.startPrint());
        }
        // Two prints in a row give pages of equal height, so the second page does not carry over
        // content from the first.
        assertEquals(PrinterManager.printed.get(0).getHeight(), PrinterManager.printed.get(1).getHeight());
    }

    @Test
    public void drawPrintBitmapLaysOutTextAndQrCodes() throws Exception {
        // An empty content list gives null rather than a blank page.
        assertNull(p.drawPrintBitmap(Arrays.asList(), new PaintView(), 384));
        // The QR entry is expected at x 10 and 120 rows tall, the null entry must be skipped, and
        // L (align 3) and R (align 4) must share MID's line.
        Bitmap page = p.drawPrintBitmap(Arrays.asList(
                new PrintContentBean(0, "TOP", 24, 1, 0, 0),
                new PrintContentBean(1, "https://q.invalid/3", 0, 0, 10, 120),
                null,
                new PrintContentBean(0, "L", 24, 3, 0, 0),
                new PrintContentBean(0, "R", 24, 4, 0, 0),
                new PrintContentBean(0, "MID", 24, 1, 0, 0)), new PaintView(), 384);
        // The page is 20 blank top rows, two text lines and the 120-row QR code, so h is the
        // height of one text line.
        int h = (page.getHeight() - 20 - 120) / 2;                            // two text lines
        // The first 20 rows carry no ink.
        assertEquals(-1, Ink.span(page, 0, 20)[0]);
        int[] top = Ink.span(page, 20, 20 + h);
        assertEquals(192, (top[0] + top[1]) / 2, 6);
        int[] qr = Ink.span(page, 20 + h, 20 + h + 120);
        assertTrue(qr[0] >= 10 && qr[1] < 130);
        assertEquals("https://q.invalid/3", Ink.decode(page, 20 + h, 20 + h + 120));
        int[] last = Ink.span(page, 20 + h + 120, page.getHeight());
        assertTrue(last[0] < 4 && last[1] > 378);                             // L and R on MID's line
    }
}
