package libs.framework;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.graphics.Region;

import com.fenbebex.kingoflands.GameController;
import libs.text.TextWrapper;

/**
 * 
 * Abstracts the painting facilities of Android
 *
 */

public final class Painter {

	/**
	 * Scratch objects reused by every draw call, so nothing read from them outlives the next call
	 * on this Painter.
	 */
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();
	private Canvas canvas = null;
	IntRect origin = new IntRect(0, 0);
	/**
	 * Shared by drawTextAligned as both the measured size and the final text position; its
	 * constructor values are always overwritten there.
	 */
	IntRect textOffset = new IntRect(10, 10);

	Matrix matrix = new Matrix();
	Rect tmpRect = new Rect();
	public float offsetX;
	public float offsetY;
	public float width;
	public float height;
	Rect bounds;
	DashPathEffect pathEffect = new DashPathEffect(new float[] { 1, 1 }, 1);
	float rotation;
	int pivotX;
	int pivotY;
	Paint shapePaint = new Paint();
	Paint plainPaint = new Paint();
	Paint bitmapPaint = new Paint();
	Paint paint;
	int color;

	final class IntRect {
		int x = 0;
		int y = 0;
		int width;
		int height;

		IntRect(int w, int h) {
			width = w;
			height = h;
		}
	}

	/**
	 * The viewport starts at offset 0,0 and covers the full game screen, whatever canvas is set
	 * later.
	 */
	public Painter() {
		bitmapPaint.setAntiAlias(true);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		paint = bitmapPaint;
		width = GameController.screenWidth;
		height = GameController.screenHeight;
	}

	public final void useDefaultPaint() {
		this.paint = bitmapPaint;
	}

	public final void usePlainPaint() {
		this.paint = plainPaint;
	}

	public final void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public final Canvas getCanvas() {
		return canvas;
	}

	/**
	 * An angle of 0 turns rotation off but keeps the old pivot. Only drawBitmapAligned applies the
	 * rotation.
	 */
	public final void setRotation(int angle, int centerX, int centerY) {
		if (angle == 0) {
			rotation = 0;
		} else {
			rotation = angle;
			pivotX = centerX;
			pivotY = centerY;
		}
	}

	/**
	 * Draws bitmap aligned equivalent to drawImage(Image img, int x, int y, int
	 * anchor) im MIDP2 API but respecting Sprites scaling values and alpha
	 * channel
	 * 
	 */
	public final void drawBitmapAligned(Sprite sprite, float x, float y,
			int anchor) {
		// Anchor bits: 1 centres and 8 right-aligns horizontally, 2 centres and 0x20 bottom-aligns
		// vertically. For example, x 100, scaled width 40 and anchor 1 give a left edge of 80.
		float dx = sprite.getScaledWidth(); // getting scaled width for
											// convenience
		float dy;
		// now apply correction according to alignment
		if ((anchor & 1) > 0) {
			x = x - dx / 2;
		}
		if ((anchor & 8) > 0) {
			x = x - dx;
		}
		dy = sprite.getScaledHeight(); // getting scaled height for
										// convenience

		if ((anchor & 2) > 0) {
			y = y - dy / 2;
		}
		if ((anchor & 0x20) > 0) {
			y = y - dy;
		}

		float alpha = sprite.getAlpha();
		boolean needsRestoring = false;
		if (alpha != 1.0f) {
			// The paint is shared, so it is set back to 255 afterwards, not to its earlier alpha.
			paint.setAlpha((int) (alpha * 255.0f));
			needsRestoring = true;
		}

		Bitmap bitmap = sprite.getBitmap();
		bitmap.prepareToDraw();
		Matrix matrix = this.matrix;
		matrix.reset();

		if (sprite.mirrored) {
			// A negative X scale flips the bitmap about x 0. Adding the scaled width moves it back
			// so it still spans x to x plus the width.
			matrix.setScale(-sprite.getScaleX(), sprite.getScaleY());
			matrix.postTranslate(x + sprite.getScaledWidth(), y);
		} else {
			matrix.setScale(sprite.getScaleX(), sprite.getScaleY());
			matrix.postTranslate(x, y);
		}

		if (rotation != 0) {
			// Rotation comes after the translation, so the pivot is in canvas coordinates, not
			// bitmap coordinates.
			matrix.postRotate(rotation, pivotX, pivotY);
		}

		// The save comes before any clip so that the restore below undoes both clips.
		saveState();
		applyClip();

		canvas.drawBitmap(bitmap, matrix, paint);

		canvas.restore();

		if (needsRestoring) {
			paint.setAlpha(255);
		}
	}

	/**
	 * sx shifts the bitmap left, so the column at sx lands at nx. Only the nw by nh window at nx,
	 * ny is drawn, inside the current clip and the viewport.
	 */
	public final void drawBitmapClipped(Sprite sprite, float nx, float ny,
			float nw, float nh, float sx) {
		saveState();
		float alpha = sprite.getAlpha();
		boolean needsRestoring = false;
		if (alpha != 1.0f) {
			paint.setAlpha((int) (alpha * 255.0f));
			needsRestoring = true;
		}

		Matrix matrix = this.matrix;
		matrix.reset();
		if (sprite.mirrored) {
			matrix.setScale(-sprite.getScaleX(), sprite.getScaleY());
			matrix.postTranslate(sprite.getScaledWidth() + nx - sx, ny);
		} else {
			matrix.setScale(sprite.getScaleX(), sprite.getScaleY());
			matrix.postTranslate(nx - sx, ny);
		}

		canvas.clipRect(nx, ny, nx + nw, ny + nh, Region.Op.INTERSECT);
		applyClip();

		canvas.drawBitmap(sprite.getBitmap(), matrix, paint);

		if (needsRestoring) {
			paint.setAlpha(255);
		}
		canvas.restore();
	}

	public final void drawBitmapClipReplace(Sprite sprite, float nx, float ny,
			float nw, float nh, float sx) {
		saveState();
		boolean needsRestoring;
		float alpha = sprite.getAlpha();
		needsRestoring = false;
		if (alpha != 1.0f) {
			// This always uses bitmapPaint, whatever paint is selected.
			bitmapPaint.setAlpha((int) (alpha * 255.0f));
			needsRestoring = true;
		}

		Matrix matrix = this.matrix;
		matrix.reset();
		if (sprite.mirrored) {
			matrix.setScale(-sprite.getScaleX(), sprite.getScaleY());
			matrix.postTranslate(sprite.getScaledWidth() + nx
					- sx, ny);
		} else {
			matrix.setScale(sprite.getScaleX(), sprite.getScaleY());
			matrix.postTranslate(nx - sx, ny);
		}

		// REPLACE drops any clip already set on the canvas. applyClip then narrows it back to the
		// viewport.
		canvas.clipRect(nx, ny, nx + nw, ny + nh, Region.Op.REPLACE);
		applyClip();

		canvas.drawBitmap(sprite.getBitmap(), matrix, bitmapPaint);
		if (needsRestoring) {
			bitmapPaint.setAlpha(255);
		}
		canvas.restore();
	}

	public final void drawBitmapMirrored(Sprite sprite, float x, float y,
			float clipw, float cliph, float sx) {
		saveState();
		Matrix matrix = this.matrix;
		matrix.reset();
		matrix.setScale(-sprite.getScaleX(), sprite.getScaleY());
		// This places source columns sx to sx plus clipw, flipped, into the clip. With scaled
		// width 100, sx 20 and clipw 30, clipX is 50 and the translation is x plus 50. The
		// viewport and sprite alpha are not applied.
		float clipX = (sprite.getScaledWidth() - sx) - clipw;
		matrix.postTranslate(sprite.getScaledWidth() - clipX + x, y);
		canvas.clipRect(x, y, x + clipw, y + cliph, Region.Op.REPLACE);
		canvas.drawBitmap(sprite.getBitmap(), matrix, paint);
		canvas.restore();
	}

	public final void drawLineWidth(int x1, int y1, int x2, int y2, float width) {
		// Lines are drawn without anti-aliasing at the given width, which stays on shapePaint.
		shapePaint.setAntiAlias(false);
		setStrokeWidth(width);
		saveState();
		applyClip();
		canvas.drawLine(x1, y1, x2, y2, shapePaint);
		canvas.restore();
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		saveState();
		applyClip();
		shapePaint.setAntiAlias(false);
		setStrokeWidth(1);
		canvas.drawLine(x1, y1, x2, y2, shapePaint);

		canvas.restore();
	}

	public final void drawRectOutline(float x, float y, float width, float height) {
		saveState();
		applyClip();
		// The STROKE style stays set on shapePaint after this call.
		shapePaint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x, y, x + width, y + height, shapePaint);
		canvas.restore();
	}

	public final void fillViewport(int width, int height) {
		fillRect(0, 0, width, height);
	}

	Paint.Style savedStyle;
	PathEffect savedPathEffect;

	public final void fillRect(float x, float y, float width, float height) {
		// The style and path effect are saved so the temporary FILL style does not leak into later
		// outline draws.
		savedStyle = shapePaint.getStyle();
		savedPathEffect = shapePaint.getPathEffect();
		saveState();
		shapePaint.setStyle(Paint.Style.FILL);
		if (height >= 0) {
			canvas.clipRect(x, y, x + width, y + height);
			applyClip();
			canvas.drawRect(x, y, x + width, y + height, shapePaint);
		} else { // negative height: draw with the vertical edges swapped
			// With a negative height the rectangle spans from y plus height up to y.
			canvas.clipRect(x, y + height, x + width, y);
			applyClip();
			canvas.drawRect(x, y + height, x + width, y, shapePaint);
		}
		shapePaint.setStyle(savedStyle);
		shapePaint.setPathEffect(savedPathEffect);
		canvas.restore();
	}

	/**
	 * Replaces the canvas clip with the given rectangle if it has a positive
	 * width and height.
	 */

	public final void setClipRect(float clipX, float clipY, float clipW,
			float clipH) {

		if (clipW <= 0 || clipH <= 0) {
		} else {
			canvas.clipRect(clipX, clipY, clipX + clipW, clipY + clipH,
					Region.Op.REPLACE);
		}
	}

	public final void intersectClipRect(float clipx, float clipy, float width,
			float height) {
		if (width <= 0 || height <= 0) {
			return;
		} else {
			canvas.clipRect(clipx, clipy, clipx + width, clipy + height,
					Region.Op.INTERSECT);
		}
	}

	/**
	 * This returns one shared Rect, overwritten by each call. Fractional viewport values are
	 * truncated.
	 */
	public final Rect getBounds() {
		if (bounds == null) {
			bounds = new Rect();
		}
		bounds.left = (int) offsetX;
		bounds.top = (int) offsetY;
		bounds.right = (int) (offsetX + width);
		bounds.bottom = (int) (offsetY + height);
		return bounds;
	}

	public final void setGreenColor() {
		// Opaque green for strokes and fills, and in the color field, which text drawing uses.
		shapePaint.setARGB(255, 0, 255, 0);
		color = 0xFF00FF00;
	}

	public final void setColor(int argb) {
		// One color serves both strokes and text.
		this.color = argb;
		shapePaint.setColor(color);
	}

	public final void saveState() {
		canvas.save();
	}

	public final void restoreState() {
		canvas.restore();
	}

	private void setStrokeWidth(float w) {
		shapePaint.setStrokeWidth(w);
	}

	public final void drawHLine(int x, int y, int width) {
		this.drawLine(x, y, x + width, y);
	}

	public final void drawText(TextWrapper font, String str, int x, int y) {
		// Align 20 is 0x10 plus 4. Only 0x10 has an effect here, moving the text down by one line
		// height.
		drawTextAligned(font, str, x, y, 20);
	}

	Rect textBounds = new Rect();

	public final void drawTextAligned(TextWrapper font, String text,
			int textX, int textY, int align) {
		saveState();
		applyClip();

		font.getPaint().setColor(color);

		IntRect textRect = textOffset;
		int strWidth = font.measureWidth(text);
		int textHeight = font.getLineHeight();
		textRect.x = textX;
		textRect.y = textY;
		textRect.width = strWidth;
		textRect.height = textHeight;

		if ((align & 1) > 0) {
			textRect.x -= (textRect.width / 2);
		}

		if ((align & 8) > 0) {
			textRect.x -= textRect.width;
		}

		// Vertical bits: 0x10 adds a line height, 2 adds half of it and 0x20 subtracts half of it.
		if ((align & 0x10) > 0) {
			textRect.y += textRect.height;
		}

		if ((align & 2) > 0) {
			textRect.y += textRect.height / 2;
		}

		if ((align & 0x20) > 0) {
			textRect.y -= textRect.height / 2;
		}

		font.getPaint().getTextBounds(text, 0, text.length(), textBounds);
		// textBounds.top is negative for ink above the baseline, so subtracting it puts the top of the
		// ink at the computed y.
		canvas.drawText(text, textOffset.x, textOffset.y - textBounds.top,
				font.getPaint());
		canvas.restore();
	}

	public final void drawTextBox(TextWrapper font, String text, int boxX,
			int boxY, int boxWidth, int boxHeight, int boxStyle) {

		// Sentinel meaning the font paint already had the wanted colour and needs no restoring.
		int originalPaintColor = -111;

		int strWidth = font.measureWidth(text);
		int nx = boxX, ny = boxY, nw = strWidth;

		// Bit 8 right-aligns within the box. Bit 1 then centres from that position. For example,
		// box x 10, box width 200 and text width 80 with bit 1 give nx 70.
		if ((boxStyle & 8) != 0) {
			nx = boxX - nw + boxWidth;
		}

		if ((boxStyle & 1) != 0) {
			nx = nx + (boxWidth - nw) / 2;
		}

		if ((boxStyle & 2) != 0) {
			ny = ny + (boxHeight - font.getLineHeight()) / 2;
		}

		ny += font.getLineHeight() / 5; // just a fudge factor for some
										// epsilon to occupy blank space
										// above the text

		saveState();
		applyClip();

		if (font.getPaint() != null) {
			int textColor = this.color;
			if (font.getPaint().getColor() != textColor) {
				originalPaintColor = font.getPaint().getColor();
			}
			font.getPaint().setColor(textColor);
			font.getPaint().getTextBounds(text, 0, text.length(), textBounds);
			canvas.drawText(text, nx, ny - textBounds.top, font.getPaint());
			if (originalPaintColor != -111)
				font.getPaint().setColor(originalPaintColor);
		}

		canvas.restore();
	}

	public final int getWidth() {
		// This is the canvas size, not the viewport size.
		return canvas.getWidth();
	}

	/**
	 * Returns the <tt>height</tt> of the canvas.
	 * 
	 * @return the canvas height.
	 */

	public final int getHeight() {
		return canvas.getHeight();
	}

	/**
	 * This intersects with the viewport and is undone only by the surrounding canvas.restore.
	 */
	public final void applyClip() {
		canvas.clipRect(this.offsetX, this.offsetY, this.offsetX + this.width,
				this.offsetY + this.height, Region.Op.INTERSECT);
	}

	public final void setViewportInt(int nx, int ny, int width, int height) {
		setViewport(nx, ny, width, height, false);
	}

	public final void setViewport(float nx, float ny, float nw, float nh,
			boolean merge) {

		// make sure the gc didn't go negative x or y coordinates and if it has,
		// translate and
		// shrink the viewport

		if (nx < 0) {
			// A negative origin is trimmed off the size. For example, nx -10 and nw 50 become nx 0
			// and nw 40.
			nw -= -nx;
			nx = 0;
		}
		if (ny < 0) {
			nh -= -ny;
			ny = 0;
		}

		// If either size went negative, both sizes become zero.
		if (nw < 0 || nh < 0) { // if shifting coordinates caused width or
								// height to become negative, use zero values
			nw = 0;
			nh = 0;
		}

		// With merge true the viewport grows to cover both rectangles: GameScreen and Unit add
		// each area that is redrawn this frame to it.
		if (merge) {
			float[] clip1 = new float[] { 0, 0 }; // right, bottom
			float[] clip2 = new float[] { 0, 0 };
			clip1[0] += offsetX + width;
			clip1[1] += offsetY + height;
			clip2[0] = nx + nw;
			clip2[1] = ny + nh;

			// adjust x and y
			if (offsetX > nx) {
				offsetX = nx;
			}
			if (offsetY > ny) {
				offsetY = ny;
			}
			// now that x and y has been adjusted, width and height needs to be
			// adjusted
			if (clip1[0] < clip2[0]) {
				width = clip2[0] - offsetX;
			} else { // width size unaffected
				width = clip1[0] - offsetX;
			}
			if (clip1[1] < clip2[1]) {
				height = clip2[1] - offsetY;
			} else { // height size unaffected
				height = clip1[1] - offsetY;
			}
		} else { // no merge, if merge is false, configure the viewport
					// from scratch
			offsetX = nx;
			offsetY = ny;
			width = nw;
			height = nh;
		}
	}
}
