package com.selderix.file;

import android.util.Log;

import com.selderix.sdk.utils.Funs;

/** The SDK's logger: every line goes to android.util.Log under one tag. */
public class logfile {
    private static final String TAG = "SelderixSDK";

    public static void printLog(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    /** Logs msg followed by the hex of the first len bytes of data. */
    public static void printLogHex(String msg, byte[] data, int len) {
        if (data == null) {
            printLog(msg + "null");
            return;
        }
        byte[] part = new byte[Math.max(0, Math.min(len, data.length))];
        System.arraycopy(data, 0, part, 0, part.length);
        printLog(msg + Funs.bytesToHexString(part));
    }
}
