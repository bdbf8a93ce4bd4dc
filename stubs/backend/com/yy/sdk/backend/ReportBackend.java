/*
 * Stand-in for the reporting back end, which can't be had here. An HTTP server on this machine's
 * port 80 that takes POST /data.do, gunzips the body, parses it as a DataPackage, keeps what
 * arrived for its caller, prints one line per event and answers 200; a body it can't read gets 400.
 * Built with the tests only; stubs/hosts points the report host at it.
 */
package com.yy.sdk.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yy.sdk.report.entity.ReportProtoc.DataPackage;
import com.yy.sdk.report.entity.ReportProtoc.Event;
import com.yy.sdk.report.entity.ReportProtoc.KeyValue;
import com.yy.sdk.report.entity.ReportProtoc.SessionData;
import com.yy.sdk.report.entity.ReportProtoc.SessionMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class ReportBackend {
	private final List<DataPackage> received = new ArrayList<DataPackage>();
	private HttpServer server;

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/data.do", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The packages received so far, oldest first. */
	public synchronized List<DataPackage> received() {
		return new ArrayList<DataPackage>(received);
	}

	public synchronized void clear() {
		received.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 400;
		if ("POST".equals(exchange.getRequestMethod())) {
			try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
				DataPackage data = DataPackage.parseFrom(in);
				synchronized (this) {
					received.add(data);
				}
				print(data);
				status = 200;
			} catch (IOException e) {
				System.out.println("back end: unreadable report: " + e);
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static void print(DataPackage data) {
		for (SessionMessage message : data.getSessionMessageList()) {
			SessionData s = message.getSessionData();
			for (Event e : message.getEventList()) {
				StringBuilder ext = new StringBuilder();
				for (KeyValue kv : e.getExtList()) {
					ext.append(' ').append(kv.getKey()).append('=').append(kv.getValue());
				}
				System.out.println("back end: session " + s.getSessionId() + " dty " + s.getDty()
						+ " pro " + s.getPro() + " cha " + s.getCha() + " eid " + e.getEid()
						+ " dur " + e.getDur() + " ext" + ext);
			}
		}
	}
}
