/*
 * Tests the customer-display plugin through the printer service bound for the
 * net.nyx.printerservice action. Images are scaled to the 320x240 LCD and reduced to pure black
 * and white before they are handed over. The same service also opens the cash box, drives the
 * scanner and switches the LCD. Scan results stream on a kept scannerEvents callback, whether they
 * come from a triggered scan or a broadcast. Without the service, or with it but no LCD, info
 * reports the display as unavailable.
 */
package gr.rm.smartcashier.subscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraManager;
import gr.rm.smartcashier.AppTestBase;
import net.nyx.printerservice.NyxPrinterServiceStandIn;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;


public class TelpoSubScreenTest extends AppTestBase {
    /** 2x1 PNG: a dark grey pixel, then a light grey one. */
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAIAAAABCAIAAAB7QOjdAAAAD0lEQVR4nGPQ0NC4c+cOAAeHAw2Gm5JzAAAAAElFTkSuQmCC";

    /**
     * The shadow application holds the service binding and the installed package used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private NyxPrinterServiceStandIn installNyx() {
        NyxPrinterServiceStandIn nyx = new NyxPrinterServiceStandIn(app);
        // Binding with this action and package yields the nyx object as the service.
        Intent bind = new Intent("net.nyx.printerservice.IPrinterService").setPackage("net.nyx.printerservice");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("net.nyx.printerservice", "net.nyx.printerservice.PrinterService"), nyx);
        // Registering the package as well makes it visible to package queries.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "net.nyx.printerservice";
        shadowOf(app.getPackageManager()).installPackage(pi);
        return nyx;
    }

    private JSONObject json(String action, String args) throws Exception {
        return new JSONObject(exec("TelpoSubScreen", action, args).msg());
    }

    /**
     * Whatever the source size, the image handed to the service must be exactly 320x240, with
     * every pixel pure black or white. left and right are the expected first and last pixels.
     */
    private static void assertBlackWhite(Bitmap b, int left, int right) {
        assertEquals(320, b.getWidth());
        assertEquals(240, b.getHeight());
        int[] px = new int[320 * 240];
        b.getPixels(px, 0, 320, 0, 0, 320, 240);
        for (int c : px) assertTrue(Integer.toHexString(c), c == Color.BLACK || c == Color.WHITE);
        assertEquals(left, px[0]);
        assertEquals(right, px[px.length - 1]);
    }

    @Test
    public void nyxLcdShowsClearsAndPowers() throws Exception {
        NyxPrinterServiceStandIn nyx = installNyx();
        assertEquals("{\"available\":true,\"via\":\"nyx\",\"width\":320,\"height\":240,\"version\":\"nyx\"}",
                json("info", "[]").toString());
        // No power command has been sent yet.
        assertEquals(0, nyx.lcdConfig);

        assertEquals(0, json("showImage", "[\"" + PNG + "\"]").getInt("result"));
        // After scaling, the dark left pixel maps to black and the light right pixel to white.
        assertBlackWhite(nyx.lastImage, Color.BLACK, Color.WHITE);
        nyx.lastImage = null;
        // A data: URI prefix is accepted as well as bare base64.
        assertEquals("nyx", json("showImage", "[\"data:image/png;base64," + PNG + "\"]").getString("via"));
        assertBlackWhite(nyx.lastImage, Color.BLACK, Color.WHITE);
        // clear paints the whole screen: a yellow fill comes out all white and a blue one all
        // black.
        json("clear", "[\"#FFFF00\"]");
        assertBlackWhite(nyx.lastImage, Color.WHITE, Color.WHITE);
        json("clear", "[\"#0000FF\"]");
        assertBlackWhite(nyx.lastImage, Color.BLACK, Color.BLACK);

        json("power", "[false]");
        // power(false) sets the LCD config to 2, and power(true) sets it to 1.
        assertEquals(2, nyx.lcdConfig);
        assertEquals(0, json("power", "[true]").getInt("result"));
        assertEquals(1, nyx.lcdConfig);
    }

    @Test
    public void nyxCashBoxScannerAndDevices() throws Exception {
        NyxPrinterServiceStandIn nyx = installNyx();
        assertEquals(0, json("openCashBox", "[]").getInt("result"));
        assertEquals(1, nyx.cashBoxOpened);

        Rec events = exec("TelpoSubScreen", "scannerEvents", "[]");
        // The first message only signals that the stream is open.
        assertEquals("__ready__", events.await(1).getStrMessage());
        // The surrounding spaces and the CR LF are trimmed before the code is streamed.
        nyx.scanInput = "  5201234567890\r\n";
        json("triggerScan", "[1]");
        assertEquals(1, nyx.lastScanMode);
        PluginResult scan = events.await(2);
        assertEquals("5201234567890", scan.getStrMessage());
        // The callback stays open, so later scans reuse it.
        assertTrue(scan.getKeepCallback());
        // A broadcast with a qsc extra feeds the same stream and is also trimmed.
        app.sendBroadcast(new Intent("com.android.NYX_QSC_DATA").putExtra("qsc", "QR-2 "));
        assertEquals("QR-2", events.await(3).getStrMessage());

        // Camera presence is checked when asked, and no camera is registered yet.
        assertEquals("{\"nyx\":true,\"irScanner\":true,\"cashBox\":true,\"lcd\":true,\"hasCamera\":false}",
                json("devices", "[]").toString());
        shadowOf(app.getSystemService(CameraManager.class))
                .addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        // count is the number of cameras the CameraManager lists.
        assertEquals("{\"hasCamera\":true,\"count\":1}", json("hasCamera", "[]").toString());
    }

    @Test
    public void withoutADisplayOrNyx() throws Exception {
        // With no service bound, info and scannerEvents both answer a plain unavailable object.
        assertEquals("{\"available\":false}", json("info", "[]").toString());
        assertEquals("{\"available\":false}", json("scannerEvents", "[]").toString());
        assertTrue(exec("TelpoSubScreen", "showImage", "[\"" + PNG + "\"]").await().getStrMessage()
                .endsWith("customer display not available"));
        // An unknown action comes back as a message naming the action, not as INVALID_ACTION.
        assertEquals("unknown action beep", exec("TelpoSubScreen", "beep", "[]").await().getStrMessage());

        NyxPrinterServiceStandIn nyx = installNyx();
        // With the service present but no LCD, info still reports unavailable while devices shows
        // lcd as false.
        nyx.hasLcd = false;
        assertEquals("{\"available\":false}", json("info", "[]").toString());
        assertEquals(false, json("devices", "[]").getBoolean("lcd"));
    }
}
