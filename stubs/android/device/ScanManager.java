/*
 * Stand-in for android.device.ScanManager, the barcode scanner API of the terminal's platform
 * (the device ROM supplies the real one). Only the members the app calls. The scanner is one
 * device, so its state is static. What the reader would see when a decode runs is taken from
 * scanInput, which a run sets first; a decode is reported as the broadcast the platform sends
 * (action from parameter 200000, default android.intent.ACTION_DECODE_DATA, extra "barcode_string").
 */
package android.device;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.device.scanner.configuration.Triggering;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ScanManager {

    public static final int PARAM_DECODE_ACTION = 200000;
    public static final String DEFAULT_DECODE_ACTION = "android.intent.ACTION_DECODE_DATA";
    public static final String EXTRA_BARCODE_STRING = "barcode_string";

    /** Thrown by the constructor when set, as on a device without the scanner service. */
    public static volatile RuntimeException createError;
    /** What openScanner answers. */
    public static volatile boolean openSucceeds = true;
    /** Code in front of the reader: read by the next decode, then cleared. */
    public static volatile String scanInput;

    public static volatile boolean powered;
    public static volatile boolean decoding;
    public static volatile boolean triggerLocked;
    public static volatile Triggering triggerMode = Triggering.HOST;
    public static volatile int outputMode;
    public static volatile boolean allSymbologies;
    /** Scanner parameters by id; int parameters are kept as their decimal text. */
    public static final Map<Integer, String> parameters = new ConcurrentHashMap<>();

    public ScanManager() {
        if (createError != null) {
            throw createError;
        }
    }

    public boolean openScanner() {
        if (openSucceeds) {
            powered = true;
        }
        return openSucceeds;
    }

    public boolean closeScanner() {
        decoding = false;
        powered = false;
        return true;
    }

    public boolean getScannerState() {
        return powered;
    }

    public boolean lockTrigger() {
        triggerLocked = true;
        return true;
    }

    public boolean unlockTrigger() {
        triggerLocked = false;
        return true;
    }

    public boolean getTriggerLockState() {
        return triggerLocked;
    }

    public Triggering getTriggerMode() {
        return triggerMode;
    }

    public void setTriggerMode(Triggering mode) {
        triggerMode = mode;
    }

    public int getOutputMode() {
        return outputMode;
    }

    public boolean switchOutputMode(int mode) {
        outputMode = mode;
        return true;
    }

    public void enableAllSymbologies(boolean enable) {
        allSymbologies = enable;
    }

    public int setParameterInts(int[] ids, int[] values) {
        int n = Math.min(ids.length, values.length);
        for (int i = 0; i < n; i++) {
            parameters.put(ids[i], String.valueOf(values[i]));
        }
        return n;
    }

    /** @return the value of each id, null where none is set */
    public String[] getParameterString(int[] ids) {
        String[] out = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = parameters.get(ids[i]);
        }
        return out;
    }

    /** Starts a decode; with a code in front of the reader it is broadcast as decoded. */
    public boolean startDecode() {
        if (!powered) {
            return false;
        }
        decoding = true;
        String code = scanInput;
        Context context = ActivityThread.currentApplication();
        if (code != null && context != null) {
            scanInput = null;
            String action = parameters.get(PARAM_DECODE_ACTION);
            Intent intent = new Intent(action == null || action.isEmpty() ? DEFAULT_DECODE_ACTION : action);
            intent.putExtra(EXTRA_BARCODE_STRING, code);
            context.sendBroadcast(intent);
            if (triggerMode != Triggering.CONTINUOUS) {
                decoding = false;
            }
        }
        return true;
    }

    public boolean stopDecode() {
        decoding = false;
        return true;
    }
}
