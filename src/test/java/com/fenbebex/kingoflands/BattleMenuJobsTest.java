package com.fenbebex.kingoflands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.GameScreen;
import game.ScrollList;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The battle menu and the back key in the first tutorial, driven by taps and back presses.
 * Tap positions are in the game's 800 x 480 pixels, read off the start command's shots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleMenuJobsTest {

	// the bottom-left corner opens the battle menu; its rows, then the first rows of its lists
	static final int[] CORNER = {20, 460}, OBJECTIVE = {400, 207}, ARMY = {400, 250}, HELP = {400, 294}, QUIT = {400, 338};

	static GameDriver firstTutorial() {
		GameDriver g = new GameDriver();
		g.advance(2000);
		g.startFirstTutorial();
		return g;
	}

	static void tap(GameDriver g, int[] at) {
		g.tap(at[0], at[1]);
	}

	static ScrollList panel(GameDriver g) {
		return ((GameScreen) g.scene()).currentItem;
	}

	static int type(GameDriver g) {
		return panel(g) == null ? -1 : panel(g).getType();
	}

	/** The text of one row of the open panel. */
	static String row(GameDriver g, int index) {
		String s = "";
		for (Vector<String> line : panel(g).getItem(index).lines) {
			for (String word : line) {
				s += word;
			}
		}
		return s;
	}

	@Test
	public void battleMenuShowsHelpTopicsTheArmyAndTheObjectiveAndAsksBeforeRetreating() {
		GameDriver g = firstTutorial();
		tap(g, CORNER);
		assertEquals(9, type(g));

		tap(g, HELP);
		assertEquals(11, type(g));
		assertTrue(row(g, 1).startsWith("King"));
		g.tap(400, 114); // King
		assertEquals(15, type(g));
		assertTrue(row(g, 0).startsWith("King: Your king leads the army."));
		g.back();
		g.back();

		tap(g, OBJECTIVE);
		assertEquals(31, type(g));
		assertTrue(row(g, 0).startsWith("Move and attack with your units"));
		g.back();

		tap(g, ARMY);
		assertEquals(12, type(g));
		assertTrue(row(g, 0).startsWith("Militia2/3")); // two own, three of the bandits
		g.tap(400, 150);
		assertEquals(13, type(g));
		assertTrue(row(g, 0).startsWith("Militia"));
		assertTrue(row(g, 1).startsWith("Deployment Cost"));
		g.back();
		g.back();

		tap(g, QUIT);
		assertEquals(6, type(g));
		g.tap(400, 200); // the question itself is no choice
		assertEquals(6, type(g));
		g.tap(400, 301); // Keep Playing
		assertNull(panel(g));
		assertEquals(2, g.scene().getId());
	}

	@Test
	public void backClosesOnePanelAtATimeThenAsksAndLeavingReturnsToTheMap() {
		GameDriver g = firstTutorial();
		tap(g, CORNER);
		tap(g, ARMY);
		g.tap(400, 150); // Militia
		assertEquals(13, type(g));
		g.back();
		assertEquals(12, type(g));
		g.back();
		assertEquals(9, type(g));
		g.back();
		assertNull(panel(g));

		g.back(); // with nothing open, back asks through the battle menu
		assertEquals(9, type(g));
		tap(g, QUIT);
		g.tap(400, 258); // Return to the map
		assertEquals(1, g.scene().getId());
	}
}
