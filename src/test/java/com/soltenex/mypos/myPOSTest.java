/*
 * Drives the myPOS Cordova plugin through the PayAppTestBase helpers: exec calls a plugin action
 * and returns a Rec that collects its results, launched gives the intent the plugin started, and
 * reply delivers an activity result for it. makePayment sends a payment intent and turns the reply
 * extras into JSON, or into error messages for failed, cancelled or unparsable requests. A reply
 * that arrives after an activity restart is delivered with the web UI's resume event.
 * printCustomReceipt turns a JSON item list into one print broadcast, and onPrintingDone keeps its
 * callback open to report printer status from print-done broadcasts.
 */
package com.soltenex.mypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import com.selderix.sdk.print.Ink;
import gr.rm.smartcashier.PayAppTestBase;
import java.util.List;
import java.util.UUID;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class myPOSTest extends PayAppTestBase {
    @Test
    public void makePaymentOpensMyposPaymentAndReplyExtrasComeBack() throws Exception {
        Rec r = exec("myPOS", "makePayment", "[{amount:12.5,currency:'EUR',printReceipt:true}]");
        Intent sent = launched();
        assertEquals("com.mypos.action.PAYMENT", sent.getAction());
        assertEquals(12.5, sent.getDoubleExtra("product_amount", 0), 0);
        assertEquals("EUR", sent.getStringExtra("currency"));
        // printReceipt true sets both receipt extras to 1; false sets them to 2, as the next test
        // checks.
        assertEquals(1, sent.getIntExtra("print_merchant_receipt", 0));
        assertEquals(1, sent.getIntExtra("print_customer_receipt", 0));
        // The foreign transaction id must parse as a UUID; fromString throws on anything else and
        // fails the test.
        UUID.fromString(sent.getStringExtra("foreign_transaction_id"));
        // The reply extras come back as fields of the JSON result, here status 0 and stan
        // "000123".
        reply(sent, Activity.RESULT_OK, new Intent().putExtra("status", 0).putExtra("stan", "000123"));
        assertEquals(PluginResult.Status.OK.ordinal(), r.await().getStatus());
        assertEquals("000123", json(r).getString("stan"));
        assertEquals(0, json(r).getInt("status"));
    }

    @Test
    public void failedCancelledAndBadArguments() throws Exception {
        Rec r = exec("myPOS", "makePayment", "[{amount:3,currency:'BGN',printReceipt:false}]");
        Intent sent = launched();
        assertEquals(2, sent.getIntExtra("print_merchant_receipt", 0));
        assertEquals(2, sent.getIntExtra("print_customer_receipt", 0));
        // An OK result whose intent carries no extras is still reported as a failed transaction.
        reply(sent, Activity.RESULT_OK, new Intent());
        assertEquals("Transaction failed", r.await().getStrMessage());
        r = exec("myPOS", "makePayment", "[{amount:3,currency:'EUR',printReceipt:false}]");
        reply(launched(), Activity.RESULT_CANCELED, null);
        assertEquals("Transaction cancelled", r.await().getStrMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.await().getStatus());
        // A missing currency and a lowercase currency code both fail parsing, and the plugin
        // answers with an error message.
        r = exec("myPOS", "makePayment", "[{amount:3}]");
        assertEquals("Error parsing payment information.", r.await().getStrMessage());
        r = exec("myPOS", "makePayment", "[{amount:3,currency:'eur',printReceipt:false}]");
        assertEquals("Error parsing payment information.", r.await().getStrMessage());
    }

    @Test
    public void replyAfterRestartGoesOutWithTheResumeEvent() throws Exception {
        exec("myPOS", "makePayment", "[{amount:3,currency:'EUR',printReceipt:false}]");
        Intent sent = launched();
        // restart recreates the activity, so the reply cannot reach the callback of the original
        // call.
        restart();
        reply(sent, Activity.RESULT_CANCELED, null);
        PluginResult resume = exec("CoreAndroid", "messageChannel", "[]").await(); // the web UI's resume event
        // Part 1 of the multipart resume message carries the plugin's result.
        assertEquals("Transaction cancelled", resume.getMultipartMessage(1).getStrMessage());
    }

    @Test
    public void printCustomReceiptBroadcastsTheCommands() throws Exception {
        // A data URI for a 24 by 12 black PNG, so the test can check that the image reaches the
        // print command with its size intact.
        String image = "data:image/png;base64," + Ink.png(Ink.filled(24, 12, Color.BLACK));
        Rec r = exec("myPOS", "printCustomReceipt", "[{type:'header'},"
                + "{type:'text',content:'Total 4.80',align:'right',size:30,doubleHeight:true},"
                + "{type:'text',content:'plain'},{type:'logo'},{type:'image',content:'" + image + "'},"
                + "{type:'unknown'},{type:'footer'}]");
        // Seven items yield six commands, because the unknown type is dropped.
        assertTrue(r.ok());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent print = sent.get(sent.size() - 1);
        assertEquals("com.mypos.action.PRINT", print.getAction());
        assertFalse(print.getBooleanExtra("bottom_space", true));
        JSONArray c = new JSONArray(print.getStringExtra("commands"));
        assertEquals(6, c.length());
        assertEquals("HEADER", c.getJSONObject(0).getString("type"));
        // The header text carries the current date and time shaped as dd-mm-yyyy;hh:mm:ss.
        assertTrue(c.getJSONObject(0).getString("text").matches("\\d\\d-\\d\\d-\\d{4};\\d\\d:\\d\\d:\\d\\d"));
        JSONObject text = c.getJSONObject(1);
        assertEquals("Total 4.80", text.getString("text"));
        assertEquals("ALIGN_RIGHT", text.getString("alignment"));
        assertEquals(30, text.getInt("fontSize"));
        assertTrue(text.getBoolean("doubleHeight"));
        JSONObject plain = c.getJSONObject(2);
        // A text item with no align or size leaves out those keys and sets doubleHeight to false.
        assertFalse(plain.has("alignment") || plain.has("fontSize") || plain.getBoolean("doubleHeight"));
        assertEquals("LOGO", c.getJSONObject(3).getString("type"));
        // The image command carries base64 PNG data that decodes back to 24 by 12 pixels.
        byte[] png = Base64.decode(c.getJSONObject(4).getString("image"), Base64.DEFAULT);
        Bitmap got = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(24, got.getWidth());
        assertEquals(12, got.getHeight());
        assertEquals("FOOTER", c.getJSONObject(5).getString("type"));
    }

    @Test
    public void onPrintingDoneGetsThePrinterStatusOfStartedPrints() throws Exception {
        // Before any broadcast arrives, the call has produced no result.
        Rec done = exec("myPOS", "onPrintingDone", "[]");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.results.isEmpty());
        // the print service answers through the receiver the manifest declares
        int[] status = {3, 9, 5};
        // Three broadcasts go out; the middle one has printing_started false and is skipped, so
        // only statuses 3 and 5 come back, as strings, with the callback kept open.
        for (int i = 0; i < 3; i++) {
            activity.sendBroadcast(new Intent("com.mypos.broadcast.PRINTING_DONE")
                    .putExtra("printing_started", i != 1).putExtra("printer_status", status[i]));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, done.results.size());
        assertEquals("3", done.results.get(0).getMessage());
        assertEquals("5", done.results.get(1).getMessage());
        assertTrue(done.results.get(1).getKeepCallback());
    }
}
