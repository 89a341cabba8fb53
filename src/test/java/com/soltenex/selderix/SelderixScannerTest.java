/*
 * Tests the Selderix scanner plugin against a fake ScanManager whose static fields hold what the
 * device reports and what the plugin has set; resetScanner restores them before each test.
 * startScan powers the scanner, sets trigger and output modes, enables all symbologies and returns
 * the decoded text, keeping its callback open for later decode broadcasts. State and lock actions
 * report the fake's fields as text. A scanner that fails to open or cannot be created comes back
 * as a message.
 */
package com.soltenex.selderix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.device.ScanManager;
import android.device.scanner.configuration.Triggering;
import gr.rm.smartcashier.AppTestBase;
import org.junit.Before;
import org.junit.Test;

public class SelderixScannerTest extends AppTestBase {

    @Before
    public void resetScanner() {
        ScanManager.createError = null;
        ScanManager.openSucceeds = true;
        ScanManager.scanInput = null;
        ScanManager.powered = false;
        ScanManager.triggerLocked = false;
        ScanManager.triggerMode = Triggering.HOST;
        ScanManager.outputMode = 0;
        ScanManager.allSymbologies = false;
        ScanManager.parameters.clear();
    }

    /**
     * Runs an action and returns the message of its first result.
     */
    private String text(String action, String args) throws Exception {
        return exec("Selderix", action, args).await().getStrMessage();
    }

    @Test
    public void startScanDecodesAndStateActionsReportTheScanner() throws Exception {
        // scanInput is what the fake decodes once the scanner is started.
        ScanManager.scanInput = "5201234567890";
        Rec scan = exec("Selderix", "startScan", "[{\"outputMode\":1,\"triggerMode\":0}]");
        assertEquals("5201234567890", scan.await().getStrMessage());
        // continuous: the scanner decodes the next code, and the callback stays open for it
        activity.sendBroadcast(new Intent(ScanManager.DEFAULT_DECODE_ACTION).putExtra(ScanManager.EXTRA_BARCODE_STRING, "42"));
        assertEquals("42", scan.await(2).getStrMessage());
        assertTrue(scan.results.get(0).getKeepCallback() && scan.results.get(1).getKeepCallback());
        assertTrue(ScanManager.powered);
        assertTrue(ScanManager.allSymbologies);
        // startScan writes these two parameters into the fake.
        assertEquals("0", ScanManager.parameters.get(70000));
        assertEquals("1", ScanManager.parameters.get(70001));
        assertEquals("State: true", text("getScannerState", "[]"));
        assertEquals("Trigger mode: 0", text("getScannerTriggerMode", "[]"));
        assertEquals("Mode: 1", text("getScannerOutputMode", "[]"));
        assertEquals("Scanner Lock Trigger: true", text("lockScannerTrigger", "[]"));
        assertEquals("Trigger Lock State: true", text("getScannerTriggerLockState", "[]"));
        text("unlockScannerTrigger", "[]");
        assertEquals("Trigger Lock State: false", text("getScannerTriggerLockState", "[]"));

        // A second start while the scanner is powered is refused with a message.
        assertEquals("Barcode reader already powered on", text("startScan", "[{}]"));
        assertTrue(exec("Selderix", "stopScan", "[]").ok());
        assertFalse(ScanManager.powered);
        assertEquals("State: false", text("getScannerState", "[]"));
    }

    @Test
    public void receiverListensOnTheActionTheScannerReportsAndOtherTriggersAreHost() throws Exception {
        // The plugin reads the decode action from the scanner's parameters, so its receiver
        // listens on this custom action. Trigger mode 3 is not accepted and falls back to HOST,
        // and with no output mode given the plugin sets 0.
        ScanManager.parameters.put(ScanManager.PARAM_DECODE_ACTION, "com.example.SCAN_RESULT");
        ScanManager.scanInput = "ABC-42";
        ScanManager.triggerMode = Triggering.CONTINUOUS;
        ScanManager.outputMode = 1;
        assertEquals("ABC-42", text("startScan", "[{\"triggerMode\":3}]"));
        assertEquals(Triggering.HOST, ScanManager.triggerMode);
        assertEquals(0, ScanManager.outputMode);
    }

    @Test
    public void scannerThatCannotOpenOrIsMissingIsReported() throws Exception {
        ScanManager.openSucceeds = false;
        assertEquals("Unable to open the barcode reader", text("startScan", "[{}]"));

        // boot restarts the app, so the plugin creates its ScanManager again, and creation now
        // throws; every action then reports the scanner as unavailable.
        boot();
        ScanManager.createError = new RuntimeException("no scanner service");
        assertEquals("Selderix scanner not available on this device", text("startScan", "[{}]"));
        assertEquals("Selderix scanner not available on this device", text("getScannerState", "[]"));
    }
}
