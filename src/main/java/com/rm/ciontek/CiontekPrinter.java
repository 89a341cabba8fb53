/*
 * Exposes the built-in Ciontek receipt printer to Cordova JavaScript by binding to an external POS
 * service over AIDL. The plugin requests the bind when it starts and again after the service
 * disconnects. The connection callbacks fill the shared `service` field, and every printer action
 * reads it. The init, print and status actions run on Cordova's thread pool, and each first waits
 * for the bind through `ensureService`. `printBitmap` decodes a base64 image, scales it to the
 * paper width, turns it into black and white and adds a white tail. It then prints the result in
 * bands, each sent as its own init/gray/bitmap/start job with pauses in between. Printer result
 * codes become callback errors through `describeError`.
 */
package com.rm.ciontek;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.IBinder;
import android.util.Base64;

import com.ciontek.ciontekposservice.ICiontekPosService;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Εκτύπωση στον ενσωματωμένο εκτυπωτή Ciontek μέσω της υπηρεσίας CiontekPosService (AIDL).
 *
 * Actions:
 *  - isAvailable  → 1 αν η υπηρεσία είναι συνδεδεμένη, αλλιώς 0
 *  - printerInit  → Lib_PrnInit + Lib_PrnSetGray
 *  - printBitmap  → base64 εικόνα, κλιμάκωση, ασπρόμαυρο bitmap, εκτύπωση σε κομμάτια
 *                   με Lib_PrnInit + SetGray + Lib_PrnBmp + Lib_PrnStart
 *  - feedPaper, getStatus
 */
public class CiontekPrinter extends CordovaPlugin {

    /**
     * Names the service component to bind to; `bindIfNeeded` puts the package and class into an
     * explicit Intent.
     */
    private static final String SERVICE_PKG = "com.ciontek.ciontekposservice";
    private static final String SERVICE_CLS =
            "com.ciontek.ciontekposservice.CiontekPosService";

    /**
     * Width in dots used when `printBitmap` gets no second argument; a caller can pass zero or
     * less to skip scaling.
     */
    private static final int DEFAULT_PAPER_WIDTH = 384;
    /**
     * Gray level set after every successful `Lib_PrnInit`, both in `printerInit` and before each
     * printed band.
     */
    private static final int PRINT_GRAY = 2;

    /**
     * Όριο φωτεινότητας: πιο σκούρο από αυτό γίνεται μαύρο, αλλιώς λευκό.
     */
    private static final int BW_LUMA_THRESHOLD = 200;

    /**
     * Μέγιστες γραμμές (dot-rows) ανά κομμάτι εκτύπωσης.
     */
    private static final int MAX_JOB_LINES = 1200;

    /**
     * Λευκά dot-rows που προστίθενται ΜΟΝΟ στο ΤΕΛΟΣ του bitmap.
     */
    private static final int TAIL_LINES = 200;

    /**
     * Εκτιμώμενη ταχύτητα εκτύπωσης (γραμμές/δευτερόλεπτο), για την αναμονή μετά από κάθε κομμάτι.
     */
    private static final int LINES_PER_SEC = 100;

    /**
     * Written by the connection callbacks and read from thread-pool workers, so it is volatile and
     * workers see the bind without locking; null means not connected.
     */
    private volatile ICiontekPosService service;
    /**
     * True while a `bindService` request is pending, so repeated calls don't start a second bind;
     * cleared on connect, on disconnect, or when binding throws.
     */
    private boolean binding;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ICiontekPosService.Stub.asInterface(binder);
            binding = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            binding = false;
            // Both fields are cleared first so that `bindIfNeeded` passes its guard and asks for a
            // fresh bind after the service goes away.
            bindIfNeeded();
        }
    };

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Binds early so the service is usually connected by the time the first action arrives.
        bindIfNeeded();
    }

    private void bindIfNeeded() {
        if (service != null || binding) return;
        // Binds on the application context; `onDestroy` unbinds from that same context.
        Context ctx = cordova.getActivity().getApplicationContext();
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(SERVICE_PKG, SERVICE_CLS));
        try {
            // `bindService` returns false when the service can't be bound, so `binding` stays
            // false and the next call tries again.
            binding = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            // Without permission to bind, `service` stays null and actions report the printer as
            // unavailable.
            binding = false;
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("isAvailable".equals(action)) {
            // May start a bind but doesn't wait for it, so a call made right after startup can
            // return 0 even though the service connects shortly afterwards.
            bindIfNeeded();
            callbackContext.success(service != null ? 1 : 0);
            return true;
        }

        if ("printerInit".equals(action)) {
            // The remote printer calls and the bind wait in `ensureService` may block, so they run
            // off the WebView thread.
            cordova.getThreadPool().execute(() -> {
                if (!ensureService(callbackContext)) return;
                try {
                    int r = service.Lib_PrnInit();
                    // A nonzero init result is returned with its raw code, and the gray level is
                    // not set.
                    if (r != 0) {
                        callbackContext.error("Lib_PrnInit=" + r);
                        return;
                    }
                    service.Lib_PrnSetGray(PRINT_GRAY);
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error("printerInit: " + e.getMessage());
                }
            });
            return true;
        }

        if ("printBitmap".equals(action)) {
            final String base64 = args.optString(0, "");
            final int targetWidth = args.optInt(1, DEFAULT_PAPER_WIDTH);

            cordova.getThreadPool().execute(() -> {
                if (!ensureService(callbackContext)) return;
                try {
                    byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
                    Bitmap raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (raw == null) {
                        callbackContext.error("printBitmap: άκυρο bitmap");
                        return;
                    }
                    int w = raw.getWidth();
                    int h = raw.getHeight();
                    // Scales to the target width and keeps the aspect ratio; for example, 576×1000
                    // at width 384 gives 384000/576 = 666 rows after integer division. The
                    // `Math.max` calls keep both the divisor and the height at least 1.
                    if (targetWidth > 0 && w != targetWidth) {
                        int nh = Math.max(1, (h * targetWidth) / Math.max(1, w));
                        raw = Bitmap.createScaledBitmap(raw, targetWidth, nh, true);
                        w = targetWidth;
                        h = nh;
                    }
                    // Brings the pixels into ARGB_8888 before thresholding; the copy is immutable
                    // because `binarize` only reads it.
                    if (raw.getConfig() != Bitmap.Config.ARGB_8888) {
                        raw = raw.copy(Bitmap.Config.ARGB_8888, false);
                    }
                    // Thresholding comes before padding so the tail is pure white; the tail
                    // belongs to the last band and feeds blank paper after the image.
                    Bitmap job = withBlankTail(binarize(raw), TAIL_LINES);
                    w = job.getWidth();
                    h = job.getHeight();
                    int sliceTop = 0;
                    int result = 0;
                    // Κάθε κομμάτι εκτυπώνεται ως ξεχωριστή εργασία
                    while (sliceTop < h) {
                        int sliceH = Math.min(MAX_JOB_LINES, h - sliceTop);
                        // A job that fits in one band is sent unchanged; otherwise a w×sliceH band
                        // is cut starting at row `sliceTop`.
                        Bitmap jobChunk = (sliceTop == 0 && sliceH == h)
                                ? job : Bitmap.createBitmap(job, 0, sliceTop, w, sliceH);

                        // Each band resets the printer and sets the gray level again, so every
                        // band is a separate job.
                        result = service.Lib_PrnInit();
                        if (result == 0) {
                            service.Lib_PrnSetGray(PRINT_GRAY);
                            if (sliceTop == 0) {
                                // μόνο στο πρώτο κομμάτι: αναμονή όσο ο εκτυπωτής είναι υπερθερμασμένος
                                result = waitUntilReady();
                            }
                        }
                        // A nonzero status from `waitUntilReady`, such as overheating that never
                        // clears, skips printing this band.
                        if (result == 0) result = service.Lib_PrnBmp(jobChunk);
                        if (result == 0) result = service.Lib_PrnStart();
                        // After the last band the wait is fixed at 200 lines (2 s plus 0.2 s of
                        // slack) whatever its height. A middle band waits for its own height
                        // capped at 400 lines, so a 1200-row band waits 4.2 s.
                        if (result == 0 && sliceTop + sliceH >= h) {
                            // τελευταίο κομμάτι
                            waitPrinterIdle(200);
                        } else if (result == 0) {
                            // ενδιάμεσο κομμάτι: αναμονή πριν το επόμενο
                            waitPrinterIdle(Math.min(sliceH, 400));
                            // The readiness result becomes the band's result, so overheating that
                            // persists ends the loop with that code.
                            result = waitUntilReady();
                        }
                        // Only bands cut here are recycled; `job` itself is never recycled in this
                        // loop.
                        if (jobChunk != job) jobChunk.recycle();
                        // Stops at the first failure, so bands already started may have printed
                        // part of the image.
                        if (result != 0) break;
                        sliceTop += sliceH;
                    }

                    if (result != 0) {
                        callbackContext.error(describeError(result));
                        return;
                    }
                    callbackContext.success();
                } catch (Exception e) {
                    callbackContext.error("printBitmap: " + e.getMessage());
                }
            });
            return true;
        }

        if ("feedPaper".equals(action)) {
            // Δεν κάνει τίποτα· επιστρέφει απλώς επιτυχία.
            callbackContext.success();
            return true;
        }

        if ("getStatus".equals(action)) {
            cordova.getThreadPool().execute(() -> {
                if (!ensureService(callbackContext)) return;
                try {
                    // The raw status code is returned as the success value without going through
                    // `describeError`.
                    int code = service.Lib_PrnCheckStatus();
                    callbackContext.success(code);
                } catch (Exception e) {
                    callbackContext.error("getStatus: " + e.getMessage());
                }
            });
            return true;
        }

        // Returning false makes Cordova report the action as invalid to JavaScript.
        return false;
    }

    /**
     * Codes -1 and -2 get the no-paper and overheating messages; any other code is put into the
     * generic message, e.g. 3 gives "Σφάλμα εκτυπωτή (3)".
     */
    private String describeError(int code) {
        if (code == -1) return "Δεν υπάρχει χαρτί στον εκτυπωτή";
        if (code == -2) return "Ο εκτυπωτής έχει υπερθερμανθεί — δοκιμάστε ξανά σε λίγο";
        return "Σφάλμα εκτυπωτή (" + code + ")";
    }

    /**
     * Polls {@code Lib_PrnCheckStatus} while the printer reports overheating (-2). Returns as
     * soon as the printer reports any other result, or after ~10 s as a safety net.
     */
    private int waitUntilReady() {
        int status = 0;
        // 20 polls at 500 ms each give the ~10 s limit.
        for (int i = 0; i < 20; i++) {
            try {
                status = service.Lib_PrnCheckStatus();
            } catch (Exception e) {
                // If the status query fails, the printer is treated as ready (0) so printing isn't
                // blocked by the query.
                return 0;
            }
            if (status != -2) return status;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns the last status, which is -2 here, so
                // the caller stops printing.
                Thread.currentThread().interrupt();
                return status;
            }
        }
        // Reached only when all 20 polls saw -2, and `describeError` then reports overheating.
        return status;
    }

    /**
     * Μετατρέπει το bitmap σε καθαρό ασπρόμαυρο με βάση τη φωτεινότητα κάθε pixel.
     */
    private Bitmap binarize(Bitmap src) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] px = new int[w * h];
        src.getPixels(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int c = px[i];
            // Unsigned shift, so the alpha value comes out as 0–255 whatever the sign bit.
            int a = (c >>> 24) & 0xFF;
            int r = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int b = c & 0xFF;
            // The weights add up to 1000, so luma stays within 0–255. The pixel is laid over
            // white paper by its alpha, so a fully transparent pixel prints as white.
            int luma = (299 * r + 587 * g + 114 * b) / 1000; // Rec.601
            // Example: a black pixel at alpha 128 gives (0 + 255·127)/255 = 127, which prints
            // black; at alpha 0 it gives 255, which prints white.
            luma = (luma * a + 255 * (255 - a)) / 255;
            // Example: gray (128,128,128) has luma 128 and prints black; (210,210,210) has luma
            // 210 and prints white.
            px[i] = luma < BW_LUMA_THRESHOLD ? 0xFF000000 : 0xFFFFFFFF;
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(px, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Προσθέτει `lines` λευκές γραμμές στο κάτω άκρο.
     */
    private Bitmap withBlankTail(Bitmap job, int lines) {
        // Zero or fewer lines returns the input bitmap itself, not a copy.
        if (lines <= 0) return job;
        int w = job.getWidth();
        int h = job.getHeight();
        Bitmap out = Bitmap.createBitmap(w, h + lines, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        // White fill first, then the job drawn at the top, which leaves `lines` white rows below
        // it.
        canvas.drawColor(0xFFFFFFFF);
        canvas.drawBitmap(job, 0f, 0f, null);
        return out;
    }

    /**
     * Blocks after a chunk print so the printer can finish before the next one is queued.
     * Duration tracks {@code LINES_PER_SEC} + slack.
     */
    private void waitPrinterIdle(int lines) {
        try {
            // Example: 400 lines give 4000 + 200 = 4200 ms; an interrupt ends the wait early and
            // keeps the interrupt flag set.
            Thread.sleep(lines * 1000L / LINES_PER_SEC + 200L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onDestroy() {
        // The binding is on the application context, so it outlives this plugin unless released
        try {
            // `unbindService` throws IllegalArgumentException when this connection was never
            // registered, for example after a failed bind, and that case is ignored.
            cordova.getActivity().getApplicationContext().unbindService(connection);
        } catch (IllegalArgumentException ignored) {
        }
        super.onDestroy();
    }

    /**
     * Waits up to 50×100 ms = 5 s for the connection, so it must run on a worker thread. When it
     * returns false it has already sent the error, and callers must return without answering
     * again.
     */
    private boolean ensureService(final CallbackContext cb) {
        bindIfNeeded();
        for (int i = 0; i < 50 && service == null; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (service == null) {
            cb.error("Ο εκτυπωτής Ciontek δεν είναι διαθέσιμος (service not bound)");
            return false;
        }
        return true;
    }
}
