/*
 * Tests the soft-POS plugin, which opens a neximpos: link and gets its answer only when the other
 * app opens a nexiresult: link that the manifest routes to NexiResponseActivity. The query of that
 * link, together with its host, becomes the JSON result of the pending call. Because the answer
 * arrives in a new activity, a result that comes after MainActivity is rebuilt is kept for
 * getPendingResult until it is cleared.
 */
package gr.rm.smartcashier.nexi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import gr.rm.smartcashier.PayAppTestBase;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NexiSoftposTest extends PayAppTestBase {
    void installNexi() {
        IntentFilter f = new IntentFilter(Intent.ACTION_VIEW);
        // The soft-POS app counts as installed only through a VIEW handler for the neximpos
        // scheme.
        f.addDataScheme("neximpos");
        install("com.example.neximpos", "com.example.neximpos.Pay", f);
    }

    /** Nexi opens the deep link it was given; Android routes it to the activity the manifest declares. */
    void nexiAnswers(String link) {
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Guards the manifest: the return link must resolve to NexiResponseActivity, or the answer
        // would never reach the plugin.
        assertEquals(NexiResponseActivity.class.getName(),
                activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // Setting up that activity with the link is what delivers the answer to the plugin.
        Robolectric.buildActivity(NexiResponseActivity.class, back).setup();
    }

    @Test
    public void saleOpensNeximposAndResultComesBackByDeepLink() throws Exception {
        // Before the app is installed, sale fails with an ERROR result.
        Rec none = exec("NexiSoftpos", "sale", "[{}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), none.await().getStatus());
        assertEquals("Nexi SoftPOS app not installed or cannot handle payment link (neximpos://).",
                none.await().getStrMessage());
        installNexi();
        // The keys are unquoted, which the JSON parser behind JSONArray accepts.
        Rec r = exec("NexiSoftpos", "sale", "[{amountCents:1250,callerTrxId:'T1',sendTicket:true,email:'a@b.gr',sms:''}]");
        // amountCents becomes amount and the empty sms is left out. sendTicket carries over while
        // urlTicket and autoClose are fixed, and both the return uri and the email's @ are
        // percent-encoded.
        assertEquals("neximpos://payment?amount=1250&callerTrxId=T1&callerName=SmartCashier&sendTicket=true"
                + "&urlTicket=false&autoClose=true&uri=nexiresult%3A%2F%2Fpayment&email=a%40b.gr",
                shadowOf(activity).getNextStartedActivity().getDataString());
        nexiAnswers("nexiresult://payment?result=0&authCode=A1");
        // The host of the return link is added to its query parameters, all as strings.
        assertEquals("{\"host\":\"payment\",\"result\":\"0\",\"authCode\":\"A1\"}", r.await().getStrMessage());
    }

    @Test
    public void reversalUriAndResultAfterRestartIsKeptUntilCleared() throws Exception {
        installNexi();
        exec("NexiSoftpos", "reversal", "[{amountCents:500,terminalId:'TT',callerTrxId:'T2'}]");
        Uri sent = shadowOf(activity).getNextStartedActivity().getData();
        // The timestamp depends on the clock, so it is read back and checked on its own.
        String ts = sent.getQueryParameter("timestamp");
        assertEquals("neximpos://reversal?amount=500&terminalId=TT&callerTrxId=T2&callerName=SmartCashier"
                + "&timestamp=" + ts + "&sendTicket=false&urlTicket=false&autoClose=true"
                + "&uri=nexiresult%3A%2F%2Freversal", sent.toString());
        // It must be ten digits in ddMMyyHHmm form, that is day, month, two-digit year, hour and
        // minute, and lie within two minutes of now.
        assertTrue(ts.matches("\\d{10}") && Math.abs(System.currentTimeMillis()
                - new SimpleDateFormat("ddMMyyHHmm", Locale.US).parse(ts).getTime()) < 120000);

        restart();
        // Nothing is pending until the answer arrives.
        assertEquals("", exec("NexiSoftpos", "getPendingResult", "[]").await().getStrMessage());
        nexiAnswers("nexiresult://reversal?result=0");
        JSONObject kept = new JSONObject(exec("NexiSoftpos", "getPendingResult", "[]").await().getStrMessage());
        assertEquals("{\"host\":\"reversal\",\"result\":\"0\"}", kept.getString("result"));
        exec("NexiSoftpos", "clearPendingResult", "[]").await();
        assertEquals("", exec("NexiSoftpos", "getPendingResult", "[]").await().getStrMessage());
    }
}
