package com.yy.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.yy.sdk.report.YYBaseAnalyseAgent;
import com.yy.sdk.report.engine.Task;
import com.yy.sdk.report.engine.TaskEngine;
import com.yy.sdk.report.entity.ReportProtoc.DataPackage;
import com.yy.sdk.report.entity.ReportProtoc.Event;
import com.yy.sdk.report.entity.ReportProtoc.KeyValue;
import com.yy.sdk.report.entity.ReportProtoc.SessionMessage;
import com.yy.sdk.report.handler.ReportHandler;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Plays the phone and the app for the tests, and reads what the SDK stored. */
public final class Phone {

	/** The app's version, a connected Wi-Fi network, the phone-state permission and a device id. */
	public static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		info.versionName = "1.2.3";
		info.versionCode = 7;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
		return app;
	}

	/** Waits until the one worker has run every task queued so far. */
	static void drain() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		TaskEngine.buildEngine().add(new Task("drain") {
			@Override
			public void execute() {
				done.countDown();
			}
		});
		assertTrue("the worker stopped", done.await(20, TimeUnit.SECONDS));
	}

	/** Moves Robolectric's clock on and lets every timer thread run what fell due. */
	static void advance(long millis) throws InterruptedException {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			shadowOf(looper).idle();
		}
		drain();
	}

	/** The session messages in report_pas.db. */
	static List<SessionMessage> stored() throws InterruptedException {
		drain();
		DataPackage data = ReportHandler.getDatas();
		return data == null ? new ArrayList<SessionMessage>() : data.getSessionMessageList();
	}

	/** The session messages of the packages given. */
	static List<SessionMessage> sessions(List<DataPackage> packages) {
		List<SessionMessage> all = new ArrayList<SessionMessage>();
		for (DataPackage data : packages) {
			all.addAll(data.getSessionMessageList());
		}
		return all;
	}

	/** The last session message that holds an event with this id, or null. */
	static SessionMessage with(List<SessionMessage> sessions, String eid) {
		SessionMessage found = null;
		for (SessionMessage sm : sessions) {
			if (event(sm.getEventList(), eid) != null) {
				found = sm;
			}
		}
		return found;
	}

	/** The last event with this id, or null. */
	static Event event(List<Event> events, String eid) {
		Event found = null;
		for (Event e : events) {
			if (e.getEid().equals(eid)) {
				found = e;
			}
		}
		return found;
	}

	static Event event(SessionMessage sm, String eid) {
		return sm == null ? null : event(sm.getEventList(), eid);
	}

	/** The value under this key, or null. */
	static String ext(List<KeyValue> ext, String key) {
		for (KeyValue kv : ext) {
			if (kv.getKey().equals(key)) {
				return kv.getValue();
			}
		}
		return null;
	}

	/** The agent's current session id, once its queued tasks have run. */
	static String sessionId(IAnalyseAgent agent) throws InterruptedException {
		drain();
		return ((YYBaseAnalyseAgent) agent).session.getSessionId();
	}

	/** The session message of the agent's current session in the store, or null. */
	static SessionMessage mine(IAnalyseAgent agent) throws InterruptedException {
		String id = sessionId(agent);
		SessionMessage found = null;
		for (SessionMessage sm : stored()) {
			if (sm.getSessionData().getSessionId().equals(id)) {
				found = sm;
			}
		}
		return found;
	}

	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).create().get();
	}
}
