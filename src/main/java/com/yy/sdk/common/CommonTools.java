/*
 * Offers static helpers that query connectivity through ConnectivityManager, list installed
 * packages as AppInfoEx records, and keep a once-per-day marker for collecting the app list. The
 * marker lives in the private SharedPreferences file "installed" under a single key.
 * notifyDataChange stores today's date as yyyy-MM-dd, clear blanks it, and hasCollectedToday
 * compares it with the current date.
 */
package com.yy.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.yy.sdk.report.entity.AppInfoEx;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommonTools {
	private static final String KEY_OF_APP_INSTALLED = "installed";
	private static final String KEY = "key";

	
	/**
	 * 判断当前网络是不是wifi
	 * @param context
	 * @return
	 */
	public static boolean isWififNetwork(Context context)
	{
		// Reports whether the Wi-Fi interface is available, not whether it is the active or
		// connected network.
		ConnectivityManager cm  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nif = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (nif != null && nif.isAvailable()) {
            return true;
        } else {
            return false;
        }
	}

	/**
	 * 判断当前网络是不是移动网络
	 * @param context
	 * @return
	 */
	public static boolean isMobileNetwork(Context context) {
			ConnectivityManager cm  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo nif = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
	        if (nif != null && nif.isAvailable()) {
	            return true;
	        } else {
	            return false;
	        }
	}

	/**
	 * 返回当前网络名称
	 * @param context
	 * @return
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager connectMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Yields the type name of the active network only when it is connected, otherwise "none".
		NetworkInfo networkInfo = connectMgr.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			return networkInfo.getTypeName();
		}
		return "none";
	}

	/**
	 * 当前网络是否可用
	 * @param context
	 * @return
	 */
	public static boolean isNetworkEnable(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nif = cm.getActiveNetworkInfo();

		if (nif != null && nif.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}
	
	public static List<AppInfoEx> getInstalled(Context context) {
		List<AppInfoEx> apps = new ArrayList<AppInfoEx>();
		// Flags 0 asks for no extra package details; each package becomes one AppInfoEx holding
		// its label, its package name and whether FLAG_SYSTEM is set.
		List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packageInfos.size(); i++) {
			PackageInfo pInfo = packageInfos.get(i);
			AppInfoEx afe = new AppInfoEx();
			afe.setAppName(pInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
			afe.setPackageName(pInfo.packageName);
			afe.setSystem((pInfo.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) > 0);
			apps.add(afe);
		}
		return apps;
		
	}
	
	/**
	 * Uses the default locale and time zone, so two stamps match only within the same local
	 * calendar day.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	public static void notifyDataChange(Context context) {
		SharedPreferences sp = context.getSharedPreferences(KEY_OF_APP_INSTALLED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		String today = sdf.format(new Date());
		editor.putString(KEY, today);
		// commit writes synchronously, so the stamp is stored before the method returns.
		editor.commit();
	}
	
	public static void clear(Context context) {
		SharedPreferences sp = context.getSharedPreferences(KEY_OF_APP_INSTALLED, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// An empty value makes hasCollectedToday return false until notifyDataChange runs again.
		editor.putString(KEY, "");
		editor.commit();
	}
	
	public static boolean hasCollectedToday(Context context) {
		SharedPreferences sp = context.getSharedPreferences(KEY_OF_APP_INSTALLED, Context.MODE_PRIVATE);
		String key = sp.getString(KEY, "");
		if (TextUtils.isEmpty(key)) {
			return false;
		} else {
			// A stamp left from any earlier day fails the equality test, so the check resets
			// itself at local midnight.
			String today = sdf.format(new Date());
			if (today.equals(key)) {
				return true;
			}
		}
		return false;
	}

}
