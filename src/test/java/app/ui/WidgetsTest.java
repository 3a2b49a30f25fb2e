package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.GameDriver;

import libs.framework.Sprite;
import libs.text.TextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The menu widgets on their own, where no run through the game shows them: a running game gives
 * them their fonts and screen metrics.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

	@Test
	public void aScrollPanelShorterThanItsViewportStaysAtTheTopWhenDragged() {
		new GameDriver();
		ScrollPanel panel = new ScrollPanel();
		panel.setSize(200, 300);
		Widget first = new Widget(null);
		first.setSize(200, 40);
		panel.addChild(first);
		Widget second = new Widget(null);
		second.setSize(200, 40);
		panel.addChild(second);

		panel.handleHover(100, 200);
		panel.isHovered(100, 200);
		panel.isHovered(100, 150); // dragged 50 up
		assertEquals(0, first.getOffsetY());
		panel.isHovered(100, 250); // and 100 down
		assertEquals(0, first.getOffsetY());
		assertEquals(40 + panel.spacing, second.getOffsetY());
	}

	@Test
	public void aTextViewPlacesAndSizesItsTextByEachMargin() {
		new GameDriver();
		TextWrapper font = GameController.getInstance().labelFont;
		TextView2 view = new TextView2("MMM", font);
		view.setSize(160, 120);
		view.setMargins(0, 60, 40, 0);
		view.style = 8; // right-aligned in the box within the margins
		Sprite canvas = Sprite.createBlank();
		view.renderContent(canvas.getPainter());
		Bitmap b = canvas.getBitmap();
		int top = 120, right = 0;
		for (int x = 0; x < 160; x++) {
			for (int y = 0; y < 120; y++) {
				if (b.getPixel(x, y) != 0) {
					top = Math.min(top, y);
					right = Math.max(right, x);
				}
			}
		}
		// below the top margin of 60, ending at the right margin's 120 (a pixel or two of edge)
		assertTrue("text from y " + top, top >= 60);
		assertTrue("text to x " + right, right > 110 && right <= 122);

		view.setMargins(1, 2, 30, 4);
		view.resizeToText();
		assertEquals(font.measureWidth("MMM") + 1 + 30, view.getWidth());
		assertEquals(font.getLineHeight() + 2 + 4, view.getHeight());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-hdpi")
	public void theUniformTitleSpansThePanelOnADenseScreen() {
		new GameDriver();
		UniformPanel panel = new UniformPanel();
		Widget title = panel.children.elementAt(0);
		assertEquals(panel.getWidth(), title.getWidth());
		assertEquals(0, title.getOffsetX());
	}
}
