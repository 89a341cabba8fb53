package gr.rm.smartcashier;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowPackageManager;

/** Plugin tests with another app: installs it, reads what the plugin launched, hands in its reply as Android would. */
public abstract class PayAppTestBase extends AppTestBase {
    /** Installs pkg with activity cls; with a filter, that activity answers it. */
    protected void install(String pkg, String cls, IntentFilter f) {
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName c = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(c);
        if (f != null) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(c, f);
        }
    }

    /** The intent the plugin started for a result (from any thread). */
    protected Intent launched() throws InterruptedException {
        for (int i = 0; i < 500 && shadowOf(activity).peekNextStartedActivityForResult() == null; i++) {
            Thread.sleep(10);
        }
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The other app finishes with this result; CordovaActivity routes it to the plugin. */
    protected void reply(Intent launched, int code, Intent data) {
        shadowOf(activity).receiveResult(launched, code, data);
    }

    /** The app was killed while the other app ran: MainActivity is rebuilt from its saved state. */
    protected void restart() throws Exception {
        Bundle state = new Bundle();
        new Instrumentation().callActivityOnSaveInstanceState(activity, state);
        start(state);
    }

    protected static JSONObject json(Rec r) throws JSONException {
        return new JSONObject(r.msg());
    }
}
