/*
 * Checks that the ad config is fetched over HTTP and that parsing it turns on an ad network only
 * when the text carries its marker line. setUp builds the activity without running its posted
 * start-up and starts a local HttpServer serving CONFIG at /kol.c. download runs an HttpDownloader
 * against that server, waits for it, then idles the main looper. The callback's buffer and message
 * end up in result and error for the tests to check.
 */
package com.fenbebex.kingoflands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import libs.framework.GrowableBuffer;
import libs.net.HttpDownloader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {

	/**
	 * The marker line comes first; the assertions expect each id without its closing ']'.
	 */
	static final String CONFIG = "[KING ofLANDS AD CONFIG] 123456\nuse_admob=0\nuse_startapp=1\nuse_smaato=0\n"
			+ "startapp_developer_id=dev42]\nstartapp_app_id=app7]\n";

	MainApplication app;
	HttpServer server;
	GrowableBuffer result;
	String error;

	@Before
	public void setUp() throws Exception {
		// created only: the start-up that onCreate posts is not run
		app = Robolectric.buildActivity(MainApplication.class).create().get();
		// Port 0 lets the system choose a free port, which download reads back from getAddress().
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/kol.c", ex -> {
			byte[] body = CONFIG.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void download(String path) throws Exception {
		HttpDownloader d = new HttpDownloader((buffer, message) -> {
			result = buffer;
			error = message;
		}, "http://127.0.0.1:" + server.getAddress().getPort() + path);
		d.startDownload();
		// Waits at most ten seconds, then idles the main looper so anything the download posted
		// there runs before the asserts.
		d.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadHandsTheConfigToTheCallback() throws Exception {
		download("/kol.c");
		assertNull(error);
		assertEquals(CONFIG, new String(result.toByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	public void missingConfigGivesItsError() throws Exception {
		// HttpServer answers an unregistered path with 404, whose "Not Found" should reach the
		// callback's message.
		download("/none");
		assertNull(result);
		assertTrue(error, error.contains("Not Found"));
	}

	private int banners() {
		return ((FrameLayout) app.findViewById(R.id.ad_banner)).getChildCount();
	}

	@Test
	public void markedConfigEnablesItsNetworkWithItsIds() throws Exception {
		download("/kol.c");
		app.parseAdConfig(result);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("dev42", MainApplication.startAppDeveloperId);
		assertEquals("app7", MainApplication.startAppAppId);
		assertEquals(1, banners());
		assertTrue(app.startAppAd != null);
	}

	@Test
	public void configWithoutMarkerEnablesNothing() {
		// The same keys as CONFIG, all set to 1, but without the marker line.
		GrowableBuffer b = new GrowableBuffer(64);
		byte[] text = "use_admob=1\nuse_startapp=1\nuse_smaato=1\n".getBytes(StandardCharsets.UTF_8);
		b.append(text, text.length);
		app.parseAdConfig(b);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, banners());
		assertNull(app.startAppAd);
	}
}
