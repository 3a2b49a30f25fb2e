/*
 * A popup panel that either wraps a ready-made content widget or builds its own title, wrapped
 * message and one or two buttons. The text constructor computes the whole vertical layout once and
 * stores the band positions. renderContent then places the buttons, draws a tiled frame from
 * GameController's imagesA, and draws either the content or the title, message and buttons. Hover
 * and touch are hit-tested against the dialog first and then handed to the content or the buttons.
 * A button press reports its value to the DialogListener and then asks the owning MenuScreen to
 * pop this dialog.
 */
package app.ui;

import com.fenbebex.kingoflands.GameController;
import game.MenuScreen;
import game.TextPaint;
import java.util.Vector;
import libs.audio.MiscUtils;
import libs.framework.Painter;
import libs.framework.Sprite;

public final class Dialog2 extends Widget {

	/**
	 * onButtonClicked receives the pressed button's value, which is 0 for the left button and 1
	 * for the right, as set with setValue(i). onDismiss runs only through fireDismiss.
	 */
	public interface DialogListener {
		public void onButtonClicked(int pos);

		public void onDismiss();
	}

	DialogListener dialogListener;
	/**
	 * Slot 0 holds the left label's button and slot 1 the right label's; a null label leaves its
	 * slot null.
	 */
	TextView2 buttons[] = new TextView2[2];
	TextPaint titleFont;
	TextPaint bodyFont;
	int selectedIndex;
	int titleHeight;
	int padding;
	int gap;
	int border;
	int contentHeight;
	int messageTop;
	int textTop;
	Vector<String> lines;
	MenuScreen owner;
	Widget content;
	String message;

	/**
	 * The dialog takes the wrapped widget's size and puts it at its own origin. Later render,
	 * hover and touch calls are passed to that widget.
	 */
	public Dialog2(Widget content, MenuScreen owner) {
		super(null);
		selectedIndex = 0;
		this.owner = owner;
		this.content = content;
		content.parent = this;
		content.setOffset(0, 0);
		this.setSize(content.getWidth(), content.getHeight());
	}

	public Dialog2(MenuScreen owner, String message, String text,
			String buttonLeft, String buttonRight) {
		super(null);
		selectedIndex = 0;
		this.owner = owner;
		Sprite buttonTemplate = GameController.getInstance()
				.getImage("button0.png").copy();
		buttonTemplate.setScale(1.0F, 1.0F);
		Sprite buttonTemplatePressed = GameController.getInstance()
				.getImage("button1.png").copy();
		buttonTemplatePressed.setScale(1.0F, 1.0F);
		String labels[] = { buttonLeft, buttonRight };
		for (int i = 0; i < labels.length; i++) {
			if (labels[i] != null) {
				// Every button press closes the dialog: the listener is told the button's value
				// first, then the dialog is popped from the owner.
				TextView2 b = new TextView2(new Widget.WidgetListener() {
					@Override
					public final void onPressed(Widget widget) {
						if (dialogListener != null) {
							dialogListener.onButtonClicked(widget.getValue());
						}
						owner.popPopup(Dialog2.this);
					}
				}, labels[i], buttonTemplate, buttonTemplatePressed);
				b.setValue(i);
				b.font = GameController.getInstance().currentFont;

				buttons[i] = b;
			}
		}
		titleFont = GameController.getInstance().titleFont;
		bodyFont = GameController.getInstance().brownFont;
		int h = GameController.toPixels(36F);
		titleHeight = GameController.toPixels(26F);
		// The width is half the scene, clamped to 200..320 units. If toPixels returned its
		// argument, a 1000-wide scene would give 500, clamped down to 320.
		int w = owner.getSceneWidth() / 2;
		if (w > GameController.toPixels(320F)) {
			w = GameController.toPixels(320F);
		}
		if (w < GameController.toPixels(200F)) {
			w = GameController.toPixels(200F);
		}
		padding = GameController.getInstance().imagesA[3].getScaledWidth();
		gap = GameController.toPixels(20F);
		border = GameController.toPixels(1F);
		// The message wraps inside the width left after the padding and border on both sides.
		Vector<String> lines2 = bodyFont.wrap(text, w - (padding + border) * 2);
		int messageHeight = lines2.size() * bodyFont.getLineHeight();
		// The bands stack from the top. With padding 10, title 26, gap 20, 3 body lines of 15 and
		// a 36 button row, the values are textTop 5, messageTop 51, contentHeight 116 (the top of
		// the button row) and height 162.
		int y = padding / 2;
		textTop = y;
		y += titleHeight;
		messageTop = y += gap;
		y += messageHeight;
		y += gap;
		contentHeight = y;
		y += h;
		y += padding;
		width = w;
		height = y;
		lines = lines2;
		this.message = message;
		// With a single button, buttonLeft must be non-null. The button gets the inner width,
		// capped at 140 units.
		if (buttonRight == null) {
			w = width - (padding + border) * 2;
			if (w > GameController.toPixels(140F)) {
				w = GameController.toPixels(140F);
			}
			buttons[0].setSize(w, h);
			buttons[0].fitToSize();
			buttons[0].color = -10532537;
			buttons[0].parent = this;
		} else {
			// Two buttons split the width left after both paddings and a 6-unit gap. Each is
			// capped at 140 units.
			w = (width - padding * 2 - GameController.toPixels(6F)) / 2;
			if (w > GameController.toPixels(140F)) {
				w = GameController.toPixels(140F);
			}
			buttons[0].setSize(w, h);
			buttons[0].fitToSize();
			buttons[0].parent = this;
			buttons[0].color = -10532537;
			buttons[1].setSize(w, h);
			buttons[1].color = -10532537;
			buttons[1].parent = this;
		}
	}

	public final void setListener(DialogListener listener) {
		dialogListener = listener;
	}

	public final void fireDismiss() {
		if (dialogListener != null) {
			dialogListener.onDismiss();
		}
	}

	@Override
	public final void renderContent(Painter painter) {
		GameController gameController = GameController.getInstance();
		// super.render saves the painter state and narrows the clip. The restoreState at the end
		// of either branch below pairs with that save.
		super.render(painter);
		// Button offsets are recomputed every frame, relative to the dialog, with their tops on
		// the contentHeight row. A lone button is centred.
		if (buttons[0] != null || buttons[1] != null) {
			if (buttons[1] == null) {
				buttons[0].setOffset(((this.getWidth() - buttons[0].getWidth()) / 2),
						contentHeight);
			} else {
				buttons[0].setOffset(padding, contentHeight);
				buttons[1].setOffset(this.getWidth() - padding - buttons[0].getWidth(),
						contentHeight);
			}
		}

		Sprite im[] = gameController.imagesA;
		int x = this.offsetX;
		int y = this.offsetY;
		int padding = this.padding;
		int w = im[3].getScaledWidth();
		int h = im[3].getScaledWidth();
		int x0 = x + w;
		int y0 = y + h;
		painter.setColor(-2244699);
		painter.setClipRect(x, y, this.width,
				height);
		// The background is inset by half a corner tile on each side so it stays under the frame
		// tiles.
		painter.fillRect((float) (x + w / 2), (float) (y + h / 2),
				(float) (this.width - w), (float) (height - h));
		// top and bottom
		if (im[1] != null) {
			int imgw = im[2].getScaledWidth();
			im[4].getScaledHeight();
			// Top and bottom tiles step by im[2]'s width between the corners, and the last tile is
			// clipped to what remains. A 100 span with 30-wide tiles draws 30, 30, 30 and then 10.
			while (x0 <= (x + this.width) - w) {
				int border;
				if (x0 + imgw > (x + this.width)
						- w) {
					border = (x + this.width) - w - x0;
				} else {
					border = imgw;
				}

				// top border
				painter.drawBitmapClipped(im[1],
						x0, y, border, im[1].getScaledHeight(), 0.0F);

				// bottom border
				painter.drawBitmapClipped(im[2],
						x0,
						(y + height) - h, border,
						im[2].getScaledHeight(), 0.0F);
				x0 += imgw;
			}
		}
		// left and right
		if (im[3] != null) {
			int imgh = im[4].getScaledHeight();
			im[2].getScaledWidth();
			while (y0 < (y + height) - h) {
				painter.drawBitmapAligned(im[4], x, y0,
						0);
				painter.drawBitmapAligned(im[3],
						x + this.width, y0,
						24);
				y0 += imgh;
			}
		}
		// Frames 0 to 3 of im[0] are the four corners: top-left, top-right, bottom-left and
		// bottom-right.
		GameController.drawImage(painter, x, y, im[0], 0,
				4);
		GameController.drawImage(painter, (x + this.width) - w, y,
				im[0], 1, 4);
		GameController.drawImage(painter, x, (y + height) - h,
				im[0], 2, 4);
		GameController.drawImage(painter, (x + this.width) - w,
				(y + height) - h, im[0], 3, 4);
		if (content != null) {
			content.setOffset(marginLeft, marginTop);
			content.renderContent(painter);
			painter.restoreState();
		} else {
			titleFont.setColor(-1);
			// Anchor 3 sets bits 1 and 2 in TextPaint.drawText, so the title is centred both ways
			// on the middle of the title band.
			titleFont.drawText(painter, message,
					this.offsetX
							+ this.getWidth()
							/ 2,
					this.offsetY + textTop + titleHeight
							/ 2, 3);
			painter.setColor(-8355712);

			// divider line
			painter.drawHLine(x + padding, y + textTop
							+ titleHeight, this.width - padding
							* 2);
			bodyFont.drawLines(painter, lines,
					this.offsetX + this.getWidth()
							/ 2,
					this.offsetY + messageTop, selectedIndex, 1);

			buttons[0].renderContent(painter);
			if (buttons[1] != null) {
				buttons[1].renderContent(painter);
			}
			painter.restoreState();
		}
	}

	@Override
	public final boolean handleHover(int x, int y) {
		boolean hovered2 = super.handleHover(x, y);
		if (hovered2) {
			if (content != null) {
				hovered2 = content.handleHover(x, y);
			} else {
				buttons[0].handleHover(x, y);
				if (buttons[1] != null) {
					buttons[1].handleHover(x, y);
				}
			}
		} else {
			hovered2 = false;
		}
		return hovered2;
	}

	@Override
	public final boolean isHovered(int x, int y) {
		boolean hovered2 = MiscUtils.pointInRect(x, y, offsetX, offsetY, width,
				height);
		if (hovered2) {
			if (content != null) {
				hovered2 = content.isHovered(x, y);
			} else {
				hovered2 = true;
			}
		}
		return hovered2;
	}

	@Override
	public final boolean handleTouch(int x, int y) {
		boolean touched = super.handleTouch(x, y);
		if (touched) {
			if (content != null) {
				touched = content.handleTouch(x, y);
			} else {
				buttons[0].handleTouch(x, y);
				if (buttons[1] != null) {
					buttons[1].handleTouch(x, y);
				}
			}
		} else {
			touched = false;
		}
		return touched;
	}
}
