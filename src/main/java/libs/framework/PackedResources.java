/*
 * Reads a packed resource file whose header lists entries by id, then returns any listed entry's
 * bytes on request, inflating it when it is stored compressed. The constructor reads the header
 * from the start of the stream, and readEntry later calls reset and skip on that same stream to
 * reach each entry. Bytes pass through a per-instance cache and a static buffer before being
 * copied into the caller's array.
 */
package libs.framework;

import java.io.InputStream;
import java.util.zip.Inflater;

public final class PackedResources {

	int count;
	int[] ids;
	int[] packedOffsets;
	int[] sizes;
	byte[] cache;
	/**
	 * Shared by every instance as the inflate target for entries under 512 KB; its contents are
	 * copied into dst before readEntry returns.
	 */
	static byte[] buffer = new byte[512 * 1024];
	InputStream stream;
	DataReader reader;
	boolean streaming = true;

	public PackedResources(String filename) {
		try {
			byte[] data = null;
			DataReader header;

			count = 0;
			streaming = true;

			if (streaming) {
				stream = ResourceLoader.openStream(filename);
				data = new byte[100 * 1024];
				int actualSize = stream.read(data);
				header = new DataReader(data, actualSize);
			} else {
				reader = ResourceLoader.openReader(filename);
				header = reader;
			}

			// Header layout: an int count, then count triples of id, packed offset and size, 12
			// bytes each; a zero count leaves the arrays null and readEntry finds nothing.
			count = header.readInt();

			if (count != 0) {
				ids = new int[count];
				packedOffsets = new int[count];
				sizes = new int[count];
			} else {
				return;
			}

			for (int i = 0; i < count; i++) {
				ids[i] = header.readInt();
				packedOffsets[i] = header.readInt();
				sizes[i] = header.readInt();
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final byte[] readPrimary() {
		return readEntry(6112, null, null);
	}

	public final DataReader openReader(int resId) {
		final byte[] data = readEntry(resId, null, null);
		return data != null ? new DataReader(data, data.length) : null;
	}

	public final byte[] readEntry(int id, byte[] dst, int[] dstSize) {
		try {
			// find the entry
			for (int i = 0; i < count; i++) {
				if (ids[i] == id) {
					int inflatedSize = 0;
					// The top byte of the packed offset is the pack type and the low 24 bits the
					// offset past the header; with count 10 and packed offset 0x01000040, the type
					// is 1 and the entry starts at 124 + 64 = 188.
					int packType = (packedOffsets[i] >> 24) & 0xFF;
					int decompressedSize = 0;
					byte[] entryBytes = null;

					final int streamIndexOffset = (count * 12) + 4;
					int offset = streamIndexOffset + (packedOffsets[i] & 0xFFFFFF);
					int size = sizes[i];
					int entryOffset = 0;
					if (streaming) {

						int cacheLength = cache != null ? cache.length : 0;
						if (cacheLength < size + 4) {
							// The cache is replaced only when too small, sized to the larger of
							// 256 KB or the entry plus 16 KB, so a 300 KB entry gets a 316 KB
							// cache.
							int newSize = size + (16 * 1024);
							if (newSize < 256 * 1024) {
								newSize = 256 * 1024;
							}
							cache = new byte[newSize];
						}

						stream.reset();
						stream.skip(offset);

						int bytesRead = stream.read(cache, entryOffset, size);

						if (packType == 1) {

							reader = new DataReader(cache, bytesRead);
							// For type 1 the last 4 bytes of the stored entry hold the inflated
							// length and the bytes before them are deflate data.
							reader.setPosition(size - 4);

							// read the uncompressed size
							inflatedSize = reader.readInt();

							// uncompress
							Inflater inflater = new Inflater();
							inflater.setInput(cache, entryOffset, size - 4);

							size = inflatedSize;
							if (size < buffer.length) {
								entryBytes = buffer;
							} else {
								entryBytes = new byte[size];
							}

							entryOffset = 0;

							// A length mismatch throws, and the catch below turns that into a null
							// result.
							if (inflater.inflate(entryBytes) != size) {
								inflater.end();
								throw new AssertionError();
							}
							inflater.end();
							decompressedSize = size;
						} else {
							entryBytes = cache;
							decompressedSize = size;
						}
					} else {
						entryBytes = reader.getBuffer();
						decompressedSize = size;
						entryOffset = offset;

						if (packType == 1) {

							reader.rewind();

							reader.setPosition(offset + size - 4);

							// read the uncompressed size
							inflatedSize = reader.readInt();

							// uncompress
							Inflater inflater = new Inflater();
							inflater.setInput(entryBytes, offset, size - 4);

							size = inflatedSize;
							if (size < buffer.length) {
								entryBytes = buffer;
							} else {
								entryBytes = new byte[size];
							}

							entryOffset = 0;

							if (inflater.inflate(entryBytes) != size) {
								inflater.end();
								throw new AssertionError();
							}
							inflater.end();
							decompressedSize = size;
						}
					}

					if (dst == null || dst.length < decompressedSize) {
						dst = new byte[decompressedSize];
					}

					System.arraycopy(entryBytes, entryOffset, dst, 0, decompressedSize);

					if (dstSize != null) {
						dstSize[0] = decompressedSize;
					}

					// A cache above this size is dropped after the read so one large entry does
					// not keep that memory.
					if (cache != null && cache.length > 1232896) {
						cache = null;
						System.gc();
					}

					return dst;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	public final Sprite loadFrame(int frameId) {
		try {
			byte[] frameBytes = readEntry(frameId, null, null);
			if (frameBytes != null) {
				return new Sprite(frameBytes, frameBytes.length);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}
}
