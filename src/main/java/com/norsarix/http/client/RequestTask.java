/*
 * A Runnable that executes one request on the shared client and context, then reports the outcome
 * through the handler.
 */
package com.norsarix.http.client;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * Runs one request and hands the response, or the error, to the handler once.
 */
public final class RequestTask implements Runnable {

	private final DefaultHttpClient client;
	private final HttpContext context;
	private final HttpUriRequest request;
	private final ResponseHandler handler;

	RequestTask(DefaultHttpClient client, HttpContext context, HttpUriRequest request, ResponseHandler handler) {
		this.client = client;
		this.context = context;
		this.request = request;
		this.handler = handler;
	}

	@Override
	public void run() {
		// An IOException from execute, or from handler.onSuccess while it reads the body, becomes
		// onFailure with status 0 and no headers or data.
		try {
			HttpResponse response = client.execute(request, context);
			handler.onSuccess(response);
		} catch (IOException e) {
			handler.onFailure(0, null, null, e);
		} finally {
			// Runs after success, after failure or after any unchecked exception, so the handler
			// is told in every case that the request finished.
			handler.onFinish();
		}
	}
}
