package com.fenbebex.kingoflands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import game.GameScreen;
import game.MenuScreen2;
import game.Unit;

import java.util.ArrayList;
import java.util.List;

import libs.framework.SaveFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * How a battle ends and how a left battle is resumed, played on "Carrone 1: The
 * Bandit Camp": a lone bandit by the camp, two more come back on the enemy's second turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleEndingTest {

	static GameScreen battle(GameDriver g) {
		return (GameScreen) g.scene();
	}

	static int list(GameDriver g) {
		return MenuJobsTest.type(battle(g).currentItem);
	}

	/** From the map screen: Carrone (the first time, its hint closed), then Carrone 1 and Start Mission. */
	static void startCarrone1(GameDriver g, boolean firstTime) {
		g.tap(290, 195);
		if (firstTime) {
			g.tap(400, 240);
		}
		g.tap(370, 286);
		g.tap(400, 160);
		g.advance(2000);
	}

	/** The battle menu from the bottom-left corner. A tap just after the enemy's attacks can go to its last unit, so it is tapped until the menu opens. */
	static void openMenu(GameDriver g) {
		for (int i = 0; i < 3 && list(g) != 9; i++) {
			g.tap(20, 460);
		}
	}

	/** Battle menu, End Turn, confirm; then the enemy's turn plays until the player's (or the battle's end). */
	static void passRound(GameDriver g) {
		openMenu(g);
		g.tap(400, 162);
		g.tap(400, 257);
		for (int i = 0; i < 20 && battle(g).phase == 3 && battle(g).currentPlayer == 0; i++) {
			g.advance(100);
		}
		for (int i = 0; i < 120 && battle(g).phase == 3 && (battle(g).currentPlayer != 0 || battle(g).inputLocked); i++) {
			g.advance(250);
		}
	}

	/** The living units as side@column,row:health. */
	static List<String> field(GameDriver g) {
		List<String> s = new ArrayList<>();
		for (Unit u : battle(g).units) {
			if (!u.dead) {
				s.add(u.team + "@" + u.position.x + "," + u.position.y + ":" + u.health);
			}
		}
		return s;
	}

	/** Lets an attack play out: until no unit is busy, and a second more. */
	static void settle(GameDriver g) {
		for (int i = 0; i < 40 && battle(g).units.stream().anyMatch(u -> u.state != 0); i++) {
			g.advance(250);
		}
		g.advance(1000);
	}

	static String camera(GameDriver g) {
		return battle(g).board.camera.x + "," + battle(g).board.camera.y;
	}

	static long enemies(GameDriver g) {
		return field(g).stream().filter(u -> u.startsWith("1@")).count();
	}

	static boolean autosaved() {
		return SaveFiles.exists(GameController.storageDir, "autosave5400.sav");
	}

	@Test
	public void battleIsLostOrWonAndAWinRecordsTheMissionAndItsRewards() {
		GameDriver g = new GameDriver();
		g.advance(2000);
		startCarrone1(g, true);
		assertEquals(1, enemies(g));

		// an army that never fights: the script brings two more bandits on the enemy's second turn,
		// and the bandits beat the army
		passRound(g);
		passRound(g);
		assertEquals(3, enemies(g));
		for (int i = 0; i < 10 && list(g) != 42; i++) {
			passRound(g);
		}
		assertEquals(42, list(g)); // Defeat!
		assertEquals("5,1", camera(g)); // the loss script shows the bandits' camp
		assertFalse(autosaved());
		g.tap(400, 266); // Return to the map
		assertEquals(1, g.scene().getId());
		assertFalse(GameController.getInstance().progressFlags[0]);

		// again, striking at once: two militia beat the lone bandit
		startCarrone1(g, false);
		assertEquals(-1, list(g)); // nothing saved to resume
		g.tap(132, 79);
		g.tap(400, 245); // the hint on moving
		g.tap(291, 79); // marks the bandit
		g.tap(291, 79); // walks up to it and attacks
		settle(g);
		g.tap(79, 132);
		g.tap(291, 79);
		g.tap(291, 79);
		settle(g);
		assertEquals("2,1", camera(g)); // the win script shows the army's first place
		assertEquals(41, list(g)); // Victory!
		g.back(); // back claims the rewards as well
		assertEquals(32, list(g));
		assertTrue(GameController.getInstance().progressFlags[0]);
		int[] army = MenuJobsTest.savedArmy();
		assertEquals(1, army[6 + 0]); // Militia
		assertEquals(1, army[6 + 3]); // Archers
		assertEquals(1, army[1]); // collectible 1
		g.tap(400, 245); // the victory hint
		g.tap(400, 240);
		assertEquals(1, g.scene().getId());

		// Carrone 2 is open now, Carrone 3 not yet
		g.tap(290, 195);
		MenuScreen2 menu = (MenuScreen2) g.scene();
		assertFalse(menu.currentItem.getItem(2).isLocked());
		assertTrue(menu.currentItem.getItem(3).isLocked());
	}

	@Test
	public void leftBattleIsSavedAndResumedWhereItWas() {
		GameDriver g = new GameDriver();
		g.advance(2000);
		startCarrone1(g, true);
		passRound(g);
		passRound(g);
		List<String> saved = field(g); // the bandits are back, a militia is hurt
		openMenu(g);
		g.tap(400, 337); // Quit
		g.tap(400, 240); // Return to the map
		assertEquals(1, g.scene().getId());
		assertTrue(autosaved());

		startCarrone1(g, false);
		assertEquals(19, list(g)); // A saved battle was found
		g.back(); // not now: back to the map, the battle still saved
		assertEquals(1, g.scene().getId());
		assertTrue(autosaved());

		startCarrone1(g, false);
		g.tap(400, 290); // Continue the saved battle
		assertEquals(saved, field(g));

		openMenu(g);
		g.tap(400, 337);
		g.tap(400, 240);
		startCarrone1(g, false);
		g.tap(400, 245); // Start again
		assertEquals(1, enemies(g));
		assertTrue(field(g).containsAll(List.of("0@2,1:256", "0@1,2:256", "0@2,3:256", "0@1,4:256")));
	}
}
