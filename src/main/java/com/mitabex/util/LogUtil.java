package com.mitabex.util;

import android.util.Log;

/**
 * The library's log, a thin wrapper of {@link Log}; debug messages are written only when DEBUG is
 * set.
 */
public class LogUtil {

	/**
	 * Debug output is off; i and e log regardless of it.
	 */
	public static final boolean DEBUG = false;

	private static final String TAG = "NamoEpubLibrary";

	private LogUtil() {
	}

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		// String.valueOf logs a null message as "null".
		if (DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void e(Throwable e) {
		e(TAG, e);
	}

	public static void e(String tag, Throwable e) {
		Log.e(tag, String.valueOf(e), e);
	}
}
