package com.norsarix.http.client;

/**
 * Fetches a URL with GET on the calling thread.
 */
public final class SyncHttpGet {

	public final void get(String url, BaseResponseHandler handler) {
		new SyncHttpRequest().get(url, handler);
	}
}
