/*
 * Checks that installGuard injects a script into the app's WebView that wires searchbars to the
 * plugin, and that hideIme hides a soft keyboard shown for the web view.
 */
package gr.rm.smartcashier.softinput;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import gr.rm.smartcashier.AppTestBase;
import org.junit.Test;
import org.robolectric.shadows.ShadowInputMethodManager;

public class SearchbarSoftInputPluginTest extends AppTestBase {

    @Test
    public void installGuardEvaluatesTheGuardInTheAppWebView() throws Exception {
        assertTrue(exec("SearchbarSoftInput", "installGuard", "[]").ok());
        // Only markers are checked: the guard flag, the ion-searchbar lookup and the call back to
        // hideIme.
        String js = shadowOf((WebView) appView.getView()).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("window.__searchbarSoftInputGuard=true")
                && js.contains("t.closest('ion-searchbar')") && js.contains("SearchbarSoftInput.hideIme("));
    }

    @Test
    public void hideImeHidesTheSoftInput() throws Exception {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        // The keyboard is shown first so the test can see hideIme change its state.
        imm.showSoftInput(appView.getView(), 0);
        ShadowInputMethodManager ime = shadowOf(imm);
        assertTrue(ime.isSoftInputVisible());
        assertTrue(exec("SearchbarSoftInput", "hideIme", "[]").ok());
        assertFalse(ime.isSoftInputVisible());
    }
}
