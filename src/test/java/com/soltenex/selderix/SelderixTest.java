/*
 * Tests the Selderix printer plugin against a fake PrinterManager that records printed page
 * bitmaps, fed lines, gray level and the open result; device resets these before each test. print
 * lays items out top to bottom on one page bitmap and returns each item's vertical position, which
 * the test checks by reading the page back with Ink helpers. FontPaint gives Paint a fixed ascent
 * and descent, so text heights are predictable under Robolectric. Printer setup is kept between
 * jobs until resetPrinter or a print releases it, and a failed creation is remembered.
 */
package com.soltenex.selderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.device.PrinterManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import com.selderix.sdk.print.Ink;
import gr.rm.smartcashier.AppTestBase;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.ShadowPicker;
import org.robolectric.shadows.ShadowPaint;

@Config(shadows = SelderixTest.FontPaint.class)
public class SelderixTest extends AppTestBase {
    /** Robolectric's default graphics measure no font: one of ascent 0.8 and descent 0.2 of the text size. */
    @Implements(value = Paint.class, shadowPicker = FontPaint.Picker.class)
    public static class FontPaint extends ShadowPaint {
        /**
         * Robolectric injects the real Paint, so the shadow can read its text size.
         */
        @RealObject Paint paint;
        /**
         * At size 30, ascent is -24 and descent 6, a height of 30, which is what the text-image
         * item measures.
         */
        @Implementation protected float ascent() { return -0.8f * paint.getTextSize(); }
        @Implementation protected float descent() { return 0.2f * paint.getTextSize(); }

        /**
         * The picker makes Robolectric use FontPaint for every Paint instead of its default
         * shadow.
         */
        public static class Picker implements ShadowPicker<ShadowPaint> {
            @Override public Class<? extends ShadowPaint> pickShadowClass() { return FontPaint.class; }
        }
    }


    @Before
    public void device() {
        PrinterManager.createError = null;
        PrinterManager.openResult = 0;
        PrinterManager.status = 0;
        // -1 marks the gray level as unset, so a later value of 1 shows the printer was set up
        // during that job.
        PrinterManager.grayLevel = -1;
        PrinterManager.printed.clear();
    }

    @Test
    public void printLaysOutTextBarcodeAndImageOnThePage() throws Exception {
        String image = "data:image/png;base64," + Ink.png(Ink.filled(40, 30, Color.BLACK));
        Rec r = exec("Selderix", "print", "[{type:'text',content:'LEFT',align:'left',size:24},"
                + "{type:'text',content:'MID',align:'center',bold:true},"
                + "{type:'text',content:'RIGHT',align:'right',italic:true,size:20},"
                + "{type:'text',content:'PIC',align:'center',textAsImage:true,size:30},"
                + "{type:'barcode',content:'https://r.invalid/7',height:120},"
                + "{type:'image',content:'" + image + "',align:'right'}]");
        assertTrue(r.msg(), r.ok());
        JSONArray out = new JSONArray(r.msg());
        // y[0] stays 0 and y[i + 1] holds the position reported for item i; consecutive
        // differences are item heights: 30 for the size 30 text image, 120 for the barcode of
        // height 120, and 30 for the 40 by 30 image.
        int[] y = new int[7];
        for (int i = 0; i < 6; i++) {
            y[i + 1] = out.getJSONObject(i).getInt("position");
            assertTrue(y[i + 1] > y[i]);
        }
        assertEquals("right", out.getJSONObject(2).getString("align"));
        assertEquals(30, y[4] - y[3]);                                  // the text image: ascent + descent
        assertEquals(120, y[5] - y[4]);
        assertEquals(30, y[6] - y[5]);

        Bitmap page = PrinterManager.printed.get(0);
        // The barcode decodes from the page rows between its start and end positions.
        assertEquals("https://r.invalid/7", Ink.decode(page, y[4], y[5]));
        int[] img = Ink.span(page, y[5], y[6]);
        // Ink.span gives the first and last marked columns in those rows; the right-aligned
        // 40-pixel image spans columns 340 to 379.
        assertEquals(340, img[0]);
        assertEquals(379, img[1]);
        assertTrue(!PrinterManager.opened);
    }

    @Test
    public void feedResetAndAPrinterThatFailsToOpen() throws Exception {
        // fedLines accumulates across tests, so the check is against its starting value; a feed
        // with no argument feeds 8 lines.
        int fed = PrinterManager.fedLines;
        assertTrue(exec("Selderix", "feed", "[5]").ok());
        assertTrue(exec("Selderix", "feed", "[]").ok());
        assertEquals(fed + 5 + 8, PrinterManager.fedLines);

        // set up once and kept; resetPrinter releases it, so the next job sets it up again
        PrinterManager.grayLevel = -1;
        exec("Selderix", "feed", "[1]").await();
        assertEquals(-1, PrinterManager.grayLevel);
        assertTrue(exec("Selderix", "resetPrinter", "[]").ok());
        exec("Selderix", "feed", "[1]").await();
        assertEquals(1, PrinterManager.grayLevel);

        // An open result of -1 makes both print and feed report that the printer cannot be opened.
        PrinterManager.openResult = -1;
        assertEquals("Unable to open printer", exec("Selderix", "print", "[]").await().getStrMessage());
        PrinterManager.openResult = 0;
        PrinterManager.grayLevel = -1;
        assertTrue(exec("Selderix", "print", "[]").ok());
        assertEquals(1, PrinterManager.grayLevel);                      // released, so set up anew
        PrinterManager.openResult = -1;
        assertEquals("Unable to open printer", exec("Selderix", "feed", "[1]").await().getStrMessage());
    }

    @Test
    public void aFailedInitIsRemembered() throws Exception {
        // A SecurityException at creation gives a message with this prefix, and the same message
        // comes back even after the error is cleared.
        PrinterManager.createError = new SecurityException("not whitelisted");
        String denied = exec("Selderix", "print", "[]").await().getStrMessage();
        assertTrue(denied, denied.startsWith("Printer unavailable: "));
        PrinterManager.createError = null;
        assertEquals(denied, exec("Selderix", "feed", "[]").await().getStrMessage());
    }
}
