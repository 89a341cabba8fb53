/*
 * Tests the plugin that launches a fixed deep-link activity in the other package with the JSON
 * request in an extra. The JSON reply extra becomes ok, raw and response, or an error code. The
 * table test covers a cancel, a missing or empty reply and an unparseable reply. The restart test
 * checks that a reply arriving after MainActivity is rebuilt waits for getPendingResult.
 */
package gr.rm.smartcashier.fintechiq;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import gr.rm.smartcashier.PayAppTestBase;
import org.json.JSONObject;
import org.junit.Test;

public class NexiFintechiqTest extends PayAppTestBase {
    /**
     * Class name of the activity the plugin targets explicitly.
     */
    static final String ACT = "gr.fintechiq.nexi.activities.DeepLinkActivity";

    Intent answer(String json) {
        return new Intent().putExtra("POS_PAYMENT_RESPONSE_EXTRA_KEY", json);
    }

    @Test
    public void transactionGoesToDeepLinkActivityAndReplyComesBack() throws Exception {
        assertEquals("false", exec("NexiFintechiq", "isInstalled", "[]").msg());
        assertEquals("NOT_INSTALLED", json(exec("NexiFintechiq", "transaction", "['{}']")).getString("code"));
        // No intent filter is needed, because the intent names the component and an installed
        // activity is enough.
        install("gr.fintechiq.nexi", ACT, null);
        assertEquals("true", exec("NexiFintechiq", "isInstalled", "[]").msg());

        Rec r = exec("NexiFintechiq", "transaction", "['{\"amount\":990}']");
        Intent sent = launched();
        assertEquals(ACT, sent.getComponent().getClassName());
        assertEquals("gr.fintechiq.nexi", sent.getComponent().getPackageName());
        assertEquals("{\"amount\":990}", sent.getStringExtra("POS_PAYMENT_REQUEST_EXTRA_KEY"));
        reply(sent, Activity.RESULT_OK, answer("{\"status\":\"OK\",\"rrn\":\"77\"}"));
        JSONObject out = json(r);
        assertEquals(true, out.get("ok"));
        assertEquals("{\"status\":\"OK\",\"rrn\":\"77\"}", out.getString("raw"));
        assertEquals("77", out.getJSONObject("response").getString("rrn"));
    }

    @Test
    public void cancelledNoDataAndParseError() throws Exception {
        install("gr.fintechiq.nexi", ACT, null);
        // Each row holds the result code, the reply extra (null means no data at all) and the
        // expected code. 0 is RESULT_CANCELED and -1 is RESULT_OK, and an empty reply also counts
        // as no data.
        String[][] cases = {{"0", null, "CANCELLED"}, {"-1", null, "NO_DATA"}, {"-1", "", "NO_DATA"},
            {"-1", "not json", "PARSE_ERROR"}};
        for (String[] c : cases) {
            Rec r = exec("NexiFintechiq", "transaction", "['{}']");
            reply(launched(), Integer.parseInt(c[0]), c[1] == null ? null : answer(c[1]));
            assertEquals(c[2], json(r).getString("code"));
        }
    }

    @Test
    public void replyAfterRestartIsKeptUntilCleared() throws Exception {
        install("gr.fintechiq.nexi", ACT, null);
        exec("NexiFintechiq", "transaction", "['{}']");
        Intent sent = launched();
        restart();
        // The reply string is kept as it is under "result" for getPendingResult.
        reply(sent, Activity.RESULT_OK, answer("{\"status\":\"DECLINED\"}"));
        JSONObject kept = new JSONObject(exec("NexiFintechiq", "getPendingResult", "[]").await().getStrMessage());
        assertEquals("{\"status\":\"DECLINED\"}", kept.getString("result"));
        exec("NexiFintechiq", "clearPendingResult", "[]").await();
        assertEquals("", exec("NexiFintechiq", "getPendingResult", "[]").await().getStrMessage());
    }
}
