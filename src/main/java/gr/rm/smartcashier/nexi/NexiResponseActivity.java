/*
 * Turns the result link opened by the payment app into a flat JSON string, made of the link's host
 * and each of its query parameters, and passes it to NexiSoftpos.handleResult. When this activity
 * is the root of its own task, it opens the app's main screen before finishing.
 */
package gr.rm.smartcashier.nexi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NexiResponseActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Uri uri = getIntent().getData();
    if (uri != null) {
      try {
        JSONObject payload = new JSONObject();
        payload.put("host", uri.getHost() != null ? uri.getHost() : "");

        Set<String> names = uri.getQueryParameterNames();
        for (String name : names) {
          // A query parameter named host overwrites the host entry, and a repeated name keeps only
          // its first value.
          payload.put(name, uri.getQueryParameter(name));
        }

        NexiSoftpos.handleResult(payload.toString(), getApplicationContext());
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (isTaskRoot()) {
      Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (launchIntent != null) {
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(launchIntent);
      }
    }

    finish();
  }
}
