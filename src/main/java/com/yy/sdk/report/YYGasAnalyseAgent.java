package com.yy.sdk.report;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.report.engine.Task;

public class YYGasAnalyseAgent extends YYBaseAnalyseAgent {

	public YYGasAnalyseAgent(Context context) {
		super(context);
	}

	@Override
	public void setGameServiceZone(String gameZone) {
		// A different non-empty zone closes the current session first, so two zones never share
		// one session. The first zone set, or the same zone again, keeps the session.
		if (!TextUtils.isEmpty(sessionBuilder.getGse())
				&& !sessionBuilder.getGse().equals(gameZone)) {
			createNewSession("setGameServiceZone");
		}
		final String gameZone0 = gameZone;
		// The change is queued, so it takes effect only after tasks already in the engine have
		// run.
		mTaskEngine.add(new Task("setChannel()") {

			@Override
			public void execute() {
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setGse(gameZone0);
				session = sessionBuilder.build();
			}
		});
	}

	@Override
	public void setGameCode(String gameCode) {
		if (!TextUtils.isEmpty(sessionBuilder.getGam())
				&& !sessionBuilder.getGam().equals(gameCode)) {
			createNewSession("setGameCode");
		}
		final String gameCode0 = gameCode;
		mTaskEngine.add(new Task("setChannel()") {

			@Override
			public void execute() {
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setGam(gameCode0);
				session = sessionBuilder.build();
			}
		});
	}

	@Override
	public void setReference(String ref) {
		final String ref0 = ref;
		mTaskEngine.add(new Task("setYYUid()") {

			@Override
			public void execute() {
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setRef(ref0);
				session = sessionBuilder.build();
			}
		});

	}

	@Override
	public void setRefDescription(String refdes) {
		final String refdes0 = refdes;
		mTaskEngine.add(new Task("setRefDescription()") {

			@Override
			public void execute() {
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setRefDesc(refdes0);
				session = sessionBuilder.build();
			}
		});
	}

	@Override
	protected void initParams(Context context) {
		super.initParams(context);
		// Every session from this agent carries the data type "gas", matching getDataType().
		sessionBuilder.setDty("gas");
		session = sessionBuilder.build();
	}

	@Override
	public String getDataType() {
		return "gas";
	}
}
