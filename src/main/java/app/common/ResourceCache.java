package app.common;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Bitmaps kept for the life of the game, such as the game view's frame buffer; released on exit.
 */
public final class ResourceCache {

	private static final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	public static synchronized void add(Bitmap b) {
		bitmaps.add(b);
	}

	public static synchronized void releaseAll() {
		for (Bitmap b : bitmaps) {
			b.recycle();
		}
		bitmaps.clear();
	}
}
