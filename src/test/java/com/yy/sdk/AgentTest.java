/*
 * Drives agents made through the proxy and reads back what they stored, using Phone's stored, with
 * and mine helpers. Those helpers drain the worker first, so the queued tasks have run. No back
 * end is up, so events stay in the store. Each test uses its own apid so that agents from other
 * tests do not mix in, except where one apid is fetched as both kinds.
 */
package com.yy.sdk;

import static com.yy.sdk.Phone.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.yy.sdk.report.entity.ExtraInfo;
import com.yy.sdk.report.entity.ReportProtoc.Event;
import com.yy.sdk.report.entity.ReportProtoc.SessionData;
import com.yy.sdk.report.entity.ReportProtoc.SessionMessage;
import com.yy.sdk.report.interf.IAnalyseAgent;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The agents and what they store, read back from report_pas.db (no back end is up, so nothing is sent). */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {

	@Test
	public void agentsShareOneApidAndFillTheSession() throws Exception {
		Application app = app();
		IAnalyseAgent pas = YYAnalyseProxy.getPasInstance(1, app);
		IAnalyseAgent gas = YYAnalyseProxy.getGasInstance(2, app);
		// Asking for a GAS agent under apid 1 returns the PAS agent already made there, so the
		// apid, not the kind, picks the agent.
		assertSame(pas, YYAnalyseProxy.getGasInstance(1, app));
		// The check is at least two, not exactly two, since the proxy may also hold agents from
		// other tests in the same run.
		assertTrue(YYAnalyseProxy.getAgents().size() >= 2);
		pas.onEvent(app, "open/pas", "a");
		gas.onEvent(app, "open/gas", "b");

		// with returns the last stored session message holding that event, so each agent's session
		// data comes from the message its own event went into.
		SessionData p = with(stored(), "open/pas").getSessionData();
		SessionData g = with(stored(), "open/gas").getSessionData();
		assertEquals("pas", p.getDty());
		assertEquals("gas", g.getDty());
		assertTrue(p.getSessionId().matches("[0-9a-f]{32}"));
		assertFalse(p.getMid().isEmpty());
		// Both kinds share one mid, while dty tells them apart.
		assertEquals(p.getMid(), g.getMid());
		assertTrue(p.getSre().matches("\\d+\\.\\d+"));
		assertTrue(p.getOs().startsWith("android "));
		// WIFI, 1.2.3 and 7 are the network type name, versionName and versionCode that Phone.app
		// sets up.
		assertEquals("WIFI", p.getNetType());
		assertEquals("1.2.3", p.getIve());
		assertEquals("7", p.getUve());
		assertEquals("2.0.0", p.getSdkVer());
		assertEquals("yy_mobile", p.getPlatform());
		assertFalse(p.getMachine().isEmpty() || p.getSco().isEmpty() || p.getLla().isEmpty());
	}

	@Test
	public void eventsCarryTheirFieldsAndSortTheirExtras() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(3, app);
		agent.onEvent(app, "click/plain", "desc", new ExtraInfo("content", "a b&c"),
				new ExtraInfo("contentId", "42"), new ExtraInfo("color", "red"));
		agent.onEventValue(app, "click/value", "d", 5);
		agent.onEventValue(app, "click/zero", "d", 0);

		SessionMessage sm = mine(agent);
		Event e = event(sm, "click/plain");
		assertEquals("desc", e.getEidDesc());
		assertEquals("pas", e.getDty());
		assertEquals(sm.getSessionData().getSessionId(), e.getSessionId());
		assertTrue(e.getAti().matches("\\d{14}"));
		assertTrue(e.getDur().matches("\\d+"));
		// The content extra is URL-encoded: "a b&c" becomes a+b%26c, space to plus and & to %26.
		assertEquals("a+b%26c", e.getContent());
		assertEquals("42", e.getContentid());
		// content and contentId go to their own fields, which leaves color as the only ext entry.
		assertEquals(1, e.getExtCount());
		assertEquals("red", ext(e.getExtList(), "color"));
		// A plain event has no num, and onEventValue with 0 also leaves num unset, while 5 is
		// stored as the string "5".
		assertFalse(e.hasNum());
		assertEquals("5", event(sm, "click/value").getNum());
		assertFalse(event(sm, "click/zero").hasNum());
	}

	@Test
	public void errorsRecordTheTextOrTheStack() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(4, app);
		agent.onError("fail", "404", "not found");
		agent.onError("fail/io", "500", new IOException("disk full"));
		agent.onError("fail/none", "1", (Throwable) null);

		SessionMessage sm = mine(agent);
		Event text = event(sm, "error/fail");
		// A text error is stored under error/ plus the given id, with the code appended to a fixed
		// description prefix and the text URL-encoded as content.
		assertEquals("错误/404", text.getEidDesc());
		assertEquals("not+found", text.getContent());
		// A throwable's content is its URL-encoded stack trace, so it is decoded before its first
		// line is checked.
		String stack = URLDecoder.decode(event(sm, "error/fail/io").getContent(), "UTF-8");
		assertTrue(stack.startsWith("java.io.IOException: disk full"));
		// A null throwable stores no event at all.
		assertNull(event(sm, "error/fail/none"));
	}

	@Test
	public void pagesChainAndPauseEndsTheActivitysPage() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(5, app);
		Activity activity = activity();
		agent.onPageStart("home");
		agent.onPageEnd("home");
		agent.onPageStart("detail");
		agent.onPageEnd("detail");
		agent.onResume(activity);
		agent.onPause(activity);

		SessionMessage sm = mine(agent);
		Event home = event(sm, "pageview/home");
		// Each ended page gets a numeric dur extra. The first page has no parent_eid, and each
		// later page names the previous page's eid as parent.
		assertTrue(ext(home.getExtList(), "dur").matches("\\d+"));
		assertNull(ext(home.getExtList(), "parent_eid"));
		assertEquals("pageview/home", ext(event(sm, "pageview/detail").getExtList(), "parent_eid"));
		// The page the activity's pause ends is expected under pageview/ plus the activity's
		// simple class name, and it is chained to detail.
		assertEquals("pageview/detail", ext(event(sm, "pageview/Activity").getExtList(), "parent_eid"));
		assertNotNull(event(sm, "heartbeat"));
	}

	@Test
	public void sessionAttributesAreStored() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(6, app);
		agent.setProduct("prod");
		agent.setChannel("ch");
		agent.setChannelDesc("ch desc");
		agent.setAppKey("key");
		agent.setPlatform("plat");
		agent.setExternalSource("src");
		agent.setExternalSourceDesc("src desc");
		agent.setPassport("pp");
		agent.setUdbId("udb");
		agent.setYYUid("uid");
		agent.setLongitude("113.3");
		agent.setLatitude("23.1");
		agent.onEvent(app, "attrs", "");

		SessionMessage sm = with(stored(), "attrs");
		SessionData d = sm.getSessionData();
		// Joining the ten fields with | checks every setter in one assertion, and a failure shows
		// which field is off.
		assertEquals("prod|ch|ch desc|key|plat|src|src desc|pp|udb|uid",
				String.join("|", d.getPro(), d.getCha(), d.getChannelDesc(), d.getAppkey(), d.getPlatform(),
						d.getRso(), d.getRsoDesc(), d.getPas(), d.getUdbid(), d.getYyuid()));
		// The imei extra is the device id Phone.app gives the telephony manager.
		assertEquals("860000000000001", ext(d.getExtList(), "imei"));
		assertNotNull(ext(d.getExtList(), "mac"));
		assertEquals("113.3", ext(d.getExtList(), "longitude"));
		assertEquals("23.1", ext(d.getExtList(), "latitude"));
		assertNotNull(event(sm, "heartbeat"));
	}

	@Test
	public void gameAttributesAreStored() throws Exception {
		Application app = app();
		IAnalyseAgent gas = YYAnalyseProxy.getGasInstance(7, app);
		gas.setGameCode("g1");
		gas.setGameServiceZone("z1");
		gas.setReference("ref");
		gas.setRefDescription("ref desc");
		gas.onEvent(app, "game", "");

		SessionData d = with(stored(), "game").getSessionData();
		assertEquals("g1|z1|ref|ref desc", String.join("|", d.getGam(), d.getGse(), d.getRef(), d.getRefDesc()));
		assertEquals("gas", d.getDty());
	}

	/** The same user, product, game or zone keeps the session; a different one starts another. */
	@Test
	public void aDifferentUserOrGameStartsANewSession() throws Exception {
		Application app = app();
		IAnalyseAgent pas = YYAnalyseProxy.getPasInstance(8, app);
		IAnalyseAgent gas = YYAnalyseProxy.getGasInstance(9, app);
		List<Setter> setters = List.of(pas::setPassport, pas::setUdbId, pas::setYYUid, pas::setProduct,
				gas::setGameCode, gas::setGameServiceZone);
		for (Setter set : setters) {
			// indexOf picks the agent to read: the first four setters belong to the PAS agent and
			// the last two to the GAS agent.
			IAnalyseAgent agent = setters.indexOf(set) < 4 ? pas : gas;
			set.to("a");
			String first = sessionId(agent);
			set.to("a");
			// Setting the same value again keeps the session id, while changing a to b must give a
			// new one.
			assertEquals(first, sessionId(agent));
			set.to("b");
			assertNotEquals(first, sessionId(agent));
		}
		String gasSession = sessionId(gas);
		// Unlike on the PAS agent, product changes on a GAS agent leave the session as it is.
		gas.setProduct("x");
		gas.setProduct("y");
		assertEquals("a GAS agent's product keeps its session", gasSession, sessionId(gas));
	}

	/**
	 * Lets the string setters of both agents be held in one list as method references.
	 */
	interface Setter {
		void to(String value);
	}
}
