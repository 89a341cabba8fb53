/*
 * Checks the battery-optimization plugin against the shadow PowerManager and the intents it
 * starts. isIgnoring answers with a string flag, request opens the system prompt for this package,
 * and openSettings opens the general settings list.
 */
package gr.rm.smartcashier.batteryopt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import gr.rm.smartcashier.AppTestBase;
import java.util.Arrays;
import org.junit.Test;

public class BatteryOptimizationTest extends AppTestBase {

    @Test
    public void isIgnoringReportsPowerManagerAndRequestStartsTheSystemPrompt() throws Exception {
        // The answer is the string "0" or "1", not a boolean; the package starts out not exempt.
        assertEquals("0", exec("BatteryOptimization", "isIgnoring", "[]").msg());
        shadowOf(activity.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("gr.rm.smartcashier", true);
        assertEquals("1", exec("BatteryOptimization", "isIgnoring", "[]").msg());

        assertTrue(exec("BatteryOptimization", "request", "[]").ok());
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        // The prompt targets this app through a package: data URI.
        assertEquals("package:gr.rm.smartcashier", prompt.getDataString());
        // Starting that prompt requires the REQUEST_IGNORE_BATTERY_OPTIMIZATIONS permission, so
        // the merged manifest must request it.
        String[] perms = activity.getPackageManager()
                .getPackageInfo("gr.rm.smartcashier", PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(perms).contains(Manifest.permission.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS));

        assertTrue(exec("BatteryOptimization", "openSettings", "[]").ok());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
