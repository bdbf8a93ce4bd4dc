/*
 * Starts a new session when the product changes from one non-empty value to a different one, then
 * passes the product on to the base agent's setProduct in every case.
 */
package com.yy.sdk.report;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.common.ReportLog;

@SuppressLint("SetJavaScriptEnabled")
public class YYPasAnalyseAgent extends YYBaseAnalyseAgent {

	public YYPasAnalyseAgent(Context context) {
		super(context);
	}

	@Override
	public void setProduct(String product) {
		if (!TextUtils.isEmpty(sessionBuilder.getPro())
				&& !sessionBuilder.getPro().equals(product)) {
			ReportLog.d("setProduct->createSession() be called");
			createNewSession("setProduct()");
		}
		super.setProduct(product);
	}
}
