/*
 * Runs a JDK HttpServer on loopback at a port the system picks, serving a fixed body at
 * /config.txt. SyncHttpGet is driven against it with a Recorder handler, which keeps the decoded
 * body, counts onSuccess calls and collects failures. The tests expect a 200 to give the body and
 * one success, and a 404 to give one HttpResponseException with status 404 and no body. Stopping
 * the server first is expected to give exactly one failure, which for https is a ConnectException.
 * start and stop wrap each test, so every test gets a fresh server.
 */
package com.norsarix.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class HttpHelperTest {

	private HttpServer server;
	private String base;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config.txt", ex -> {
			byte[] body = "hello config".getBytes(StandardCharsets.UTF_8);
			// The fixed length must match the bytes written next.
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		// The URL is built only after binding, from the port actually chosen.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static class Recorder extends BaseResponseHandler {
		String body;
		int successes;
		List<Throwable> failures = new ArrayList<>();

		@Override
		public void handleSuccess(int statusCode, Header[] headers, byte[] data) {
			body = new String(data, StandardCharsets.UTF_8);
			// The body is stored first, then the response goes on to the base handler's own
			// success handling.
			super.handleSuccess(statusCode, headers, data);
		}

		@Override
		public void onSuccess() {
			successes++;
		}

		@Override
		public void onFailure(Throwable error) {
			failures.add(error);
		}
	}

	@Test
	public void fetchesTheBodyOnce() {
		Recorder r = new Recorder();
		new SyncHttpGet().get(base + "/config.txt", r);
		assertEquals("hello config", r.body);
		assertEquals(1, r.successes);
		assertEquals(0, r.failures.size());
	}

	@Test
	public void notFoundReachesTheFailureHookOnce() {
		Recorder r = new Recorder();
		new SyncHttpGet().get(base + "/missing", r);
		assertNull(r.body);
		assertEquals(0, r.successes);
		assertEquals(1, r.failures.size());
		// The cast is needed because failures are kept as plain Throwables.
		assertEquals(404, ((HttpResponseException) r.failures.get(0)).getStatusCode());
	}

	@Test
	public void refusedConnectionReachesTheFailureHookOnce() throws Exception {
		// With the server stopped, nothing listens on the port, so the connection is refused.
		server.stop(0);
		Recorder r = new Recorder();
		new SyncHttpGet().get(base + "/config.txt", r);
		assertEquals(0, r.successes);
		assertEquals(1, r.failures.size());
	}

	@Test
	public void httpsReachesTheNetwork() throws Exception {
		server.stop(0);
		Recorder r = new Recorder();
		// Nothing listens on this port, so the failure comes at connect, before any TLS handshake.
		new SyncHttpGet().get("https://127.0.0.1:" + server.getAddress().getPort() + "/config.txt", r);
		assertEquals(0, r.successes);
		assertEquals(1, r.failures.size());
		assertTrue(String.valueOf(r.failures.get(0)), r.failures.get(0) instanceof ConnectException);
	}
}
