/*
 * Connects Cordova JavaScript to the myPOS smart SDK for printing receipts and taking card
 * payments. For printing, JSON command objects become `PrinterCommand` objects, are serialized
 * with Gson and are sent as one broadcast; success is reported as soon as the broadcast goes out.
 * Print results come back later through the static `PrinterResultBroadcastReceiver`, which
 * forwards them to the callback that `onPrintingDone` stored in a static field. Payments store
 * their callback, register the plugin for activity results and open the payment activity, and
 * `onActivityResult` answers that stored callback. A print-result callback is only delivered if
 * `onPrintingDone` was called first.
 */
package com.soltenex.mypos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.mypos.smartsdk.Currency;
import com.mypos.smartsdk.MyPOSAPI;
import com.mypos.smartsdk.MyPOSPayment;
import com.mypos.smartsdk.print.PrinterCommand;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class myPOS extends CordovaPlugin {

    private static final String TAG = "myPOS";
    /**
     * Static so the static receiver class, which has no plugin instance, can reach it; each
     * `onPrintingDone` call replaces it, and it is reused for every later print result.
     */
    private static CallbackContext printCallbackContext;
    private CallbackContext callbackContext;
    /**
     * Set by `makePayment`, or by `onRestoreStateForActivityResult` after the app is recreated;
     * `onActivityResult` answers on it.
     */
    private CallbackContext paymentCallbackContext;
    /**
     * The payment activity is opened with `REQUEST_CODE_MAKE_PAYMENT` but results are matched
     * against `PAYMENT_REQUEST_CODE`, so the two values must stay equal.
     */
    private static final int PAYMENT_REQUEST_CODE = 1;
    private static final int REQUEST_CODE_MAKE_PAYMENT = 1;

    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        LOG.v(TAG, "initialization");
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        LOG.v(TAG, "Executing action: " + action);
        if ("printCustomReceipt".equals(action)) {
            printCustomReceipt(args, callbackContext);
            return true;
        }
        if ("onPrintingDone".equals(action)) {
            // Sends no immediate reply; the callback stays open, and the receiver keeps it alive
            // so a single registration receives every later print result.
            printCallbackContext = callbackContext;
            return true;
        }
        if ("makePayment".equals(action)) {
            makePayment(args, callbackContext);
            return true;
        }
        return false;
    }

    public void printCustomReceipt(final JSONArray args, final CallbackContext callbackContext) {
        // Runs on the thread pool because image commands may download data or read files.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // Get the application context
                Context context = cordova.getActivity().getApplicationContext();
                // Collected printer commands
                List<PrinterCommand> commands = new ArrayList<PrinterCommand>();

                // Loop through the commands from JavaScript and build the print job
                for (int i = 0; i < args.length(); i++) {
                    JSONObject command = args.optJSONObject(i);

                    // The "type" field chooses the command, and unknown types add nothing. For
                    // text, "align" may be left, center or right, otherwise the SDK default
                    // applies. "size" is applied only when the key is present, and "doubleHeight"
                    // only when it is true.
                    if (command.optString("type").equals("text")) {
                        PrinterCommand printerCommand = new PrinterCommand(PrinterCommand.CommandType.TEXT, command.optString("content"));
                        if (command.optString("align").equals("left")) {
                            printerCommand.setAlignment(PrinterCommand.Alignment.ALIGN_LEFT);
                        } else if (command.optString("align").equals("center")) {
                            printerCommand.setAlignment(PrinterCommand.Alignment.ALIGN_CENTER);
                        } else if (command.optString("align").equals("right")) {
                            printerCommand.setAlignment(PrinterCommand.Alignment.ALIGN_RIGHT);
                        }
                        if (command.has("size")) {
                            printerCommand.setFontSize(command.optInt("size"));
                        }
                        if (command.optBoolean("doubleHeight")) {
                            printerCommand.setDoubleHeight(true);
                        }
                        commands.add(printerCommand);

                    } else if (command.optString("type").equals("header")) {
                        // Format the date and time in dd-MM-yyyy;HH:mm:ss format.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy;HH:mm:ss", new Locale("en", "US"));
                        // The header text is the current device time, formatted with a US English
                        // locale so the result does not depend on the device language.
                        String dateTime = sdf.format(new Date());
                        commands.add(new PrinterCommand(PrinterCommand.CommandType.HEADER, dateTime));
                    } else if (command.optString("type").equals("footer")) {
                        // Footer and logo commands carry no content of their own.
                        commands.add(new PrinterCommand(PrinterCommand.CommandType.FOOTER));
                    } else if (command.optString("type").equals("logo")) {
                        commands.add(new PrinterCommand(PrinterCommand.CommandType.LOGO));
                    } else if( command.optString("type").equals("image") ) {
                        // Check if content is URL, local file or data URI
                        String content = command.optString("content");
                        // The "http" prefix also matches https. Content that starts with none of
                        // "http", "www/" or "data:" adds no command.
                        if( content.startsWith("http") ) {
                            // Download and decode URL image
                            try {
                                java.net.URL url = new java.net.URL(content);
                                // A blocking download; on IOException the error is logged, the
                                // image is skipped and the remaining commands are still printed.
                                java.io.InputStream inputStream = url.openConnection().getInputStream();
                                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(inputStream);
                                inputStream.close();
                                commands.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, bitmap));
                            } catch( java.io.IOException e ) {
                                e.printStackTrace();
                            }
                        } else if( content.startsWith("www/") ) {
                            // Local file, falling back to the app assets
                            Uri uri = Uri.parse(content);
                            File file = new File(uri.getPath());
                            // If the path is not an existing file on disk, the same string is
                            // opened as an asset path, such as "www/img/logo.png" inside the APK
                            // assets.
                            if( ! file.isFile() ) {
                                try {
                                    java.io.InputStream inputStream = cordova.getActivity().getAssets().open(content);
                                    android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(inputStream);
                                    commands.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, bitmap));
                                    inputStream.close();
                                } catch( java.io.IOException e ) {
                                    e.printStackTrace();
                                }
                            } else {
                                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getPath());
                                commands.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, bitmap));
                            }
                        } else if( content.startsWith("data:") ) {
                            // Handle base64 encoded image
                            byte[] decodedBytes = android.util.Base64.decode(content.substring(content.indexOf(",") + 1), android.util.Base64.DEFAULT);
                            android.graphics.Bitmap decodedBitmap = android.graphics.BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                            commands.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, decodedBitmap));
                        }
                    }

                }

                // Convert the list of commands to JSON using Gson
                Gson gson = new Gson();
                // The whole command list, images included, travels as one JSON string in the
                // "commands" extra.
                String printCommandsJson = gson.toJson(commands);

                System.out.println("Sending print broadcast: " + printCommandsJson);
                //Send broadcast to printer
                Intent printIntent = new Intent("com.mypos.action.PRINT");
                printIntent.putExtra("commands", printCommandsJson);
                // No extra space at the bottom
                printIntent.putExtra("bottom_space", false);
                // Success here only confirms that the broadcast was sent; the printing outcome
                // arrives through the receiver on the `onPrintingDone` callback.
                MyPOSAPI.sendExplicitBroadcast(context, printIntent);
                // Return success
                callbackContext.success();
            }
        });
    }

    public void makePayment(final JSONArray args, final CallbackContext callbackContext) {
        // Stored before the worker runs so `onActivityResult` can answer it; a second payment
        // started before the first result replaces the stored callback.
        this.paymentCallbackContext = callbackContext;
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                JSONObject paymentArgs;
                try {
                    // Argument 0 must be an object with "amount", "currency" and "printReceipt"; a
                    // missing key or wrong type throws JSONException and gives the parse error.
                    paymentArgs = args.getJSONObject(0);
                    double amount = paymentArgs.getDouble("amount");
                    String currency = paymentArgs.getString("currency");
                    boolean printReceipt = paymentArgs.getBoolean("printReceipt");
                    Log.d(TAG, "Amount: " + amount + ", Currency: " + currency + ", Print Receipt: " + printReceipt);

                    // Each payment gets a new random UUID as its foreign transaction id; both
                    // receipt options get 1 when `printReceipt` is true and 2 otherwise.
                    MyPOSPayment payment = MyPOSPayment.builder()
                                .productAmount(amount)
                                .currency(Currency.valueOf(currency))
                                .foreignTransactionId(UUID.randomUUID().toString())
                                .printMerchantReceipt(printReceipt ? 1 : 2)
                                .printCustomerReceipt(printReceipt ? 1 : 2)
                                .build();

                    // Must run before the activity opens so that Cordova sends its result to this
                    // plugin's `onActivityResult`.
                    cordova.setActivityResultCallback(myPOS.this);
                    {
                        MyPOSAPI.openPaymentActivity(cordova.getActivity(), payment, REQUEST_CODE_MAKE_PAYMENT);
                    }
                } catch (JSONException | IllegalArgumentException e) {
                    // IllegalArgumentException: a currency that names no Currency, e.g. "eur"
                    callbackContext.error("Error parsing payment information.");
                }
            }
        });
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        // The app was killed while the payment app ran: Cordova hands the result that follows
        // to this recreated plugin and gives the callback that carries it to JavaScript.
        this.paymentCallbackContext = callbackContext;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult called");
        // Only the payment request code is handled; results for other requests are ignored.
        if (requestCode == PAYMENT_REQUEST_CODE) {
            Activity activity = cordova.getActivity();
            // On RESULT_OK with extras, every extra is copied into a JSON object; RESULT_OK
            // without extras gives "Transaction failed". Any other result code, including a user
            // cancel, gives "Transaction cancelled".
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // Create a JSONObject to return the extras to JavaScript
                        JSONObject resultJson = new JSONObject();
                        // Get the keys and add them to the JSONObject
                        for (String key : extras.keySet()) {
                            Object value = extras.get(key);
                            Log.d(TAG, "Extra: " + key + " = " + value);
                            try {
                                resultJson.put(key, value);
                            } catch (JSONException e) {
                                // Values JSONObject cannot hold are skipped
                            }
                        }
                        // Return the result to JavaScript
                        this.paymentCallbackContext.success(resultJson);
                    } else {
                        // Return an error to JavaScript
                        this.paymentCallbackContext.error("Transaction failed");
                    }
                }
            } else {
                // Return an error to JavaScript
                this.paymentCallbackContext.error("Transaction cancelled");
            }
        }
    }

    /**
     * Static nested class, so Android can create it without a plugin instance. It reads the
     * "printing_started" flag (false if absent) and "printer_status" (-1 if absent). A broadcast
     * is dropped unless printing started and a callback was registered.
     */
    public static class PrinterResultBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean printStarted = intent.getBooleanExtra("printing_started", false);
            int resultCode = intent.getIntExtra("printer_status", -1);
            if( printStarted && printCallbackContext != null ) {
                // The printer status is sent as a numeric OK result, so JavaScript must read the
                // code to tell success from a printer error.
                PluginResult result = new PluginResult(PluginResult.Status.OK, resultCode);
                result.setKeepCallback(true);  // Keep the callback alive for future broadcasts
                printCallbackContext.sendPluginResult(result);
            }
        }
    }

}
