package com.yy.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's id (mid): made on first use and kept in the app's preferences.
 */
public class UuidManager {
	private static final String PREFS = "report_uuid";
	private static final String KEY = "mid";

	public static synchronized String fetchUUid(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String uuid = sp.getString(KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString(KEY, uuid).commit();
		}
		return uuid;
	}
}
