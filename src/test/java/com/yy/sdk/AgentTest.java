package com.yy.sdk;

import static com.yy.sdk.Phone.*;
import static org.junit.Assert.*;

import android.app.Application;

import com.yy.sdk.report.entity.ReportProtoc.SessionData;
import com.yy.sdk.report.interf.IAnalyseAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AgentTest {

	@Test
	public void agentsShareOneApidAndFillTheSession() throws Exception {
		Application app = app();
		IAnalyseAgent pas = YYAnalyseProxy.getPasInstance(1, app);
		IAnalyseAgent gas = YYAnalyseProxy.getGasInstance(2, app);
		assertSame(pas, YYAnalyseProxy.getGasInstance(1, app));
		assertEquals(2, YYAnalyseProxy.getAgents().size());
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
}
