/*
 * Holds a request task weakly, so this handle never keeps it alive.
 */
package com.norsarix.http.client;

import java.lang.ref.WeakReference;

public final class ResultRef {

	private final WeakReference<RequestTask> ref;

	public ResultRef(RequestTask task) {
		ref = new WeakReference<RequestTask>(task);
	}
}
