/*
 * Tests the plugin that hands a JSON request to a companion app through an explicit action intent
 * and returns the reply string from a result extra. On success the outcome is JSON with ok, raw
 * and response; otherwise it carries a code such as NOT_INSTALLED, BAD_ARGS, BUSY, NO_DATA or
 * PARSE_ERROR. Only one request may be outstanding at a time. A reply that comes after the
 * activity is rebuilt is kept for getPendingResult until it is cleared.
 */
package gr.rm.smartcashier.edps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import gr.rm.smartcashier.PayAppTestBase;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class EdpsLinkTest extends PayAppTestBase {
    /**
     * The action the companion app must answer, and the extra key its reply uses.
     */
    static final String ACTION = "gr.edps.nbgtom.NBGTOM", RESULT = "gr.edps.nbgtom.RESULT";

    Intent answer(String json) {
        return new Intent().putExtra(RESULT, json);
    }

    @Test
    public void requestGoesToNbgAndItsReplyComesBack() throws Exception {
        assertEquals("false", exec("EdpsLink", "isInstalled", "[]").msg());
        // With no app answering ACTION, execute fails at once instead of starting anything.
        assertEquals("NOT_INSTALLED", json(exec("EdpsLink", "execute", "['{}']")).getString("code"));
        install("gr.edps.companionapp", "gr.edps.companionapp.Tom", new IntentFilter(ACTION));
        assertEquals("true", exec("EdpsLink", "isInstalled", "[]").msg());

        Rec r = exec("EdpsLink", "execute", "['{\"amount\":250}']");
        Intent sent = launched();
        assertEquals(ACTION, sent.getAction());
        // The intent is pinned to the companion package rather than left to any app that matches
        // the action.
        assertEquals("gr.edps.companionapp", sent.getPackage());
        assertEquals("{\"amount\":250}", sent.getStringExtra("gr.edps.nbgtom.REQUEST"));
        reply(sent, Activity.RESULT_OK, answer("{\"status\":\"APPROVED\",\"authCode\":\"A1\"}"));
        JSONObject out = json(r);
        assertEquals(true, out.get("ok"));
        assertEquals("{\"status\":\"APPROVED\",\"authCode\":\"A1\"}", out.getString("raw"));
        assertEquals("A1", out.getJSONObject("response").getString("authCode"));
    }

    @Test
    public void busyBadArgsNoDataAndParseError() throws Exception {
        install("gr.edps.companionapp", "gr.edps.companionapp.Tom", new IntentFilter(ACTION));
        // An empty argument array is rejected before any launch, so it does not occupy the single
        // pending slot.
        assertEquals("BAD_ARGS", json(exec("EdpsLink", "execute", "[]")).getString("code"));
        Rec first = exec("EdpsLink", "execute", "['{}']");
        // Sent while first is still waiting, this call fails at once with BUSY as an ERROR status.
        Rec busy = exec("EdpsLink", "execute", "['{}']");
        assertEquals(PluginResult.Status.ERROR.ordinal(), busy.await().getStatus());
        assertEquals("BUSY", new JSONObject(busy.await().getStrMessage()).getString("code"));
        reply(launched(), Activity.RESULT_CANCELED, null);
        // A cancel with no data ends the first request with NO_DATA and frees the slot for the
        // next one.
        assertEquals("NO_DATA", json(first).getString("code"));

        Rec bad = exec("EdpsLink", "execute", "['{}']");
        // [1] is valid JSON but not an object, and it still counts as PARSE_ERROR.
        reply(launched(), Activity.RESULT_OK, answer("[1]"));
        assertEquals("PARSE_ERROR", json(bad).getString("code"));
        assertFalse(json(bad).getBoolean("ok"));
    }

    @Test
    public void replyAfterRestartIsKeptUntilCleared() throws Exception {
        install("gr.edps.companionapp", "gr.edps.companionapp.Tom", new IntentFilter(ACTION));
        // Nothing is pending before any request is made.
        assertEquals("", exec("EdpsLink", "getPendingResult", "[]").await().getStrMessage());
        exec("EdpsLink", "execute", "['{}']");
        Intent sent = launched();
        restart();
        reply(sent, Activity.RESULT_OK, answer("{\"status\":\"DECLINED\"}"));
        JSONObject kept = new JSONObject(exec("EdpsLink", "getPendingResult", "[]").await().getStrMessage());
        // The reply is kept verbatim as the string under "result".
        assertEquals("{\"status\":\"DECLINED\"}", kept.getString("result"));
        exec("EdpsLink", "clearPendingResult", "[]").await();
        assertEquals("", exec("EdpsLink", "getPendingResult", "[]").await().getStrMessage());
    }
}
