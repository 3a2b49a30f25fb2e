/*
 * Callbacks an HTTP request reports to over its life, from start through success, failure or
 * cancel; SyncHttpRequest calls onStart(true) before running a request on the caller's thread.
 */
package com.norsarix.http.client;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public interface ResponseHandler {

	public abstract void onSuccess(HttpResponse response) throws IOException;

	public abstract void onRetry(int retryNo);

	public abstract void onRedirect(URI uri);

	public abstract void onHeaders(Header[] headers);

	public abstract void onFailure(int httpStatus, Header headers[], byte[] data, java.lang.Throwable error);

	public abstract void onStart(boolean synced);

	public abstract void onFinish();

	public abstract void onComplete();

	public abstract void onCancel();

	public abstract boolean isFinished();

}
