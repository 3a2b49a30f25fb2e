package libs.framework;

import java.nio.charset.StandardCharsets;

/**
 * Writes little-endian values into a growing array, in the form DataReader reads back.
 */
public final class DataWriter {

	private final GrowableBuffer out;

	public DataWriter() {
		this(256);
	}

	public DataWriter(int capacity) {
		out = new GrowableBuffer(capacity);
	}

	public void writeByte(int v) {
		out.append(new byte[] { (byte) v }, 1);
	}

	public void writeBoolean(boolean v) {
		writeByte(v ? 1 : 0);
	}

	public void writeShort(int v) {
		out.append(new byte[] { (byte) v, (byte) (v >> 8) }, 2);
	}

	public void writeInt(int v) {
		writeShort(v);
		writeShort(v >> 16);
	}

	public void writeString(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		writeShort(b.length);
		out.append(b, b.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}

	public int size() {
		return out.size();
	}
}
