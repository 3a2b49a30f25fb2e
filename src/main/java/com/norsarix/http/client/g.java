package com.norsarix.http.client;

/**
 * Fetches a URL with GET on the calling thread.
 */
public final class g {

	public final void a(String url, c handler) {
		new SyncHttpRequest().get(url, handler);
	}
}
