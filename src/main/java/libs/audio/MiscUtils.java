/*
 * Static helpers: an integer absolute value, a UTF-8 byte decoder that may reuse the shared
 * scratch buffer, a verbose log wrapper, an inclusive point-in-rectangle test and an integer parse
 * that falls back to zero.
 */
package libs.audio;

import android.util.Log;

public final class MiscUtils {
	
	public static String EMPTY = "";
	public static StringBuffer scratch = new StringBuffer();
	
	static byte[] byteBufferA = new byte[50];
	static byte[] byteBufferB = new byte[50];
	
	public static int abs(int a) {
		return a <= 0 ? -a : a;
	}
	
	/**
	 * Decodes the first len bytes of UTF-8 data, including the old
	 * five- and six-byte sequences.
	 */
	public static String decodeUtf8(byte[] data, int len) {
		if (data != null) {
			if (len > 0) {
				StringBuffer sb;
				// Scratch is reused only when len is under half its current length; otherwise a
				// fresh buffer is made. Reusing it clears whatever text scratch held.
				if (len < scratch.length()/2)
					sb = scratch;
				else
					sb = new StringBuffer();
				sb.setLength(0);

				for (int j = 0; j < len; j++) {
					int b = data[j];
					// Java bytes are signed, so adding 256 maps -128..-1 onto 128..255 before the
					// lead-byte ranges are tested.
					if (b < 0)
						b += 256;
					if (b <= 127) {
						sb.append((char)b);
					} else if (b >= 192 && b <= 223) {
						int b2 = data[j+1];
						if (b2 < 0) b2 += 256;
						b2 -= 128;
						// Example: bytes 0xC3 0xA9 give b=195 and b2=169-128=41, so
						// (195-192)*64+41 = 233, the character é.
						sb.append((char)((b - 192) * 64 + b2));
						j++;
					} else if (b >= 224 && b <= 239) {
						// In the three-byte form b3 holds the second byte and b2 the third; each
						// loses its marker bit by subtracting 128.
						int b2 = data[j+2];
						if (b2 < 0) b2 += 256;
						int b3 = data[j+1];
						if (b3 < 0) b3 += 256;
						b3 -= 128;
						b2 -= 128;
						sb.append((char)((b - 224) * 64 * 64 + b3 * 64 + b2));
						j += 2;
					} else if (b >= 240 && b <= 247) {
						int b5 = data[j+3];
						if (b5 < 0) b5 += 256;
						int b4 = data[j+2];
						if (b4 < 0) b4 += 256;
						int b3 = data[j+1];
						if (b3 < 0) b3 += 256;
						b5 -= 128;
						b4 -= 128;
						b3 -= 128;
						// Values above 0xFFFF from sequences of four or more bytes keep only their
						// low 16 bits after the cast to char.
						sb.append((char)((b - 240) * 64 * 64 * 64 + b3 * 64 * 64 + b4 * 64 + b5));
						j += 3;
					} else if (b >= 248 && b <= 251) {
						int b6 = data[j+4];
						if (b6 < 0) b6 += 256;
						int b5 = data[j+3];
						if (b5 < 0) b5 += 256;
						int b4 = data[j+2];
						if (b4 < 0) b4 += 256;
						int b3 = data[j+1];
						if (b3 < 0) b3 += 256;
						b6 -= 128;
						b5 -= 128;
						b4 -= 128;
						b3 -= 128;
						sb.append((char)((b - 248) * 64 * 64 * 64 * 64 + b3 * 64 * 64 * 64 + b4 * 64 * 64 + b5 * 64 + b6));
						j += 4;												
					} else if (b >= 252 && b <= 253) {
						int b7 = data[j+5];
						if (b7 < 0) b7 += 256;
						int b6 = data[j+4];
						if (b6 < 0) b6 += 256;
						int b5 = data[j+3];
						if (b5 < 0) b5 += 256;
						int b4 = data[j+2];
						if (b4 < 0) b4 += 256;
						int b3 = data[j+1];
						if (b3 < 0) b3 += 256;
						b7 -= 128;
						b6 -= 128;
						b5 -= 128;
						b4 -= 128;
						b3 -= 128;
						sb.append((char)((b - 252) * 64 * 64 * 64 * 64 * 64 + b3 * 64 * 64 * 64  * 64 + b4 * 64 * 64 * 64 + b5 * 64 * 64 + b6 * 64 + b7));
						j += 5;
					} else {
						// Bytes 128..191 met as a lead byte, and 254 or 255, each become a zero
						// character and advance one byte.
						sb.append((char)0);
					}
				}
				
				return sb.toString();
			}
			return "";
		}
		return "";
	}

	static int[] intervalTable = new int[] { 0, 3, 2, 5, 0, 3, 5, 1, 4, 6, 2, 4 };
	
	public static void logVerbose(String text) {
		Log.v("vnChart", text);
	}
	
	public static boolean pointInRect(float x, float y, int rectX, int rectY, int width, int height) {
		// Both edges are inclusive, so x is inside from rectX through rectX+width.
		return (x >= rectX && x <= rectX + width) && (y >= rectY && y <= rectY + height);
	}
	
	public static int parseIntOrZero(String str) {
		int num;
		try {
			num = Integer.parseInt(str);
		} catch (Throwable t) {
			num = 0;
		}
		return num;
	}
}
