/*
 * A container that places its children one after another, either in a row or in a column, inside
 * its margins, and sizes itself to fit them. Layout runs when margins are set, or lazily on the
 * first render. Rendering, hover and touch are passed on to the children, whose offsets are
 * relative to this widget.
 */
package app.ui;

import java.util.Vector;
import libs.framework.Painter;

public class LinearLayout2 extends Widget {

	protected boolean laidOut = false;
	Vector<Widget> children = new Vector<Widget>();
	int orientation;
	public int spacingX;
	public int spacingY;

	/**
	 * i is the orientation: 1 lays children out left to right, 2 top to bottom. Any other value
	 * places nothing and leaves the size unchanged.
	 */
	public LinearLayout2(int i) {
		super(null);
		orientation = i;
		spacingX = 0;
		spacingY = 0;
	}

	@Override
	public final void setMargins(int left, int top, int right, int bottom) {
		super.setMargins(left, top, right, bottom);
		// Changing the margins re-runs the layout at once.
		this.layoutChildren();
	}

	/**
	 * Adding a child does not lay it out. Once laidOut is true, a new child is placed only when
	 * setMargins runs again.
	 */
	public final void addChild(Widget b) {
		b.parent = this;
		children.add(b);
	}

	private void layoutChildren() {
		int x = marginLeft;
		int y = marginTop;
		if (orientation == 1) {
			int h = 0;
			for (Widget c : children) {
				c.setOffset(x, y);
				// The spacing follows every child, including the last. With marginLeft 5, spacingX
				// 4 and children 30 and 40 wide, x goes 5, 39, 83, so the width is 83 plus
				// marginRight.
				x += c.getWidth() + spacingX;
				h = c.getHeight();
			}
			// The height comes from the last child's height, not from the tallest child.
			this.setSize(x + marginRight, h + y + marginBottom);
		} else if (orientation == 2) {
			int w = 0;
			for (Widget c : children) {
				c.setOffset(x, y);
				y += spacingY + c.getHeight();
				w = c.getWidth();
			}
			this.setSize(w + x + marginRight, y + marginBottom);
		}
		laidOut = true;
	}

	@Override
	public final void renderContent(Painter painter) {
		super.render(painter);
		if (!laidOut) {
			this.layoutChildren();
		}
		super.renderContent(painter);
		for (Widget c : children) {
			c.renderContent(painter);
		}
		painter.restoreState();
	}

	@Override
	public final boolean handleHover(int x, int y) {
		boolean hovered2 = super.handleHover(x, y);
		if (hovered2) {
			for (Widget c : children) {
				if (c.handleHover(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final boolean handleTouch(int x, int y) {
		boolean touched = super.handleTouch(x, y);
		if (touched) {
			// Children are tried last-added first, and the first child that accepts the touch
			// stops the search.
			for (int i = children.size() - 1; i >= 0; --i) {
				Widget c = children.elementAt(i);
				if (c.handleTouch(x, y)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final boolean isHovered(int x, int y) {
		boolean hovered2 = super.isHovered(x, y);
		if (hovered2) {
			for (Widget c : children) {
				if (c.isHovered(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
