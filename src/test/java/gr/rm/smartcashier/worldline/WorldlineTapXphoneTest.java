/*
 * Tests the WorldlineTapXphone plugin, which hands payments and status queries to the
 * by.iba.tapxphone app by intent and turns its replies into JSON results. Each test runs the
 * plugin through exec, takes the intent it started from launched(), and answers it with reply. The
 * Rec from exec stays pending until that reply arrives. Results come back through r.msg() or
 * json(r).
 */
package gr.rm.smartcashier.worldline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import gr.rm.smartcashier.PayAppTestBase;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class WorldlineTapXphoneTest extends PayAppTestBase {
    /**
     * Registers a launcher activity under the package, which is what flips isInstalled from
     * "false" to "true".
     */
    void installTapx() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        install("by.iba.tapxphone", "by.iba.tapxphone.Main", f);
    }

    /**
     * Builds a reply intent holding only the result code; callers add receipt or message extras to
     * it.
     */
    Intent result(String code) {
        return new Intent().putExtra("intent_result", code);
    }

    @Test
    public void paymentSendsEurosWithTipAndReceiptComesBack() throws Exception {
        assertEquals("false", exec("WorldlineTapXphone", "isInstalled", "[]").msg());
        installTapx();
        assertEquals("true", exec("WorldlineTapXphone", "isInstalled", "[]").msg());

        Rec r = exec("WorldlineTapXphone", "processPayment", "[{amountCents:1250,tipCents:150,currency:'978'}]");
        Intent sent = launched();
        assertEquals("by.iba.tapxphone", sent.getPackage());
        assertEquals("payment", sent.getStringExtra("intent_type"));
        // 1250 amount cents plus 150 tip cents gives 1400 cents, sent as "14.00"; the tip alone
        // goes in info_data as "1.50".
        assertEquals("14.00", sent.getStringExtra("trn_amount"));
        assertEquals("EUR", sent.getStringExtra("trn_currency"));
        assertEquals("100000001", sent.getStringExtra("trn_type"));
        assertEquals("{\"tip_amount\":\"1.50\"}", sent.getStringExtra("info_data"));
        // The first payment still has no reply, so a second one fails at once with ERROR status
        // and code BUSY.
        Rec busy = exec("WorldlineTapXphone", "processPayment", "[{amountCents:100}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), busy.await().getStatus());
        assertEquals("BUSY", json(busy).getString("code"));

        // The receipt keys are renamed in the result: trxid becomes stan, applbl becomes cardType,
        // and pmt_terminal becomes merchantId.
        reply(sent, Activity.RESULT_OK, result("INTENT-0").putExtra("trn_receipt", "{auth_code:'A1',rrn:'R',"
                + "trxid:'S',applbl:'VISA',card_mask:'4***1',terminal:'T',pmt_terminal:'M',amt:'14.00',"
                + "cur_code:'978',date_time:'D',host_resp_code:'00',aid:'A0'}"));
        assertEquals("{\"approved\":true,\"authCode\":\"A1\",\"rrn\":\"R\",\"stan\":\"S\",\"cardType\":\"VISA\","
                + "\"maskedPan\":\"4***1\",\"terminalId\":\"T\",\"merchantId\":\"M\",\"amount\":\"14.00\","
                + "\"currency\":\"978\",\"dateTime\":\"D\",\"hostResponseCode\":\"00\",\"aid\":\"A0\"}", r.msg());
    }

    @Test
    public void badAmountAndEachResultCode() throws Exception {
        installTapx();
        assertEquals("BAD_AMOUNT", json(exec("WorldlineTapXphone", "processPayment", "[{amountCents:0}]")).getString("code"));
        // Each row holds the reply intent, the expected code, and the expected message, or null to
        // skip the message check. INTENT-920 without server_message falls back to "Transaction
        // declined". An intent without intent_result gives NO_RESULT, INTENT-0 without trn_receipt
        // gives NO_RECEIPT, and a null intent gives NO_DATA.
        Object[][] cases = {{result("INTENT-920").putExtra("server_message", "Insufficient"), "DECLINED", "Insufficient"},
            {result("INTENT-920"), "DECLINED", "Transaction declined"}, {result("INTENT-910"), "SETUP_REQUIRED", null},
            {result("INTENT-909"), "SETUP_OK", null}, {result("INTENT-77"), "UNKNOWN_RESULT", "Result: INTENT-77"},
            {new Intent(), "NO_RESULT", null}, {result("INTENT-0"), "NO_RECEIPT", null}, {null, "NO_DATA", null}};
        for (Object[] c : cases) {
            Rec r = exec("WorldlineTapXphone", "processPayment", "[{amountCents:1250}]");
            Intent sent = launched();
            // With no tipCents, 1250 is sent as "12.50" and info_data is left out.
            assertEquals("12.50", sent.getStringExtra("trn_amount"));
            assertFalse(sent.hasExtra("info_data"));
            reply(sent, Activity.RESULT_OK, (Intent) c[0]);
            JSONObject out = json(r);
            assertFalse(out.getBoolean("approved"));
            assertEquals(c[1], out.getString("code"));
            if (c[2] != null) assertEquals(c[2], out.getString("message"));
        }
    }

    @Test
    public void checkStatusAsksTapxphoneAndReadsItsAnswer() throws Exception {
        installTapx();
        Rec r = exec("WorldlineTapXphone", "checkStatus", "[{merchantBankId:'B1'}]");
        Intent sent = launched();
        assertEquals("status", sent.getStringExtra("intent_type"));
        assertEquals("B1", sent.getStringExtra("merchant_bank_id"));
        reply(sent, Activity.RESULT_OK, result("INTENT-0").putExtra("app_version", "2.1"));
        // The reply has no server_message and no merchant device id, and both come back as empty
        // strings.
        assertEquals("{\"approved\":true,\"intentResult\":\"INTENT-0\",\"serverMessage\":\"\",\"appVersion\":\"2.1\","
                + "\"merchantDeviceId\":\"\"}", r.msg());
    }
}
