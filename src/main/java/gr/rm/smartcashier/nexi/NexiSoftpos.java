/*
 * Cordova plugin that starts an external payment app through view links for sales and reversals
 * and delivers the result back to JavaScript. A launch saves the call's CallbackContext in a
 * static field. Later, NexiResponseActivity calls handleResult, which answers that saved call
 * once. If no call is waiting, the result goes into SharedPreferences, where getPendingResult can
 * read it and clearPendingResult can discard it. Each launch wipes any stored result first, and
 * the plugin recreates the host activity when the WebView's render process dies.
 */
package gr.rm.smartcashier.nexi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NexiSoftpos extends CordovaPlugin {

  private static final String RESULT_SCHEME = "nexiresult";
  private static final String PREFS_NAME = "NexiSoftposPendingResult";
  private static final String KEY_RESULT = "pendingResult";
  private static final String KEY_STORED_AT = "pendingResultStoredAt";

  /**
   * Static so that handleResult, which is called without a plugin instance, can reach the waiting
   * call; it holds at most one call, and a newer launch replaces it.
   */
  private static CallbackContext callbackContext;

  @Override
  protected void pluginInitialize() {
    // Drops any call saved by an earlier instance, so results arriving afterwards are stored
    // instead of sent to it.
    callbackContext = null;
  }

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if ("sale".equals(action)) {
      // A missing or non-object first argument falls back to an empty object, so every field takes
      // its default.
      JSONObject request = args.length() > 0 && args.get(0) instanceof JSONObject ? args.getJSONObject(0) : new JSONObject();

      Uri.Builder builder = new Uri.Builder()
        .scheme(request.optString("scheme", "neximpos"))
        .authority("payment")
        .appendQueryParameter("amount", String.valueOf(request.optInt("amountCents", 0)))
        .appendQueryParameter("callerTrxId", request.optString("callerTrxId", String.valueOf(System.currentTimeMillis())))
        .appendQueryParameter("callerName", request.optString("callerName", "SmartCashier"))
        .appendQueryParameter("sendTicket", request.optBoolean("sendTicket", false) ? "true" : "false")
        .appendQueryParameter("urlTicket", request.optBoolean("urlTicket", false) ? "true" : "false")
        .appendQueryParameter("autoClose", request.optBoolean("autoClose", true) ? "true" : "false")
        .appendQueryParameter("uri", RESULT_SCHEME + "://payment");

      // Email and SMS are appended only when non-empty, so otherwise the link leaves them out.
      String email = request.optString("email", "");
      if (!email.isEmpty()) {
        builder.appendQueryParameter("email", email);
      }

      String sms = request.optString("sms", "");
      if (!sms.isEmpty()) {
        builder.appendQueryParameter("sms", sms);
      }

      launchNexi(builder.build(), callbackContext);
      return true;
    }

    if ("reversal".equals(action)) {
      JSONObject request = args.length() > 0 && args.get(0) instanceof JSONObject ? args.getJSONObject(0) : new JSONObject();
      // Day, month, two-digit year, hour and minute in local time, written as ten digits with no
      // separators.
      String timestamp = new SimpleDateFormat("ddMMyyHHmm", Locale.US).format(new Date());

      // Reversals always send both ticket flags as false and autoClose as true, whatever the
      // request says; terminalId defaults to empty.
      Uri reversalUri = new Uri.Builder()
        .scheme(request.optString("scheme", "neximpos"))
        .authority("reversal")
        .appendQueryParameter("amount", String.valueOf(request.optInt("amountCents", 0)))
        .appendQueryParameter("terminalId", request.optString("terminalId", ""))
        .appendQueryParameter("callerTrxId", request.optString("callerTrxId", String.valueOf(System.currentTimeMillis())))
        .appendQueryParameter("callerName", request.optString("callerName", "SmartCashier"))
        .appendQueryParameter("timestamp", timestamp)
        .appendQueryParameter("sendTicket", "false")
        .appendQueryParameter("urlTicket", "false")
        .appendQueryParameter("autoClose", "true")
        .appendQueryParameter("uri", RESULT_SCHEME + "://reversal")
        .build();

      launchNexi(reversalUri, callbackContext);
      return true;
    }

    if ("getPendingResult".equals(action)) {
      SharedPreferences prefs = cordova.getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
      // Null means nothing has been stored since the last clear.
      String pendingResult = prefs.getString(KEY_RESULT, null);

      if (pendingResult == null) {
        // An empty string, not an error, signals that no result is pending.
        callbackContext.success("");
        return true;
      }

      JSONObject payload = new JSONObject();
      payload.put("result", pendingResult);
      // storedAt is the time handleResult stored the result, in epoch milliseconds, or 0 if the
      // key is missing.
      payload.put("storedAt", prefs.getLong(KEY_STORED_AT, 0));
      callbackContext.success(payload.toString());
      return true;
    }

    if ("clearPendingResult".equals(action)) {
      clearStoredPendingResult(cordova.getActivity());
      callbackContext.success("");
      return true;
    }

    // Returning false makes Cordova report an invalid action to JavaScript.
    return false;
  }

  private void launchNexi(Uri uri, CallbackContext callbackContext) {
    final Activity activity = cordova.getActivity();
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    // The handler is checked before any state changes, so a link that cannot be opened leaves the
    // stored result and the saved call as they were.
    if (intent.resolveActivity(activity.getPackageManager()) == null) {
      callbackContext.error("Nexi SoftPOS app not installed or cannot handle payment link (" + uri.getScheme() + "://).");
      return;
    }

    // Clearing and saving happen before the start, so a result arriving while the payment app runs
    // goes to this call and not to stale stored data.
    clearStoredPendingResult(activity);
    NexiSoftpos.callbackContext = callbackContext;

    try {
      activity.startActivity(intent);
    } catch (ActivityNotFoundException ex) {
      // The saved call is dropped again so that a later result is stored instead of sent to a call
      // that has already failed.
      NexiSoftpos.callbackContext = null;
      callbackContext.error("Nexi SoftPOS app not installed or cannot handle payment link.");
      return;
    }

    // Move this task to the background shortly after the Nexi app has been started.
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {
        // Skipped if the activity began closing during the 150 ms delay.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          activity.moveTaskToBack(true);
        }
      }
    }, 150);
  }

  /**
   * Clears every key in the preferences file, both the result and its time; a null context does
   * nothing.
   */
  private static void clearStoredPendingResult(Context context) {
    if (context == null) {
      return;
    }

    context
      .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .clear()
      .apply();
  }

  /**
   * Sends the result to the saved call, then clears it so the call is answered only once. With no
   * call waiting and a non-null context, it stores the result with the current time and replaces
   * any earlier one. With neither, the result is dropped.
   */
  public static void handleResult(String resultJson, Context context) {
    if (callbackContext != null) {
      callbackContext.success(resultJson);
      callbackContext = null;
      return;
    }

    if (context != null) {
      context
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_RESULT, resultJson)
        .putLong(KEY_STORED_AT, System.currentTimeMillis())
        .apply();
    }
  }

  @Override
  public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
    final Activity activity = cordova != null ? cordova.getActivity() : null;
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      return false;
    }

    // Posted so that recreate runs after this callback returns; the activity is checked again
    // because it may start closing in the meantime.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
          activity.recreate();
        }
      }
    });

    return true;
  }
}
