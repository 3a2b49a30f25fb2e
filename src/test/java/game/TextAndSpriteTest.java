package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.GameDriver;

import java.io.ByteArrayOutputStream;

import libs.framework.Painter;
import libs.framework.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawing and text classes the menus and the battle board draw with, called directly in a started
 * game where no run reaches the case: animation strips, the team font, list rows and substrings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextAndSpriteTest {

	static final int[] FRAME_COLOURS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};

	Bitmap target = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);

	Painter painter() {
		Painter p = new Painter();
		p.setCanvas(new Canvas(target));
		return p;
	}

	/** How many pixels of the target are not transparent. */
	int ink(int x0, int y0, int x1, int y1) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if (Color.alpha(target.getPixel(x, y)) != 0) {
					n++;
				}
			}
		}
		return n;
	}

	/** A strip of four 16 x 16 frames, each filled with its own colour. */
	static Sprite strip() throws Exception {
		Bitmap b = Bitmap.createBitmap(64, 16, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 16; y++) {
				b.setPixel(x, y, FRAME_COLOURS[x / 16]);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, png);
		return new Sprite(png.toByteArray(), png.size());
	}

	@Test
	public void animationFramesWrapAtTheirCountAndASheetlessOneDrawsNothing() throws Exception {
		new GameDriver();
		Animation anim = new Animation(strip(), 16, 16);
		assertEquals(4, anim.frameCount);
		// a running counter reaching the frame count shows the first frame again
		anim.drawFrame(painter(), 10, 10, 4);
		assertEquals(Color.RED, target.getPixel(18, 18));

		target.eraseColor(Color.TRANSPARENT);
		new Animation(null, 16, 16).drawFrame(painter(), 10, 10, 0);
		assertEquals(0, ink(0, 0, 200, 100));
	}

	@Test
	public void teamFontSkipsMissingGlyphsAndKeepsItsImageToItsLineHeight() {
		new GameDriver();
		BitmapFont font = new BitmapFont(GameController.getInstance());
		// The font image is 10 high: 20 doubles it, and a letter has no glyph.
		font.scale(20);
		font.drawText(painter(), "A", 10, 10, 0);
		assertEquals(0, ink(0, 0, 200, 100));

		// scaled again, from 20 to 30: the digits are drawn 30 high, as the line height says
		font.scale(30);
		assertEquals(30, font.getLineHeight());
		font.drawText(painter(), "8", 10, 10, 0);
		assertEquals(0, ink(0, 0, 200, 10));
		assertTrue(ink(0, 36, 200, 40) > 0);
		assertEquals(0, ink(0, 40, 200, 100));
	}

	@Test
	public void rowHeightDropsWhenTrackedContentIsReleased() {
		new GameDriver();
		GameController game = GameController.getInstance();
		TextItem row = new TextItem(game.brownFont, game.darkFont, game.plainFont);
		int empty = row.getHeight();
		row.addItemAt(new Animation(Sprite.createBlank(), 64, 223), 0, true);
		assertTrue(row.getHeight() > empty);
		row.releaseAll();
		assertEquals(empty, row.getHeight());
	}

	@Test
	public void substringDrawsFromItsStartToItsLastCharacter() {
		new GameDriver();
		TextPaint font = GameController.getInstance().titleFont;
		// "North Keep" split at its space, as the battle's versus banner does
		font.drawSubstring(painter(), "North Keep", 100, 10, 6, 9);
		Bitmap drawn = target.copy(Bitmap.Config.ARGB_8888, false);
		target.eraseColor(Color.TRANSPARENT);
		font.drawText(painter(), "Keep", 100, 10, 17);
		assertTrue(ink(0, 0, 200, 100) > 20);
		assertTrue(drawn.sameAs(target));
	}
}
