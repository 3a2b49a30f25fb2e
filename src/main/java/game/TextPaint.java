/*
 * Adapts an Android Paint to the TextWrapper font interface. It builds the paint from a size and
 * weight, or from a font asset, with the size passed through toPixels. It measures strings by
 * their tight glyph bounds and draws text on the Painter's canvas, using anchor bits to position
 * it.
 */
package game;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import libs.framework.Painter;
import libs.text.TextWrapper;

public final class TextPaint extends TextWrapper {

	Paint paint;
	float defaultTextSize = 12F;
	Rect textBounds = new Rect();
	char charBuffer[] = new char[20];

	public TextPaint(int color, float size, boolean bold) {
		paint = new Paint();
		// The size is truncated to an int before toPixels, so 12.7 is treated as 12.
		float f = (int) size;
		f = GameController.toPixels(f);
		paint.setTextSize(f);
		if (bold) {
			paint.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			paint.setTypeface(Typeface.DEFAULT);
		}
		paint.setColor(color);
	}

	private TextPaint(Paint paint) {
		this.paint = paint;
	}

	/**
	 * Builds a new paint with this paint's typeface, but with its own colour and a dip size
	 * converted by MainApplication.dipToPx. This paint is left unchanged.
	 */
	public final TextPaint createPaint(int color, float sizeDp) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);
		p.setTypeface(paint.getTypeface());
		p.setTextSize(MainApplication.dipToPx(sizeDp));
		p.setColor(color);
		return new TextPaint(p);
	}

	public TextPaint(String font, float size) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		Typeface tf = Typeface.createFromAsset(MainApplication
				.getInstance().getAssets(), font);
		paint.setTypeface(tf);
		float f = (int) size;
		f = GameController.toPixels(f);
		paint.setTextSize(f);
		paint.setColor(0xE0ffffff);
	}

	public final void setColor(int color) {
		paint.setColor(color);
	}

	public final void condense() {
		paint.setTextScaleX(0.75F);
	}

	/**
	 * The line height is the text size plus a quarter of it, truncated. A size of 20 gives 25, and
	 * 13 gives 16.
	 */
	public final int getTextHeight() {
		int i = (int) paint.getTextSize();
		int j = (int) (i / 4F);
		return i + j;
	}

	/**
	 * The width is that of the tight bounds of the drawn glyphs, so it can differ from the advance
	 * width.
	 */
	public final int measureText(String s) {
		paint.getTextBounds(s, 0, s.length(), textBounds);
		return textBounds.right - textBounds.left;
	}

	public final void drawText(Painter painter, String s, float x, float y) {
		drawText(painter, s, x, y, 0);
	}

	@Override
	public final void drawText(Painter painter, String s, float x, float y,
							   int anchor) {
		if (s.length() == 0) {
			return;
		}
		int textHeight = getTextHeight();
		float xPos;
		float yPos;
		// Bit 1 centres horizontally and bit 8 right-aligns. Bit 2 centres vertically and bit 0x20
		// bottom-aligns. With no bits set, x and y are the left and top.
		if (anchor != 0) {
			if ((anchor & 1) != 0) {
				xPos = x - measureText(s) / 2;
			} else if ((anchor & 8) != 0) {
				xPos = x - measureText(s);
			} else {
				xPos = x;
			}
			if ((anchor & 2) != 0) {
				yPos = y - textHeight / 2;
			} else if ((anchor & 0x20) != 0) {
				yPos = y - textHeight;
			} else {
				yPos = y;
			}
		} else {
			xPos = x;
			yPos = y;
		}
		painter.saveState();
		painter.applyClip();
		Canvas canvas = painter.getCanvas();
		paint.getTextBounds(s, 0, s.length(), textBounds);
		// textBounds.top is negative above the baseline, so subtracting it puts the top of the
		// glyphs at yPos. With top -14 and yPos 100, the baseline is 114.
		canvas.drawText(s, xPos, yPos - textBounds.top, paint);
		painter.restoreState();
	}

	public final void drawSubstring(Painter painter, String s, int x, int y,
			int start, int end) {
		// end is inclusive: start 2 and end 4 draw three characters. Anchor 17 includes bit 1, so
		// the text is centred on x, with y as its top.
		int length = end - start + 1;
		if (length <= 0) {
			return;
		} else {
			drawText(painter, s.substring(start, end + 1), x, y, 17);
			return;
		}
	}

	@Override
	public final int measureWidth(String str) {
		return measureText(str);
	}

	@Override
	public final int getLineHeight() {
		return getTextHeight();
	}

	@Override
	public final Paint getPaint() {
		return paint;
	}
}
