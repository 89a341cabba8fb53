/*
 * Cordova plugin that maps JavaScript actions onto a device PrinterManager and ScanManager.
 * execute routes each action name to one method, and both hardware managers are created on first
 * use, with a flag that stops further attempts once creation has failed. print runs on the Cordova
 * thread pool: it opens the printer, draws each command at a vertical cursor, prints the page and
 * closes it, and any failure releases the printer so the next call builds a new one. startScan
 * opens and configures the scanner and registers a broadcast receiver that sends every barcode to
 * the callback saved by startScan; stopScan and onDestroy unregister that receiver.
 */
package com.soltenex.selderix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.device.PrinterManager;
import android.device.ScanManager;
import android.device.scanner.configuration.Triggering;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Selderix extends CordovaPlugin {
    private static final String ACTION_DECODE_IMAGE_REQUEST = "action.scanner_capture_image";
    /**
     * Broadcast action that setupReceiver always registers; onReceive uses it to tell image
     * broadcasts apart from barcode broadcasts.
     */
    private static final String ACTION_CAPTURE_IMAGE = "scanner_capture_image_result";
    /**
     * Intent extra that holds the image bytes in a capture-image broadcast.
     */
    private static final String DECODE_CAPTURE_IMAGE_KEY = "bitmapBytes";
    private static final String TAG = "selderix";
    private static final boolean DEBUG_MODE = false;

    // Printable page width
    private static final int MAX_PAGE_WIDTH = 380;
    /**
     * Barcode type code sent to drawBarcode when a barcode command has no barcodeType.
     */
    private static final int BARCODE_QRCODE = 58;

    /** Stops repeated init attempts on hardware that has android.device but no Selderix SDK / permissions. */
    private volatile boolean mPrinterInitFailed = false;

    /**
     * Set by ensurePrinter and set back to null by releasePrinterAfterFailure, both under the
     * instance lock; null means the next print or feed builds a fresh manager.
     */
    private PrinterManager mPrinter;
    /**
     * Replaced by every startScan call before any check runs, so it points at the latest caller
     * even when that startScan then fails.
     */
    private CallbackContext mScanCallbackContext;
    /**
     * Created by ensureScanner on first use and never set back to null afterwards, so stopScan and
     * startScan keep reusing the same instance.
     */
    private ScanManager mScanManager = null;
    /**
     * Set only by tryCreateScanManager; once it is true, ensureScanner fails straight away without
     * trying to construct again.
     */
    private volatile boolean mScanManagerInitFailed = false;

    /**
     * Catches Throwable rather than Exception, so linkage errors on devices without the scanner
     * classes also end as a null return instead of a crash.
     */
    private ScanManager tryCreateScanManager() {
        try {
            return new ScanManager();
        } catch (Throwable t) {
            mScanManagerInitFailed = true;
            Log.w(TAG, "ScanManager not available (non-Selderix device): " + t.getMessage());
            return null;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // Only the base setup and a log line run here; no hardware is touched, so the plugin loads
        // on any device.
        super.initialize(cordova, webView);
        LOG.v(TAG, "initialization");
    }

    public Selderix() {
    }

    /**
     * Returns true once a manager exists. On failure it reports the error to the callback, if one
     * is given, and returns false; every caller must return at once on false because mScanManager
     * is still null.
     */
    private boolean ensureScanner(CallbackContext callbackContext) {
        if (mScanManager != null) {
            return true;
        }
        if (mScanManagerInitFailed) {
            if (callbackContext != null) {
                callbackContext.error("Selderix scanner not available on this device");
            }
            return false;
        }
        mScanManager = tryCreateScanManager();
        if (mScanManager == null) {
            if (callbackContext != null) {
                callbackContext.error("Selderix scanner not available on this device");
            }
            return false;
        }
        return true;
    }

    /**
     * Each cleanup call has its own try, so a throwing clearPage cannot stop close from running.
     * Setting mPrinter to null sends the next ensurePrinter down the construction path.
     * mPrinterInitFailed is left unchanged.
     */
    private void releasePrinterAfterFailure() {
        synchronized (this) {
            // Nothing to release, for example when resetPrinter runs before any print or a second
            // failure path runs after a release.
            if (mPrinter == null) {
                return;
            }
            try {
                mPrinter.clearPage();
            } catch (Throwable ignored) {
            }
            try {
                mPrinter.prn_clearPage();
            } catch (Throwable ignored) {
            }
            try {
                mPrinter.close();
            } catch (Throwable ignored) {
            }
            mPrinter = null;
            Log.w(TAG, "PrinterManager released after failure (will re-init on next print)");
        }
    }

    /**
     * Only logs and never changes control flow. The message is lowercased before matching, so
     * "SSLHandshakeException: ..." matches "ssl". "cert " needs the trailing space, so "certs"
     * alone does not match.
     */
    private void logIfSslOrCertFailure(String message) {
        if (message == null) {
            return;
        }
        String m = message.toLowerCase();
        if (m.contains("chain") || m.contains("certificate") || m.contains("cert ")
                || m.contains("ssl") || m.contains("handshake") || m.contains("trust anchor")) {
            Log.w(TAG, "Print failure may be SSL/TLS or certificate related: " + message);
        }
    }

    /**
     * Lazily creates {@link PrinterManager} on first print/feed. A failed init is remembered so
     * later calls report the error without trying again.
     */
    private boolean ensurePrinter(CallbackContext callbackContext) {
        // Fast path without the lock; the same null check is repeated under the lock below.
        if (mPrinter != null) {
            return true;
        }
        // After any failed init, whatever its cause, later calls get this permission message
        // without a new attempt.
        if (mPrinterInitFailed) {
            if (callbackContext != null) {
                callbackContext.error("Printer unavailable: smartpos.deviceservice.permission.Printer not granted (OEM signing / whitelist required, not only manifest).");
            }
            return false;
        }
        // Second check under the lock, so two callers that both saw null do not each build a
        // manager.
        synchronized (this) {
            if (mPrinter != null) {
                return true;
            }
            try {
                mPrinter = new PrinterManager();
                // Page setup and the gray and speed levels are applied once per new instance;
                // print repeats setupPage after each page.
                mPrinter.setupPage(-1, -1);
                mPrinter.setGrayLevel(1);
                mPrinter.setSpeedLevel(9);
                return true;
            } catch (SecurityException e) {
                Log.e(TAG, "PrinterManager denied by platform (signature/OEM permission)", e);
                mPrinterInitFailed = true;
                mPrinter = null;
                if (callbackContext != null) {
                    callbackContext.error("Printer unavailable: smartpos.deviceservice.permission.Printer not granted (OEM signing / whitelist required, not only manifest).");
                }
                return false;
            } catch (Throwable t) {
                Log.e(TAG, "PrinterManager init failed", t);
                mPrinterInitFailed = true;
                mPrinter = null;
                if (callbackContext != null) {
                    callbackContext.error(t.getMessage() != null ? t.getMessage() : "Printer init failed");
                }
                return false;
            }
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        LOG.v(TAG, "Executing action: " + action);
        if ("print".equals(action)) {
            print(args, callbackContext);
            return true;
        }
        if ("feed".equals(action)) {
            feed(args, callbackContext);
            return true;
        }
        if ("startScan".equals(action)) {
            startScan(args, callbackContext);
            return true;
        }
        if ("stopScan".equals(action)) {
            stopScan(callbackContext);
            return true;
        }
        if ("getScannerState".equals(action)) {
            getScannerState(callbackContext);
            return true;
        }
        if ("getScannerTriggerLockState".equals(action)) {
            getScannerTriggerLockState(callbackContext);
            return true;
        }
        if ("getScannerTriggerMode".equals(action)) {
            getScannerTriggerMode(callbackContext);
            return true;
        }
        if ("getScannerOutputMode".equals(action)) {
            getScannerOutputMode(callbackContext);
            return true;
        }
        if ("lockScannerTrigger".equals(action)) {
            lockScannerTrigger(callbackContext);
            return true;
        }
        if ("unlockScannerTrigger".equals(action)) {
            unlockScannerTrigger(callbackContext);
            return true;
        }
        if ("resetPrinter".equals(action)) {
            resetPrinter(callbackContext);
            return true;
        }

        return false;
    }


    public void resetPrinter(final CallbackContext callbackContext) {
        // The release takes the instance lock, so it waits for any init in progress. The callback
        // always gets success, even when there was no printer to release, and a failed init stays
        // failed.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                releasePrinterAfterFailure();
                callbackContext.success();
            }
        });
    }

    public void lockScannerTrigger(final CallbackContext callbackContext) {
        // Each scanner query below returns its result to JavaScript as a text string, such as
        // "Scanner Lock Trigger: true", not as a typed value.
        if (!ensureScanner(callbackContext)) return;
        try {
            boolean locked = mScanManager.lockTrigger();
            callbackContext.success("Scanner Lock Trigger: " + locked);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    public void unlockScannerTrigger(final CallbackContext callbackContext) {
        if (!ensureScanner(callbackContext)) return;
        try {
            boolean unlocked = mScanManager.unlockTrigger();
            callbackContext.success("Scanner Lock Trigger: " + unlocked);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * The mode number is returned inside a string such as "Mode: 0", so JavaScript must parse it.
     */
    public void getScannerOutputMode(final CallbackContext callbackContext) {
        if (!ensureScanner(callbackContext)) return;
        try {
            int mode = mScanManager.getOutputMode();
            callbackContext.success("Mode: " + mode);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    public void getScannerTriggerMode(final CallbackContext callbackContext) {
        if (!ensureScanner(callbackContext)) return;
        try {
            // Triggering is an enum-like SDK type, and toInt turns it into the number placed in
            // the reply text.
            Triggering triggerMode = mScanManager.getTriggerMode();
            callbackContext.success("Trigger mode: " + triggerMode.toInt());
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    public void getScannerState(final CallbackContext callbackContext) {
        if (!ensureScanner(callbackContext)) return;
        try {
            boolean state = mScanManager.getScannerState();
            callbackContext.success("State: " + state);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    public void getScannerTriggerLockState(final CallbackContext callbackContext) {
        if (!ensureScanner(callbackContext)) return;
        try {
            boolean state = mScanManager.getTriggerLockState();
            callbackContext.success("Trigger Lock State: " + state);
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    public void stopScan(final CallbackContext callbackContext) {
        // If the scanner was never created there is nothing to stop, so success is reported
        // without calling the SDK.
        if (mScanManager == null) {
            callbackContext.success();
            return;
        }
        try {
            // Decoding stops before the scanner is powered off.
            mScanManager.stopDecode();
            mScanManager.closeScanner();
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, for example on a second stopScan, and that case is ignored.
                this.cordova.getActivity().unregisterReceiver(mScanReceiver);
            } catch (IllegalArgumentException ignored) {
            }
            callbackContext.success();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    public void startScan(JSONArray data, final CallbackContext callbackContext) {
        if (!ensureScanner(callbackContext)) return;
        // Saved before any check, because onReceive reads this field for every barcode of the
        // session.
        mScanCallbackContext = callbackContext;
        try {
            // If already on, report an error
            if (mScanManager.getScannerState()) {
                callbackContext.error("Barcode reader already powered on");
                return;
            }

            // Power on the scanner
            boolean opened = mScanManager.openScanner();
            if (!opened) {
                callbackContext.error("Unable to open the barcode reader");
                return;
            }

            // Set options
            JSONObject options = data.optJSONObject(0) != null ? data.optJSONObject(0) : new JSONObject();
            int outputMode = options.optInt("outputMode", 0);
            int triggerMode = options.optInt("triggerMode", 1);
            // Only triggerMode 0 selects CONTINUOUS. Any other value, including the default 1 or a
            // value such as 2, keeps HOST.
            Triggering scanTriggerMode = Triggering.HOST;
            if (triggerMode == 0) scanTriggerMode = Triggering.CONTINUOUS;

            // Sound and vibration parameters
            int[] paramIds = new int[]{70000, 70001, 9};
            int[] paramValues = new int[]{0, 1, 1};
            mScanManager.setParameterInts(paramIds, paramValues);
            mScanManager.switchOutputMode(outputMode);
            mScanManager.setTriggerMode(scanTriggerMode);

            // Enable all barcodes
            mScanManager.enableAllSymbologies(true);

            // Receive the results broadcast by the scanner
            setupReceiver();
            // Start decoding
            mScanManager.startDecode();
        } catch (Exception e) {
            e.printStackTrace();
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * Receives decoded barcodes and captured scanner images.
     */
    private final BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            byte[] imageBytes;

            final String action = intent.getAction();

            // Image broadcasts are checked by action first; the bytes are decoded only when the
            // array is present and non-empty.
            if (ACTION_CAPTURE_IMAGE.equals(action)) {
                imageBytes = intent.getByteArrayExtra(DECODE_CAPTURE_IMAGE_KEY);
                if (imageBytes != null && imageBytes.length > 0) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                }
            } else {
                // Every other action, meaning the decode action chosen in setupReceiver, is
                // treated as a barcode; a missing extra is sent as an OK result with a null value.
                String barcodeReading = intent.getStringExtra("barcode_string");
                // Kept so that every later barcode of this scan session reaches JavaScript too
                PluginResult result = new PluginResult(PluginResult.Status.OK, barcodeReading);
                result.setKeepCallback(true);
                // mScanCallbackContext is always set here, because startScan saves it before
                // setupReceiver registers this receiver.
                mScanCallbackContext.sendPluginResult(result);
            }
        }
    };

    /**
     * Registers mScanReceiver for the scanner's decode broadcast action and the capture image action.
     */
    private void setupReceiver() {
        IntentFilter partner_action_filter = new IntentFilter();
        // Asks the scanner for the parameter strings of both ids. Only the first returned string
        // is used, as the broadcast action to listen for.
        int[] property = {200000, 200002};
        String[] outputActions = mScanManager.getParameterString(property);
        // A null array, a null first entry or an empty string all fall back to the fixed decode
        // action below.
        if (outputActions != null && outputActions[0] != null && !"".equals(outputActions[0])) {
            partner_action_filter.addAction(outputActions[0]);
        } else {
            partner_action_filter.addAction("android.intent.ACTION_DECODE_DATA");
        }
        // The capture-image action is added in both cases, so one receiver handles barcodes and
        // images.
        partner_action_filter.addAction(ACTION_CAPTURE_IMAGE);
        // On Android 13+, a runtime-registered receiver must declare exported or not-exported
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This flagged overload exists only from Android 13, which is why it goes through
            // ApiCompat behind the version check.
            ApiCompat.registerReceiver(cordova.getActivity(), mScanReceiver, partner_action_filter, Context.RECEIVER_EXPORTED);
        } else {
            cordova.getActivity().registerReceiver(mScanReceiver, partner_action_filter);
        }
    }

    @Override
    public void onDestroy() {
        // A scan that was never stopped still has mScanReceiver registered on the activity
        try {
            // IllegalArgumentException means the receiver was never registered or was already
            // removed by stopScan, and it is ignored so that destruction goes on.
            this.cordova.getActivity().unregisterReceiver(mScanReceiver);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Runs on the thread that called execute, unlike print. open must return 0; any other result
     * or an exception ends with an error and a release.
     */
    public void feed(JSONArray data, CallbackContext callbackContext) {
        if (!ensurePrinter(callbackContext)) {
            return;
        }
        try {
            if (mPrinter.open() != 0) {
                logIfSslOrCertFailure("Unable to open printer");
                callbackContext.error("Unable to open printer");
                releasePrinterAfterFailure();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            logIfSslOrCertFailure(e.getMessage());
            callbackContext.error("Unable to open printer");
            releasePrinterAfterFailure();
            return;
        }

        // Starts true, so every early return or exception before the flag is cleared makes the
        // finally block release the printer.
        boolean failed = true;
        try {
            // The first argument is the number of lines to feed; a missing or non-numeric value
            // gives 8.
            int moveLines = data.optInt(0, 8);
            try {
                mPrinter.paperFeed(moveLines);
            } catch (Exception e) {
                e.printStackTrace();
                logIfSslOrCertFailure(e.getMessage());
                callbackContext.error(e.getMessage());
                // Returning here leaves failed set to true, so the finally block releases the
                // printer after the error has been sent.
                return;
            }

            try {
                // If close throws, the finally block calls close again inside
                // releasePrinterAfterFailure, where the second failure is swallowed.
                mPrinter.close();
            } catch (Exception e) {
                e.printStackTrace();
                callbackContext.error(e.getMessage());
                return;
            }

            failed = false;
        } finally {
            if (failed) {
                releasePrinterAfterFailure();
            }
        }
        // Reached only when no early return happened, so success is never sent after an error.
        callbackContext.success();
    }

    public void print(final JSONArray data, final CallbackContext callbackContext) {
        // Runs on the Cordova thread pool, so image downloads, decoding and drawing never block
        // the calling thread.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                // Stays false until open succeeds: the paths before that either have a null
                // printer or call releasePrinterAfterFailure themselves.
                boolean failed = false;
                try {
                    // ensurePrinter has already sent the error to JavaScript when it returns
                    // false.
                    if (!ensurePrinter(callbackContext)) {
                        return;
                    }
                    try {
                        if (mPrinter.open() != 0) {
                            logIfSslOrCertFailure("Unable to open printer");
                            callbackContext.error("Unable to open printer");
                            releasePrinterAfterFailure();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        logIfSslOrCertFailure(e.getMessage());
                        callbackContext.error(e.getMessage());
                        releasePrinterAfterFailure();
                        return;
                    }

                    // From here on, any failure releases the printer
                    failed = true;
                    // Gets one entry per drawn command, holding its content, its alignment and the
                    // cursor value after that command.
                    JSONArray returnPositions = new JSONArray();

                    // y pos starts at 0
                    int position = 0;

                    // Commands are drawn in array order, and each one starts at the cursor left by
                    // the one before.
                    for (int i = 0; i < data.length(); i++) {
                        // Non-object entries are skipped and get no entry in returnPositions.
                        JSONObject printCmd = data.optJSONObject(i);
                        if (printCmd == null) {
                            Log.w(TAG, "Skipping null print command at index " + i);
                            continue;
                        }
                        // Missing content or align default to an empty string; any align value
                        // other than center or right behaves as left.
                        String printContent = printCmd.optString("content", "");
                        String printAlignment = printCmd.optString("align", "");
                        // optString returns an empty string when type is missing. An untyped or
                        // unknown command therefore draws nothing, but it still gets a position
                        // entry with the cursor unchanged.
                        if (printCmd.optString("type").equals("text")) {
                            int textSize = printCmd.optInt("size", 16);
                            boolean bold = printCmd.optBoolean("bold", false);
                            boolean italic = printCmd.optBoolean("italic", false);
                            boolean asImage = printCmd.optBoolean("textAsImage", false);
                            String fontName = printCmd.optString("font", "");

                            // textAsImage draws the text with an Android Paint into a page-wide
                            // bitmap, so the font option is not used on this path.
                            if (asImage) {
                                Bitmap textBitmap = textAsBitmap(printContent, textSize, printAlignment, bold, italic);

                                try {
                                    int nextY = mPrinter.drawBitmap(textBitmap, 0, position);
                                    position += advanceYAfterBitmap(nextY, textBitmap.getHeight(), textBitmap.getHeight());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callbackContext.error(e.getMessage());
                                    return;
                                }
                            } else {
                                try {
                                    // The offset comes from the Android Paint width. For a width
                                    // of 100, center gives (380 - 100) / 2 = 140 and right gives
                                    // 280. A 420-wide text centered gives -20.
                                    int textWidth = measureText(printContent, textSize, bold, italic);
                                    int alignmentOffset = 0;
                                    if (printAlignment.equals("center")) {
                                        alignmentOffset = (MAX_PAGE_WIDTH - textWidth) / 2;
                                    } else if (printAlignment.equals("right")) {
                                        alignmentOffset = MAX_PAGE_WIDTH - textWidth;
                                    }

                                    // Bold maps to 4 and italic to 2, and both together give their
                                    // sum, 6.
                                    int textStyle = 0;
                                    if (bold && italic) {
                                        textStyle = 6;
                                    } else if (bold) {
                                        textStyle = 4;
                                    } else if (italic) {
                                        textStyle = 2;
                                    }

                                    // Horizontal placement comes only from alignmentOffset, so
                                    // alignType stays 0; maxLine and lineSpaceMargin are fixed
                                    // values.
                                    int alignType = 0;
                                    int maxLine = -1;
                                    int lineSpaceMargin = 0;

                                    int nextY = mPrinter.drawTextEx(printContent, alignmentOffset, position, MAX_PAGE_WIDTH, maxLine,
                                    fontName, textSize, alignType, textStyle, lineSpaceMargin);
                                    position += advanceYAfterText(nextY, textSize);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callbackContext.error(e.getMessage());
                                    return;
                                }
                            }

                        } else if (printCmd.optString("type").equals("barcode")) {
                            // Defaults to QR code
                            int barcodeType = printCmd.optInt("barcodeType", BARCODE_QRCODE);
                            int moduleSide = printCmd.optInt("width", 1);
                            int barcodeHeight = printCmd.optInt("height", 200);
                            int alignType = 0;
                            int nextY;
                            try {
                                nextY = mPrinter.drawBarcode(printContent, 0, position, barcodeType, moduleSide, barcodeHeight, alignType);
                                position += advanceYAfterBarcode(nextY, barcodeHeight);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callbackContext.error(e.getMessage());
                                return;
                            }
                        } else if (printCmd.optString("type").equals("image")) {
                            // The prefix selects the source: "http" covers both http and https
                            // URLs, then "www/", then "data:". Any other content draws nothing but
                            // still gets a position entry.
                            String imagePath = printCmd.optString("content");
                            if (imagePath.startsWith("http")) {
                                // The remote URL needs to be decoded via URL and populate a new image Object
                                try {
                                    // The stream is closed in the finally block even when
                                    // decodeStream throws.
                                    URL url = new URL(imagePath);
                                    URLConnection urlConnection = url.openConnection();
                                    InputStream is = urlConnection.getInputStream();
                                    Bitmap imageBitmap;
                                    try {
                                        imageBitmap = BitmapFactory.decodeStream(is);
                                    } finally {
                                        if (is != null) {
                                            try {
                                                is.close();
                                            } catch (Exception ignored) {
                                            }
                                        }
                                    }
                                    // continue skips the position entry at the end of the loop, so
                                    // an image that cannot be decoded leaves no entry in
                                    // returnPositions.
                                    if (imageBitmap == null) {
                                        Log.w(TAG, "decodeStream returned null for URL image, skipping");
                                        continue;
                                    }
                                    imageBitmap = resizeBitmap(imageBitmap, printAlignment);
                                    int nextY = mPrinter.drawBitmap(imageBitmap, 0, position);
                                    position += advanceYAfterBitmap(nextY, imageBitmap.getHeight(), imageBitmap.getHeight());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    logIfSslOrCertFailure(e.getMessage());
                                    callbackContext.error(e.getMessage());
                                    return;
                                }
                            } else if (imagePath.startsWith("www/")) {
                                // Local file first, otherwise an asset bundled in the APK
                                Uri imageUri = Uri.parse(imagePath);
                                File imageFile = new File(imageUri.getPath());
                                if (!imageFile.isFile()) {
                                    try {
                                        // Get image from the APK using AssetManager
                                        AssetManager am = cordova.getActivity().getAssets();
                                        InputStream is = am.open(imagePath);
                                        Bitmap imageBitmap = BitmapFactory.decodeStream(is);
                                        is.close();
                                        if (imageBitmap == null) {
                                            Log.w(TAG, "decodeStream null for asset: " + imagePath);
                                            continue;
                                        }
                                        imageBitmap = resizeBitmap(imageBitmap, printAlignment);
                                        int nextY = mPrinter.drawBitmap(imageBitmap, 0, position);
                                        position += advanceYAfterBitmap(nextY, imageBitmap.getHeight(), imageBitmap.getHeight());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callbackContext.error(e.getMessage());
                                        return;
                                    }
                                } else {
                                    imagePath = imageFile.getPath();

                                    // An existing local file is decoded straight from disk; a null
                                    // bitmap skips the command with no position entry.
                                    Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                                    if (bitmap == null) {
                                        Log.w(TAG, "decodeFile null for path: " + imagePath);
                                        continue;
                                    }
                                    bitmap = resizeBitmap(bitmap, printAlignment);
                                    int nextY;
                                    try {
                                        nextY = mPrinter.drawBitmap(bitmap, 0, position);
                                        position += advanceYAfterBitmap(nextY, bitmap.getHeight(), bitmap.getHeight());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        callbackContext.error(e.getMessage());
                                        return;
                                    }
                                }
                            } else if (imagePath.startsWith("data:")) {
                                // Only the part after the first comma is decoded, so
                                // "data:image/png;base64,<payload>" decodes <payload>. With no
                                // comma, indexOf returns -1 and the whole string is decoded.
                                // Invalid Base64 throws outside any inner try, so the outer catch
                                // reports it and releases the printer.
                                byte[] imagePathPieceBytes = Base64.decode(imagePath.substring(imagePath.indexOf(",") + 1), Base64.DEFAULT);
                                Bitmap imageBitmap = BitmapFactory.decodeByteArray(imagePathPieceBytes, 0, imagePathPieceBytes.length);
                                if (imageBitmap == null) {
                                    Log.w(TAG, "decodeByteArray null for data: URL image");
                                    continue;
                                }
                                imageBitmap = resizeBitmap(imageBitmap, printAlignment);
                                try {
                                    int nextY = mPrinter.drawBitmap(imageBitmap, 0, position);
                                    position += advanceYAfterBitmap(nextY, imageBitmap.getHeight(), imageBitmap.getHeight());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callbackContext.error(e.getMessage());
                                    return;
                                }
                            }
                        }

                        // Records the cursor after this command's drawing, which is where the next
                        // command starts.
                        try {
                            JSONObject returnPositionObj = new JSONObject();
                            returnPositionObj.put("content", printContent);
                            returnPositionObj.put("align", printAlignment);
                            returnPositionObj.put("position", position);
                            returnPositions.put(returnPositionObj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // The page is printed only after every command has been drawn. setupPage
                        // and the two clears then reset the page before close, ready for the next
                        // job.
                        mPrinter.printPage(0);
                        mPrinter.setupPage(-1, -1);
                        mPrinter.clearPage();
                        mPrinter.prn_clearPage();
                        mPrinter.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        logIfSslOrCertFailure(e.getMessage());
                        callbackContext.error(e.getMessage());
                        return;
                    }
                    // Cleared only after the whole print and close sequence has succeeded; every
                    // earlier return inside the loop leaves it true.
                    failed = false;
                    callbackContext.success(returnPositions);
                } catch (Throwable t) {
                    Log.e(TAG, "Unexpected print failure", t);
                    logIfSslOrCertFailure(t.getMessage());
                    callbackContext.error(t.getMessage() != null ? t.getMessage() : "Print failed");
                } finally {
                    // Runs after the success, error and early-return paths alike, and releases the
                    // printer only when the job did not finish.
                    if (failed) {
                        releasePrinterAfterFailure();
                    }
                }
            }
        });

    }

    /**
     * Renders a single line of text into a page-wide bitmap for printing.
     *
     * @return - text converted to an image (bitmap) for printing
     */
    private Bitmap textAsBitmap(String text, int textSize, String alignment, boolean isBold, boolean isItalic) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.LEFT);

        if (isBold && isItalic) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else if (isBold) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (isItalic) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        }

        // The anchor x matches the Paint alignment: left draws from 0, center from 190 (integer
        // 380 / 2) and right ends at 380.
        float drawX = 0;
        if (alignment.equals("center")) {
            paint.setTextAlign(Paint.Align.CENTER);
            drawX = MAX_PAGE_WIDTH / 2;
        } else if (alignment.equals("right")) {
            paint.setTextAlign(Paint.Align.RIGHT);
            drawX = MAX_PAGE_WIDTH;
        }

        // Vertical text baseline is at 0, moving it down the text start point is on the baseline
        float drawY = -paint.ascent();
        // Line height is the ascent magnitude plus the descent, truncated to int. For an ascent of
        // -15 and a descent of 4, drawY is 15 and the bitmap is 19 pixels tall.
        int lineHeight = (int)(drawY + paint.descent());

        Bitmap textBitmap = Bitmap.createBitmap(MAX_PAGE_WIDTH, lineHeight, Bitmap.Config.ARGB_8888);
        textBitmap.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(textBitmap);
        // Only one line is drawn, and text wider than the page is cut off at the bitmap edge.
        canvas.drawText(text, drawX, drawY, paint);

        return textBitmap;
    }

    /**
     * Scales an image down when it is wider than the page and places it on a white page-wide
     * bitmap according to the alignment.
     */
    private Bitmap resizeBitmap(Bitmap bitmap, String imageAlignment) {
        // Only images wider than the page are scaled; narrower images keep their size and are only
        // placed on the page.
        if (bitmap.getWidth() > MAX_PAGE_WIDTH) {
            float width = MAX_PAGE_WIDTH;
            float height = MAX_PAGE_WIDTH;

            float xRatio = width / bitmap.getWidth();
            float yRatio = height / bitmap.getHeight();
            // The smaller ratio keeps the aspect and caps both sides at 380. A 760x400 image gives
            // min(0.5, 0.95) = 0.5, so 380x200. A 400x1000 image gives min(0.95, 0.38) = 0.38, so
            // 152x380.
            float ratioMultiplier = Math.min(xRatio, yRatio);

            width = Math.round(bitmap.getWidth() * ratioMultiplier);
            height = Math.round(bitmap.getHeight() * ratioMultiplier);

            // The last argument, false, turns filtering off, so scaling takes the nearest pixels.
            bitmap = Bitmap.createScaledBitmap(bitmap, (int)width, (int)height, false);
        }
        
        // Create a new bitmap with the full MAX_PAGE_WIDTH
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The output is always page-wide, with the height of the scaled image.
        Bitmap newBitmap = Bitmap.createBitmap(MAX_PAGE_WIDTH, bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        //set background color of the new bitmap as white
        newBitmap.eraseColor(Color.WHITE);

        //create canvas on the new bitmap, draw the source bitmap at the aligned offset
        Canvas canvas = new Canvas(newBitmap);
        // The offset centers or right-aligns the image: a 200-wide image gives (380 - 200) / 2 =
        // 90 for center and 180 for right.
        int offsetX = 0;
        if (imageAlignment.equals("center")) {
            offsetX = (canvas.getWidth() - bitmap.getWidth()) / 2;
        } else if (imageAlignment.equals("right")) {
            offsetX = canvas.getWidth() - bitmap.getWidth();
        }
        canvas.drawBitmap(bitmap, offsetX, 0, paint);

        return newBitmap;
    }

    /**
     * helper function for measuring the required space for a given text based on its size and style
     * @return measured text width in pixels
     */
    private int measureText(String text, int textSize, boolean isBold, boolean isItalic) {
        // Uses the same typeface choice as textAsBitmap, so bold and italic widths agree with the
        // rendered path. The width is truncated to int.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(textSize);

        if (isBold && isItalic) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else if (isBold) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        } else if (isItalic) {
            paint.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
        }

        return (int)paint.measureText(text);
    }

    /**
     * The result is added to the print cursor by callers. A positive nextY is used as is; 0 with a
     * positive height gives the height; otherwise the fallback is used, but never less than 1.
     * Example: nextY -1 with height 50 gives 50; nextY 0 with height 0 gives 1, so the cursor
     * always moves down.
     */
    private int advanceYAfterBitmap(int nextY, int decodedHeight, int fallback) {
        if (nextY > 0) {
            return nextY;
        }
        if (nextY == 0 && decodedHeight > 0) {
            return decodedHeight;
        }
        return Math.max(fallback, 1);
    }

    /**
     * A positive nextY is used as is. For 0, the line height is estimated: size 16 gives round(20)
     * + 4 = 24. A negative nextY gives size + 4, which is 20 for size 16. For non-negative sizes
     * the result is at least 4.
     */
    private int advanceYAfterText(int nextY, int textSize) {
        if (nextY > 0) {
            return nextY;
        }
        if (nextY == 0) {
            int approx = Math.round(textSize * 1.25f) + 4;
            return Math.max(approx, textSize + 4);
        }
        return Math.max(textSize + 4, 1);
    }

    /**
     * A positive nextY is used as is. Zero and negative values both fall back to the requested
     * height, so height 200 gives 200 and height 0 gives 1.
     */
    private int advanceYAfterBarcode(int nextY, int barcodeHeight) {
        if (nextY > 0) {
            return nextY;
        }
        if (nextY == 0) {
            return Math.max(barcodeHeight, 1);
        }
        return Math.max(barcodeHeight, 1);
    }
}
