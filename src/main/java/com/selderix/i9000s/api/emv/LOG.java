package com.selderix.i9000s.api.emv;

import android.util.Log;

/** The EMV layer's logger, writing to android.util.Log. */
public class LOG {

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
