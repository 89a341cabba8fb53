/*
 * Bridges Cordova JavaScript calls to an external payment app on the device. "isInstalled" reports
 * whether that app's package exists. "processTransaction" copies selected fields from the first
 * JSON argument into a HashMap, wraps it in an explicit Intent and starts the app's activity for a
 * result. onActivityResult turns the returned map or extras into a JSON string and sends it on the
 * callback stored by execute or onRestoreStateForActivityResult. Every result keeps the callback
 * alive, so the JavaScript side can receive further messages on it.
 */
package elrinia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DanubepayPlugin extends CordovaPlugin {

    /**
     * The explicit Intent targets this package and activity, and isInstalled checks the same
     * package.
     */
    private static final String packageName = "com.ubx.pos.danubepay";
    private static final String className = "com.ubx.view.activity.MActivity";

    /**
     * Request code given to startActivityForResult; onActivityResult parses only results that
     * carry it.
     */
    public final int MY_OP = 11;
    /**
     * Holds the pending transaction's callback between execute and onActivityResult; each
     * processTransaction call overwrites it, so only the latest caller receives the result.
     */
    private CallbackContext callback = null;

    /**
     * Returning false for an unknown action makes Cordova report that action as not found to
     * JavaScript.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    
        if(action.equals("isInstalled")) {
            boolean isInstalled = isPackageExisted(packageName);
            
            // The flag is sent as the string "true" or "false", not as a JSON boolean.
            PluginResult pr = new PluginResult(PluginResult.Status.OK, String.valueOf(isInstalled));
            pr.setKeepCallback(true);
            callbackContext.sendPluginResult(pr);   

            return true;
        } else if(action.equals("processTransaction")) {

            // Throws JSONException if the argument array is empty or its first item is not an
            // object, and Cordova then reports an error to the caller.
            JSONObject params = data.getJSONObject(0);
            
            // The callback must be set before the activity starts; cordova.startActivityForResult
            // below routes onActivityResult to this plugin.
            this.callback = callbackContext;
            
            Intent intent=new Intent();    
            intent.setClassName(packageName, className);
            
            // Only keys present in params are copied, and each getter converts or throws:
            // "TransType": "5" becomes int 5, but "abc" throws JSONException before any activity
            // starts.
            Map map = new HashMap();
            
            if (params.has("TransType")) {
                map.put("TransType", params.getInt("TransType"));
            }
            
            if (params.has("Amount")) {
                map.put("Amount", params.getString("Amount"));
            }

            if (params.has("PurchaseAmount")) {
                map.put("PurchaseAmount", params.getString("PurchaseAmount"));
            }

            if (params.has("TipAmount")) {
                map.put("TipAmount", params.getString("TipAmount"));
            }

            if (params.has("OrigSequenceNumber")) {
                map.put("OrigSequenceNumber", params.getString("OrigSequenceNumber"));
            }

            if (params.has("OrigApprovalCode")) {
                map.put("OrigApprovalCode", params.getString("OrigApprovalCode"));
            }
            
            if (params.has("OrigInvoiceNumber")) {
                map.put("OrigInvoiceNumber", params.getString("OrigInvoiceNumber"));
            }

            if (params.has("isNeedPrint")) {
                map.put("isNeedPrint", params.getBoolean("isNeedPrint"));
            }

            if (params.has("InstallmentNum")) {
                map.put("InstallmentNum", params.getInt("InstallmentNum"));
            }
            
            Bundle bundle = new Bundle();
            // The whole map travels as one serializable extra under "map", which is the same key
            // onActivityResult reads back.
            bundle.putSerializable("map", (Serializable)map);                
            intent.putExtras(bundle);

            cordova.startActivityForResult(this, intent, MY_OP);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Asks PackageManager for the package's info; NameNotFoundException means the package is
     * absent.
     */
    public boolean isPackageExisted(String targetPackage){
        PackageManager pm = cordova.getActivity().getApplicationContext().getPackageManager();
        try {  
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA); 
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }   
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // The app was killed while the payment app ran: Cordova hands the result that follows
        // to this recreated plugin and gives the callback that carries it to JavaScript.
        this.callback = callbackContext;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results arriving with any other request code produce an error result on the stored
        // callback.
        if(requestCode == MY_OP) {
            // Code 0 is treated as a finished transaction and 1 as a cancellation; any other code
            // with MY_OP sends nothing to JavaScript.
            if(resultCode == 0) {
                JSONObject result = new JSONObject();

                if(data != null) {
                    // A returned "map" extra takes priority, and each of its entries becomes one
                    // JSON field with its key cast to String.
                    Map retmap = data.getExtras() != null ? (Map)data.getExtras().get("map") : null;
                    if(retmap != null) {

                        Set<Map.Entry> set = retmap.entrySet();
                        for (Map.Entry entry : set) {
                            try{
                                result.put((String) entry.getKey(), entry.getValue());
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }
                    } else {
                        Bundle extras = data.getExtras();

                        if(extras != null){
                    
                            for(String key : extras.keySet()){
                    
                                try {
                                    // Null extras are stored as "NULL", because JSONObject.put
                                    // with a null value removes the key instead of storing it.
                                    result.put(key, extras.get(key) != null ? extras.get(key) : "NULL");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            try{
                
                                result.put("Error", "Data is empty");
                            }catch(Exception e){
        
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    try{
                
                        result.put("Error", "Data is empty");
                    }catch(Exception e){
    
                        e.printStackTrace();
                    }

                }
                // The JSON is sent as a string, so JavaScript must parse it; for example, a
                // returned Amount of "10.00" arrives as {"Amount":"10.00"}.
                PluginResult pr = new PluginResult(PluginResult.Status.OK, result.toString());
                pr.setKeepCallback(true);
                callback.sendPluginResult(pr);

                Log.e("DanubEpay Plugin", "Return "+result.toString());
            } else if(resultCode==1) {

                // A cancellation still uses status OK, so callers must compare the message text to
                // tell it apart from a result.
                PluginResult pr = new PluginResult(PluginResult.Status.OK, "cancel transaction");
                pr.setKeepCallback(true);
                callback.sendPluginResult(pr);

                Log.e("DanubEpay Plugin", "Return cancel transaction");
            } 

        }else{
            PluginResult pr = new PluginResult(PluginResult.Status.ERROR, "no params returned successfully");
            pr.setKeepCallback(true);
            callback.sendPluginResult(pr);
        }
    }
}
