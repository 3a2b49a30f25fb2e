/*
 * Maps the ResponseHandler callbacks that RequestTask makes onto simpler hooks.
 * onSuccess(response) goes through handleResponse, which splits by status code. onFinish sets a
 * flag that isFinished reports. The retry, redirect, header, complete, cancel and start callbacks
 * do nothing unless overridden.
 */
package com.norsarix.http.client;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * A response handler with short hooks: handleResponse takes the response, handleSuccess a success,
 * handleFailure a failure, onProgress the progress; onSuccess() is told of the success and
 * onFailure(error) of the failure.
 */
public abstract class BaseResponseHandler implements ResponseHandler {

	private boolean finished;

	/**
	 * Reads the whole body into memory before choosing a path, and a response with no entity gives
	 * a null body. An IOException while reading leaves this method and, in RequestTask, arrives at
	 * onFailure with status 0.
	 */
	public void handleResponse(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : null;
		// Any code of 300 or more fails. A 404 goes to handleFailure with an HttpResponseException
		// holding 404 and its reason phrase, then to onFailure(error). A 200 or 204 goes to
		// handleSuccess.
		if (status.getStatusCode() >= 300) {
			handleFailure(status.getStatusCode(), response.getAllHeaders(), body,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			handleSuccess(status.getStatusCode(), response.getAllHeaders(), body);
		}
	}

	public void handleSuccess(int statusCode, Header[] headers, byte[] body) {
		onSuccess();
	}

	public void handleFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
		onFailure(error);
	}

	public void onProgress(int done, int total) {
	}

	public void onSuccess() {
	}

	public void onFailure(Throwable error) {
	}

	@Override
	public final void onSuccess(HttpResponse response) throws IOException {
		handleResponse(response);
	}

	@Override
	public final void onFailure(int httpStatus, Header[] headers, byte[] data, Throwable error) {
		handleFailure(httpStatus, headers, data, error);
	}

	@Override
	public void onStart(boolean synced) {
	}

	@Override
	public final void onFinish() {
		finished = true;
	}

	@Override
	public final boolean isFinished() {
		return finished;
	}

	@Override
	public void onRetry(int retryNo) {
	}

	@Override
	public void onRedirect(URI uri) {
	}

	@Override
	public void onHeaders(Header[] headers) {
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onCancel() {
	}
}
