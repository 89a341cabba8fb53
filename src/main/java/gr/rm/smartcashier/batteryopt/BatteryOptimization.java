/*
 * Cordova plugin that lets the web layer check whether this app is exempt from Android battery
 * optimization and send the user to the system screens that change it. execute picks the work by
 * action name. request and openSettings switch to the UI thread before starting an activity, and
 * request falls back to the general optimization settings list when the direct per-app prompt
 * cannot be started.
 */
package gr.rm.smartcashier.batteryopt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class BatteryOptimization extends CordovaPlugin {

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    if ("isIgnoring".equals(action)) {
      callbackContext.success(isIgnoring() ? 1 : 0); // 1=true, 0=false
      return true;
    }
    if ("request".equals(action)) {
      request();
      callbackContext.success();
      return true;
    }
    if ("openSettings".equals(action)) {
      openSettings();
      callbackContext.success();
      return true;
    }
    // Returning false for any other action tells Cordova the action is unknown.
    return false;
  }

  private boolean isIgnoring() {
    // Below Android M there is no per-app optimization check, so the app is reported as exempt.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
    Context ctx = this.cordova.getActivity().getApplicationContext();
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    // A missing PowerManager counts as not exempt.
    return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
  }

  private void request() {
    // On older releases nothing is shown, but execute still reports success.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
    final String pkg = this.cordova.getActivity().getPackageName();
    this.cordova.getActivity().runOnUiThread(new Runnable() {
      @SuppressLint("BatteryLife")
      public void run() {
        try {
          Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
          // The package: URI names this app as the one to exempt.
          i.setData(Uri.parse("package:" + pkg));
          cordova.getActivity().startActivity(i);
        } catch (Exception ignored) {
          // Fallback to settings screen if direct request isn't allowed
          openSettingsInternal();
        }
      }
    });
  }

  private void openSettings() {
    this.cordova.getActivity().runOnUiThread(new Runnable() {
      public void run() { openSettingsInternal(); }
    });
  }

  /**
   * Failures to open the screen are swallowed, so both request and openSettings report success
   * regardless.
   */
  private void openSettingsInternal() {
    try {
      Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
      this.cordova.getActivity().startActivity(i);
    } catch (Exception ignored) {}
  }
}
