/*
 * Downloads one URL on its own thread through a synchronous HTTP GET, collecting the body in a
 * GrowableBuffer. startDownload() starts the thread; run() passes an anonymous
 * BufferedResponseHandler whose handleResponse reads the body, then calls handleFailure for
 * statuses of 300 or above and handleSuccess otherwise. The onSuccess and onFailure overrides, and
 * any exception thrown by the GET, each post a Runnable to the UI thread that calls
 * callback.onResult with either the buffer or an error message. onProgress records the reported
 * total size, raising it when more bytes arrive than announced.
 */
package libs.net;

import android.app.Activity;

import com.norsarix.http.client.QuietCleanup;
import com.norsarix.http.client.BaseResponseHandler;
import com.norsarix.http.client.SyncHttpGet;
import com.fenbebex.kingoflands.MainApplication;
import libs.framework.GrowableBuffer;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;

/**
 * Downloads a URL on a background thread, buffering the whole response in
 * memory and handing it to the callback on the UI thread.
 */
public final class HttpDownloader extends Thread {
	
	public interface DownloadCallback {
		void onResult(GrowableBuffer buffer, String error);
	}
	
	/**
	 * ProgressCallback adds no methods; onProgress only checks for it, and no size or progress
	 * value is delivered to it.
	 */
	public interface ProgressCallback extends DownloadCallback {
	}
	
	Activity activity;
	
	DownloadCallback callback;
	
	ByteArrayBuffer buffer = new ByteArrayBuffer(50);
	int bytesWritten = 0;
	int bytesDone = 0;
	boolean sizeKnown;
	public int totalSize;
	String url = null;
	boolean cancelled = false;
	boolean finished = false;
	
	public int progress = 0;
	public boolean done = false;
	
	int retryCount = 0;
	boolean paused = false;

	int lastProgress = 0;
	
	int pendingBytes = 0;

	int skippedBytes = 0;
	
	public HttpDownloader(DownloadCallback callback, String url) {
		this.callback = callback;
		this.url = url;
		this.sizeKnown = false;
		// The activity comes from the application instance at construction and is used only to
		// post results to the UI thread.
		activity = MainApplication.getInstance();
	}
	
	public final void startDownload() {
		start();
	}
	
	/**
	 * Caps the initial buffer allocation, not the amount read: the read loop does not check it.
	 */
	public static int MAX_BUFFER_SIZE = 1024*512;
	
	public abstract class BufferedResponseHandler extends BaseResponseHandler {

		GrowableBuffer buffer = null;

		@Override
		public final void handleResponse(final HttpResponse response) throws IOException {
			
			// An interrupted thread returns here, and again after reading, without calling either
			// handler.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			
			final StatusLine status = response.getStatusLine();
			final byte[] responseBody = getResponseData(response.getEntity());
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			
			// Statuses of 300 and above, redirects included, go to handleFailure with an
			// HttpResponseException carrying the code and reason phrase.
			if (status.getStatusCode() >= 300) {
				handleFailure(status.getStatusCode(), response.getAllHeaders(), responseBody,
						new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
			} else {
				handleSuccess(status.getStatusCode(), response.getAllHeaders(), responseBody);
			}
		}
  
		private byte[] getResponseData(final HttpEntity entity) throws IOException {
			int initialSize = 4096;
			if (entity != null) {
				InputStream is = entity.getContent();
				if (is != null) {
					// A length of -1 (unknown) or 0 keeps the 4096-byte initial size; a length
					// past Integer.MAX_VALUE is rejected before any allocation.
					long contentLength = entity.getContentLength();
					if (contentLength > java.lang.Integer.MAX_VALUE) {
						throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
					}
					if (contentLength > 0) {
						initialSize = (int)contentLength;
					}
					
					// Example: a 2,000,000-byte Content-Length starts the buffer at 524288 bytes,
					// while a 10,000-byte one starts at exactly 10,000.
					int bytesToAlloc = initialSize;
					if (bytesToAlloc > MAX_BUFFER_SIZE)
						bytesToAlloc = MAX_BUFFER_SIZE;
					
					buffer = new GrowableBuffer(bytesToAlloc);
					buffer.clear();
					
					try {
						try {

							// allocate memory explicitly
							final byte[] tmp = new byte[4096];

							// read data
							int l;
							// The loop also ends on interrupt, so a partial body is returned.
							while ((l = is.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
								buffer.append(tmp, l);
								// With an unknown length the total passed is 1, so onProgress's
								// size check replaces it with the byte count so far.
								onProgress(buffer.size(), (int)(contentLength <= 0 ? 1 : contentLength));
							}
						} finally {
							// Closing runs in finally, so the stream and entity are handed to
							// cleanup even when reading throws.
							QuietCleanup.close(is);
							QuietCleanup.consume(entity);
						}
						
						return buffer.toByteArray();
					} catch (OutOfMemoryError e) {
						System.gc();
						throw new IOException("File too large to fit into available memory");
					}
				}
			}
			// A null entity or content stream gives a null body.
			return null;
		}
	}
	
	@Override
	public final void run() {
		
		try {
			new SyncHttpGet().get(url, new BufferedResponseHandler() {
				@Override
				public final void onProgress(int done, int totalSize) {
					// Only the first call records the total; later calls raise it only when more
					// bytes have arrived than announced.
					if (!sizeKnown) {
						HttpDownloader.this.totalSize = totalSize;
						sizeKnown = true;
						
						if (callback instanceof ProgressCallback) {
							activity.runOnUiThread(new Runnable() {
								public void run() {
									// the size is not passed on to the callback
								}
							});
						}
					}
					if (HttpDownloader.this.totalSize < done) {
						HttpDownloader.this.totalSize = done;
					}
					if (callback instanceof ProgressCallback) {
						// progress is not passed on to the callback
					}
				}
				
				@Override
				public final void onSuccess() {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								// buffer is the handler field filled by getResponseData; if no
								// body was read it is null and onResult gets two nulls.
								if (buffer != null)
									callback.onResult(buffer, null);
								else
									callback.onResult(null, null);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				}
				
				@Override
				public final void onFailure(final Throwable error) {
					activity.runOnUiThread(new Runnable() {
						public void run() {
							try {
								// A null error gives a null message, so a failure can also reach
								// onResult as two nulls, like a bodiless success.
								final String errorText = (error != null ? error.getLocalizedMessage() : null);
								callback.onResult(null, errorText);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				}
			});
		} catch (final Throwable t) {
			
			// Exceptions thrown by the GET itself are reported like failures, on the UI thread,
			// with the exception's localized message.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						t.printStackTrace();
						final String errorText = (t != null ? t.getLocalizedMessage() : null);
						callback.onResult(null, errorText);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			});
		}
	}
}
