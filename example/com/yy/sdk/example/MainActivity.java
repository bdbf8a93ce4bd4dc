/*
 * Configures the SDK agent for APID in onCreate, reports resume and pause to it, and sends a click
 * event carrying two extras. onCreate must run first: onResume, onPause and onBuyClicked all use
 * the agent field it sets. ExampleHost drives this activity through create, resume, a click and
 * pause.
 */
package com.yy.sdk.example;

import android.app.Activity;
import android.os.Bundle;

import com.yy.sdk.YYAnalyseProxy;
import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.interf.IAnalyseAgent;

/** The app's part of the example: an activity that reports through the SDK. */
public class MainActivity extends Activity {
	public static final int APID = 1;

	private IAnalyseAgent agent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		agent = YYAnalyseProxy.getPasInstance(APID, getApplicationContext());
		agent.setProduct("example");
		agent.setChannel("demo-store");
		agent.setAppKey("example-key");
		agent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
	}

	@Override
	protected void onResume() {
		super.onResume();
		agent.onResume(this);
	}

	@Override
	protected void onPause() {
		// The pause is reported before super.onPause. onResume reports after super.onResume.
		agent.onPause(this);
		super.onPause();
	}

	/** What a buy button would call. */
	public void onBuyClicked(String item) {
		agent.onEvent(this, "click/buy", "buy button", new ExtraInfo("contentId", item),
				new ExtraInfo("color", "red"));
	}
}
