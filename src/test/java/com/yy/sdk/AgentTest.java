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

/** Jobs 1 to 6, read back from report_pas.db (no back end is up, so nothing leaves the store). */
@RunWith(RobolectricTestRunner.class)
public class AgentTest {

	@Test
	public void agentsShareOneApidAndFillTheSession() throws Exception {
		Application app = app();
		IAnalyseAgent pas = YYAnalyseProxy.getPasInstance(1, app);
		IAnalyseAgent gas = YYAnalyseProxy.getGasInstance(2, app);
		assertSame(pas, YYAnalyseProxy.getGasInstance(1, app));
		assertTrue(YYAnalyseProxy.getAgents().size() >= 2);
		pas.onEvent(app, "job1/pas", "a");
		gas.onEvent(app, "job1/gas", "b");

		SessionData p = with(stored(), "job1/pas").getSessionData();
		SessionData g = with(stored(), "job1/gas").getSessionData();
		assertEquals("pas", p.getDty());
		assertEquals("gas", g.getDty());
		assertTrue(p.getSessionId().matches("[0-9a-f]{32}"));
		assertFalse(p.getMid().isEmpty());
		assertEquals(p.getMid(), g.getMid());
		assertTrue(p.getSre().matches("\\d+\\.\\d+"));
		assertTrue(p.getOs().startsWith("android "));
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
		agent.onEvent(app, "job2/plain", "desc", new ExtraInfo("content", "a b&c"),
				new ExtraInfo("contentId", "42"), new ExtraInfo("color", "red"));
		agent.onEventValue(app, "job2/value", "d", 5);
		agent.onEventValue(app, "job2/zero", "d", 0);

		SessionMessage sm = mine(agent);
		Event e = event(sm, "job2/plain");
		assertEquals("desc", e.getEidDesc());
		assertEquals("pas", e.getDty());
		assertEquals(sm.getSessionData().getSessionId(), e.getSessionId());
		assertTrue(e.getAti().matches("\\d{14}"));
		assertTrue(e.getDur().matches("\\d+"));
		assertEquals("a+b%26c", e.getContent());
		assertEquals("42", e.getContentid());
		assertEquals(1, e.getExtCount());
		assertEquals("red", ext(e.getExtList(), "color"));
		assertFalse(e.hasNum());
		assertEquals("5", event(sm, "job2/value").getNum());
		assertFalse(event(sm, "job2/zero").hasNum());
	}

	@Test
	public void errorsRecordTheTextOrTheStack() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(4, app);
		agent.onError("job3", "404", "not found");
		agent.onError("job3/io", "500", new IOException("disk full"));
		agent.onError("job3/none", "1", (Throwable) null);

		SessionMessage sm = mine(agent);
		Event text = event(sm, "error/job3");
		assertEquals("错误/404", text.getEidDesc());
		assertEquals("not+found", text.getContent());
		String stack = URLDecoder.decode(event(sm, "error/job3/io").getContent(), "UTF-8");
		assertTrue(stack.startsWith("java.io.IOException: disk full"));
		assertNull(event(sm, "error/job3/none"));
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
		assertTrue(ext(home.getExtList(), "dur").matches("\\d+"));
		assertNull(ext(home.getExtList(), "parent_eid"));
		assertEquals("pageview/home", ext(event(sm, "pageview/detail").getExtList(), "parent_eid"));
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
		agent.onEvent(app, "job5", "");

		SessionMessage sm = with(stored(), "job5");
		SessionData d = sm.getSessionData();
		assertEquals("prod|ch|ch desc|key|plat|src|src desc|pp|udb|uid",
				String.join("|", d.getPro(), d.getCha(), d.getChannelDesc(), d.getAppkey(), d.getPlatform(),
						d.getRso(), d.getRsoDesc(), d.getPas(), d.getUdbid(), d.getYyuid()));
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
		gas.onEvent(app, "job6", "");

		SessionData d = with(stored(), "job6").getSessionData();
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
			IAnalyseAgent agent = setters.indexOf(set) < 4 ? pas : gas;
			set.to("a");
			String first = sessionId(agent);
			set.to("a");
			assertEquals(first, sessionId(agent));
			set.to("b");
			assertNotEquals(first, sessionId(agent));
		}
		String gasSession = sessionId(gas);
		gas.setProduct("x");
		gas.setProduct("y");
		assertEquals("a GAS agent's product keeps its session", gasSession, sessionId(gas));
	}

	interface Setter {
		void to(String value);
	}
}
