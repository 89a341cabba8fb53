/*
 * Bridges JavaScript calls to an external Android payment app. execute dispatches the isInstalled,
 * processPayment and checkStatus actions. The two start methods fill that app's launch intent with
 * extras and start it for a result, and onActivityResult turns the returned extras into a JSON
 * reply. Only one launched request is tracked at a time: pendingCallback and pendingRequestCode
 * hold it from launch until the result arrives, and both are cleared before the reply is sent.
 * Most outcomes, failures included, are sent as OK results carrying an approved flag, so callers
 * must check approved rather than rely on the error path.
 */
package gr.rm.smartcashier.worldline;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin for the Worldline tapXphone soft POS.
 *
 * Communication with tapXphone goes through Android Intents and extra fields.
 *
 * JavaScript API:
 *   WorldlineTapXphone.isInstalled()           → Promise<boolean>
 *   WorldlineTapXphone.processPayment(options) → Promise<TapXphoneResult>
 *   WorldlineTapXphone.checkStatus(options)    → Promise<TapXphoneStatusResult>
 *
 * Payment contract:
 *   - Amount is sent in euros as a string with two decimals, not in cents.
 *   - trn_type is the 9-digit "100000001" for purchase.
 *   - trn_currency is alpha ("EUR").
 *   - Uses Activity.startActivityForResult() so that the result
 *     intent from tapXphone comes back to onActivityResult().
 */
public class WorldlineTapXphone extends CordovaPlugin {

    private static final String TAG          = "WorldlineTapXphone";
    /**
     * Package name used both by the installed check and to obtain the launch intent in each start
     * method.
     */
    private static final String TAPX_PACKAGE = "by.iba.tapxphone";

    // Request codes for startActivityForResult
    public static final int REQUEST_CODE_PAYMENT = 3001;
    /**
     * onActivityResult only handles these two codes, and only the one matching pendingRequestCode;
     * results with any other code are ignored.
     */
    public static final int REQUEST_CODE_STATUS  = 3002;

    // ── tapXphone intent extra keys ─────────────────────────────────────────
    private static final String EXTRA_VERSION           = "version";
    private static final String EXTRA_INTENT_TYPE       = "intent_type";
    private static final String EXTRA_LANGUAGE          = "app_language_code";
    private static final String EXTRA_MERCHANT_BANK_ID  = "merchant_bank_id";
    private static final String EXTRA_SOLUTION_PARTNER_ID = "solution_partner_id";
    private static final String EXTRA_DEVICE_SETUP_MODE = "device_setup_mode";
    private static final String EXTRA_TRN_TYPE          = "trn_type";
    private static final String EXTRA_TRN_CURRENCY      = "trn_currency";
    private static final String EXTRA_TRN_AMOUNT        = "trn_amount";
    /**
     * Sent only when a tip is present; its value is a small JSON object built with String.format.
     */
    private static final String EXTRA_INFO_DATA         = "info_data";       // JSON string

    // ── tapXphone result extras ─────────────────────────────────────────────
    private static final String EXTRA_INTENT_RESULT   = "intent_result";
    private static final String EXTRA_TRN_RECEIPT     = "trn_receipt";
    private static final String EXTRA_SERVER_MESSAGE  = "server_message";
    private static final String EXTRA_APP_VERSION       = "app_version";
    private static final String EXTRA_MERCHANT_DEVICE_ID = "merchant_device_id";
    /**
     * Despite sitting in the result group, these two keys are written as request extras by
     * startPayment.
     */
    private static final String EXTRA_RECEIPT_SCREEN  = "receipt_screen";
    private static final String EXTRA_RECEIPT_BACK    = "receipt_back";

    // intent_result codes
    private static final String INTENT_SUCCESS            = "INTENT-0";
    /**
     * Only these four values get their own branch in onActivityResult; any other non-empty value
     * becomes UNKNOWN_RESULT.
     */
    private static final String INTENT_DECLINED           = "INTENT-920";
    private static final String INTENT_DEVICE_SETUP_REQUIRED = "INTENT-910";
    private static final String INTENT_DEVICE_SETUP_SUCCESS = "INTENT-909";

    // trn_type value (9 digits) for a purchase
    private static final String TRN_TYPE_PURCHASE = "100000001";

    /**
     * Non-null while a launched request awaits its result; meanwhile processPayment and
     * checkStatus answer BUSY instead of launching again.
     */
    private CallbackContext pendingCallback;
    /**
     * -1 means no request is pending; otherwise it holds the request code passed to
     * startActivityForResult.
     */
    private int pendingRequestCode = -1;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // Returning false tells Cordova the action is not handled by this plugin.
        if (action == null) return false;
        switch (action) {
            case "isInstalled":
                callbackContext.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK, isTapXphoneInstalled()));
                return true;
            case "processPayment":
                // BUSY and BAD_ARGS are the only replies sent through the error callback; every
                // other outcome goes through sendPluginResult with OK status.
                if (pendingCallback != null) {
                    callbackContext.error(errorJson("BUSY", "Another tapXphone call is in progress"));
                    return true;
                }
                try {
                    // A missing first argument becomes an empty object so all defaults apply; a
                    // non-object first argument throws JSONException and is reported as BAD_ARGS.
                    JSONObject options = args.length() > 0 ? args.getJSONObject(0) : new JSONObject();
                    startPayment(options, callbackContext);
                } catch (JSONException e) {
                    callbackContext.error(errorJson("BAD_ARGS", e.getMessage()));
                }
                return true;
            case "checkStatus":
                if (pendingCallback != null) {
                    callbackContext.error(errorJson("BUSY", "Another tapXphone call is in progress"));
                    return true;
                }
                try {
                    JSONObject options = args.length() > 0 ? args.getJSONObject(0) : new JSONObject();
                    startStatus(options, callbackContext);
                } catch (JSONException e) {
                    callbackContext.error(errorJson("BAD_ARGS", e.getMessage()));
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is mapped to
     * false.
     */
    private boolean isTapXphoneInstalled() {
        try {
            cordova.getActivity().getPackageManager()
                   .getPackageInfo(TAPX_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void startPayment(JSONObject options, CallbackContext callbackContext) {
        if (!isTapXphoneInstalled()) {
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK,
                    errorResult("NOT_INSTALLED", "tapXphone app is not installed")));
            return;
        }

        // optInt returns the default 0 for a missing or non-numeric value, so such input ends in
        // BAD_AMOUNT rather than an exception.
        int amountCents = options.optInt("amountCents", 0);
        if (amountCents <= 0) {
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK,
                    errorResult("BAD_AMOUNT", "Invalid amount")));
            return;
        }

        String currency      = options.optString("currency", "EUR");
        // A numeric "978" is rewritten to "EUR"; any other string is passed to the app unchanged.
        if ("978".equals(currency)) currency = "EUR";

        String merchantBankId    = options.optString("merchantBankId", "");
        String solutionPartnerId = options.optString("solutionPartnerId", "");
        String language          = options.optString("language", "el");
        // deviceSetupMode defaults to 3 and is forwarded as an int extra without checking its
        // range.
        int deviceSetupMode      = options.optInt("deviceSetupMode", 3);
        boolean receiptScreen    = options.optBoolean("receiptScreen", false);
        boolean receiptBack      = options.optBoolean("receiptBack", true);
        // A negative tip is clamped to 0, so it can never lower the charged amount.
        int tipCents             = Math.max(0, options.optInt("tipCents", 0));

        Activity activity = cordova.getActivity();
        // Returns null when the package has no launchable activity, which is reported as
        // INTENT_FAILED.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(TAPX_PACKAGE);

        if (intent == null) {
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK,
                    errorResult("INTENT_FAILED", "No launch intent for tapXphone")));
            return;
        }

        // Keep the callback until tapXphone returns its result in onActivityResult.
        pendingCallback    = callbackContext;
        pendingRequestCode = REQUEST_CODE_PAYMENT;
        // Registers this plugin with Cordova as the receiver of the activity result; the pending
        // state is set before the launch so the result always finds it.
        cordova.setActivityResultCallback(this);

        // The intent from getLaunchIntentForPackage carries FLAG_ACTIVITY_NEW_TASK, which Android
        // does not combine with delivering a result, so the flags are cleared.
        intent.setFlags(0);
        intent.putExtra(EXTRA_VERSION,           "1.0.1");
        intent.putExtra(EXTRA_INTENT_TYPE,       "payment");
        intent.putExtra(EXTRA_LANGUAGE,          language);
        intent.putExtra(EXTRA_MERCHANT_BANK_ID,  merchantBankId);
        intent.putExtra(EXTRA_SOLUTION_PARTNER_ID, solutionPartnerId);
        intent.putExtra(EXTRA_DEVICE_SETUP_MODE, deviceSetupMode);
        intent.putExtra(EXTRA_TRN_TYPE,          TRN_TYPE_PURCHASE);
        // trn_amount below is the cents total divided by 100 and formatted with Locale.US, so the
        // decimal separator is always a dot: amountCents 1250 plus tipCents 150 gives "14.00".
        intent.putExtra(EXTRA_TRN_CURRENCY,      currency);
        // Amount in euros with two decimals, tip included
        intent.putExtra(EXTRA_TRN_AMOUNT,
            String.format(Locale.US, "%.2f", (amountCents + tipCents) / 100.0));
        intent.putExtra(EXTRA_RECEIPT_SCREEN,    receiptScreen);
        intent.putExtra(EXTRA_RECEIPT_BACK,      receiptBack);

        if (tipCents > 0) {
            // tip_amount inside info_data for tip purchases
            String infoData = String.format(Locale.US, "{\"tip_amount\":\"%.2f\"}", tipCents / 100.0);
            intent.putExtra(EXTRA_INFO_DATA, infoData);
        }

        Log.d(TAG, "Starting tapXphone payment amountCents=" + amountCents);
        // execute returns true without replying; the reply comes later from onActivityResult
        // through pendingCallback.
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }

    /**
     * Follows the same install and launch-intent checks as startPayment, but sends only identity
     * and language extras with intent_type "status" and no amount.
     */
    private void startStatus(JSONObject options, CallbackContext callbackContext) {
        if (!isTapXphoneInstalled()) {
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK,
                    errorResult("NOT_INSTALLED", "tapXphone app is not installed")));
            return;
        }

        String merchantBankId    = options.optString("merchantBankId", "");
        String solutionPartnerId = options.optString("solutionPartnerId", "");
        String language          = options.optString("language", "el");

        Activity activity = cordova.getActivity();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(TAPX_PACKAGE);

        if (intent == null) {
            callbackContext.sendPluginResult(
                new PluginResult(PluginResult.Status.OK,
                    errorResult("INTENT_FAILED", "No launch intent for tapXphone")));
            return;
        }

        pendingCallback    = callbackContext;
        pendingRequestCode = REQUEST_CODE_STATUS;
        cordova.setActivityResultCallback(this);

        intent.setFlags(0);
        intent.putExtra(EXTRA_VERSION,           "1.0.1");
        intent.putExtra(EXTRA_INTENT_TYPE,       "status");
        intent.putExtra(EXTRA_LANGUAGE,          language);
        intent.putExtra(EXTRA_MERCHANT_BANK_ID,  merchantBankId);
        intent.putExtra(EXTRA_SOLUTION_PARTNER_ID, solutionPartnerId);

        activity.startActivityForResult(intent, REQUEST_CODE_STATUS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The second check drops results that arrive when nothing is pending or that belong to the
        // other request kind.
        if (requestCode != REQUEST_CODE_PAYMENT && requestCode != REQUEST_CODE_STATUS) return;
        if (pendingCallback == null || requestCode != pendingRequestCode) return;

        CallbackContext cb = pendingCallback;
        // Clearing the pending state first frees the plugin for the next call, whichever branch
        // below sends the reply.
        pendingCallback    = null;
        pendingRequestCode = -1;

        // Android delivers a null intent when the launched activity finishes without setting
        // result data.
        if (data == null) {
            cb.sendPluginResult(
                new PluginResult(PluginResult.Status.OK,
                    errorResult("NO_DATA", "No response from tapXphone")));
            return;
        }

        try {
            String intentResult  = data.getStringExtra(EXTRA_INTENT_RESULT);
            String trnReceipt    = data.getStringExtra(EXTRA_TRN_RECEIPT);
            String serverMessage = data.getStringExtra(EXTRA_SERVER_MESSAGE);

            // A status reply is always OK; approved is true only for INTENT-0, and missing extras
            // become empty strings rather than nulls.
            if (requestCode == REQUEST_CODE_STATUS) {
                JSONObject result = new JSONObject();
                result.put("approved",        INTENT_SUCCESS.equals(intentResult));
                result.put("intentResult",    intentResult != null ? intentResult : "");
                result.put("serverMessage",   serverMessage != null ? serverMessage : "");
                result.put("appVersion",      data.getStringExtra(EXTRA_APP_VERSION) != null ? data.getStringExtra(EXTRA_APP_VERSION) : "");
                result.put("merchantDeviceId",data.getStringExtra(EXTRA_MERCHANT_DEVICE_ID) != null ? data.getStringExtra(EXTRA_MERCHANT_DEVICE_ID) : "");
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                return;
            }

            // Payment result
            if (intentResult == null || intentResult.isEmpty()) {
                cb.sendPluginResult(new PluginResult(PluginResult.Status.OK,
                    errorResult("NO_RESULT", "No intent_result from tapXphone — transaction not processed")));
                return;
            }

            // Only INTENT-0 leads to an approved reply, and only if the receipt also parses; every
            // other code yields approved false with its own code.
            if (INTENT_SUCCESS.equals(intentResult)) {
                cb.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK, successFromReceipt(trnReceipt)));
            } else if (INTENT_DECLINED.equals(intentResult)) {
                // The server message is preferred as the decline text, with a fixed fallback when
                // the app sends none.
                String decline = serverMessage != null ? serverMessage : "Transaction declined";
                cb.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK, errorResult("DECLINED", decline)));
            } else if (INTENT_DEVICE_SETUP_REQUIRED.equals(intentResult)) {
                cb.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK,
                        errorResult("SETUP_REQUIRED", "tapXphone device setup required")));
            } else if (INTENT_DEVICE_SETUP_SUCCESS.equals(intentResult)) {
                // A completed setup is still reported as not approved, so the caller has to start
                // processPayment again to charge.
                cb.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK,
                        errorResult("SETUP_OK", "tapXphone device setup completed — retry the payment")));
            } else {
                cb.sendPluginResult(
                    new PluginResult(PluginResult.Status.OK,
                        errorResult("UNKNOWN_RESULT",
                            serverMessage != null ? serverMessage : "Result: " + intentResult)));
            }

        } catch (Exception e) {
            // Any exception while reading extras or building the reply becomes PARSE_ERROR, so the
            // captured callback still receives exactly one reply.
            Log.e(TAG, "onActivityResult", e);
            cb.sendPluginResult(
                new PluginResult(PluginResult.Status.OK,
                    errorResult("PARSE_ERROR", e.getMessage() != null ? e.getMessage() : "parse error")));
        }
    }

    /** Build a success result from the trn_receipt JSON string returned by tapXphone. */
    private JSONObject successFromReceipt(String receiptJson) {
        // An INTENT-0 result without a receipt is therefore reported as not approved, with code
        // NO_RECEIPT.
        if (receiptJson == null || receiptJson.isEmpty()) {
            return errorResult("NO_RECEIPT", "No receipt data from tapXphone");
        }
        try {
            // Receipt keys are renamed to the plugin's field names (for example trxid becomes stan
            // and pmt_terminal becomes merchantId); each missing key becomes an empty string.
            JSONObject r = new JSONObject(receiptJson);
            JSONObject result = new JSONObject();
            result.put("approved",         true);
            result.put("authCode",         r.optString("auth_code",   ""));
            result.put("rrn",              r.optString("rrn",         ""));
            result.put("stan",             r.optString("trxid",       ""));
            result.put("cardType",         r.optString("applbl",      ""));
            result.put("maskedPan",        r.optString("card_mask",   ""));
            result.put("terminalId",       r.optString("terminal",    ""));
            result.put("merchantId",       r.optString("pmt_terminal",""));
            result.put("amount",           r.optString("amt",         ""));
            result.put("currency",         r.optString("cur_code",    ""));
            result.put("dateTime",         r.optString("date_time",   ""));
            result.put("hostResponseCode", r.optString("host_resp_code", ""));
            result.put("aid",              r.optString("aid",         ""));
            return result;
        } catch (JSONException e) {
            return errorResult("RECEIPT_PARSE_ERROR", e.getMessage() != null ? e.getMessage() : "receipt parse");
        }
    }

    /**
     * put only throws for a null key or an invalid number, neither of which can occur here, so the
     * exception is ignored and the object is always returned.
     */
    private static JSONObject errorResult(String code, String message) {
        JSONObject r = new JSONObject();
        try {
            r.put("approved", false);
            r.put("code",     code);
            r.put("message",  message != null ? message : "");
        } catch (JSONException ignored) {}
        return r;
    }

    /**
     * Delegates unchanged to errorResult, so BUSY and BAD_ARGS replies have the same approved,
     * code and message shape as the OK-status errors.
     */
    private static JSONObject errorJson(String code, String message) {
        return errorResult(code, message);
    }
}
