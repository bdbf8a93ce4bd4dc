package com.yy.sdk;

import static com.yy.sdk.Phone.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.yy.sdk.backend.ReportBackend;
import com.yy.sdk.common.ReportLog;
import com.yy.sdk.report.YYBaseAnalyseAgent;
import com.yy.sdk.report.entity.ReportProtoc.SessionData;
import com.yy.sdk.report.entity.ReportProtoc.SessionMessage;
import com.yy.sdk.report.entity.StrategyEnum;
import com.yy.sdk.report.handler.ReportHandler;
import com.yy.sdk.report.interf.IAnalyseAgent;
import com.yy.sdk.report.utils.Debug;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Reports that end in a send, with the back-end stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {
	private final ReportBackend backend = new ReportBackend();

	@Before
	public void startBackend() throws Exception {
		backend.start();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	private List<SessionMessage> received() throws InterruptedException {
		drain();
		return sessions(backend.received());
	}

	@Test
	public void storedEventsAreDeliveredAndTheStoreDeleted() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(20, app);
		agent.setChannel("ch");
		agent.onEvent(app, "send/sent", "");
		SessionData d = with(received(), "send/sent").getSessionData();
		assertEquals("ch", d.getCha());
		assertEquals(sessionId(agent), d.getSessionId());
		// getDatas returning null after a good send shows the store was deleted.
		assertNull(ReportHandler.getDatas());

		backend.stop();
		agent.onEvent(app, "send/kept", "");
		assertNotNull("a failed send keeps the store", with(stored(), "send/kept"));
		backend.start();
		assertTrue(ReportHandler.doReport());
		assertNotNull(with(received(), "send/kept"));
		assertNull(ReportHandler.getDatas());
	}

	@Test
	public void anEventStoredDuringASendIsKept() throws Exception {
		Application app = app();
		YYBaseAnalyseAgent agent = (YYBaseAnalyseAgent) YYAnalyseProxy.getPasInstance(25, app);
		drain();
		backend.stop();
		CountDownLatch asked = new CountDownLatch(1);
		CountDownLatch answer = new CountDownLatch(1);
		// A slow server on loopback port 80 holds each /data.do request until answer is counted
		// down. This keeps one send under way while another event is stored.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		slow.createContext("/data.do", exchange -> {
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		slow.start();
		try {
			agent.onEvent(app, "send/sending", "");
			assertTrue(asked.await(20, TimeUnit.SECONDS));
			// A second thread builds and stores an event in the agent's session mid-send.
			// join(1000) gives it a second before the server may answer, since it may be held up
			// by the send.
			Thread other = new Thread(() -> ReportHandler.update(agent.session,
					ReportHandler.buildEvent(agent.session, app, "send/during", null, 0, 0)));
			other.start();
			other.join(1000);
			answer.countDown();
			other.join();
			// Draining after the answer lets the send end, so the check sees whether deleting the
			// sent store spared the event stored during it.
			drain();
		} finally {
			slow.stop(0);
			backend.start();
		}
		assertNotNull("an event stored while a send is under way waits for the next send",
				with(stored(), "send/during"));
	}

	@Test
	public void anEmptyStoreTakesNewEvents() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(26, app);
		drain();
		// mPath is the store file. Truncating it to zero bytes leaves an empty store, and the next
		// event must still be stored and sent.
		File store = ReflectionHelpers.getStaticField(ReportHandler.class, "mPath");
		new FileOutputStream(store).close();
		agent.onEvent(app, "send/afterEmpty", "");
		assertNotNull(with(received(), "send/afterEmpty"));
	}

	@Test
	public void flushSendsTheStoreThenCallsBack() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(21, app);
		agent.onError("flush", "1", "stored only");
		final CountDownLatch ended = new CountDownLatch(1);
		// The callback runs after the store has been sent, so the latch alone is enough to wait on
		// before backend.received is read, with no drain.
		agent.flush(ended::countDown);
		assertTrue(ended.await(20, TimeUnit.SECONDS));
		assertNotNull(with(sessions(backend.received()), "error/flush"));
	}

	@Test
	public void strategiesSendAtOnceOrOnSchedule() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(22, app);
		agent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
		agent.onEvent(app, "strategy/now", "");
		assertNotNull(with(received(), "strategy/now"));

		// With a 5 s interval on the schedule strategy, the 600 ms advance settles due work. The
		// new event is then not sent until 5000 ms more have passed.
		agent.setReportInterval(5);
		agent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_SCHEDUAL);
		advance(600);
		agent.onEvent(app, "strategy/later", "");
		assertNull(with(received(), "strategy/later"));
		advance(5000);
		assertNotNull(with(received(), "strategy/later"));
		// Puts apid 22 back on the immediate strategy, since the proxy keeps its agent.
		agent.setDefaultStrategy(StrategyEnum.STRATEGY_OF_IMMEDITALY);
	}

	@Test
	public void aLongPauseSendsTheStoreAndStartsANewSession() throws Exception {
		Application app = app();
		IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(23, app);
		Activity activity = activity();
		// With a 2 s timeout, a 1 s pause resumes the same session, while a 3 s pause sends the
		// stored error and the next resume starts a new session.
		agent.setSessionTimeOut(2);
		agent.onResume(activity);
		String first = sessionId(agent);
		agent.onPause(activity);
		advance(1000);
		agent.onResume(activity);
		assertEquals("resumed in time", first, sessionId(agent));

		agent.onPause(activity);
		agent.onError("pause", "1", "while paused");
		assertNull(with(received(), "error/pause"));
		advance(3000);
		assertNotNull(with(received(), "error/pause"));
		agent.onResume(activity);
		agent.onEvent(app, "pause/after", "");
		SessionData after = with(received(), "pause/after").getSessionData();
		assertNotEquals(first, after.getSessionId());
		agent.setSessionTimeOut(30);
	}

	@Test
	public void debugModeToastsMissingFieldsAndKeepsReports() throws Exception {
		// A config.txt holding true under /sdcard is expected to turn on debug mode. Debug mode
		// enables logging, toasts missing product and channel, and writes events to event.txt
		// under Debug's REPOSITORY.
		File config = new File("/sdcard/config.txt");
		boolean made = config.getParentFile().mkdirs();
		Files.write(config.toPath(), "true\n".getBytes(StandardCharsets.UTF_8));
		try {
			Application app = app();
			IAnalyseAgent agent = YYAnalyseProxy.getPasInstance(24, app);
			agent.onEvent(app, "debug/logged", "");
			drain();
			assertTrue(ReportLog.DEBUG);
			// The main looper is idled so that toasts posted to it are shown before they are
			// checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(ShadowToast.showedToast("Product cannot be null"));
			assertTrue(ShadowToast.showedToast("Channel cannot be null"));
			File repository = ReflectionHelpers.getStaticField(Debug.class, "REPOSITORY");
			String log = new String(Files.readAllBytes(new File(repository, "event.txt").toPath()), StandardCharsets.UTF_8);
			assertTrue(log.contains("debug/logged"));
		} finally {
			config.delete();
			// The directory is removed only if this test created it.
			if (made) {
				config.getParentFile().delete();
			}
			// Debug mode and logging are static, so they are turned off for the tests that follow.
			Debug.debugMode = false;
			ReportLog.setLogEnable(false);
		}
	}
}
