/*
 * Builds a session tagged with the data type "gas", then changes its game zone, game code,
 * reference and reference description through tasks queued on the task engine. Each task runs
 * later and in the order it was added. It merges the current session into the shared builder, sets
 * one field and rebuilds the session. Changing the zone or the game code from one non-empty value
 * to a different one first opens a new session.
 */
package com.yy.sdk.report;

import android.content.Context;
import android.text.TextUtils;

import com.yy.sdk.report.engine.Task;

public class YYGasAnalyseAgent extends YYBaseAnalyseAgent {

	public YYGasAnalyseAgent(Context context) {
		super(context);
	}

	@Override
	public void setGameServiceZone(final String gameZone) {
		// An empty current zone means no zone is set yet, so the first call never opens a new
		// session. Only a change from one non-empty zone to another does.
		if (!TextUtils.isEmpty(sessionBuilder.getGse())
				&& !sessionBuilder.getGse().equals(gameZone)) {
			createNewSession("setGameServiceZone");
		}
		mTaskEngine.add(new Task("setGameServiceZone()") {

			@Override
			public void execute() {
				// Merging first keeps the fields of the current session; without it the rebuilt
				// session could lose values set by earlier tasks.
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setGse(gameZone);
				session = sessionBuilder.build();
			}
		});
	}

	@Override
	public void setGameCode(final String gameCode) {
		if (!TextUtils.isEmpty(sessionBuilder.getGam())
				&& !sessionBuilder.getGam().equals(gameCode)) {
			createNewSession("setGameCode");
		}
		mTaskEngine.add(new Task("setGameCode()") {

			@Override
			public void execute() {
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setGam(gameCode);
				session = sessionBuilder.build();
			}
		});
	}

	@Override
	public void setReference(final String ref) {
		mTaskEngine.add(new Task("setReference()") {

			@Override
			public void execute() {
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setRef(ref);
				session = sessionBuilder.build();
			}
		});

	}

	@Override
	public void setRefDescription(final String refdes) {
		mTaskEngine.add(new Task("setRefDescription()") {

			@Override
			public void execute() {
				sessionBuilder.mergeFrom(session);
				sessionBuilder.setRefDesc(refdes);
				session = sessionBuilder.build();
			}
		});
	}

	@Override
	protected void initParams(Context context) {
		super.initParams(context);
		// The data type is set before the first build, so the initial session already carries
		// "gas".
		sessionBuilder.setDty("gas");
		session = sessionBuilder.build();
	}

	@Override
	public String getDataType() {
		return "gas";
	}
}
