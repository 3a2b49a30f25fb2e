/*
 * Boots the game under Robolectric through GameDriver and checks two things. After two seconds of
 * play the game shows scene 1, and starting the first tutorial opens scene 2: a GameScreen where
 * each unit sits on the board at its own position and units from exactly two sides are present.
 * Separately, getString, given a hand-built string table, cuts each string between consecutive
 * offsets and runs the last one to the end of the data. The second test writes into the
 * GameController singleton, so it clears stringCache afterwards.
 */
package com.fenbebex.kingoflands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import game.GameScreen;
import game.Point;
import game.TileMap;
import game.Unit;

import java.util.HashSet;
import java.util.Set;

import libs.framework.DataReader;
import libs.framework.DataWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartUpTest {

	@Test
	public void menuMapLeadsToTheFirstTutorialWithBothSidesOnTheBoard() {
		GameDriver g = new GameDriver();
		g.advance(2000);
		assertEquals(1, g.scene().getId());
		// the campaign map: the sea and the region Carrone
		assertNotEquals(g.pixel(5, 300), g.pixel(290, 170));

		g.startFirstTutorial();
		assertEquals(2, g.scene().getId());

		GameScreen battle = (GameScreen) g.scene();
		TileMap board = battle.board;
		int size = GameController.tileSize;
		Set<Byte> sides = new HashSet<>();
		Point at = new Point();
		for (Unit unit : battle.units) {
			assertSame(unit, board.unitAtXY(unit.position.x, unit.position.y));
			// the unit's sprite (a ring in its side's colour) stands out from the terrain at its tile's top
			board.tileToScreenInto(unit.position, at);
			// For a 64-pixel tile this compares the point 32 px in and 1 px down with the point 52
			// px in and 32 px down.
			assertNotEquals(g.pixel(at.x + size / 2, at.y + 1), g.pixel(at.x + size / 2 + size * 20 / 64, at.y + size / 2));
			sides.add(unit.team);
		}
		// Both teams must have at least one unit on the board.
		assertEquals(2, sides.size());
	}

	@Test
	public void aStringTableListingFewerThan1044StringsGivesItsLastStringWhole() {
		new GameDriver();
		GameController game = GameController.getInstance();
		// the layout getString reads: a count, the offsets, then the text
		DataWriter w = new DataWriter();
		// A count of 3, then the offsets 0, 2 and 5 into the nine letters.
		w.writeShort(3);
		for (int offset : new int[] {0, 2, 5}) {
			w.writeInt(offset);
		}
		for (byte c : "abcdefghi".getBytes()) {
			w.writeByte(c);
		}
		try {
			game.stringFile = new DataReader(w.toByteArray(), w.size());
			// 14 bytes: the 2-byte count plus three 4-byte offsets, so text byte 0 is 'a'.
			game.stringBase = 2 + 3 * 4;
			game.stringCache = new String[1044];
			game.stringOffsets = new int[1044];
			game.stringOffsets[1] = 2;
			game.stringOffsets[2] = 5;
			// String 1 runs from offset 2 up to offset 5: "cde"; string 2 runs from 5 to the end:
			// "fghi".
			assertEquals("cde", game.getString(1));
			assertEquals("fghi", game.getString(2));
		} finally {
			game.stringCache = null; // the game's own table is read again
		}
	}
}
