/*
 * Bridges web-side calls to an external payment app through an Android activity round trip. An
 * "execute" call builds an intent, remembers the Cordova callback in pendingCallback and starts
 * the app; onActivityResult later answers that callback with a JSON envelope. If a result arrives
 * while no callback is held, the raw JSON is kept in private SharedPreferences so that
 * "getPendingResult" can fetch it later and "clearPendingResult" can drop it. Only one call may be
 * in flight, because pendingCallback is the single slot shared by execute and onActivityResult.
 */
package gr.rm.smartcashier.edps;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Android bridge for calling the EDPS NBG Pay tom app from SmartCashier.
 */
public class EdpsLink extends CordovaPlugin {
    private static final String TAG = "EdpsLink";
    /**
     * onActivityResult ignores any result whose request code differs from this one, so results
     * meant for other plugins pass through untouched.
     */
    public static final int REQUEST_CODE_EDPS = 3101;

    private static final String EDPS_PACKAGE = "gr.edps.companionapp";
    private static final String EDPS_INTENT_ACTION = "gr.edps.nbgtom.NBGTOM";

    private static final String EXTRA_REQUEST = "gr.edps.nbgtom.REQUEST";
    private static final String EXTRA_RESULT = "gr.edps.nbgtom.RESULT";

    /**
     * This preferences file holds at most one stored result, since each write replaces the same
     * two keys and clearing wipes the whole file.
     */
    private static final String PREFS_NAME = "EdpsLinkPendingResult";
    private static final String KEY_RESULT = "pendingResult";
    private static final String KEY_STORED_AT = "pendingResultStoredAt";

    /**
     * A non-null value means a call is in flight; it is set just before launching and reset before
     * any reply is sent.
     */
    private CallbackContext pendingCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("isInstalled".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isEdpsInstalled()));
            return true;
        }

        if ("execute".equals(action)) {
            // The busy reply goes through the error channel as a JSON string, while the other
            // failures resolve with an {"ok":false} object.
            if (pendingCallback != null) {
                callbackContext.error(errorResult("BUSY", "Another EDPS call is in progress").toString());
                return true;
            }

            // optString gives "" for a missing or non-string first argument, so both cases fall
            // into BAD_ARGS below.
            final String request = args.optString(0, "");
            if (request == null || request.isEmpty()) {
                callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    errorResult("BAD_ARGS", "Empty EDPS request")
                ));
                return true;
            }

            startEdps(request, callbackContext);
            return true;
        }

        if ("getPendingResult".equals(action)) {
            // Replies with an empty string when nothing is stored, otherwise with {"result":
            // rawJson, "storedAt": millis}, where storedAt falls back to 0 if the timestamp key is
            // absent.
            final SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            final String result = prefs.getString(KEY_RESULT, null);

            if (result == null) {
                callbackContext.success("");
                return true;
            }

            try {
                JSONObject object = new JSONObject();
                object.put("result", result);
                object.put("storedAt", prefs.getLong(KEY_STORED_AT, 0L));
                callbackContext.success(object.toString());
            } catch (JSONException e) {
                callbackContext.success("");
            }

            return true;
        }

        if ("clearPendingResult".equals(action)) {
            clearStoredPendingResult(cordova.getActivity());
            callbackContext.success("");
            return true;
        }

        return false;
    }

    /**
     * First tries to resolve the action with no package set, then looks the package up directly,
     * so this can return true in cases where startEdps, which pins the package, still reports
     * NOT_INSTALLED.
     */
    private boolean isEdpsInstalled() {
        Intent nbgIntent = new Intent(EDPS_INTENT_ACTION);
        if (nbgIntent.resolveActivity(cordova.getActivity().getPackageManager()) != null) {
            return true;
        }

        try {
            cordova.getActivity().getPackageManager().getPackageInfo(EDPS_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void startEdps(String request, CallbackContext callback) {
        Activity activity = cordova.getActivity();
        Intent intent = new Intent(EDPS_INTENT_ACTION);
        intent.setPackage(EDPS_PACKAGE);
        intent.putExtra(EXTRA_REQUEST, request);

        // Checking resolution first turns a missing app into a NOT_INSTALLED reply instead of an
        // exception from startActivityForResult.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            callback.sendPluginResult(new PluginResult(
                PluginResult.Status.OK,
                errorResult("NOT_INSTALLED", "NBG Pay tom app is not installed")
            ));
            return;
        }

        // Drop any stale stored result before starting a new call.
        clearStoredPendingResult(activity);

        pendingCallback = callback;
        // Registering the plugin is what routes the activity result back to onActivityResult.
        cordova.setActivityResultCallback(this);

        Log.d(TAG, "Starting EDPS intent, request length=" + request.length());
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_EDPS);
        } catch (Exception e) {
            // Freeing the slot here lets the next execute proceed instead of being reported as
            // busy.
            pendingCallback = null;
            callback.sendPluginResult(new PluginResult(
                PluginResult.Status.OK,
                errorResult("INTENT_FAILED", e.getMessage() != null ? e.getMessage() : "startActivityForResult failed")
            ));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_EDPS) {
            return;
        }

        // Taking the callback and clearing the field before replying means a second result for the
        // same request code is never delivered to an already answered callback.
        final CallbackContext callback = pendingCallback;
        pendingCallback = null;

        final String resultJson = data != null ? data.getStringExtra(EXTRA_RESULT) : null;

        if (callback != null) {
            // The result code is not examined; a missing or empty extra is reported as NO_DATA
            // whether the app was cancelled or not.
            if (resultJson == null || resultJson.isEmpty()) {
                callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    errorResult("NO_DATA", "No response from NBG Pay tom")
                ));
                return;
            }

            try {
                // The reply carries both the raw string and the parsed object; text that is not a
                // JSON object lands in PARSE_ERROR.
                JSONObject parsed = new JSONObject(resultJson);
                JSONObject response = new JSONObject();
                response.put("ok", true);
                response.put("raw", resultJson);
                response.put("response", parsed);
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, response));
            } catch (JSONException e) {
                callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    errorResult("PARSE_ERROR", "Invalid EDPS result JSON")
                ));
            }
            return;
        }

        // No active Cordova callback: store the raw JSON so it can be fetched via getPendingResult.
        if (resultJson != null && !resultJson.isEmpty() && cordova != null) {
            Activity activity = cordova.getActivity();
            if (activity != null) {
                // apply writes asynchronously and replaces any earlier stored result along with
                // its timestamp.
                activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_RESULT, resultJson)
                    .putLong(KEY_STORED_AT, System.currentTimeMillis())
                    .apply();
            }
        }
    }

    private static void clearStoredPendingResult(Context context) {
        if (context != null) {
            context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE).edit().clear().apply();
        }
    }

    /**
     * Builds the shared failure shape {"ok":false,"code":...,"message":...}, with a null message
     * turned into an empty string.
     */
    private static JSONObject errorResult(String code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false);
            result.put("code", code);
            result.put("message", message != null ? message : "");
        } catch (JSONException ignored) {
        }
        return result;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning false when the activity is missing or closing leaves the renderer crash to the
        // WebView's default handling.
        final Activity activity = (cordova != null) ? cordova.getActivity() : null;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        // Recreation is posted to the main thread and the activity state is checked again there,
        // because it may start finishing before the task runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.recreate();
                }
            }
        });
        // Returning true tells the WebView the crash was handled, so the process is kept alive for
        // the recreate.
        return true;
    }
}
