/*
 * Starts each HTTP request on a new thread. get wraps the URL in an HttpGet. sendRequest tells the
 * handler onStart(false) on the caller's thread, then runs a RequestTask on a fresh Thread and
 * returns a ResultRef around that task. Every request from one instance shares the client and
 * context below.
 */
package com.norsarix.http.client;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends requests on a background thread; SyncHttpRequest sends them on the caller's.
 */
public class AsyncHttpRequest {

	private final DefaultHttpClient httpClient = new DefaultHttpClient();
	private final HttpContext httpContext = new BasicHttpContext();

	public AsyncHttpRequest() {
		// https through the SSLSocketFactory that is loaded (Android's shadows httpclient's, which the default registers).
		httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	}

	public final ResultRef get(String url, ResponseHandler handler) {
		return sendRequest(httpClient, httpContext, new HttpGet(url), handler);
	}

	protected ResultRef sendRequest(DefaultHttpClient httpclient, HttpContext httpcontext, HttpUriRequest httpurirequest, ResponseHandler handler) {
		// onStart is called before the thread starts, so it always comes before the task's
		// callbacks.
		handler.onStart(false);
		RequestTask task = createRequest(httpclient, httpcontext, httpurirequest, handler);
		// Each request gets its own thread, with no pool or limit.
		new Thread(task).start();
		return new ResultRef(task);
	}

	protected final RequestTask createRequest(DefaultHttpClient httpclient, HttpContext httpcontext, HttpUriRequest httpurirequest, ResponseHandler handler) {
		return new RequestTask(httpclient, httpcontext, httpurirequest, handler);
	}
}
