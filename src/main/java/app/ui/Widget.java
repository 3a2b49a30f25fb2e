/*
 * The base of the UI tree: a rectangle placed relative to its parent, with margins, an optional
 * fill colour, a press listener and an int value plus an Object tag for callers. Absolute
 * positions are found by walking up the parent chain. Hit tests for hover and touch use that
 * absolute rectangle. render opens a clipped painter state that the subclass closes after drawing.
 */
package app.ui;

import libs.audio.MiscUtils;
import libs.framework.Painter;

public class Widget {

	public interface WidgetListener {
		public void onPressed(Widget widget);
	}

	protected WidgetListener listener;
	protected int value;
	protected Object data;
	protected int offsetX;
	protected int offsetY;
	protected int width;
	protected int height;
	protected boolean hovered;
	protected int fillColor;
	protected int marginLeft;
	protected int marginTop;
	protected int marginBottom;
	protected int marginRight;
	public Widget parent;

	public Widget(WidgetListener listener) {
		this.listener = listener;
		offsetX = 0;
		offsetY = 0;
		width = 0;
		height = 0;
		hovered = false;
		// A fillColor of -1 makes drawFill draw nothing, so a new widget is transparent.
		fillColor = -1;
		marginLeft = marginTop = marginBottom = marginRight = 0;
	}

	public final void setValue(int val) {
		value = val;
	}

	public final int getValue() {
		return value;
	}

	public final void setData(Object o) {
		data = o;
	}

	public final Object getData() {
		return data;
	}

	public final void setListener(WidgetListener listener) {
		this.listener = listener;
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	/**
	 * The offsets are summed up the parent chain. A parent at 10 with a child offset of 5 gives
	 * 15.
	 */
	public final int getAbsoluteX() {
		if (parent != null)
			return parent.getAbsoluteX() + offsetX;
		return offsetX;
	}

	public final int getAbsoluteY() {
		if (parent != null)
			return parent.getAbsoluteY() + offsetY;
		return offsetY;
	}

	public final int getWidth() {
		return width;
	}

	public final int getHeight() {
		return height;
	}

	public final void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	public final void setSize(int w, int h) {
		width = w;
		height = h;
	}

	/**
	 * This saves the painter state, which the caller must close with restoreState after drawing.
	 * Nested widgets can only shrink the clip.
	 */
	public final void render(Painter painter) {
		painter.saveState();
		painter.intersectClipRect(this.getAbsoluteX(), this.getAbsoluteY(),
				width, height);
	}

	public void renderContent(Painter painter) {

		drawFill(painter);
	}

	/**
	 * A hit sets hovered to true, but a miss does not clear it; only handleTouch resets it.
	 */
	public boolean handleHover(int x, int y) {
		boolean hovered2 = false;
		if (MiscUtils.pointInRect(x, y, getAbsoluteX(), getAbsoluteY(),
				width, height)) {
			hovered = true;
			hovered2 = true;
		}
		return hovered2;
	}

	/**
	 * The hover flag is cleared before the hit test. The listener fires only for a point inside
	 * the absolute rectangle.
	 */
	public boolean handleTouch(int x, int y) {
		boolean touched = false;
		hovered = false;
		if (MiscUtils.pointInRect(x, y, getAbsoluteX(), getAbsoluteY(),
				width, height)) {
			if (listener != null) {
				listener.onPressed(this);
			}
			touched = true;
		}

		return touched;
	}

	/**
	 * This is true only if an earlier handleHover set hovered and the point is still inside.
	 */
	public boolean isHovered(int x, int y) {
		boolean hovered2 = false;
		int x2 = this.getAbsoluteX();
		int y2 = this.getAbsoluteY();
		if (hovered) {
			hovered2 = MiscUtils.pointInRect(x, y, x2, y2,
					width, height);
		}
		return hovered2;
	}

	public void setMargins(int left, int top, int right, int bottom) {
		this.marginLeft = left;
		this.marginTop = top;
		this.marginRight = right;
		this.marginBottom = bottom;
	}

	public final void setFillColor(int color) {
		this.fillColor = color;
	}

	/**
	 * Fills the widget's rectangle with fillColor; -1 means nothing is drawn.
	 */
	final public void drawFill(Painter painter) {
		if (fillColor != -1) {
			painter.setColor(fillColor);
			painter.fillRect((float) getAbsoluteX(), (float) getAbsoluteY(), (float) width,
					(float) height);
		}
	}
}
