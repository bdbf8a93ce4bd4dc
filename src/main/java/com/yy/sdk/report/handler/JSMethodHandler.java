/*
 * Bridge exposed to WebView JavaScript that forwards each call to the analysis agent along with
 * the stored context. The methods that take an event value read it as a JSON object string. Each
 * key becomes an ExtraInfo holding its value as text, and the list is passed on as an array.
 * Values that are empty, the two-character "" text or "undefined" are skipped, and null extras are
 * passed instead.
 */
package com.yy.sdk.report.handler;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class JSMethodHandler {
	/**
	 * 报告接口实例
	 */
	private IAnalyseAgent mAgent;
	private Context mContext;
	private static final String UNDEFINED = "undefined";
	/**
	 * This is the two-character text of an empty JSON string, which is treated the same as no
	 * value.
	 */
	private static final String EMPTY = "\"\"";

	public JSMethodHandler(Context context, IAnalyseAgent agent) {
		this.mAgent = agent;
		this.mContext = context;
	}

	@JavascriptInterface
	public void onEvent(String event_id, String event_desc) {
		ReportLog.d("onEvent()");
		mAgent.onEvent(mContext, event_id, event_desc);

	}

	@JavascriptInterface
	public void onEvent(String event_id, String event_desc, String event_value) {
		ExtraInfo[] extra_Infos = null;
		List<ExtraInfo> extra_Info_List = null;

		if (isParamLegal(event_value)) {
			// The conversion never returns null. Text that is not a JSON object gives an empty
			// list, so an empty array is passed rather than null.
			extra_Info_List = convertJsonStringToExtraInfos(event_value);
			try {
				extra_Infos = extra_Info_List.toArray(new ExtraInfo[extra_Info_List
						.size()]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
		mAgent.onEvent(mContext, event_id, event_desc, extra_Infos);

	}

	@JavascriptInterface
	public void onError(String error_id, String error_server,
			String error_client) {
		mAgent.onError(error_id, error_server, error_client);

	}

	@JavascriptInterface
	public void onEventValue(String event_id, String event_Id_desc,
			String event_value, int duration) {
		ExtraInfo[] extra_Infos = null;
		List<ExtraInfo> extra_Info_List = null;

		if (isParamLegal(event_value)) {
			extra_Info_List = convertJsonStringToExtraInfos(event_value);
			try {
				extra_Infos = extra_Info_List.toArray(new ExtraInfo[extra_Info_List
						.size()]);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		// Duration is passed before the extras, unlike the JavaScript parameter order.
		mAgent.onEventValue(mContext, event_id, event_Id_desc,
				duration, extra_Infos);

	}

	/**
	 * 判断传递参数是否合法
	 */
	private boolean isParamLegal(String event_value) {
		if (TextUtils.isEmpty(event_value)) {
			return false;
		} else if (EMPTY.equals(event_value)) {
			return false;
		} else if (UNDEFINED.equals(event_value)) {
			return false;
		}
		return true;
	}

	/**
	 * 转换JSON字符串为键值对容器
	 * 
	 * @param jsonString
	 * @return List装填ExtraInfo集合
	 */
	private List<ExtraInfo> convertJsonStringToExtraInfos(String jsonString) {
		List<ExtraInfo> exts = new ArrayList<ExtraInfo>();
		try {
			JSONObject jsonObject = new JSONObject(jsonString);

			Iterator<String> iterator = jsonObject.keys();

			while (iterator.hasNext()) {
				String key = iterator.next();
				// getString turns non-string values into text, so {"level":3} gives the key
				// "level" with the value "3".
				String value = jsonObject.getString(key);
				ExtraInfo ext = new ExtraInfo();
				ext.setKey(key);
				ext.setValue(value);
				exts.add(ext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exts;

	}
}
