package libs.framework;

import java.util.Arrays;

/**
 * A byte array that grows as bytes are appended.
 */
public final class GrowableBuffer {

	private byte[] bytes;
	private int length;

	public GrowableBuffer(int initialCapacity) {
		bytes = new byte[Math.max(initialCapacity, 16)];
	}

	/**
	 * Empties the buffer; the array is kept.
	 */
	public void clear() {
		length = 0;
	}

	public void append(byte[] src, int len) {
		if (length + len > bytes.length) {
			bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, length + len));
		}
		System.arraycopy(src, 0, bytes, length, len);
		length += len;
	}

	public int size() {
		return length;
	}

	public byte[] toByteArray() {
		return Arrays.copyOf(bytes, length);
	}
}
