package com.fenbebex.kingoflands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.FormationPlanner;
import game.GameScreen;
import game.Unit;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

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
public class UnitTest {

	@Test
	public void theUnitTableIsReadAsTheReadableTableSaysAndTheBattleGivesItsStats() throws Exception {
		GameDriver g = new GameDriver(); // the map screen's start reads the unit table from ros.dat
		List<String> names = new ArrayList<>();
		int kind = 0;
		for (String line : Files.readAllLines(new File("tools/data/units.txt").toPath())) {
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// name, moves, movement class, armour, two attacks, two abilities, power, strength, cost, six upgrades
			String[] words = line.trim().split("\\s+");
			int[] table = Arrays.stream(words, words.length - 16, words.length).mapToInt(Integer::parseInt).toArray();
			Unit u = GameController.getInstance().commanders.elementAt(kind++);
			byte[] up = u.upgradeTypes;
			assertArrayEquals(u.name, table, new int[] {u.movePoints, u.moveClass, u.armourClass, u.attackTypes[0],
					u.attackTypes[1], u.innateAbilities[0], u.innateAbilities[1], u.attackPower, u.strengthClass, u.cost,
					up[0], up[1], up[2], up[3], up[4], up[5]});
			assertEquals(String.join(" ", Arrays.copyOf(words, words.length - 16)), u.name);
			names.add(u.name);
		}
		assertEquals(GameController.getInstance().commanders.size(), kind);
		assertEquals(kind, new HashSet<>(names).size());

		// the first tutorial's Militia moves 4 and its Archers shoot (attack type 5)
		g.advance(2000);
		g.startFirstTutorial();
		GameScreen battle = (GameScreen) g.scene();
		assertEquals(4, battle.board.unitAtXY(1, 2).moveRange);
		assertEquals(5, battle.board.unitAtXY(2, 3).attackTypes[0]);
	}

	@Test
	public void theSaveRecordGivesBackTheUnitsState() {
		GameDriver g = new GameDriver();
		g.advance(2000);
		g.startFirstTutorial();
		GameScreen battle = (GameScreen) g.scene();
		Unit unit = battle.board.unitAtXY(2, 1);
		unit.health = 100;
		unit.attacked = true;
		unit.savedMorale = 7;
		unit.slowTurns = 3;
		unit.actionPending = true;
		unit.canMove = !unit.canMove;
		DataWriter saved = new DataWriter();
		unit.writeState(saved);

		// read back as GameScreen.loadAutosave does: the unit's kind, place, side, slot, id and
		// whether it stands in play, then a unit made from them reads its own state
		DataReader r = new DataReader(saved.toByteArray(), saved.size());
		short[] head = {r.readShort(), r.readShort(), r.readShort(), r.readShort(), r.readShort(), r.readShort()};
		assertArrayEquals(new short[] {unit.kind, (short) unit.position.x, (short) unit.position.y, unit.colorIndex,
				(short) unit.groupIndex, (short) unit.unitId}, head);
		assertEquals(unit.disabled, r.readBoolean());
		Unit loaded = GameController.getInstance().createCommander(head[0], battle.board, battle.level, head[3], battle,
				new Vector<Unit>());
		loaded.readState(r);
		assertEquals(0, r.available());
		assertEquals(100, loaded.health);

		// written again, the loaded unit's state is the saved one
		DataWriter again = new DataWriter();
		loaded.writeState(again);
		int stateStart = 6 * 2 + 1;
		assertArrayEquals(Arrays.copyOfRange(saved.toByteArray(), stateStart, saved.size()),
				Arrays.copyOfRange(again.toByteArray(), stateStart, again.size()));
	}

	@Test
	public void aFormationMarchingStraightSouthStandsInASouthwardLine() {
		new GameDriver();
		FormationPlanner group = new FormationPlanner(1);
		group.centerSpot.setXY(5, 2);
		group.goalSpot.setXY(5, 8); // six cells straight south
		group.reserveSpot.setXY(5, 5);
		Unit unit = GameController.getInstance().commanders.elementAt(0);
		unit.formationSlot = 2; // the first row's second slot: beside the lead, on its row
		assertTrue(group.spotFor(unit).equalsXY(6, 5));
	}
}
