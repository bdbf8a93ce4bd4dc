package com.yy.sdk.common;

import android.util.Log;

/**
 * The SDK's log, silent unless debug mode turns it on.
 */
public class ReportLog {
	private static final String TAG = "ReportLog";

	public static boolean DEBUG = false;

	public static void setLogEnable(boolean enable) {
		DEBUG = enable;
	}

	public static void d(String format, Object... args) {
		if (DEBUG) {
			Log.d(TAG, format(format, args));
		}
	}

	public static void e(String format, Object... args) {
		if (DEBUG) {
			Log.e(TAG, format(format, args));
		}
	}

	/* a message with no arguments is logged as it is, whatever '%' it holds */
	private static String format(String format, Object... args) {
		if (args == null || args.length == 0) {
			return String.valueOf(format);
		}
		return String.format(format, args);
	}
}
