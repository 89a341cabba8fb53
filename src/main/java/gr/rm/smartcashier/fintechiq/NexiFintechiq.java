/*
 * Bridges web-side payment requests to an external POS app by launching one explicitly named
 * activity and reading back its JSON response. A "transaction" call puts the request string into
 * an extra, stores the Cordova callback in pendingCallback and starts the activity for a result;
 * onActivityResult answers that callback with either the parsed response or an error object. When
 * a result arrives with no callback held, the raw response is saved in private SharedPreferences,
 * and "getPendingResult" and "clearPendingResult" read and wipe it. pendingCallback acts as a
 * single-call lock shared by the launch and result paths.
 */
package gr.rm.smartcashier.fintechiq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
 * Native Android bridge for calling the NEXI POS app from SmartCashier via App2App.
 */
public class NexiFintechiq extends CordovaPlugin {
    private static final String TAG = "NexiFintechiq";
    /**
     * Results carrying any other request code are ignored by onActivityResult.
     */
    public static final int REQUEST_CODE_FINTECHIQ = 3103;

    private static final String TARGET_PACKAGE = "gr.fintechiq.nexi";
    /**
     * The intent targets this exact package and activity, so no other app can answer it.
     */
    private static final String TARGET_ACTIVITY = "gr.fintechiq.nexi.activities.DeepLinkActivity";

    private static final String EXTRA_REQUEST = "POS_PAYMENT_REQUEST_EXTRA_KEY";
    private static final String EXTRA_RESPONSE = "POS_PAYMENT_RESPONSE_EXTRA_KEY";

    private static final String PREFS_NAME = "NexiFintechiqPendingResult";
    private static final String KEY_RESULT = "pendingResult";
    private static final String KEY_STORED_AT = "pendingResultStoredAt";

    /**
     * Non-null while a transaction is outstanding; reset before any reply is sent.
     */
    private CallbackContext pendingCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("isInstalled".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isNexiPosInstalled()));
            return true;
        }

        if ("transaction".equals(action)) {
            // This busy reply uses the error channel with a JSON string, whereas the other
            // failures resolve with an {"ok":false} object.
            if (pendingCallback != null) {
                callbackContext.error(errorResult("BUSY", "Another NEXI POS call is in progress").toString());
                return true;
            }

            // A missing or non-string first argument becomes "" and is rejected as BAD_ARGS.
            final String request = args.optString(0, "");
            if (request == null || request.isEmpty()) {
                callbackContext.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    errorResult("BAD_ARGS", "Empty NEXI POS request JSON")
                ));
                return true;
            }

            startNexiPos(request, callbackContext);
            return true;
        }

        if ("getPendingResult".equals(action)) {
            // Replies "" when nothing is stored, otherwise {"result": rawJson, "storedAt":
            // millis}, with storedAt defaulting to 0.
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

    private boolean isNexiPosInstalled() {
        // Resolves the same explicit component used for launching, with an empty request, so this
        // check agrees with the NOT_INSTALLED test in startNexiPos.
        return cordova.getActivity().getPackageManager().resolveActivity(buildIntent(""), 0) != null;
    }

    private static Intent buildIntent(String request) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(TARGET_PACKAGE, TARGET_ACTIVITY));
        intent.putExtra(EXTRA_REQUEST, request);
        return intent;
    }

    private void startNexiPos(String request, CallbackContext callback) {
        Activity activity = cordova.getActivity();
        Intent intent = buildIntent(request);

        // Resolving before launching turns an absent target into a NOT_INSTALLED reply rather than
        // a thrown exception.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            callback.sendPluginResult(new PluginResult(
                PluginResult.Status.OK,
                errorResult("NOT_INSTALLED", "NEXI POS / Soft POS app is not installed")
            ));
            return;
        }

        // Any earlier stored result is dropped so a later getPendingResult cannot return a
        // response from a previous transaction.
        clearStoredPendingResult(activity);

        pendingCallback = callback;
        // Without this registration the activity result would not reach this plugin's
        // onActivityResult.
        cordova.setActivityResultCallback(this);

        Log.d(TAG, "Starting NEXI POS App2App intent");
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_FINTECHIQ);
        } catch (Exception e) {
            // Releasing the slot keeps a failed launch from blocking later transactions as busy.
            pendingCallback = null;
            callback.sendPluginResult(new PluginResult(
                PluginResult.Status.OK,
                errorResult("INTENT_FAILED", e.getMessage() != null ? e.getMessage() : "startActivityForResult failed")
            ));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_FINTECHIQ) {
            return;
        }

        // Taking and clearing the callback first ensures each callback is answered at most once.
        final CallbackContext callback = pendingCallback;
        pendingCallback = null;

        // A result intent without extras is treated the same as having no response.
        final String resultJson = (data != null && data.getExtras() != null)
            ? data.getStringExtra(EXTRA_RESPONSE)
            : null;

        if (callback != null) {
            if (resultJson == null || resultJson.isEmpty()) {
                callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    errorResult(resultCode == Activity.RESULT_CANCELED ? "CANCELLED" : "NO_DATA", "No response from NEXI POS")
                ));
                return;
            }

            try {
                JSONObject response = new JSONObject();
                response.put("ok", true);
                response.put("raw", resultJson);
                // A response that is not a JSON object throws here and is reported as PARSE_ERROR,
                // so no partial success is sent.
                response.put("response", new JSONObject(resultJson));
                callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, response));
            } catch (JSONException e) {
                callback.sendPluginResult(new PluginResult(
                    PluginResult.Status.OK,
                    errorResult("PARSE_ERROR", "Invalid NEXI POS result JSON")
                ));
            }
            return;
        }

        // No active Cordova callback: store the raw JSON so it can be fetched via getPendingResult.
        if (resultJson != null && !resultJson.isEmpty() && cordova != null) {
            Activity activity = cordova.getActivity();
            if (activity != null) {
                // apply writes asynchronously and overwrites any earlier stored response and its
                // timestamp.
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
     * Shared failure shape {"ok":false,"code":...,"message":...}; a null message becomes "".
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
        // With no live activity, returning false leaves the renderer crash to the WebView's
        // default behaviour.
        final Activity activity = (cordova != null) ? cordova.getActivity() : null;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return false;
        }
        // The recreate is posted to the main looper and guarded again, since the activity may be
        // finishing by the time it runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.recreate();
                }
            }
        });
        // Returning true signals that the crash is handled, keeping the app process alive so the
        // activity can be rebuilt.
        return true;
    }
}
