package com.fenbebex.kingoflands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import game.GameScreen;
import game.Point;
import game.TileMap;
import game.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TileMapTest {

	@Test
	public void aPathCrossesTheFordByABridgeAtItsCost() {
		new GameDriver(); // the map screen's start reads the unit and terrain tables from ros.dat
		GameController game = GameController.getInstance();
		TileMap ford = new TileMap(null);
		ford.setTerrain(game.terrain);
		ford.loadMap(5802); // tutorial 3: a river down column 8, bridges on rows 3 and 6 only
		Unit militia = game.commanders.elementAt(0);
		Point from = new Point(1, 4);
		Point to = new Point(14, 4);

		// 13 steps east, one up to a bridge row and one back down, each costing 1
		assertTrue(ford.findPathWith(from, to, militia, false, 15));
		assertEquals(16, militia.pathLength);
		assertEquals(15, ford.pathCost(militia, ford.pathNodes));
		assertTrue(militia.path[0].equalsPoint(from) && militia.path[15].equalsPoint(to));
		for (int i = 1; i < militia.pathLength; i++) {
			assertEquals(1, TileMap.manhattan(militia.path[i - 1], militia.path[i]));
			assertNotEquals("water", 5, ford.tileTypeAt(militia.path[i]));
		}
		assertFalse(ford.findPathWith(from, to, militia, false, 14));
	}

	@Test
	public void aPathLongerThanTheSearchHoldsIsRefused() {
		new GameDriver();
		GameController game = GameController.getInstance();
		TileMap strip = new TileMap(null);
		strip.setTerrain(game.terrain);
		strip.setMapSize(60, 1); // one row of grass
		Unit militia = game.commanders.elementAt(0);
		Point from = new Point(0, 0);

		// the search's 50 path points hold the start, 48 steps and the end mark
		assertTrue(strip.findPath(from, new Point(48, 0), militia));
		assertEquals(49, militia.pathLength);
		assertFalse(strip.findPath(from, new Point(49, 0), militia));
		assertEquals(0, militia.pathLength);
	}

	@Test
	public void aTappedUnitsReachIsMarkedAndItIsFoundWhereItMoves() {
		GameDriver g = new GameDriver();
		g.advance(2000);
		g.startFirstTutorial();
		TileMap board = ((GameScreen) g.scene()).board;
		Unit militia = board.unitAtXY(1, 2); // 4 moves; the forest at (4, 2) costs 2

		g.tapCell(1, 2);
		g.tap(400, 240); // closes the one-time hint on moving
		// (4, 3) costs 4 and is marked; (5, 2), as near, costs 5 through or around the forest
		assertNotEquals(topOf(g, board, 4, 3), topOf(g, board, 5, 2));
		assertEquals(topOf(g, board, 9, 8), topOf(g, board, 5, 2));

		g.tapCell(4, 3); // shows the path
		g.tapCell(4, 3); // goes
		for (int i = 0; i < 50 && militia.state != 0; i++) {
			g.advance(200);
		}
		assertSame(militia, board.unitAtXY(4, 3));
		assertTrue(militia.position.equalsXY(4, 3));
		assertNull(board.unitAtXY(1, 2));
	}

	private static int topOf(GameDriver g, TileMap board, int x, int y) {
		Point at = new Point();
		board.tileToScreenInto(new Point(x, y), at);
		return g.pixel(at.x + GameController.tileSize / 2, at.y + 2);
	}
}
