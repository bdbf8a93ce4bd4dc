/*
 * Covers timed heartbeats, the JavaScript bridge on a WebView, crash capture through the default
 * uncaught-exception handler, the installed-apps report and CommonTools' network checks. Events
 * are read from the store through Phone's mine, which matches the agent's current session id after
 * draining the worker. advance moves the clock and runs due timers. count and lastCrash scan a
 * session's events by eid, since event returns only the last match.
 */
package com.yy.sdk;

import static com.yy.sdk.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.yy.sdk.common.CommonTools;
import com.yy.sdk.report.entity.ReportProtoc.Event;
import com.yy.sdk.report.entity.ReportProtoc.SessionMessage;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.handler.JSMethodHandler;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.net.URLDecoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Timers, the web-page bridge, crash capture, installed apps and the network checks. */
@RunWith(RobolectricTestRunner.class)
public class HandlerTest {

	/**
	 * Counts exact eid matches, used where one eid can occur several times, as with heartbeats.
	 */
	private static int count(SessionMessage sm, String eid) {
		int n = 0;
		for (Event e : sm.getEventList()) {
			n += e.getEid().equals(eid) ? 1 : 0;
		}
		return n;
	}

	@Test
	public void heartbeatsComeEveryIntervalOnlyWhileResumed() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(30, app);
		Activity activity = activity();
		agent.setHeatbeatInterval(10);
		agent.setSessionTimeOut(60);
		agent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
		agent.onResume(activity);
		advance(600);
		// The 600 ms advance lets the first heartbeat after resume come, and each further 10 s
		// interval adds one. After the pause, 20 s more must add none.
		assertEquals(1, count(mine(agent), "heartbeat"));
		advance(10000);
		assertEquals(2, count(mine(agent), "heartbeat"));
		agent.onPause(activity);
		int paused = count(mine(agent), "heartbeat");
		advance(20000);
		assertEquals(paused, count(mine(agent), "heartbeat"));
	}

	@Test
	public void webPagesReportThroughTheBridge() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(31, app);
		WebView web = new WebView(app);
		agent.setWebView(app, web);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		// setWebView is expected to enable JavaScript and register a JSMethodHandler named
		// duowanreport, which the test then calls the way a page's script would.
		JSMethodHandler js = (JSMethodHandler) shadowOf(web).getJavascriptInterface("duowanreport");
		// The extras argument is a JSON object whose members become ext entries, numbers turned
		// into strings such as "3".
		js.onEvent("web/json", "d", "{\"color\":\"red\",\"n\":3}");
		js.onEventValue("web/value", "d", "{\"k\":\"v\"}", 4);
		js.onError("web", "500", "x");
		// Empty text, an empty JSON string, undefined and broken JSON must each still store the
		// event, with no extras rather than a failure. The eids become web/none followed by the
		// text, such as web/none{oops.
		for (String none : new String[] {"", "\"\"", "undefined", "{oops"}) {
			js.onEvent("web/none" + none, "d", none);
		}

		SessionMessage sm = mine(agent);
		Event json = event(sm, "web/json");
		assertEquals("red", ext(json.getExtList(), "color"));
		assertEquals("3", ext(json.getExtList(), "n"));
		assertEquals("4", event(sm, "web/value").getNum());
		assertEquals("v", ext(event(sm, "web/value").getExtList(), "k"));
		assertEquals("错误/500", event(sm, "error/web").getEidDesc());
		for (String none : new String[] {"", "\"\"", "undefined", "{oops"}) {
			assertEquals(0, event(sm, "web/none" + none).getExtCount());
		}
	}

	@Test
	public void anUncaughtExceptionIsRecordedAsACrash() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(32, app);
		drain();
		// The thread's uncaught exception reaches the default handler, which is expected to store
		// an event whose eid is error/crash/ plus 32 hex digits.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("crash");
		});
		thread.start();
		thread.join();
		Event crash = lastCrash(agent);
		assertTrue(crash.getEid().matches("error/crash/[0-9a-f]{32}"));
		String content = URLDecoder.decode(crash.getContent(), "UTF-8");
		assertTrue(content.startsWith("machine:"));
		// Device lines such as machine: and verName:1.2.3; come before the stack, in URL-decoded
		// content.
		assertTrue(content.contains("verName:1.2.3;\njava.lang.IllegalStateException: crash"));
	}

	/** The crash id hashes the stack alone; line numbers outside the app's package are cut. */
	@Test
	public void theCrashIdHashesTheStackWithLineNumbersOutsideTheAppCut() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(33, app);
		drain();
		// Changing versionName before the second agent is made checks that the crash id does not
		// depend on the app's version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "9.9";
		IAnalyseAgent otherVersion = YYAnalyseProxy.getPasInstance(34, app);
		drain();
		// Moving the Looper frame's line keeps the id, while moving the org.robolectric.default
		// frame's line, treated as the app's code, changes it.
		String first = crashId(agent, 10, 5);
		assertEquals(first, lastCrash(otherVersion).getEid());
		assertEquals(first, crashId(agent, 99, 5));
		assertNotEquals(first, crashId(agent, 10, 6));
	}

	private static String crashId(IAnalyseAgent agent, int libraryLine, int appLine) throws Exception {
		RuntimeException ex = new RuntimeException("crash");
		ex.setStackTrace(new StackTraceElement[] {
				new StackTraceElement("org.robolectric.default.Main", "go", "Main.java", appLine),
				new StackTraceElement("android.os.Looper", "loop", "Looper.java", libraryLine)});
		// Calls the default handler directly on the test thread, so the crash is recorded without
		// a thread dying.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), ex);
		return lastCrash(agent).getEid();
	}

	/**
	 * Keeps the last error/crash/ event of the agent's current session, or null when there is
	 * none.
	 */
	private static Event lastCrash(IAnalyseAgent agent) throws Exception {
		Event crash = null;
		for (Event e : mine(agent).getEventList()) {
			crash = e.getEid().startsWith("error/crash/") ? e : crash;
		}
		return crash;
	}

	@Test
	public void userAppsAreReportedOnceADay() throws Exception {
		Application app = app();
		// Two packages are installed, one flagged as a system app. Only the user app is expected,
		// and a second resume on the same day must add no second event.
		install(app, "com.example.game", "Game", 0);
		install(app, "com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(35, app);
		agent.setAppsReportEnable(true);
		Activity activity = activity();
		agent.onResume(activity);
		agent.onResume(activity);

		SessionMessage sm = mine(agent);
		assertEquals(1, count(sm, "installed_apps/user/com.example.game"));
		assertEquals("已安装应用/用户安装/Game", event(sm, "installed_apps/user/com.example.game").getEidDesc());
		assertNull(event(sm, "installed_apps/user/com.example.system"));
	}

	private static void install(Application app, String packageName, String label, int flags) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = flags;
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	@Test
	public void networkChecksFollowTheNetworkState() {
		Application app = app();
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager cm = shadowOf(manager);
		// Wi-Fi is made the active network and mobile is cleared, so only the Wi-Fi checks pass. A
		// disconnected network set as active then makes isNetworkEnable false and the type none.
		cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, manager.getActiveNetworkInfo());
		cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertTrue(CommonTools.isWififNetwork(app));
		assertFalse(CommonTools.isMobileNetwork(app));
		assertTrue(CommonTools.isNetworkEnable(app));
		assertEquals("WIFI", CommonTools.getNetworkType(app));

		cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		assertFalse(CommonTools.isNetworkEnable(app));
		assertEquals("none", CommonTools.getNetworkType(app));
	}
}
