/*
 * Drives the printer plugin through the test base's exec helper, against a POS service object that
 * Robolectric hands back when the plugin binds. A test that wants a bound service must call
 * install before its first action, because install registers that object for the service
 * component. exec0 sends every action to the plugin named in it, and available parses the
 * isAvailable reply as an integer. The shared service field records init calls, the gray level,
 * the status it should report and each bitmap sent to it, and the assertions read these back.
 */
package com.rm.ciontek;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import com.ciontek.ciontekposservice.CiontekPosServiceStandIn;
import com.selderix.sdk.print.Ink;
import gr.rm.smartcashier.AppTestBase;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class CiontekPrinterTest extends AppTestBase {
    /**
     * JUnit builds a new test instance for each test method, so every test starts with a fresh
     * service whose counters and printed list are empty.
     */
    final CiontekPosServiceStandIn service = new CiontekPosServiceStandIn();

    /** Installs the Ciontek POS service; the plugin binds it when first taken. */
    void install() {
        // Robolectric answers a bindService call only for an intent that names this component, so
        // the package and class here must be the ones the plugin binds to.
        ComponentName cc = new ComponentName("com.ciontek.ciontekposservice", "com.ciontek.ciontekposservice.CiontekPosService");
        shadowOf(RuntimeEnvironment.getApplication())
                .setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(cc), cc, service);
    }

    /**
     * The tests expect 0 before printerInit has completed the bind and 1 after it.
     */
    int available() throws Exception {
        return Integer.parseInt(exec0("isAvailable", "[]").await().getMessage());
    }

    Rec exec0(String action, String args) throws Exception {
        return exec("CiontekPrinter", action, args);
    }

    @Test
    public void bindsTheServiceAndAnswersFromIt() throws Exception {
        install();
        assertEquals(0, available());          // the bind is still pending
        // printerInit waits for the bind before it initialises; the service then shows one init
        // call and gray level 2.
        Rec init = exec0("printerInit", "[]");
        assertTrue(init.msg(), init.ok());
        assertEquals(1, available());
        assertEquals(1, service.initCount);
        assertEquals(2, service.gray);
        // getStatus passes the service's status through as the reply text: -2 in, "-2" out.
        service.status = -2;
        assertEquals("-2", exec0("getStatus", "[]").await().getMessage());
        assertTrue(exec0("feedPaper", "[]").ok());
    }

    @Test
    public void printBitmapScalesBinarizesAndPrintsInChunks() throws Exception {
        install();
        // 192 x 650: left half dark grey, right half light grey; at width 384 it is 1300 rows
        Bitmap img = Ink.filled(192, 650, 0xFFE0E0E0);
        // Columns 0..95 are painted dark, so once 192 is scaled to 384, columns 0..191 are dark
        // and 192..383 are light.
        for (int x = 0; x < 96; x++) for (int yy = 0; yy < 650; yy++) img.setPixel(x, yy, 0xFF707070);
        // The argument array is the base64 PNG followed by the target width.
        assertTrue(exec0("printBitmap", "['" + Ink.png(img) + "', 384]").ok());
        assertEquals(2, service.printed.size());                        // 1300 + 200 blank = 1200 + 300
        Bitmap first = service.printed.get(0), last = service.printed.get(1);
        assertEquals(384, first.getWidth());
        // Scaling 650 rows by 384/192 gives 1300. The first chunk stops at 1200 rows, so the
        // second holds image rows 1200..1299 plus the 200 blank rows.
        assertEquals(1200, first.getHeight());
        assertEquals(300, last.getHeight());
        // Grey 0x70 comes out black and 0xE0 comes out white, so the binarizing threshold lies
        // between those two levels.
        assertEquals(Color.BLACK, first.getPixel(20, 600));
        assertEquals(Color.WHITE, first.getPixel(300, 600));
        assertEquals(Color.BLACK, last.getPixel(20, 99));               // image rows 1200..1299
        assertEquals(-1, Ink.span(last, 100, 300)[0]);                  // the blank tail
        assertEquals(2, service.initCount);

        // With status -1, printBitmap fails with the Greek out-of-paper message and sends nothing,
        // so the printed count stays at 2.
        service.status = -1;
        Rec noPaper = exec0("printBitmap", "['" + Ink.png(img) + "', 384]");
        assertEquals("Δεν υπάρχει χαρτί στον εκτυπωτή", noPaper.await().getStrMessage());
        assertEquals(2, service.printed.size());

        service.status = 0;
        // The transparent pixels must come out white: span finds ink at x 5 and nowhere else in
        // rows 0..9.
        Bitmap logo = Ink.filled(384, 10, Color.TRANSPARENT);          // a PNG with a transparent background
        logo.setPixel(5, 5, Color.BLACK);
        assertTrue(exec0("printBitmap", "['" + Ink.png(logo) + "', 384]").ok());
        assertArrayEquals(new int[] {5, 5}, Ink.span(service.printed.get(2), 0, 10));
    }

    @Test
    public void withoutTheServiceItIsNotAvailable() throws Exception {
        // Without install the bind never completes, so printerInit gives up and its message ends
        // in "(service not bound)".
        Rec r = exec0("printerInit", "[]");
        assertFalse(r.ok());                                            // after waiting 5 s
        assertTrue(r.await().getStrMessage().endsWith("(service not bound)"));
        assertEquals(0, available());
    }
}
