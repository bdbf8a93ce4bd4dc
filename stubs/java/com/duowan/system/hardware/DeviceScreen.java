/*
 * Stand-in for the maker's screen library (com.duowan.system.hardware), which can't be had here.
 * It gives the display's real size in pixels, as the SDK's callers need.
 */
package com.duowan.system.hardware;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceScreen {

	public static int getWidthPixels(Context context) {
		return realMetrics(context).widthPixels;
	}

	public static int getHeightPixels(Context context) {
		return realMetrics(context).heightPixels;
	}

	private static DisplayMetrics realMetrics(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getRealMetrics(metrics);
		return metrics;
	}
}
