package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.GameDriver;

import libs.framework.SaveFiles;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * What the battle screen (scene 2) does: deployment, moves, attacks, the command menu's abilities
 * and siege engines, turns, a bonus battle's start and the exit question, each played from the map screen with taps and the back key on the game view (the battle's end,
 * resuming and the battle menu are in BattleEndingTest and BattleMenuJobsTest). The game's own
 * clock is the test's (instrumentedPackages), so every run plays the same battle: the enemy's
 * choices and the damage rolls repeat. Tutorial 1 is the meadow: own units at (2,1), (1,2) and an
 * archer at (2,3), bandits at (12,1), (11,2) and (13,3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", instrumentedPackages = "game.")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleJobsTest {

	/** Rows of Carrone's mission list before its first win: the tutorials, then the campaign. */
	static final int TUTORIAL_1 = 160, TUTORIAL_2 = 191, TUTORIAL_3 = 222;

	GameDriver g;

	@After
	public void exitLeftGame() {
		if (g != null && !g.app.isFinishing()) {
			g.app.exitGame();
		}
	}

	/** From the map screen: the region Carrone, its one-time hint, then the tutorial's row. */
	void start(int row, boolean firstVisit) {
		if (g == null) {
			g = new GameDriver();
			g.advance(1000);
		}
		g.tap(290, 195);
		if (firstVisit) {
			g.tap(400, 240);
		}
		g.tap(345, row);
		g.advance(2000);
		closeHints();
	}

	GameScreen battle() {
		return (GameScreen) g.scene();
	}

	int list() {
		return battle().currentItem == null ? -1 : battle().currentItem.type;
	}

	/** The one-time hints (message box 45) are read and closed with a tap. */
	void closeHints() {
		while (g.scene() instanceof GameScreen && battle().overlayItem != null && battle().overlayItem.type == 45) {
			g.tap(400, 240);
		}
	}

	void tapCell(int x, int y) {
		g.tapCell(x, y);
		closeHints();
	}

	/** Taps entry i of the open list where it was drawn last. */
	void tapEntry(int i) {
		TextItem entry = battle().currentItem.getItem(i);
		g.tap(entry.left + entry.width / 2, entry.top + entry.getHeight() / 2);
		closeHints();
	}

	String text(ScrollList list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getItemCount(); i++) {
			if (list.getItem(i).lines != null) {
				for (java.util.Vector<String> line : list.getItem(i).lines) {
					s.append(String.join("", line)).append(' ');
				}
			}
		}
		return s.toString();
	}

	Unit unitAt(int x, int y) {
		return battle().board.unitAtXY(x, y);
	}

	/**
	 * Lets game time pass until the game waits for the player: the own side's turn with no unit
	 * busy and no list open or due (the enemy's turn and the turn banner over), or a command menu
	 * open.
	 */
	void waitForOwnTurn() {
		for (int i = 0; i < 160 && list() != 17
				&& !(battle().currentPlayer == battle().level.currentId && battle().mode == 21 && list() == -1
						&& battle().hud.getSize() == 0 && battle().aiStep == 0 && battle().selectedUnit == null && idle()); i++) {
			g.advance(250);
		}
		closeHints();
	}

	boolean idle() {
		for (Unit u : battle().units) {
			if (u.state != 0) {
				return false;
			}
		}
		return true;
	}

	void walk(int fromX, int fromY, int toX, int toY) {
		tapCell(fromX, fromY);
		tapCell(toX, toY);
		tapCell(toX, toY);
		waitForOwnTurn();
	}

	/** Tutorial 1's first turn: the own units march right, "Pass" ends the turn, the enemy answers. */
	void firstTurn() {
		start(TUTORIAL_1, true);
		marchAndPass();
		waitForOwnTurn();
	}

	void marchAndPass() {
		walk(2, 1, 6, 1);
		walk(1, 2, 4, 1);
		walk(2, 3, 6, 3);
		g.tap(780, 460);
	}

	/** The turn banner at the start of the player's next turn, then the turn itself. */
	String nextTurnBanner() {
		for (int i = 0; i < 120 && !(list() == 28 && battle().currentPlayer == 0); i++) {
			g.advance(100);
		}
		String banner = text(battle().currentItem);
		waitForOwnTurn();
		return banner;
	}

	/** The battle menu (back), then one of its entries: 0 end turn, 1 objective, 2 army, 3 help, 4 quit. */
	void battleMenu(int entry) {
		g.back();
		assertEquals(9, list());
		tapEntry(entry);
	}

	void leave() {
		battleMenu(4);
		assertEquals(6, list());
		tapEntry(1);
		g.advance(500);
		assertEquals(1, g.scene().getId());
	}


	void holdCell(int x, int y) {
		Point at = new Point();
		battle().board.tileToScreenInto(new Point(x, y), at);
		g.hold(at.x + GameController.tileSize / 2, at.y + GameController.tileSize / 2, 400);
	}

	void tapSlot(int slot) {
		g.tap(UnitSelector.slotsStartX + UnitSelector.slotWidth * slot + UnitSelector.slotWidth / 2,
				UnitSelector.slotsTop + UnitSelector.slotHeight / 2);
		closeHints();
	}

	void place(int slot, int x, int y) {
		tapSlot(slot);
		tapCell(x, y);
		tapCell(x, y);
	}

	@Test
	public void deploymentPlacesMovesAndRemovesUnitsWithinThePointsAndReusesTheSetup() {
		// tutorial 3: 300 points for two Militia (60), two Spearmen (70) and one Pikemen (90)
		start(TUTORIAL_3, true);
		UnitSelector bar = battle().deployBar;
		assertEquals(51, battle().mode);
		assertEquals(300, bar.points);
		tapSlot(0);
		tapCell(5, 2);
		tapCell(5, 2);
		assertNull(unitAt(5, 2));
		tapCell(1, 2);
		tapCell(1, 2);
		tapCell(1, 3);
		tapCell(1, 3);
		place(1, 1, 4);
		place(0, 1, 5);
		assertEquals(20, bar.points);
		assertEquals(5, unitAt(1, 4).kind);
		assertEquals(1, unitAt(1, 5).kind);
		// a Spearman more costs more than the 20 points left
		g.tap(UnitSelector.slotsStartX + UnitSelector.slotWidth / 2, UnitSelector.slotsTop + UnitSelector.slotHeight / 2);
		assertTrue(text(battle().overlayItem).contains("enough"));
		g.tap(400, 240);
		assertEquals(20, bar.points);

		// a tap takes a placed unit back to the bar; a long press picks it up to move it to a free
		// cell, or onto a placed unit, which goes back to the bar
		tapCell(1, 4);
		assertNull(unitAt(1, 4));
		assertEquals(110, bar.points);
		holdCell(1, 2);
		assertEquals(55, battle().mode);
		tapCell(2, 2);
		assertEquals(0, unitAt(2, 2).kind);
		assertNull(unitAt(1, 2));
		holdCell(1, 3);
		tapCell(1, 5);
		assertEquals(0, unitAt(1, 5).kind);
		assertNull(unitAt(1, 3));
		assertEquals(180, bar.points);
		place(1, 1, 4);
		assertEquals(90, bar.points);

		// DONE saves the setup and starts the battle
		g.tap(45, 430);
		g.advance(3000);
		assertEquals(3, battle().phase);
		assertTrue(SaveFiles.exists(GameController.storageDir, "setup58020.sav"));

		// played again: the saved battle is declined, the saved setup taken
		leave();
		start(TUTORIAL_3, false);
		tapEntry(1);
		assertEquals(20, list());
		tapEntry(2);
		g.advance(1000);
		assertEquals(0, unitAt(2, 2).kind);
		assertEquals(0, unitAt(1, 5).kind);
		assertEquals(5, unitAt(1, 4).kind);
		assertEquals(90, battle().deployBar.points);
	}

	@Test
	public void theBarDeploysTheSelectedTypeAtItsOwnCostWhileOthersComeAndGoAndOffersTheLastType() {
		// tutorial 3's bar: Militia (60), Spearmen (70), Pikemen (90). With both Militia placed the
		// Pikemen are second; placed on a Militia's cell, they send it back ahead of them in the bar
		// and are charged their own cost
		start(TUTORIAL_3, true);
		UnitSelector bar = battle().deployBar;
		place(0, 1, 2);
		place(0, 1, 3);
		place(1, 1, 2);
		assertEquals(5, unitAt(1, 2).kind);
		assertEquals(150, bar.points);

		// a Trebuchet in the army, the last of the unit types, has a slot of its own after the others
		bar.addUnit(28, null, null);
		tapCell(1, 2);
		assertEquals(240, bar.points);
		place(3, 1, 4);
		assertEquals(28, unitAt(1, 4).kind);
		assertEquals(80, bar.points);
	}

	@Test
	public void aScriptedAttackOnAUnitNoLongerOnTheFieldIsLeftOutAndPlayGoesOn() {
		// the level scripts name units by their row in the level's unit table; no unit has row 9
		start(TUTORIAL_1, true);
		Unit militia = unitAt(2, 1);
		battle().level.runCommand(new short[] {5, militia.getUnitId(), 9, -1});
		walk(2, 1, 6, 1);
		assertSame(militia, unitAt(6, 1));
	}

	@Test
	public void aTappedUnitMovesToTheCellTappedTwiceAndItsMoveIsUndoneFromItsCommandMenu() {
		start(TUTORIAL_1, true);
		tapCell(2, 1);
		Unit militia = battle().selectedUnit;
		assertEquals(24, battle().mode);
		// a cell out of reach is not taken; the first tap on a reachable one marks it, the second moves
		tapCell(10, 5);
		tapCell(6, 1);
		assertEquals(24, battle().mode);
		assertTrue(militia.position.equalsXY(2, 1));
		tapCell(6, 1);
		waitForOwnTurn();
		assertSame(militia, unitAt(6, 1));
		assertTrue(militia.enabled);

		// next to an enemy after the move the command menu opens; closing it undoes the move
		walk(1, 2, 4, 1);
		walk(2, 3, 6, 3);
		g.tap(780, 460);
		waitForOwnTurn();
		tapCell(6, 1);
		tapCell(7, 1);
		tapCell(7, 1);
		g.advance(2000);
		assertEquals(17, list());
		assertSame(militia, unitAt(7, 1));
		g.back();
		assertSame(militia, unitAt(6, 1));
		assertFalse(militia.enabled);
	}

	@Test
	public void attacksDamageTheEnemyUntilItIsDefeatedAndRemoved() {
		// after the first turn the bandits stand at (8,1), (7,2) and (9,3)
		firstTurn();
		Unit bandit = unitAt(7, 2);
		Unit archer = unitAt(6, 3);
		// a bandit cannot be given orders; the archer's command menu offers its bow, Move and Cancel
		tapCell(7, 2);
		assertEquals(21, battle().mode);
		assertEquals(-1, list());
		tapCell(6, 3);
		assertEquals(17, list());
		assertEquals(3, battle().currentItem.getItemCount());
		assertTrue(text(battle().currentItem).startsWith("Short Bow"));
		tapEntry(1);
		assertEquals(24, battle().mode);
		g.back();
		tapCell(6, 3);
		tapEntry(0);
		assertEquals(28, battle().mode);
		assertTrue(battle().board.camera.equalsPoint(bandit.position));
		// the bandit, hit from two cells away, strikes no blow back
		tapCell(7, 2);
		waitForOwnTurn();
		assertTrue(bandit.health < 256);
		assertEquals(256, archer.health);
		assertTrue(archer.enabled);

		// two militia walk up and strike; the second blow defeats the bandit, who leaves the board
		Unit militia = unitAt(6, 1);
		walk(6, 1, 7, 2);
		assertEquals(1, TileMap.manhattan(militia.position, bandit.position));
		assertTrue(militia.health < 256);
		assertFalse(bandit.dead);
		walk(4, 1, 7, 2);
		assertTrue(bandit.dead);
		assertNull(unitAt(7, 2));
		assertFalse(battle().units.contains(bandit));
		assertEquals(5, battle().units.size());
	}

	@Test
	public void theCommandMenuOffersAUnitsAbilityAndCarriesItOut() {
		// tutorial 2's Swordsmen can stand guard where the ground covers them: on grass the tap
		// starts a move, on the village at (5,4) the command menu opens and offers it
		start(TUTORIAL_2, true);
		Unit swordsmen = unitAt(2, 5);
		tapCell(2, 5);
		assertEquals(24, battle().mode);
		tapCell(5, 4);
		tapCell(5, 4);
		g.advance(2000);
		assertEquals(17, list());
		assertEquals("Stand Guard Cancel ", text(battle().currentItem));
		tapEntry(0);
		assertTrue(swordsmen.captured);
		assertEquals(21, battle().mode);
	}

	@Test
	public void theNextAndPreviousUnitKeysStepThroughOwnUnitsAndEnterSelectsTheOneUnderTheCursor() {
		start(TUTORIAL_1, true);
		assertTrue(battle().board.camera.equalsXY(2, 1));
		g.key(KeyEvent.KEYCODE_3);
		assertTrue(battle().board.camera.equalsXY(1, 2));
		g.key(KeyEvent.KEYCODE_3);
		assertTrue(battle().board.camera.equalsXY(2, 3));
		g.key(KeyEvent.KEYCODE_1);
		assertTrue(battle().board.camera.equalsXY(1, 2));
		g.key(KeyEvent.KEYCODE_ENTER);
		closeHints();
		assertSame(unitAt(1, 2), battle().selectedUnit);
		assertEquals(24, battle().mode);
	}

	@Test
	public void unitsAreCycledTurnsEndAndTheEnemyMovesAndStrikesBetweenRounds() {
		start(TUTORIAL_1, true);
		// the bottom-right corner jumps to each own unit that can still act, then round again
		int[][] own = {{2, 1}, {1, 2}, {2, 3}, {2, 1}};
		for (int[] cell : own) {
			g.tap(780, 460);
			assertTrue(battle().board.camera.equalsXY(cell[0], cell[1]));
		}
		// once every unit has moved, the same corner passes the turn; the bandits march up
		marchAndPass();
		assertTrue(nextTurnBanner().contains("Turns Left: 19"));
		assertNull(unitAt(12, 1));
		assertNotNull(unitAt(8, 1));

		// ended from the battle menu with units still to move, after asking; the bandits strike, and
		// wound or defeat some of the player's units
		battleMenu(0);
		assertEquals(16, list());
		tapEntry(1);
		assertTrue(nextTurnBanner().contains("Turns Left: 18"));
		int strength = 0;
		for (Unit unit : battle().units) {
			strength += unit.colorIndex == 0 ? unit.health : 0;
		}
		assertTrue(strength < 3 * 256);
	}


	/** Rows of Carrone's mission list once its campaign is won. */
	static final int CARRONE_2 = 214, CARRONE_3 = 252, CARRONE_BONUS_1 = 327;

	/** With Carrone's three campaign missions won: the region, its hint, the mission, Start Mission. */
	void startWon(int row) {
		g = new GameDriver();
		g.advance(1000);
		for (int i = 0; i < 3; i++) {
			GameController.getInstance().progressFlags[i] = true;
		}
		g.tap(290, 195);
		g.back();
		g.tap(350, row);
		TextItem start = ((MenuScreen2) g.scene()).currentItem.getItem(0);
		g.tap(start.left + start.width / 2, start.top + start.getHeight() / 2);
		g.advance(2000);
		closeHints();
	}

	/** Moves a unit whose command menu then opens, and closes that menu with its last entry, Cancel. */
	void moveAndKeep(int fromX, int fromY, int toX, int toY) {
		tapCell(fromX, fromY);
		if (list() == 17) {
			tapEntry(1); // Move
		}
		aimAt(toX, toY);
		tapEntry(battle().currentItem.getItemCount() - 1);
	}

	/** A cell tapped twice: the cursor goes there, then the chosen command is carried out on it. */
	void aimAt(int x, int y) {
		tapCell(x, y);
		tapCell(x, y);
		waitForOwnTurn();
	}

	/** Battle menu, End Turn, confirmed; then the enemy's turn up to the player's next one. */
	void endTurn() {
		battleMenu(0);
		tapEntry(1);
		for (int i = 0; i < 400 && !(battle().currentPlayer == 0 && list() == 28); i++) {
			g.advance(250);
		}
		waitForOwnTurn();
	}

	@Test
	public void aBonusBattleStartsWithBothArmiesOnTheField() {
		startWon(CARRONE_BONUS_1);
		int[] sides = new int[2];
		for (Unit unit : battle().units) {
			sides[unit.team]++;
		}
		assertEquals(6, sides[0]);
		assertEquals(7, sides[1]);
	}

	@Test
	public void commandMenuAbilitiesActWithinTheirLimitsAndTheEnemyHealerTendsItsWounded() {
		// Carrone 2: Knights, Healer, Priest and Wizard cross to the river; the bandits come over
		startWon(CARRONE_2);
		walk(2, 1, 6, 2);
		moveAndKeep(1, 4, 5, 4);
		moveAndKeep(2, 3, 5, 3);
		moveAndKeep(1, 2, 4, 2);
		endTurn();
		Unit knights = unitAt(6, 2), priest = unitAt(5, 3), cavalry = unitAt(6, 5);
		Unit enemyHealer = unitAt(9, 4), bandit = unitAt(9, 3);

		// Cast Magic, Flame Wall: a cell two away is refused; four away it strikes the cell and its neighbours
		tapCell(5, 4);
		tapEntry(1);
		assertEquals(36, list());
		tapEntry(0);
		tapCell(6, 5);
		tapCell(6, 5);
		assertEquals(35, battle().mode);
		assertEquals(256, cavalry.health);
		aimAt(9, 4);
		int burnt = enemyHealer.health;
		assertTrue(burnt < 256 && bandit.health < 256);

		// Charge: the Knights ride down their column onto the cavalry three cells away
		tapCell(6, 2);
		assertTrue(text(battle().currentItem).startsWith("Charge"));
		tapEntry(0);
		tapCell(6, 5);
		waitForOwnTurn();
		assertTrue(cavalry.dead);
		assertSame(knights, unitAt(6, 5));
		int wounded = knights.health;
		assertTrue(wounded < 256);

		// First Aid, after the Healer's move: confirmed, then the wounded neighbour is picked
		walk(4, 2, 5, 5);
		assertEquals("First Aid Cancel ", text(battle().currentItem));
		tapEntry(0);
		assertEquals(38, list());
		tapEntry(0);
		assertEquals(31, battle().mode);
		tapCell(6, 5);
		waitForOwnTurn();
		assertTrue(knights.health > wounded);

		// Pray, Healing Prayer: a shield over the Priest's cell
		tapCell(5, 3);
		tapEntry(0);
		assertEquals("Blessing Healing Prayer Divine Shield ", text(battle().currentItem));
		tapEntry(1);
		waitForOwnTurn();
		assertTrue(battle().board.nearAllyZone(priest));

		// Build Works is offered after the Engineers' move; its confirmation list is the full version's
		walk(2, 5, 3, 5);
		assertEquals("Build Works Cancel ", text(battle().currentItem));
		tapEntry(0);
		assertEquals(-1, list());
		tapCell(3, 5);

		// the enemy's healer, burnt by the Flame Wall, tends its wounds in the enemy's turn
		endTurn();
		assertTrue(enemyHealer.health > burnt);
	}

	@Test
	public void siegeEnginesShootWithinTheirLimitsRamAndChangeFormAndTheEnemyEngineShootsBack() {
		// Carrone 3: the engines face the bandits' line by the tower
		startWon(CARRONE_3);
		Unit packed = unitAt(2, 1), ballista = unitAt(1, 2), trebuchet = unitAt(2, 5);
		Unit rammed = unitAt(6, 1), skirmishers = unitAt(6, 2), scouts = unitAt(6, 3), bandit = unitAt(5, 4);
		Unit enemyCatapult = unitAt(7, 5);

		// Bolt Thrower: two cells away is refused; five away it strikes the cell and the cells around it
		tapCell(1, 2);
		assertEquals("Bolt Thrower Reassemble Move Cancel ", text(battle().currentItem));
		tapEntry(0);
		tapCell(3, 2);
		tapCell(3, 2);
		assertEquals(36, battle().mode);
		aimAt(6, 2);
		assertTrue(skirmishers.health < 256 && rammed.health < 256 && scouts.health < 256);

		// Boulder (Catapult), Firepot (Mangonel), Stone Volley (the Trebuchet's second weapon)
		int before = scouts.health;
		tapCell(2, 3);
		tapEntry(0);
		assertEquals(49, battle().mode);
		aimAt(6, 3);
		assertTrue(scouts.health < before);
		tapCell(1, 4);
		tapEntry(0);
		assertEquals(37, battle().mode);
		aimAt(5, 4);
		assertTrue(bandit.health < 256);
		tapCell(2, 5);
		assertEquals("Boulder Stone Volley Reassemble Move Cancel ", text(battle().currentItem));
		tapEntry(1);
		aimAt(7, 5);
		assertTrue(enemyCatapult.health < 256);

		// Battering Ram: the packed engine rolls up and rams to its right
		before = rammed.health;
		walk(2, 1, 5, 1);
		assertEquals("Battering Ram Reassemble Cancel ", text(battle().currentItem));
		tapEntry(0);
		assertEquals(39, battle().mode);
		aimAt(6, 1);
		assertTrue(rammed.health < before);

		// the enemy's catapult shoots back, and its turn ends
		endTurn();
		assertEquals(0, battle().currentPlayer);
		assertTrue(trebuchet.health < 256);

		// Reassemble: the packed engine sets up as a Trebuchet; the Ballista as a Catapult, which
		// back undoes, weapons and all
		tapCell(5, 1);
		tapEntry(1);
		assertEquals("Set up as Trebuchet ", text(battle().currentItem));
		tapEntry(0);
		waitForOwnTurn();
		tapEntry(battle().currentItem.getItemCount() - 1);
		assertEquals(28, packed.kind);
		tapCell(1, 2);
		tapEntry(1);
		assertEquals(35, list());
		tapEntry(1);
		waitForOwnTurn();
		assertEquals(26, ballista.kind);
		assertEquals(21, ballista.attackTypeAt(0));
		assertFalse(ballista.hasUnitAbility(25)); // the Ballista's Bombard went with its form
		g.back();
		assertEquals(20, ballista.kind);
		assertEquals(20, ballista.attackTypeAt(0));
	}

	@Test
	public void enemyEngineersNearAnEnemyRetreatToTheFarthestCellMoreThanFiveFromIt() {
		// Carrone's first bonus battle: the enemy's Engineers (4 moves) at (12,2), the player's
		// Heavy Cavalry put three cells off at (10,1); called as the enemy's turn calls them, the
		// move's reach first, then the decision
		startWon(CARRONE_BONUS_1);
		Unit engineers = unitAt(12, 2);
		unitAt(2, 2).moveTo(10, 1);
		engineers.executeCommand(1, 0);
		assertTrue(engineers.decideAction());
		// (15,3) is four cells back and seven from the cavalry; (15,2) is only three back
		assertTrue(battle().board.camera.equalsXY(15, 3));
	}

	@Test
	public void backDuringAMarchAsksBeforeTheBattleIsLeft() {
		start(TUTORIAL_1, true);
		// the exit question is a popup over the board; "Back" closes it and the march goes on
		tapCell(2, 1);
		tapCell(6, 1);
		tapCell(6, 1);
		g.back();
		assertEquals(1, battle().popups.size());
		g.tap(465, 287);
		assertEquals(0, battle().popups.size());
		waitForOwnTurn();
		assertEquals(0, unitAt(6, 1).colorIndex);
		// "End Batter" returns to the map
		tapCell(1, 2);
		tapCell(4, 1);
		tapCell(4, 1);
		g.back();
		g.tap(335, 287);
		g.advance(500);
		assertEquals(1, g.scene().getId());
	}
}
