/*
 * Tests the Danubepay plugin: isInstalled reflects whether the package's activity is installed,
 * and processTransaction launches that activity with the request's keys in a serializable "map"
 * extra and returns the reply as a JSON string. The answer helper runs a one-amount transaction,
 * replies with the given intent and result code, and returns the message. A reply arriving after a
 * restart is delivered with the resume event.
 */
package elrinia;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import gr.rm.smartcashier.PayAppTestBase;
import java.util.HashMap;
import java.util.Map;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

public class DanubepayPluginTest extends PayAppTestBase {
    static final String PKG = "com.ubx.pos.danubepay", ACT = "com.ubx.view.activity.MActivity";

    String answer(Intent data, int code) throws Exception {
        Rec r = exec("DanubepayPlugin", "processTransaction", "[{Amount:'1.00'}]");
        reply(launched(), code, data);
        return r.await().getStrMessage();
    }

    @Test
    public void transactionSendsGivenKeysInMapAndReplyMapComesBack() throws Exception {
        // Reports "false" before the package is installed and "true" afterwards.
        assertEquals("false", exec("DanubepayPlugin", "isInstalled", "[]").await().getStrMessage());
        install(PKG, ACT, null);
        assertEquals("true", exec("DanubepayPlugin", "isInstalled", "[]").await().getStrMessage());

        Rec r = exec("DanubepayPlugin", "processTransaction",
                "[{TransType:1,Amount:'12.50',isNeedPrint:true,InstallmentNum:3,OrigApprovalCode:'X9'}]");
        Intent sent = launched();
        assertEquals(PKG + "/" + ACT, sent.getComponent().flattenToString());
        // JSON numbers, strings and booleans keep their types in the map.
        assertEquals(Map.of("TransType", 1, "Amount", "12.50", "isNeedPrint", true, "InstallmentNum", 3,
                "OrigApprovalCode", "X9"), sent.getSerializableExtra("map"));
        HashMap<String, Object> back = new HashMap<>(Map.of("ResponseCode", "00", "Stan", 12));
        // The reply map is written out as JSON, with Stan kept as the number 12.
        reply(sent, 0, new Intent().putExtra("map", back));
        assertEquals(PluginResult.Status.OK.ordinal(), r.await().getStatus());
        JSONObject out = new JSONObject(r.await().getStrMessage());
        assertEquals("00", out.getString("ResponseCode"));
        assertEquals(12, out.get("Stan"));
    }

    @Test
    public void flatExtrasNoDataCancelAndForeignRequestCode() throws Exception {
        install(PKG, ACT, null);
        // With no map extra, flat extras become JSON fields, and a null string becomes "NULL".
        JSONObject flat = new JSONObject(answer(new Intent().putExtra("ResponseCode", "05").putExtra("Note", (String) null), 0));
        assertEquals("05", flat.getString("ResponseCode"));
        assertEquals("NULL", flat.getString("Note"));
        // Result code 0 with no intent, or with an intent that has no extras, gives the "Data is
        // empty" error; code 1 means cancel.
        assertEquals("{\"Error\":\"Data is empty\"}", answer(null, 0));
        assertEquals("{\"Error\":\"Data is empty\"}", answer(new Intent(), 0));
        assertEquals("cancel transaction", answer(null, 1));

        Rec r = exec("DanubepayPlugin", "processTransaction", "[{}]");
        Intent other = new Intent("some.other.ACTION");
        // A result for another request code, 99, is reported as an error.
        activity.startActivityForResult(other, 99);
        reply(other, 0, null);
        assertEquals(PluginResult.Status.ERROR.ordinal(), r.await().getStatus());
        assertEquals("no params returned successfully", r.await().getStrMessage());
    }

    @Test
    public void replyAfterRestartGoesOutWithTheResumeEvent() throws Exception {
        install(PKG, ACT, null);
        exec("DanubepayPlugin", "processTransaction", "[{Amount:'1.00'}]");
        Intent sent = launched();
        restart();
        reply(sent, 0, new Intent().putExtra("ResponseCode", "00"));
        PluginResult resume = exec("CoreAndroid", "messageChannel", "[]").await(); // the web UI's resume event
        // Part 0 names the plugin the pending result belongs to; part 1 carries the reply JSON.
        assertEquals("DanubepayPlugin", new JSONObject(resume.getMultipartMessage(0).getMessage())
                .getJSONObject("pendingResult").getString("pluginServiceName"));
        assertEquals("{\"ResponseCode\":\"00\"}", resume.getMultipartMessage(1).getStrMessage());
    }
}
