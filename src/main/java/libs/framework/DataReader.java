package libs.framework;

import java.nio.charset.StandardCharsets;

/**
 * Reads little-endian values from a byte array: resource entries, save files, assets and WAV data.
 */
public final class DataReader {

	private final byte[] data;
	private final int size;
	private int pos;

	public DataReader(byte[] data, int size) {
		this.data = data;
		this.size = size;
	}

	public byte readByte() {
		return data[pos++];
	}

	public boolean readBoolean() {
		return readByte() != 0;
	}

	public short readShort() {
		int lo = data[pos++] & 0xFF;
		return (short) (lo | (data[pos++] << 8));
	}

	public int readInt() {
		int lo = readShort() & 0xFFFF;
		return lo | (readShort() << 16);
	}

	/**
	 * A string as DataWriter.writeString writes it: a short byte count, then UTF-8 bytes.
	 */
	public String readString() {
		int n = readShort() & 0xFFFF;
		String s = new String(data, pos, n, StandardCharsets.UTF_8);
		pos += n;
		return s;
	}

	/**
	 * Copies up to len bytes and returns how many were copied; 0 at the end.
	 */
	public int readBytes(byte[] dst, int off, int len) {
		int n = Math.min(len, available());
		if (n <= 0) {
			return 0;
		}
		System.arraycopy(data, pos, dst, off, n);
		pos += n;
		return n;
	}

	public void rewind() {
		pos = 0;
	}

	/**
	 * Moves the position by n bytes, backwards when n is negative.
	 */
	public void skip(int n) {
		pos += n;
	}

	public void setPosition(int position) {
		pos = position;
	}

	public int position() {
		return pos;
	}

	public int available() {
		return size - pos;
	}

	public int length() {
		return size;
	}

	public byte[] getBuffer() {
		return data;
	}
}
