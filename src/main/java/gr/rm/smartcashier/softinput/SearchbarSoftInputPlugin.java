/*
 * Cordova plugin with two actions that keep the soft keyboard closed for search bars in the web
 * page. installGuard injects a script into the WebView. When focus enters any element inside an
 * ion-searchbar, that script calls SearchbarSoftInput.hideIme if the page defines it. hideIme
 * hides the keyboard using the focused view and the WebView. Both actions do their work on the UI
 * thread and answer the call from there.
 */
package gr.rm.smartcashier.softinput;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SearchbarSoftInputPlugin extends CordovaPlugin {

  private static final String ACTION_INSTALL_GUARD = "installGuard";
  private static final String ACTION_HIDE_IME = "hideIme";

  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
    throws JSONException {

    if (ACTION_INSTALL_GUARD.equals(action)) {
      installGuard(callbackContext);
      return true;
    }

    if (ACTION_HIDE_IME.equals(action)) {
      hideIme(callbackContext);
      return true;
    }

    return false;
  }

  private void installGuard(final CallbackContext callbackContext) {
    // WebView calls must run on the UI thread, so the callback is answered from inside the posted
    // task, after execute has already returned true.
    cordova.getActivity().runOnUiThread(() -> {
      if (webView == null) {
        callbackContext.error("no webview");
        return;
      }

      View view = webView.getView();
      // Only a native Android WebView offers evaluateJavascript, so any other engine view is
      // rejected.
      if (!(view instanceof WebView)) {
        callbackContext.error("not webview");
        return;
      }

      WebView wv = (WebView) view;
      // Hides the soft keyboard whenever an element inside an ion-searchbar gains focus.
      String js =
        "(function(){"
          + "if(window.__searchbarSoftInputGuard){return;}"
          + "window.__searchbarSoftInputGuard=true;"
          + "document.addEventListener('focusin',function(e){"
          + "var t=e.target;"
          + "if(!t||!t.closest){return;}"
          + "if(t.closest('ion-searchbar')){"
          + "if(window.SearchbarSoftInput&&SearchbarSoftInput.hideIme){"
          + "SearchbarSoftInput.hideIme(function(){},function(){});"
          + "}"
          + "}"
          + "},true);"
          + "})();";

      // Success means the script was sent, not that it ran; the window flag makes repeated
      // installs add just one listener.
      wv.evaluateJavascript(js, null);
      callbackContext.success();
    });
  }

  private void hideIme(final CallbackContext callbackContext) {
    cordova.getActivity().runOnUiThread(() -> {
      Activity activity = cordova.getActivity();
      InputMethodManager imm =
        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm == null) {
        callbackContext.error("no imm");
        return;
      }

      View focused = activity.getCurrentFocus();
      if (focused != null) {
        // Hiding with both the focused view's window token and the WebView's covers a keyboard
        // opened for either one.
        imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
      }

      if (webView != null) {
        View webViewView = webView.getView();
        if (webViewView != null) {
          imm.hideSoftInputFromWindow(webViewView.getWindowToken(), 0);
        }
      }

      // Reports success even when no view had focus or no keyboard was showing.
      callbackContext.success();
    });
  }
}
