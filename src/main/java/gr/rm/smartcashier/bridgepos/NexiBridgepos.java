package gr.rm.smartcashier.bridgepos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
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

public class NexiBridgepos extends CordovaPlugin {

    private static final String TAG = "NexiBridgepos";

    /**
     * onActivityResult ignores results whose request code differs from this one.
     */
    public static final int REQUEST_CODE_BRIDGEPOS = 3102;

    private static final String SCHEME = "finconnect";
    private static final String HOST = "payment";
    private static final String CONTENT_AUTHORITY = "gr.finconnect.bridgepos.deeplink";
    private static final String PREFS_NAME = "NexiBridgeposPendingResult";
    private static final String KEY_RESULT = "pendingResult";
    private static final String KEY_STORED_AT = "pendingResultStoredAt";

    // String optionals included in the URI when their arg value is non-empty.
    private static final String[] OPTIONAL_STRING_PARAMS = {
        "callerPackage", "callerTrxId", "acquirerID", "terminalID", "merchantID",
        "gtID", "circuitID", "onlineID", "additionalField", "additionalReceiptLines",
        "additionalReceiptLinesOptions", "uid", "mark", "timeStamp", "providerId",
        "signature", "signatureHash", "inputFormatted"
    };

    /**
     * Each amount is added to the URI only when it is greater than zero.
     */
    private static final String[] OPTIONAL_AMOUNT_PARAMS = {
        "tipAmount", "netAmount", "vatAmount", "totalAmount"
    };

    /**
     * Each key is copied only when present, and any extra type is turned into text with
     * String.valueOf.
     */
    private static final String[] RESPONSE_STRING_KEYS = {
        "paymentType", "desc", "result", "message", "errorCode", "descErrorCode",
        "currency", "maskedPan", "specificCardType", "cardType", "applicationLabel",
        "authorizationCode", "approvalCode", "actionCode", "trxUUID", "callerTrxId",
        "rrn", "stan", "batchNo", "referenceNumber",
        "terminalId", "terminalIdPOS", "merchantID", "acquirerID", "acquirerName",
        "onlineID", "circuitID", "cvmInfo", "receipt", "receiptPath"
    };

    // Numeric fields, default to 0 (or -1 for resultCode when absent).
    private static final String[] RESPONSE_NUMBER_KEYS = {
        "resultCode", "amount", "tipAmount", "totalAmount", "installments",
        "loyaltyRedemptionAmount", "cashbackAmount"
    };

    /**
     * Callback of the one transaction in flight. It is non-null only from a successful start until
     * the result arrives, and it is cleared when the start fails.
     */
    private CallbackContext pendingCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        if ("isInstalled".equals(action)) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isBridgeposInstalled()));
            return true;
        }

        if ("transaction".equals(action)) {
            if (this.pendingCallback != null) {
                // Only one transaction may run at a time. This is the only failure sent through
                // the Cordova error channel, so JavaScript receives it as a JSON string in its
                // error callback.
                callbackContext.error(errorResult("BUSY", "Another BridgePOS call is in progress").toString());
                return true;
            }
            JSONObject req;
            try {
                // args[0] is expected to be a JSON string, and a missing argument becomes "{}" so
                // every default applies.
                req = new JSONObject(args.optString(0, "{}"));
            } catch (JSONException e) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                        errorResult("BAD_ARGS", "Invalid BridgePOS request JSON")));
                return true;
            }
            startBridgepos(req, callbackContext);
            return true;
        }

        if ("getTerminalInfo".equals(action)) {
            // The provider query runs on Cordova's thread pool rather than on the calling thread.
            // The reply is the row as a JSON string, or "" when neither path yields a row.
            cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    callbackContext.success(queryTerminalInfo());
                }
            });
            return true;
        }

        if ("getPendingResult".equals(action)) {
            SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // Replies "" when nothing is stored. Otherwise it replies with a JSON string {result,
            // storedAt}, where result is itself the response JSON held as a string.
            String result = prefs.getString(KEY_RESULT, null);
            if (result == null) {
                callbackContext.success("");
                return true;
            }

            try {
                JSONObject wrapper = new JSONObject();
                wrapper.put("result", result);
                wrapper.put("storedAt", prefs.getLong(KEY_STORED_AT, 0L));
                callbackContext.success(wrapper.toString());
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

    private boolean isBridgeposInstalled() {
        Intent probe = new Intent(Intent.ACTION_VIEW,
                new Uri.Builder().scheme(SCHEME).authority(HOST).build());
        return probe.resolveActivity(cordova.getActivity().getPackageManager()) != null;
    }

    private Uri buildTransactionUri(JSONObject req) {
        Uri.Builder b = new Uri.Builder().scheme(SCHEME).authority(HOST);
        b.appendQueryParameter("paymentType", req.optString("paymentType", "PAYMENT"));
        // amount is sent as a whole number, so a JSON value such as 12.9 is truncated to 12.
        b.appendQueryParameter("amount", String.valueOf(req.optLong("amount", 0)));
        b.appendQueryParameter("currency", req.optString("currency", "EUR"));
        b.appendQueryParameter("confirmOperation", String.valueOf(req.optBoolean("confirmOperation", true)));
        b.appendQueryParameter("showResult", String.valueOf(req.optBoolean("showResult", true)));
        b.appendQueryParameter("receiptType", req.optString("receiptType", "BOTH"));
        b.appendQueryParameter("shareAndroid", String.valueOf(req.optBoolean("shareAndroid", false)));
        b.appendQueryParameter("isRefundable", String.valueOf(req.optBoolean("isRefundable", true)));

        for (String k : OPTIONAL_AMOUNT_PARAMS) {
            long v = req.optLong(k, 0);
            if (v > 0) b.appendQueryParameter(k, String.valueOf(v));
        }

        for (String k : OPTIONAL_STRING_PARAMS) {
            String v = req.optString(k, "");
            // Empty values are left out of the URI.
            if (v != null && !v.isEmpty()) b.appendQueryParameter(k, v);
        }
        return b.build();
    }

    private void startBridgepos(JSONObject req, CallbackContext cb) {
        Activity act = cordova.getActivity();

        // A caller-supplied callerPackage is kept even when it is empty. In that case
        // buildTransactionUri drops it, so no callerPackage is sent at all.
        if (!req.has("callerPackage")) {
            try { req.put("callerPackage", act.getPackageName()); } catch (JSONException ignored) {}
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, buildTransactionUri(req));
        // The check runs before any state changes, so a NOT_INSTALLED reply leaves pendingCallback
        // null.
        if (intent.resolveActivity(act.getPackageManager()) == null) {
            cb.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                    errorResult("NOT_INSTALLED", "BridgePOS app is not installed")));
            return;
        }

        // Any stored result is cleared first, so getPendingResult cannot report an earlier
        // transaction's outcome as this one's. Registering with setActivityResultCallback routes
        // the activity result to this plugin.
        clearStoredPendingResult(act);
        this.pendingCallback = cb;
        this.cordova.setActivityResultCallback(this);

        Log.d(TAG, "Starting BridgePOS intent, paymentType=" + req.optString("paymentType", "PAYMENT"));
        try {
            act.startActivityForResult(intent, REQUEST_CODE_BRIDGEPOS);
        } catch (Exception e) {
            // The callback is released so the next transaction is not refused as BUSY.
            this.pendingCallback = null;
            cb.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                    errorResult("INTENT_FAILED", e.getMessage() != null ? e.getMessage() : "startActivityForResult failed")));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_BRIDGEPOS) return;

        CallbackContext cb = this.pendingCallback;
        // The callback is taken and cleared before parsing, so a later result cannot answer it a
        // second time.
        this.pendingCallback = null;

        JSONObject resp = parseResponse(resultCode, data);

        if (cb != null) {
            if (resp == null) {
                // With no extras, the code is CANCELLED when the activity returned RESULT_CANCELED
                // and NO_DATA otherwise.
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                        errorResult(resultCode == Activity.RESULT_CANCELED ? "CANCELLED" : "NO_DATA",
                                "No response from BridgePOS")));
                return;
            }
            try {
                JSONObject out = new JSONObject();
                out.put("ok", true);
                // The response is sent both as an object and as its JSON text under raw.
                out.put("raw", resp.toString());
                out.put("response", resp);
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, out));
            } catch (JSONException e) {
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                        errorResult("PARSE_ERROR", "Invalid BridgePOS result")));
            }
            return;
        }

        // With no callback waiting, the response is persisted with the time it was stored,
        // replacing any earlier one. A null response is dropped.
        if (resp != null && cordova != null && cordova.getActivity() != null) {
            cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_RESULT, resp.toString())
                    .putLong(KEY_STORED_AT, System.currentTimeMillis())
                    .apply();
        }
    }

    private static JSONObject parseResponse(int activityResultCode, Intent data) {
        Bundle extras = data != null ? data.getExtras() : null;
        // Missing extras give null. A present but empty bundle still yields activityResultCode
        // plus every numeric key at its default.
        if (extras == null) return null;

        JSONObject out = new JSONObject();
        try {
            out.put("activityResultCode", activityResultCode);

            // Each numeric key is always present, with its value supplied by optNumber.
            for (String k : RESPONSE_NUMBER_KEYS) {
                out.put(k, optNumber(extras, k));
            }

            for (String k : RESPONSE_STRING_KEYS) {
                Object v = extras.get(k);
                if (v != null) out.put(k, String.valueOf(v));
            }
        } catch (JSONException ignored) {}
        return out;
    }

    private static long optNumber(Bundle b, String key) {
        Object v = b.get(key);
        // Examples: Integer 7 gives 7, Double 12.5 gives 12 and String " 42 " gives 42. A value
        // such as "abc", or an absent key, gives 0, or -1 for resultCode, so a missing code
        // differs from a real 0.
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) {
            try { return Long.parseLong(((String) v).trim()); } catch (NumberFormatException ignored) {}
        }
        return "resultCode".equals(key) ? -1 : 0;
    }

    // --- Terminal info query (fail-open) ---

    private String queryTerminalInfo() {
        // Prefer content://.../config, fall back to ".../terminal".
        JSONObject info = queryProviderPath("config");
        // The terminal path is tried only when config gives null, which happens with no cursor, no
        // rows or an exception.
        if (info != null) return info.toString();

        info = queryProviderPath("terminal");
        return info != null ? info.toString() : "";
    }

    private JSONObject queryProviderPath(String path) {
        Cursor cur = null;
        try {
            Uri uri = Uri.parse("content://" + CONTENT_AUTHORITY + "/" + path);
            cur = cordova.getActivity().getContentResolver().query(uri, null, null, null, null);
            // Only the first row is read.
            if (cur == null || !cur.moveToFirst()) return null;

            JSONObject row = new JSONObject();
            for (int i = 0; i < cur.getColumnCount(); i++) {
                String col = cur.getColumnName(i);
                // SQL NULL and null strings become "", so every column appears in the result.
                String val = cur.isNull(i) ? "" : cur.getString(i);
                row.put(col, val != null ? val : "");
            }
            return row;
        } catch (Exception e) {
            Log.w(TAG, "queryProviderPath(" + path + ") failed: " + e.getMessage());
            return null;
        } finally {
            // The cursor is closed on every path, including after an exception.
            if (cur != null) try { cur.close(); } catch (Exception ignored) {}
        }
    }

    private static void clearStoredPendingResult(Context ctx) {
        if (ctx == null) return;
        // clear() removes both the stored result and its timestamp.
        ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Builds {ok:false, code, message}, and a null message becomes "".
     */
    private static JSONObject errorResult(String code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("ok", false);
            o.put("code", code);
            o.put("message", message != null ? message : "");
        } catch (JSONException ignored) {}
        return o;
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        final Activity activity = cordova != null ? cordova.getActivity() : null;
        // Returning false for a finishing or destroyed activity leaves the dead renderer to the
        // WebView's default handling.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The state is checked again because the activity may start finishing between post
                // and run.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.recreate();
                }
            }
        });
        // Returning true tells the WebView the app handled the renderer loss, which keeps the
        // process alive while the activity is recreated.
        return true;
    }
}
