package com.norsarix.http.client;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * A response handler with short hooks: a(HttpResponse) takes the response, a(status, headers,
 * body) a success, a(status, headers, body, error) a failure, a(done, total) the progress;
 * b() is told of the success and a(error) of the failure.
 */
public abstract class c implements ResponseHandler {

	private boolean finished;

	public void a(HttpResponse response) throws IOException {
		StatusLine status = response.getStatusLine();
		byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : null;
		if (status.getStatusCode() >= 300) {
			a(status.getStatusCode(), response.getAllHeaders(), body,
					new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
		} else {
			a(status.getStatusCode(), response.getAllHeaders(), body);
		}
	}

	public void a(int statusCode, Header[] headers, byte[] body) {
		b();
	}

	public void a(int statusCode, Header[] headers, byte[] body, Throwable error) {
		a(error);
	}

	public void a(int done, int total) {
	}

	public void b() {
	}

	public void a(Throwable error) {
	}

	@Override
	public final void onSuccess(HttpResponse r) throws IOException {
		a(r);
	}

	@Override
	public final void onFailure(int httpStatus, Header[] headers, byte[] data, Throwable error) {
		a(httpStatus, headers, data, error);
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
	public void onRetry(int i) {
	}

	@Override
	public void onRedirect(URI uri) {
	}

	@Override
	public void onHeaders(Header[] hl) {
	}

	@Override
	public void onComplete() {
	}

	@Override
	public void onCancel() {
	}
}
