/*
 * Exposes a customer-facing display, a cash drawer and a barcode scanner to the web layer as
 * plugin actions, each answered through its callback. connect() picks one display backend and
 * later calls branch on it: the system sub-screen manager, then the printer service's LCD, then a
 * binder fetched through the hidden ServiceManager. Images are decoded from base64, scaled to the
 * reported display size and, for the printer-service LCD, reduced to black and white before a
 * hand-built binder transaction. Scan results arrive as broadcasts and stream back through one
 * kept-alive callback.
 */
package gr.rm.smartcashier.subscreen;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Base64;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova plugin for the customer display. It tries the Telpo sub-screen manager, then the LCD of
 * the Nyx printer service, then the Telpo sub-screen binder. The Nyx service also provides the
 * cash box and scanner. Bitmaps sent to the Nyx LCD are converted to pure black/white.
 */
public class TelpoSubScreen extends CordovaPlugin {

    private static final String TAG = "TelpoSubScreen";
    /**
     * Used three ways: as the system service name, as the substring the returned class name must
     * contain, and as the name looked up in ServiceManager.
     */
    private static final String SERVICE = "SubScreen";

    private static final String NYX_PKG = "net.nyx.printerservice";
    private static final String NYX_ACTION = "net.nyx.printerservice.IPrinterService";
    private static final String NYX_DESCRIPTOR = "net.nyx.printerservice.print.IPrinterService";
    /**
     * Raw transaction codes for IBinder.transact; no generated stub is used, so each must match
     * the method numbering of the remote interface.
     */
    private static final int NYX_TX_SHOW_LCD_BITMAP = 22;
    private static final int NYX_TX_CONFIG_LCD = 23;
    private static final int NYX_TX_OPEN_CASH_BOX = 24;
    private static final int NYX_TX_TRIGGER_SCAN = 25;
    /**
     * Mode arguments for the LCD config transaction; bindNyx sends the init mode as a probe,
     * power() sends wakeup or sleep.
     */
    private static final int NYX_LCD_INIT = 0;
    private static final int NYX_LCD_WAKEUP = 1;
    private static final int NYX_LCD_SLEEP = 2;
    /**
     * Broadcast action and string extra that carry decoded scan text to the receiver in
     * scannerEvents.
     */
    private static final String NYX_SCAN_ACTION = "com.android.NYX_QSC_DATA";
    private static final String NYX_SCAN_EXTRA = "qsc";

    private Object manager;          // Telpo sub-screen manager from getSystemService, when opened
    private Object service;          // ISubScreenService proxy (service fallback)
    /**
     * Loaded by connect() before the binder lookup and used by callSvc, show and power only when
     * service is non-null.
     */
    private Class<?> serviceIface;
    /**
     * Label of the chosen backend, reported by info() and show(); it stays empty until connect()
     * picks one.
     */
    private String via = "";

    private IBinder nyx;                 // IPrinterService binder, when the service accepted binding
    /**
     * Connection kept after a successful bind so a later bind or onDestroy can unbind it.
     */
    private ServiceConnection nyxConn;
    private boolean nyxLcd;              /* true only when the LCD answered configLcd with 0 */
    private BroadcastReceiver scanReceiver;
    /**
     * Newest caller of scannerEvents; each call replaces it, so only the latest listener receives
     * scans.
     */
    private CallbackContext scanCallback;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callback) {
        // All work runs on the thread pool because binding can wait up to 3 seconds and bitmap
        // work is slow; execute returns true at once and the result arrives later through the
        // callback.
        cordova.getThreadPool().execute(() -> {
            try {
                switch (action) {
                    case "info":
                        callback.success(info());
                        break;
                    case "showImage":
                        callback.success(showImage(args.optString(0, "")));
                        break;
                    case "clear":
                        // Without an argument the display is cleared to opaque black.
                        callback.success(clear(args.optString(0, "#000000")));
                        break;
                    case "openCashBox":
                        callback.success(nyxCall(NYX_TX_OPEN_CASH_BOX, null));
                        break;
                    case "triggerScan":
                        // The scan argument defaults to 0 and is sent as the single int after the
                        // interface token.
                        callback.success(nyxCall(NYX_TX_TRIGGER_SCAN, args.optInt(0, 0)));
                        break;
                    case "power":
                        callback.success(power(args.optBoolean(0, true)));
                        break;
                    case "hasCamera":
                        callback.success(hasCamera());
                        break;
                    case "devices":
                        callback.success(devices());
                        break;
                    case "scannerEvents":
                        // Answers the callback itself and keeps it open, unlike the other actions.
                        scannerEvents(callback);
                        break;
                    default:
                        callback.error("unknown action " + action);
                        break;
                }
            } catch (Throwable e) {
                // Any failure, including reflection and binder errors, reaches the caller as
                // "ClassName: message".
                Log.w(TAG, action + " failed", e);
                callback.error(e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        });
        return true;
    }

    private JSONObject hasCamera() throws Exception {
        // Camera errors are logged and counted as zero, so this reports false with count 0 instead
        // of failing the action.
        int count = 0;
        try {
            android.hardware.camera2.CameraManager cm =
                (android.hardware.camera2.CameraManager) cordova.getActivity()
                    .getApplicationContext().getSystemService(android.content.Context.CAMERA_SERVICE);
            if (cm != null) {
                count = cm.getCameraIdList().length;
            }
        } catch (Throwable e) {
            Log.i(TAG, "camera list unavailable: " + e);
        }

        JSONObject out = new JSONObject();
        out.put("hasCamera", count > 0);
        out.put("count", count);
        return out;
    }

    /**
     * True when the Telpo customer display opened or the Nyx service is bound with a working LCD.
     */
    private boolean connected() {
        // A bound printer service whose LCD failed the probe does not count, so connect() still
        // tries the binder backend.
        return service != null || manager != null || (nyx != null && nyxLcd);
    }

    /**
     * Synchronized because actions run concurrently on the pool; a set binder returns at once, and
     * a missing package skips the bind attempt.
     */
    private synchronized boolean ensureNyx() {
        if (nyx != null) {
            return true;
        }
        Context ctx = cordova.getActivity().getApplicationContext();
        if (!isInstalled(ctx, NYX_PKG)) {
            return false;
        }
        return bindNyx(ctx);
    }

    /* round-trip a single-int-returning IPrinterService transaction */
    private JSONObject nyxCall(int tx, Integer arg) throws Exception {
        // Binds on demand, so the cash box and scanner work even if the display was never opened.
        if (!ensureNyx()) {
            throw new IllegalStateException("nyx service not available");
        }

        int rc;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token goes first so the remote side can check the descriptor before
            // reading arguments.
            data.writeInterfaceToken(NYX_DESCRIPTOR);
            // A null arg writes nothing, so opening the cash box sends only the token.
            if (arg != null) {
                data.writeInt(arg);
            }
            nyx.transact(tx, data, reply, 0);
            // readException rethrows a remote exception before the int result is read; a nonzero
            // result is logged but still returned as "result".
            reply.readException();
            rc = reply.readInt();
        } finally {
            // Recycling in finally returns both parcels to the pool even when transact throws.
            data.recycle();
            reply.recycle();
        }

        if (rc != 0) {
            Log.w(TAG, "nyx call " + tx + " = " + rc);
        }
        JSONObject out = new JSONObject();
        out.put("result", rc);
        return out;
    }

    private JSONObject devices() throws Exception {
        JSONObject out = new JSONObject();
        boolean nyxOk = ensureNyx();           // one bind answers nyx, cash box and scanner

        out.put("nyx", nyxOk);
        out.put("irScanner", nyxOk);
        out.put("cashBox", nyxOk);
        out.put("lcd", nyxOk && nyxLcd);       // a bound service without a working LCD reports false
        out.put("hasCamera", hasCamera().optBoolean("hasCamera", true));
        return out;
    }

    /* Register once and keep the callback alive so every scan decode streams through it. */
    private void scannerEvents(CallbackContext callback) throws Exception {
        // Without the printer package the callback finishes with available false and is not kept.
        Context ctx = cordova.getActivity().getApplicationContext();
        if (!isInstalled(ctx, NYX_PKG)) {
            JSONObject none = new JSONObject();
            none.put("available", false);
            callback.success(none);
            return;
        }

        // The receiver is registered once and stays until onDestroy; later calls only swap the
        // callback.
        scanCallback = callback;
        if (scanReceiver == null) {
            scanReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String data = intent.getStringExtra(NYX_SCAN_EXTRA);
                    // The field is read at delivery time, so scans go to whichever callback
                    // registered last.
                    CallbackContext cb = scanCallback;
                    if (data == null || cb == null) {
                        return;
                    }
                    // The text is trimmed, and keepCallback leaves the channel open for further
                    // scans.
                    PluginResult r = new PluginResult(PluginResult.Status.OK, data.trim());
                    r.setKeepCallback(true);
                    cb.sendPluginResult(r);
                }
            };

            IntentFilter filter = new IntentFilter(NYX_SCAN_ACTION);
            // The three-argument form with RECEIVER_EXPORTED exists only from API 33; older
            // releases use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                /* the broadcast comes from another package, so the receiver is exported */
                ctx.registerReceiver(scanReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                ctx.registerReceiver(scanReceiver, filter);
            }
        }

        // The first kept result marks registration as done; later results on the same callback are
        // scan strings.
        PluginResult ready = new PluginResult(PluginResult.Status.OK, "__ready__");
        ready.setKeepCallback(true);
        callback.sendPluginResult(ready);
    }

    private synchronized boolean connect() {
        // Once any backend is set, no probing is repeated and via keeps its first value.
        if (connected()) {
            return true;
        }
        Context ctx = cordova.getActivity().getApplicationContext();

        /* Telpo sub-screen manager: only accept the system service when its class name matches,
         * then init() opens the display. */
        try {
            Object systemService = ctx.getSystemService(SERVICE);
            if (systemService != null && systemService.getClass().getName().contains(SERVICE)) {
                manager = systemService;
                via = "telpo-manager";
                // If init throws, the catch clears manager and the next backend is tried.
                call(manager, "init");
                return true;
            }
        } catch (Throwable e) {
            Log.i(TAG, "telpo manager unavailable: " + e);
            manager = null;
        }

        /* Nyx LCD, used only when the printer service has a working LCD */
        if (ensureNyx() && nyxLcd) {
            via = "nyx";
            return true;
        }

        /* fall back to the inbuilt telpo subscreen service (android.os.ServiceManager.getService is hidden) */
        try {
            // A missing class ends this branch silently; a found interface stays in serviceIface
            // even when the binder lookup returns null.
            serviceIface = Class.forName("com.common.sdk.subscreen.ISubScreenService");
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class).invoke(null, SERVICE);
            if (binder != null) {
                service = Class.forName("com.common.sdk.subscreen.ISubScreenService$Stub")
                    .getMethod("asInterface", IBinder.class).invoke(null, binder);
                via = "telpo-binder";
            }
        } catch (ClassNotFoundException e) {
            /* no telpo sdk on this device */
        } catch (Throwable e) {
            Log.i(TAG, "telpo binder unavailable: " + e);
            service = null;
        }

        // False when none of the three backends could be set.
        return connected();
    }

    private static boolean isInstalled(Context ctx, String pkg) {
        // Any failure, such as a missing package, reads as not installed.
        try {
            ctx.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /*
     * Bind the Nyx printer service, waiting up to 3 seconds for the connection, and check whether
     * the LCD answers: configLcd(0) returning 0 marks the LCD as usable.
     */
    private boolean bindNyx(Context ctx) {
        // onServiceConnected runs on the main thread and counts the latch down while this pool
        // thread waits; holder keeps this connection's binder for the check below.
        final CountDownLatch latch = new CountDownLatch(1);
        final IBinder[] holder = new IBinder[1];

        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                holder[0] = binder;
                // nyx is set as soon as the service connects, before the LCD probe below.
                nyx = binder;
                latch.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Clearing nyx makes the next ensureNyx bind again; nyxConn and nyxLcd are left as
                // they were.
                nyx = null;
            }
        };

        try {
            Intent intent = new Intent(NYX_ACTION);
            intent.setPackage(NYX_PKG);

            // Android expects unbindService even when bindService returns false, so the connection
            // is released here too.
            if (!ctx.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                ctx.unbindService(conn);
                return false;
            }
            // A timeout or a null binder counts as failure and the connection is released.
            if (!latch.await(3, TimeUnit.SECONDS) || holder[0] == null) {
                ctx.unbindService(conn);
                nyx = null;
                return false;
            }

            /* keep the connection: ends with onDestroy; one kept from an earlier bind is released */
            if (nyxConn != null) {
                try { ctx.unbindService(nyxConn); } catch (Throwable ignore) {}
            }
            nyxConn = conn;

            // The probe runs on every successful bind and overwrites nyxLcd; if it throws, the
            // catch below unbinds and reports failure.
            int rc = nyxConfigLcd(NYX_LCD_INIT);
            nyxLcd = (rc == 0);
            if (!nyxLcd) {
                Log.i(TAG, "nyx: no LCD (configLcd(0) = " + rc + ")");
            }
            return true;
        } catch (Throwable e) {
            Log.i(TAG, "nyx unavailable: " + e);
            try { ctx.unbindService(conn); } catch (Throwable ignore) {}
            nyx = null;
            return false;
        }
    }

    /**
     * Has no bind check of its own, so callers must have a bound nyx; bindNyx uses it to probe and
     * power() to wake or sleep the LCD.
     */
    private int nyxConfigLcd(int mode) throws Exception {
        int rc;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(NYX_DESCRIPTOR);
            data.writeInt(mode);
            nyx.transact(NYX_TX_CONFIG_LCD, data, reply, 0);
            reply.readException();
            rc = reply.readInt();
            Log.i(TAG, "nyx configLcd(" + mode + ") = " + rc);
        } finally {
            data.recycle();
            reply.recycle();
        }
        return rc;
    }

    /* writes a non-null marker followed by the bitmap, as AIDL does for parcelables */
    private int nyxShowBitmap(Bitmap bmp) throws Exception {
        int rc;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(NYX_DESCRIPTOR);
            // The marker 1 tells the remote side a parcelable follows; 0 would mean null.
            data.writeInt(1);
            // The bitmap reaching here was already scaled by show(), e.g. 320x240 for this LCD.
            bmp.writeToParcel(data, 0);
            nyx.transact(NYX_TX_SHOW_LCD_BITMAP, data, reply, 0);
            reply.readException();
            rc = reply.readInt();
            if (rc != 0) {
                Log.w(TAG, "nyx showLcdBitmap(" + bmp.getWidth() + "x" + bmp.getHeight() + ") = " + rc);
            }
        } finally {
            data.recycle();
            reply.recycle();
        }
        return rc;
    }

    @Override
    public void onDestroy() {
        /* release the scan receiver and the Nyx binding */
        if (scanReceiver != null) {
            // Unregistering can throw, e.g. when already unregistered; errors are ignored so
            // cleanup and super.onDestroy still run.
            try {
                cordova.getActivity().getApplicationContext().unregisterReceiver(scanReceiver);
            } catch (Throwable ignore) {}
            scanReceiver = null;
        }
        if (nyxConn != null) {
            try {
                // Releases the connection kept by bindNyx.
                cordova.getActivity().getApplicationContext().unbindService(nyxConn);
            } catch (Throwable ignore) {}
            nyxConn = null;
        }
        super.onDestroy();
    }

    private JSONObject info() throws Exception {
        JSONObject out = new JSONObject();

        // info() calls connect(), so asking for info also opens the display.
        boolean available = connect();
        out.put("available", available);
        if (!available) {
            return out;
        }
        out.put("via", via);
        out.put("width", width());
        out.put("height", height());

        // The printer-service LCD reports the literal "nyx"; the other backends are asked
        // reflectively, and a null version becomes an empty string.
        Object version = (nyx != null && nyxLcd) ? "nyx"
                : service != null ? callSvc("getVersion") : call(manager, "getVersion");
        out.put("version", version == null ? "" : String.valueOf(version));
        return out;
    }

    private int width() throws Exception {
        if (nyx != null && nyxLcd) {
            return 320;   // Nyx LCD, 320x240
        }
        Object v = service != null ? callSvc("getWidth") : call(manager, "getScreenWidth");
        // Anything but a positive Integer, such as null, falls back to 240; with the height
        // fallback the default size is 240x320, unlike the 320x240 LCD.
        return v instanceof Integer && ((Integer) v) > 0 ? (Integer) v : 240;
    }

    private int height() throws Exception {
        if (nyx != null && nyxLcd) {
            return 240;
        }
        Object v = service != null ? callSvc("getHeight") : call(manager, "getScreenHeight");
        // Same fallback rule as width(), defaulting to 320.
        return v instanceof Integer && ((Integer) v) > 0 ? (Integer) v : 320;
    }

    private JSONObject showImage(String input) throws Exception {
        if (!connect()) {
            throw new IllegalStateException("customer display not available");
        }

        /* accept raw base64 or a data: url */
        String base64 = input;
        // For "data:image/png;base64,AAAA" everything up to the first comma is dropped; raw base64
        // has no comma and is used whole.
        int comma = base64.indexOf(',');
        if (base64.startsWith("data:") && comma > 0) {
            base64 = base64.substring(comma + 1);
        }

        // Malformed base64 throws IllegalArgumentException, which execute reports; empty input
        // decodes to no bytes, the decoder returns null, and the error is "invalid image".
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) {
            throw new IllegalArgumentException("invalid image");
        }
        return show(bmp);
    }

    private JSONObject clear(String color) throws Exception {
        if (!connect()) {
            throw new IllegalStateException("customer display not available");
        }

        // Drawn at display size so show() skips scaling; parseColor takes forms like "#RRGGBB" or
        // "#AARRGGBB" and throws on anything it cannot parse.
        Bitmap bmp = Bitmap.createBitmap(width(), height(), Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.parseColor(color));
        return show(bmp);
    }

    private JSONObject show(Bitmap bmp) throws Exception {
        int w = width();
        int h = height();
        // Aspect ratio is not kept: a 300x300 image is stretched to 320x240 on the printer-service
        // LCD.
        if (bmp.getWidth() != w || bmp.getHeight() != h) {
            /* scale to the display size */
            bmp = Bitmap.createScaledBitmap(bmp, w, h, true);
        }

        Object result;
        if (nyx != null && nyxLcd) {
            // Thresholding after scaling turns the gray pixels that filtering adds at edges into
            // pure black or white.
            bmp = toMonochrome(bmp);
            result = nyxShowBitmap(bmp);
        } else if (service != null) {
            // The binder backend takes an x,y offset, always 0,0 here.
            result = serviceIface.getMethod("show", int.class, int.class, Bitmap.class)
                .invoke(service, 0, 0, bmp);
        } else {
            result = manager.getClass().getMethod("show", Bitmap.class).invoke(manager, bmp);
        }

        JSONObject out = new JSONObject();
        // A null result is stored as JSONObject.NULL so the key is always present.
        out.put("result", result == null ? JSONObject.NULL : result);
        out.put("via", via);
        return out;
    }

    /*
     * Pure black/white output: opaque pixels with luminance below 160 become black, everything
     * else (including mostly transparent pixels) becomes white.
     */
    private static Bitmap toMonochrome(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Integer weighted luminance with weights 0.299, 0.587 and 0.114: pure red gives
            // 255*299/1000 = 76 (black), gray 0x808080 gives 128 (black), 0xC0C0C0 gives 192
            // (white).
            int lum = (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
            // Alpha must be at least 128, so fully transparent black (alpha 0, luminance 0)
            // becomes white.
            boolean dark = lum < 160 && ((c >>> 24) & 0xff) >= 128;
            px[i] = dark ? Color.BLACK : Color.WHITE;
        }
        // A new bitmap is returned; the source is not modified.
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    private JSONObject power(boolean on) throws Exception {
        if (!connect()) {
            throw new IllegalStateException("customer display not available");
        }

        Object result;
        if (nyx != null && nyxLcd) {
            // The LCD's int return code becomes the result.
            result = nyxConfigLcd(on ? NYX_LCD_WAKEUP : NYX_LCD_SLEEP);
        } else if (service != null) {
            // The binder backend takes 1 for on and 0 for off.
            result = serviceIface.getMethod("power", int.class).invoke(service, on ? 1 : 0);
        } else {
            // The manager has no power method, so on re-runs init and off calls release.
            result = call(manager, on ? "init" : "release");
        }

        JSONObject out = new JSONObject();
        out.put("result", result == null ? JSONObject.NULL : result);
        return out;
    }

    private Object callSvc(String method) throws Exception {
        // Looks up a no-argument method on the loaded interface and invokes it on the proxy.
        return serviceIface.getMethod(method).invoke(service);
    }

    private static Object call(Object target, String method) throws Exception {
        // Looks up a public no-argument method on the runtime class; a missing method throws
        // NoSuchMethodException, which reaches the caller.
        return target.getClass().getMethod(method).invoke(target);
    }
}
