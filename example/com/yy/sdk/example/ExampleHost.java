package com.yy.sdk.example;

import android.app.Application;

import com.yy.sdk.Phone;
import com.yy.sdk.YYAnalyseProxy;
import com.yy.sdk.backend.ReportBackend;
import com.yy.sdk.report.entity.ReportProtoc.DataPackage;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part of the example, not a test: plays the phone, starts the back-end stand-in,
 * drives MainActivity through create, resume, a click and pause, flushes, and prints what the
 * back end received. Run it with: mvn -B test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	@Test
	public void run() throws Exception {
		Application app = Phone.app();
		ReportBackend backend = new ReportBackend();
		backend.start();
		try {
			ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create().resume();
			activity.get().onBuyClicked("sku-42");
			activity.pause();

			CountDownLatch ended = new CountDownLatch(1);
			YYAnalyseProxy.getPasInstance(MainActivity.APID, app).flush(ended::countDown);
			System.out.println("flush ended: " + ended.await(20, TimeUnit.SECONDS));
			System.out.println("The back end received:");
			for (DataPackage data : backend.received()) {
				System.out.println(data);
			}
		} finally {
			backend.stop();
		}
	}
}
