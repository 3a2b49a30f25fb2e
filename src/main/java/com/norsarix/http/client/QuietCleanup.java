/*
 * Closes streams and consumes entities without throwing: close discards any IOException, and
 * consume leaves that to EntityUtils.consumeQuietly.
 */
package com.norsarix.http.client;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Quiet clean-up of response streams and entities.
 */
public final class QuietCleanup {

	public static void close(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	public static void consume(HttpEntity entity) {
		EntityUtils.consumeQuietly(entity);
	}
}
