/*
 * Tests the bridge payment plugin end to end. A transaction is sent as a finconnect: view URI
 * built from the JSON request, and the other app's result extras are folded into a typed response
 * object. Terminal info is read from a content provider. Install detection depends on an activity
 * that handles the finconnect scheme. A reply that arrives after MainActivity is rebuilt is not
 * lost; it is stored until the web side reads it with getPendingResult and drops it with
 * clearPendingResult.
 */
package gr.rm.smartcashier.bridgepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import gr.finconnect.bridgepos.BridgePosProviderStandIn;
import gr.rm.smartcashier.PayAppTestBase;
import java.util.LinkedHashMap;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NexiBridgeposTest extends PayAppTestBase {
    /**
     * Only a VIEW filter on the finconnect scheme makes the installed activity count as a handler
     * for isInstalled and the launch.
     */
    void installBridgepos() {
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        f.addDataScheme("finconnect");
        install("gr.finconnect.bridgepos", "gr.finconnect.bridgepos.Pay", f);
    }

    @Test
    public void transactionGoesAsFinconnectUriAndReplyExtrasComeBack() throws Exception {
        assertEquals("false", exec("NexiBridgepos", "isInstalled", "[]").msg());
        installBridgepos();
        assertEquals("true", exec("NexiBridgepos", "isInstalled", "[]").msg());

        // The request is one JSON string inside the argument array, not an object.
        Rec r = exec("NexiBridgepos", "transaction", "['{\"amount\":1250,\"tipAmount\":150,\"netAmount\":0,"
                + "\"totalAmount\":1400,\"callerTrxId\":\"T1\",\"mark\":\"\",\"terminalID\":\"TID\"}']");
        Intent sent = launched();
        // Fixed parameters for payment type, currency and receipt options are added, callerPackage
        // is this app, and the zero netAmount and the empty mark from the request do not appear.
        assertEquals("finconnect://payment?paymentType=PAYMENT&amount=1250&currency=EUR&confirmOperation=true"
                + "&showResult=true&receiptType=BOTH&shareAndroid=false&isRefundable=true&tipAmount=150"
                + "&totalAmount=1400&callerPackage=gr.rm.smartcashier&callerTrxId=T1&terminalID=TID",
                sent.getDataString());
        // Extras shaped as the other app returns them: amount is a padded string and "other" is an
        // unknown key.
        reply(sent, Activity.RESULT_OK, new Intent().putExtra("resultCode", 0).putExtra("amount", " 1400 ")
                .putExtra("authorizationCode", "A1").putExtra("other", "x"));
        JSONObject out = json(r), resp = out.getJSONObject("response");
        assertEquals(true, out.get("ok"));
        assertEquals(resp.toString(), out.getString("raw"));
        // Only known fields are kept. The padded " 1400 " becomes the number 1400, tipAmount and
        // the other absent amounts default to 0, "other" is dropped, and activityResultCode -1 is
        // Activity.RESULT_OK.
        assertEquals("{\"activityResultCode\":-1,\"resultCode\":0,\"amount\":1400,\"tipAmount\":0,"
                + "\"totalAmount\":0,\"installments\":0,\"loyaltyRedemptionAmount\":0,\"cashbackAmount\":0,"
                + "\"authorizationCode\":\"A1\"}", resp.toString());
    }

    @Test
    public void cancelledNoDataAndAbsentResultCode() throws Exception {
        installBridgepos();
        // An empty argument array still launches a transaction, so each reply below answers a real
        // request.
        Rec r = exec("NexiBridgepos", "transaction", "[]");
        reply(launched(), Activity.RESULT_CANCELED, null);
        assertEquals("CANCELLED", json(r).getString("code"));
        r = exec("NexiBridgepos", "transaction", "[]");
        reply(launched(), Activity.RESULT_OK, null);
        assertEquals("NO_DATA", json(r).getString("code"));
        assertFalse(json(r).getBoolean("ok"));
        r = exec("NexiBridgepos", "transaction", "[]");
        reply(launched(), Activity.RESULT_CANCELED, new Intent().putExtra("message", "USER_CANCEL"));
        // A cancel that carries data still yields a response, and the missing resultCode extra is
        // reported as -1.
        assertEquals(-1, json(r).getJSONObject("response").getInt("resultCode"));
    }

    @Test
    public void terminalInfoFromConfigThenTerminalPath() throws Exception {
        // With no provider registered, the answer is an empty string rather than an error.
        assertEquals("", exec("NexiBridgepos", "getTerminalInfo", "[]").await().getStrMessage());
        BridgePosProviderStandIn p = Robolectric.setupContentProvider(BridgePosProviderStandIn.class,
                BridgePosProviderStandIn.AUTHORITY);
        LinkedHashMap<String, String> terminal = new LinkedHashMap<>(), config = new LinkedHashMap<>();
        terminal.put("terminalId", "T9");
        // A null column value comes back as an empty string in the JSON.
        terminal.put("merchantId", null);
        p.rows.put("terminal", terminal);
        assertEquals("{\"terminalId\":\"T9\",\"merchantId\":\"\"}",
                exec("NexiBridgepos", "getTerminalInfo", "[]").await().getStrMessage());
        config.put("tid", "C1");
        p.rows.put("config", config);
        // Once a config row exists it replaces the terminal row entirely, so only tid is returned.
        assertEquals("{\"tid\":\"C1\"}", exec("NexiBridgepos", "getTerminalInfo", "[]").await().getStrMessage());
    }

    @Test
    public void replyAfterRestartIsKeptUntilCleared() throws Exception {
        installBridgepos();
        exec("NexiBridgepos", "transaction", "[]");
        Intent sent = launched();
        restart();
        // resultCode arrives as the string "5" and is stored as the number 5.
        reply(sent, Activity.RESULT_OK, new Intent().putExtra("resultCode", "5"));
        // The kept result is itself a JSON string under "result", so it is parsed twice.
        JSONObject kept = new JSONObject(exec("NexiBridgepos", "getPendingResult", "[]").await().getStrMessage());
        assertEquals(5, new JSONObject(kept.getString("result")).getInt("resultCode"));
        exec("NexiBridgepos", "clearPendingResult", "[]").await();
        assertEquals("", exec("NexiBridgepos", "getPendingResult", "[]").await().getStrMessage());
    }
}
