/*
 * Each test runs against a real MainActivity built by Robolectric and calls plugins the way the
 * web layer does. exec looks up a plugin by its service name, calls its execute with a parsed JSON
 * argument array and a Rec callback, and returns that Rec. Rec collects every PluginResult the
 * plugin sends. Its await runs the main looper while it waits, so results posted to the UI thread
 * or sent from worker threads can arrive. Subclasses call start again to rebuild the activity from
 * a saved state.
 */
package gr.rm.smartcashier;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Boots the app as a device would and calls plugins the way the web UI does (cordova.exec). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServiceWorkerController.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected CordovaWebView appView;

    /** Records every result the plugin sends. */
    public static class Rec extends CallbackContext {
        /**
         * A copy-on-write list, because plugins may send results from background threads while
         * await reads the size on the test thread.
         */
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();
        Rec(CordovaWebView webView) { super("cb", webView); }
        @Override public void sendPluginResult(PluginResult r) { results.add(r); }

        /** Waits (running the main looper) until n results arrived; returns the last. */
        public PluginResult await(int n) {
            long end = System.currentTimeMillis() + 15000;
            while (results.size() < n && System.currentTimeMillis() < end) {
                // Idling the main looper runs whatever the plugin posted to the UI thread; without
                // it, a result sent through the main thread would never arrive and await would
                // fail after 15 s.
                shadowOf(Looper.getMainLooper()).idle();
                try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
            if (results.size() < n) throw new AssertionError("no result " + n + ", got " + results.size());
            // n counts from 1, so await(2) returns the second result received.
            return results.get(n - 1);
        }
        public PluginResult await() { return await(1); }
        public boolean ok() { return await().getStatus() == PluginResult.Status.OK.ordinal(); }
        public String msg() { return await().getMessage(); }
    }

    @Before
    public void boot() throws Exception {
        start(null);
    }

    /** Starts MainActivity, from a saved state when one is given. */
    protected void start(Bundle savedState) throws Exception {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
        activity = (savedState == null ? c.setup() : c.setup(savedState)).get();
        // appView cannot be reached from this package, so it is read by reflection from
        // CordovaActivity once setup has created it.
        Field f = CordovaActivity.class.getDeclaredField("appView");
        f.setAccessible(true);
        appView = (CordovaWebView) f.get(activity);
    }

    protected CordovaPlugin plugin(String service) {
        return appView.getPluginManager().getPlugin(service);
    }

    /** cordova.exec(ok, fail, service, action, args) */
    protected Rec exec(String service, String action, String jsonArgs) throws Exception {
        Rec cb = new Rec(appView);
        // A false return means the plugin does not know the action, so an INVALID_ACTION result is
        // recorded as the web side would see it.
        if (!plugin(service).execute(action, new JSONArray(jsonArgs), cb)) {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
        }
        return cb;
    }
}
