/*
 * Wraps an Android bitmap with scale, mirror and alpha settings that Painter reads when drawing
 * it. Sprites come from decoding image bytes, often a PackedResources entry, or from a blank
 * bitmap; copies share the same bitmap and differ only in their settings. getPainter lets code
 * draw into the bitmap itself.
 */
package libs.framework;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public final class Sprite {

	/**
	 * Decoding asks for this 16-bit format, which has no alpha channel; it is a preference the
	 * decoder may override.
	 */
	public static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;

	private Bitmap bitmap = null;

	private float scaleX = 1.0f;
	private float scaleY = 1.0f;

	public boolean mirrored = false;

	Object tag;

	private Painter painter;

	/**
	 * Range 0 to 1; Painter multiplies it by 255 for the paint alpha and leaves the paint alone
	 * when it is exactly 1.
	 */
	float alpha = 1.0f;

	@Override public final Object clone() throws CloneNotSupportedException { return copy(); }
			
	private Sprite(Bitmap bmp) { this.bitmap = bmp; }
	
	public Sprite(byte[] data, int size) throws Exception {		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = DEFAULT_CONFIG; 
		// decodeByteArray returns null rather than throwing on bad data, so bitmap can be null
		// here.
		bitmap = BitmapFactory.decodeByteArray(data, 0, size, options);		
	}

	public final void setTag(Object tag) {
		this.tag = tag;
	}

	public final Object getTag() {
		return tag;
	}

	public final void setScaleToSize(float scaledWidth, float scaledHeight) {
		// Example: a 100-pixel-wide bitmap scaled to 150 gives scaleX 1.5.
		scaleX = scaledWidth / bitmap.getWidth();
		scaleY = scaledHeight / bitmap.getHeight();
	}

	public final void setScale(float x, float y) {
		scaleX = x;
		scaleY = y;
	}

	public final float getScaleX() {
		return scaleX;
	}

	public final float getScaleY() {
		return scaleY;
	}

	static public Sprite decode(byte[] _data, int _size) {
		try {			
			return new Sprite(_data, _size);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
		return null;
	}

	static public Sprite loadFrame(PackedResources pack, int frameId) {
		// Returns null when the pack has no entry for frameId or it cannot be decoded.
		Sprite result = null;
		DataReader reader = pack.openReader(frameId);
		if (reader != null) {
			result = Sprite.decode(reader.getBuffer(), reader.length());
			if (result != null && result.bitmap != null) {
				result.bitmap.prepareToDraw();
			}
		}
		return result;
	}

	static public final Sprite createBlank() {
		Sprite result = null;
		try {
			Bitmap bmp = Bitmap.createBitmap(163, 223, Bitmap.Config.ARGB_8888);
			result = new Sprite(bmp);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	public final Sprite copy() {
		// The new sprite shares this bitmap, so recycling either one affects both; alpha and tag
		// are not carried over.
		Sprite copy = new Sprite(bitmap);
		copy.mirrored = mirrored;
		copy.setScale(scaleX, scaleY);
		return copy;
	}

	public final Sprite mirroredCopy() {
		Sprite mirroredCopy = new Sprite(bitmap);
		mirroredCopy.mirrored = !mirrored;
		mirroredCopy.setScale(scaleX, scaleY);
		return mirroredCopy;
	}

	public final Painter getPainter() {
		if (painter == null) {
			// Canvas needs a mutable bitmap, such as the one createBlank makes; the painter is
			// kept until releasePainter.
			Canvas canvas = new Canvas(bitmap);
			painter = new Painter();
			painter.setCanvas(canvas);
		}
		return painter;
	}

	public final void releasePainter() {
		painter = null;
	}

	public final int getHeight() {
		return bitmap.getHeight();
	}

	public final int getWidth() {
		return bitmap.getWidth();
	}

	public final int getScaledWidth() {
		// Truncates: width 101 at scale 1.5 gives 151.
		return (int) (bitmap.getWidth() * scaleX);
	}

	public final int getScaledHeight() {
		return (int) (bitmap.getHeight() * scaleY);
	}

	public final Bitmap getBitmap() {
		return bitmap;
	}

	public final void recycle() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	public final void setAlpha(float a) {
		alpha = a;
	}

	public final float getAlpha() {
		return alpha;
	}

}
