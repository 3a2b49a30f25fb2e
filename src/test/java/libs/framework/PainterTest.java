/*
 * Creates a GameDriver and then draws with Painter on a 20 × 20 bitmap. It checks that, after
 * setGreenColor, both a fill and an outline leave opaque green pixels.
 */
package libs.framework;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.fenbebex.kingoflands.GameDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PainterTest {

	GameDriver g;

	@After
	public void exitGame() {
		// Runs after every test, so each test must assign g first.
		g.app.exitGame();
	}

	@Test
	public void greenFillsAndOutlinesInOpaqueGreen() {
		g = new GameDriver();
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		Painter p = new Painter();
		p.setCanvas(new Canvas(bitmap));
		p.setGreenColor();
		p.fillRect(0, 0, 10, 10);
		// At 12.5 the outline's top edge falls on pixel row 12, which the check at (15, 12) reads.
		p.drawRectOutline(12.5f, 12.5f, 5, 5);
		assertEquals(0xFF00FF00, bitmap.getPixel(5, 5));
		assertEquals(0xFF00FF00, bitmap.getPixel(15, 12));
	}
}
