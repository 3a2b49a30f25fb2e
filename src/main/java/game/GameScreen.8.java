package game;

import android.util.Log;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import java.util.Vector;
import libs.framework.FileStore;
import libs.framework.IntList;
import libs.framework.SaveReader;
import libs.framework.SaveWriter;

public final class GameScreen extends MenuScreen {

	public int roundState;

	boolean actionPending;

	int messageId = 10002;

	public final int configId;

	public boolean[] messageShown;

	public GameController game2;

	int stepState;

	public int mode;

	int elapsedTicks;

	/**
	 * Title shown on the round panel.
	 */
	String infoText;

	public boolean hasTarget;

	public int mode2;

	public int phase;

	/**
	 * Unit highlighted.
	 */
	public Unit hoverUnit;

	public boolean inputLocked;

	boolean needsRedraw;

	public boolean musicPlaying;

	boolean actionDone;

	public TileMap board;

	/**
	 * The current level ID
	 */
	public int levelId;

	public IntList hud;

	public Level level;

	public int characterType;

	public Vector<Unit> units;

	/**
	 * Help message waiting until the current overlay or move sequence is over.
	 */
	public int pendingLevelIndex;

	public Unit selectedUnit;

	/**
	 * Read position inside the move buffer.
	 */
	int savedIndex;

	boolean confirmed;

	public Unit secondaryUnit;

	public int currentPlayer;

	public short[] moveBuffer;

	int turnLimit;

	public UnitSelector animator;

	boolean battleStarted;

	boolean paintDone;

	/**
	 * Picks the next unit to act: the next member of the selected group, or the next free unit of the current
	 * player.
	 */
	private void selectNextUnit() {
		int i = 0;
		if (mode2 != 1) {
			if (hasTarget) {
				Unit next;
				if (selectedUnit != null) {
					selectedUnit.highlighted = false;
					next = selectedUnit.group.nextUnit();
				} else {
					next = null;
				}
				if (next != null) {
					next.highlighted = true;
					stepState = 3;
					selectedUnit = next;
				} else {
					if (selectedUnit != null) {
						UnitGroup group = selectedUnit.group;
						// When the group has no next member, every member is detached so the group
						// is not resumed.
						for (int j = 0; j < group.members.size(); j++) {
							group.members.elementAt(j).group = null;
						}
					}
					hasTarget = false;
					if (selectedUnit != null) {
						board.focusOn(selectedUnit.position.x, selectedUnit.position.y);
					}
					setAction(21);
					actionDone = false;
				}
			} else {
				selectedUnit = level.findNextUnit(currentPlayer, units);
				if (selectedUnit != null && selectedUnit.position.x == 14) {
					int y = selectedUnit.position.y;
				}
				if (selectedUnit == null) {
					if (level.hasPendingMessage()) {
						int current = this.roundState;
						setAction(50);
						return;
					}
					for (; i < units.size(); i++) {
						Unit unit = units.elementAt(i);
						if (unit.colorIndex == currentPlayer && !unit.finished) {
							selectedUnit = unit;
							break;
						}
					}
					if (selectedUnit == null) {
						finishTurn();
						return;
					}
				} else if (level.controlMode == 0) {
					Unit focus = level.focusUnit;
					new Point();
					if (focus != null) {
						Point position = focus.position;
					} else {
						Point start = selectedUnit.startPosition;
					}
				}
				stepState = 3;
			}
		}
	}

	/**
	 * Ends the selected unit's turn once no unit is animating any more.
	 */
	private void finishSelectedUnit() {
		// The turn ends only when the unit has no queued actions and no unit on the board is
		// animating.
		if (selectedUnit == null || selectedUnit.actions == null || selectedUnit.actions.size() <= 0) {
			for (int i = 0; i < units.size(); i++) {
				if (units.elementAt(i).animState != 0) {
					return;
				}
			}
			if (selectedUnit != null && selectedUnit.animState == 0
					&& (!selectedUnit.needsAction || selectedUnit.actionTaken)) {
				selectedUnit.endTurn();
				stepState = 3;
			}
		}
	}

	private void updateHud(final int messageId) {
		hud.add(messageId);
	}

	@Override
	public final void handleKey(final int key) {
		musicPlaying = true;
		ScrollList menu = findPanel((short) key);
		this.needsRedraw = true;
		switch (key) {
		case 9:
		case 18:
			// Keys 9 and 18 skip the redraw when the turn may end by itself, or when mode2 is 1.
			if (mode2 == 0 && canAutoEnd()) {
				needsRedraw = false;
			}
			if (mode2 == 1) {
				needsRedraw = false;
			}
			break;
		default:
			break;
		}

		inputLocked = true;

		super.handleKey(key);
		switch (key) {
		case 28:
		case 29:
			menu.clear();
			infoText = "       ";// 7 spaces...
			if (key == 28) {
				infoText = GameController.capitalizeWords(game2.playerName);
			} else {
				infoText = GameController.capitalizeWords(level.names[currentPlayer]);
			}
			menu.title = infoText;
			menu.width = (int) (GameController.tileSize * 5.5);
			menu.fixedHeight = (int) (GameController.tileSize * 2.0);
			if (turnLimit != -1) {
				// turnLimit -1 means no limit. The value shown is turnLimit / unitTypeCount, so 10
				// and 2 show 5.
				final String text = "Turns Left: " + turnLimit / level.unitTypeCount;
				final TextItem textItem = new TextItem(game2.brownFont, game2.darkFont, game2.darkFont, false);
				textItem.addText(text, GameController.toScaled(80.0F)
						+ (menu.getContentLeft() - GameController.toScaled(80.0F) - game2.darkFont.measureText(text)) / 2 - 10,
						menu.getContentLeft());
				menu.addItem(textItem);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Starts a scripted move sequence unless one is already running.
	 */
	private void setMoveRoute(final short[] priorities) {
		// A new route is dropped, not queued, while moveBuffer is still set.
		if (moveBuffer == null && priorities != null) {
			moveBuffer = priorities;
			savedIndex = 0;
		}
	}

	final void focusCell(final int cellX, final int cellY) {
		// This reads as (not scrolling and actionDone) or mode 52; in either case the camera stays
		// put.
		if (!board.isScrolling() && actionDone || mode == 52) {
			return;
		}
		board.camera.setOffset(cellX, cellY);
		board.refreshTile(cellX, cellY);
	}

	final void beginAttack(int u1, int tx, int ty) {
		final Unit unit = findUnitById(u1);
		selectedUnit = unit;
		setAction(26);
		unit.reset();
		unit.flagged = true;
		unit.executeCommand(1, 0);
		unit.move.setXY(tx, ty);
		board.camera.setOffset(tx, ty);
		unit.moveTo(unit.move);
		unit.performAction((Object) null);
		actionDone = true;
	}

	/**
	 * Set a unit awaiting orders (true) or free to move (false).
	 */
	final void setUnitReady(final int u1, final boolean ready) {
		final Unit unit = findUnitById(u1);
		unit.setEngaged(ready);
		unit.frozen2 = ready;
		// Units of the current side are never left frozen2, whatever ready is.
		if (unit.team == level.currentSide) {
			unit.frozen2 = false;
		}
		unit.redrawTiles();
	}

	/**
	 * Start an attack
	 */
	final void startCombat(final int idAttackUnit, final int idDefenderUnit) {
		final Unit own = findUnitById(idAttackUnit);
		final Unit enemy = findUnitById(idDefenderUnit);
		own.reset();
		this.selectedUnit = own;
		selectedUnit.updateHighlights();
		own.target = enemy;
		if (enemy == null) {
			Log.v("GameScreen", "ERROR");
		}
		own.flagged = true;
		enemy.flagged = true;
		own.onEvent(2, enemy);
		setAction(30);
		actionDone = true;
	}

	/**
	 * At the start of a round: queues waiting events, shows help messages and heals the current player's units
	 * standing on healing tiles.
	 */
	@Override
	public final void getAbsoluteX() {
		this.state = 5;
		if (this.currentItem != null && (this.currentItem.getType() == 28 || this.currentItem.getType() == 29)) {
			// The value passed is elapsedTicks / unitTypeCount + 1; for example, 5 and 2 give 3.
			this.setMoveRoute(level.takeWaitingEvent(elapsedTicks / level.unitTypeCount + 1, this.currentPlayer));
			if (level.getSide(this.currentPlayer) == level.currentSide && this.currentPlayer != level.currentId) {
				this.selectLevel(660);
			}
			if (level.selectedIndex != -1) {
				this.selectLevel(669);
			}
			boolean factoryRestored = false;
			for (int i = 0; i < units.size(); i++) {
				final Unit unit = units.elementAt(i);
				if (this.currentPlayer == unit.colorIndex) {
					// Health runs on a 0 to 256 scale, so the tile's percentage is rescaled to it;
					// a tile value of 20 gives (20 << 8) / 100 = 51 points.
					final int factoryAmount = (board.tileDefense(unit.position) << 8) / 100;
					if (factoryAmount > 0) {
						this.selectLevel(678);
						int bkhealth = unit.health * 100 >> 8;
						unit.health = factoryAmount + unit.health;
						// 256 is full health, so healing never goes above it.
						if (unit.health > 256) {
							unit.health = 256;
						}
						// This is the gain in whole percent: health 128 (50%) plus 51 gives 179,
						// shown as 179 * 100 >> 8 = 69, so restored is 19.
						final int restored = (unit.health * 100 >> 8) - bkhealth;
						if (restored > 0) {
							unit.onEvent(24, 0);
							// The percentage gain is stored in facing. A gain that rounds down to
							// 19 while the unit is below full health is shown as 20.
							unit.facing = unit.health < 256 && restored == 19 ? 20 : restored;
							this.board.refreshTile(unit.position.x, unit.position.y);
							factoryRestored = true;
						}
					}
				}
			}

			// The healing sound plays once per round, however many units were healed.
			if (factoryRestored) {
				game2.setMusicVolume(906, messageId);
			}
		}
		super.getAbsoluteX();

		musicPlaying = false;
		inputLocked = false;
	}

	@Override
	public final void handleEvent(final int sender, final int eventId, int key) {
		if (eventId == 0) {
			game2.setMusicVolume(0, messageId);
			this.handleKey(key);
		} else if (eventId == 4) {
			game2.setMusicVolume(0, messageId);
			getWidth();
			paintDone = false;

			if (pendingLevelIndex != -1) {
				// The overlay is cleared first so selectLevel shows the message instead of storing
				// it again. The field is reset before the call so that it can be stored anew if a
				// move sequence is still running.
				overlayActive = false;
				final int id = pendingLevelIndex;
				pendingLevelIndex = -1;
				selectLevel(id);
			}
		} else if (eventId == 2) {
			// The autosave is kept only when the screen is left with key 9 or 19.
			if (currentKey != 9 && currentKey != 19) {
				deleteAutosave();
			}
			MainApplication.getInstance2().showScreen(1);
		}
	}

	final Unit findUnitById(final int idSource) {
		for (int j = 0; j < units.size(); j++) {
			final Unit unit = units.elementAt(j);
			if (unit.getUnitId() == idSource) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Counts who holds each path of the level, marks the owner on the board and stores the overall leader.
	 */
	private void claimGroups() {
		int winner = 0;
		final int[] vals = new int[4];
		if (level.type == 2 || level.type == 1) {
			for (int i = 0; i < level.pathCount; i++) {
				final int[] factories = new int[4];
				for (int j = 0; j < level.pathPoints[i].size(); j++) {
					final Point p = level.pathPoints[i].elementAt(j);
					final Unit unit = board.unitOn(p);
					if (unit != null) {
						factories[unit.team]++;
					}
				}
				int v;
				// Only a strict majority claims a path. Any tie for the highest count leaves it
				// unowned (-1).
				if (factories[0] > factories[1] && factories[0] > factories[2] && factories[0] > factories[3]) {
					v = 0;
				} else if (factories[1] > factories[0] && factories[1] > factories[2] && factories[1] > factories[3]) {
					v = 1;
				} else if (factories[2] > factories[0] && factories[2] > factories[1] && factories[2] > factories[3]) {
					v = 2;
				} else if (factories[3] > factories[0] && factories[3] > factories[1] && factories[3] > factories[2]) {
					v = 3;
				} else {
					v = -1;
				}
				if (v != -1) {
					if (level.type == 1) {
						level.pathStates[i] = (short) v;
						final Point p = level.pathPoints[i].elementAt(0);
						if (v == level.currentSide) {
							// 114688 is 16384 | 32768 | 65536. All three markers are cleared so
							// that exactly one is left on the path's first point.
							board.clearVisible(114688, p.x, p.y);
							board.markVisible(16384, p.x, p.y);
						} else {
							board.clearVisible(114688, p.x, p.y);
							board.markVisible(32768, p.x, p.y);
						}
						vals[v]++;
					} else if (level.type == 2) {
						if (v == 0 && level.pathStates[i] != 0) {
							level.pathStates[i] = (short) v;
							if (level.currentSide == v) {
								this.handleKey(43);
							} else {
								this.handleKey(44);
							}
						}
						// An unheld path counts for side 1, and the index must not be -1 when used
						// in vals.
						if (level.pathStates[i] == -1) {
							level.pathStates[i] = 1;
						}
						vals[level.pathStates[i]]++;
						final Point p = level.pathPoints[i].elementAt(0);
						board.clearVisible(114688, p.x, p.y);
						if (level.pathStates[i] == level.currentSide
								|| level.pathStates[i] == -1 && level.currentSide == 1) {
							board.markVisible(16384, p.x, p.y);
						} else {
							board.markVisible(32768, p.x, p.y);
						}
					}
				} else if (level.type == 2) {
					if (level.pathStates[i] == -1) {
						level.pathStates[i] = 1;
					}
					vals[level.pathStates[i]]++;
					final Point p = level.pathPoints[i].elementAt(0);
					board.clearVisible(114688, p.x, p.y);
					if (level.currentSide == level.pathStates[i]) {
						board.markVisible(16384, p.x, p.y);
					} else {
						board.markVisible(32768, p.x, p.y);
					}
				} else if (level.pathStates[i] == -1) {
					final Point p = level.pathPoints[i].elementAt(0);
					board.clearVisible(114688, p.x, p.y);
					board.markVisible(65536, p.x, p.y);
				} else {
					vals[level.pathStates[i]]++;
					final Point p = level.pathPoints[i].elementAt(0);
					board.clearVisible(114688, p.x, p.y);
					if (level.pathStates[i] == level.currentSide) {
						board.markVisible(16384, p.x, p.y);
					} else {
						board.markVisible(32768, p.x, p.y);
					}
				}
			}
			// Side 0 is the leader only when it strictly beats every other side. A tie for the top
			// gives -1.
			if (vals[0] <= vals[1] || vals[0] <= vals[2] || vals[0] <= vals[3]) {
				if (vals[1] > vals[0] && vals[1] > vals[2] && vals[1] > vals[3]) {
					winner = 1;
				} else if (vals[2] > vals[0] && vals[2] > vals[1] && vals[2] > vals[3]) {
					winner = 2;
				} else if (vals[3] > vals[0] && vals[3] > vals[1] && vals[3] > vals[2]) {
					winner = 3;
				} else {
					winner = -1;
				}
			}
			this.level.selectedIndex = winner;
		}
	}

	/**
	 * Checks whether the battle is decided. Returns -1 while it goes on.
	 */
	private int pickCandidate(int var) {
		int val = 0;
		switch (var) {
		case 0:
		case 1:
			// A player stays true here only if it has no living unit left.
			final boolean[] playablePlayer = { true, true, true, true };
			for (int i = 0; i < units.size(); i++) {
				final Unit un = units.elementAt(i);
				if (!un.dead) {
					playablePlayer[un.team] = false;
				}
			}
			for (int i = 0; i < level.colorCount; i++) {
				if (playablePlayer[i]) {
					if (level.currentSide != i && level.enabled) {
						level.mapHeight = level.offsets[level.currentSide];
						level.stats[0] = 0;
						level.stats[1] = 0;
						for (int h = 0; h < units.size(); h++) {
							final Unit un = units.elementAt(h);
							if (!un.dead) {
								level.stats[un.team] += un.health * un.cost;
							}
						}

						int fry = level.stats[level.currentSide];
						if (level.currentSide == level.selectedIndex) {
							// The side holding the lead from claimGroups gets a 25% bonus, so 1000
							// becomes 1250.
							fry = fry * 125 / 100;
						}

						if (selectedUnit != null) {
							selectedUnit.update();
						}
						this.getAbsoluteX();
						this.setAction(21);
						this.applyAction();
						board.showFog();
						// The current side wins outright (3) when its weighted strength reaches
						// 40% of mapHeight * 256. For example, mapHeight 10 needs 1024. Otherwise
						// the result is 2.
						if (fry >= level.mapHeight * 256 * 40 / 100) {
							return 3;
						}
						return 2;
					}
					// Returns 0 when the current side itself has no units left.
					if (level.currentSide == i) {
						return val;
					}
				}
			}
			if (var != 0) {
				claimGroups();
				return -1;
			}
			break;
		case 2:
			if (mode2 != 0 && mode2 != 3) {
				final int[] factoryp = new int[4];
				for (int h = 0; h < units.size(); h++) {
					final Unit un = units.elementAt(h);
					if (!un.dead) {
						int v = un.cost * un.health;
						if (un.team == level.selectedIndex) {
							v = v * 125 / 100;
						}
						factoryp[un.team] += v;
					}
				}
				// The opponent is taken as 1 - currentSide, so this branch assumes exactly two
				// sides, 0 and 1. A tie also returns 2.
				if (factoryp[level.currentSide] > factoryp[1 - level.currentSide]) {
					return 2;
				}
				if (factoryp[level.currentSide] >= factoryp[1 - level.currentSide]) {
					val = 2;
				}
			}
			return val;
		default:
			break;
		}
		return -1;
	}

	/**
	 * Fills the shop menu with the units and unit types available to the current side.
	 */
	private void spawnUnits(ScrollList menu, Vector<Unit> units) {
		hoverUnit = null;
		menu.clear();
		this.animator = null;
		this.animator = new UnitSelector(game2, level.offsets[level.currentSide]);
		this.animator.initialize(level, level.currentId, board, this);
		if (mode2 == 1) {
			// In this mode the seed comes from the stored stats, so the order repeats from the
			// same state.
			game2.audioManager.setSeed(level.stats[level.currentSide]);
		} else {
			// Casting the time to int can give a negative value, so the seed lies between -9999
			// and 9999.
			game2.audioManager.setSeed(((int) System.currentTimeMillis()) % 10000);
		}
		final int[] visitArray = new int[level.flags.getSize()];
		for (int i = 0; i < level.layer; i++) {
			int t;
			if (mode2 == 1) {
				t = level.timers[i];
			} else if (level.active) {
				// pick entries in random order, each only once
				int v;
				// Draws until an unvisited entry turns up. This ends only while level.layer is no
				// larger than flags.getSize().
				do {
					v = game2.audioManager.nextInt() % level.flags.getSize();
				} while (visitArray[v] == 1);
				t = level.flags.get(v);
				visitArray[v] = 1;
			} else {
				t = level.flags.get(i);
			}

			// values below 100 are units of the level, the rest are unit types offset by 100
			if (t < 100) {
				if (mode2 != 1) {
					this.animator.addUnit(t, null, null);
				}
				units.elementAt(t).colorIndex = (byte) level.currentId;
				menu.addItem(this.animator.buildUnitInfo(units.elementAt(t), menu, true));
			} else {
				// The count for each unit type is capped at 200.
				if (mode2 != 1 && this.animator.slotCounts[t - 100] < 200) {
					this.animator.slotCounts[t - 100]++;
				}
				menu.addItem(this.animator.buildTitleRow(t - 100, menu));
			}
		}
		if (mode2 != 0 && (level.height > 0 || characterType == 3)) {
			if (mode2 != 1) {
				this.animator.slotCounts[0]++;
			}
			menu.addItem(this.animator.buildTitleRow(0, menu));
		}
		this.animator.save();
	}

	final boolean isAnimating() {
		final boolean scrolling = board.isScrolling();
		if (scrolling) {
			if (phase == 3 && !this.game2.alertDisabled) {
				GameController.playAlert();
			}
			actionPending = true;
		}
		return scrolling;
	}

	private boolean canAutoEnd() {
		boolean allowed = false;
		// With no current item, input is unlocked before the check.
		if (currentItem == null) {
			inputLocked = false;
		}
		if (phase == 3 && moveBuffer == null) {
			if (mode2 != 0 && mode2 != 3) {
				if (mode2 == 1 && mode != 30 && mode != 26
						&& (!inputLocked || currentItem == null
								|| currentItem.getType() != 29 && currentItem.getType() != 28)) {
					allowed = true;
				}
			} else if ((currentPlayer != level.currentId || hasTarget) && mode != 30 && mode != 26 && mode != 27
					&& (!inputLocked || currentItem.getType() != 29 && currentItem.getType() != 28)) {
				allowed = true;
			}
		}
		return allowed;
	}

	/**
	 * Fires the level events triggered by a unit's move.
	 */
	private void releaseUnitTriggers(final Unit unit) {
		for (int pId = 0; pId < 2; pId++) {
			// After removing an element, j is stepped back so that the next event is not skipped.
			for (int j = 0; j < level.moveEvents[pId].size(); j++) {
				final short[] event = level.moveEvents[pId].elementAt(j);
				short x = event[0];
				short y = event[1];
				short sequenceId = event[2];
				if (unit.team == pId && unit.position.x == x && unit.position.y == y) {
					setMoveRoute(level.getSequenceAt(sequenceId));
					level.moveEvents[pId].removeElementAt(j);
					j--;
				}
			}
		}

		for (int pId = 0; pId < 2; pId++) {
			for (int j = 0; j < level.effectEvents[pId].size(); j++) {
				final short[] event = level.effectEvents[pId].elementAt(j);
				short qtd = event[0];
				short pathId = event[1];
				short sequenceId = event[2];

				int curColor = 0;
				for (int k = 0; k < level.pathPoints[pathId].size(); k++) {
					final Unit pUnit = board.unitOn(level.pathPoints[pathId].elementAt(k));
					if (pUnit != null && pUnit.team == pId) {
						curColor++;
					}
				}
				// The event fires once at least qtd units of side pId stand on the path, and is
				// then removed.
				if (curColor >= qtd) {
					setMoveRoute(level.getSequenceAt(sequenceId));
					level.effectEvents[pId].removeElementAt(j);
					j--;
				}
			}
		}

		// On type 3 levels, a side 0 unit stepping on any path point is banked for its cost and
		// removed. The method returns because the unit is gone.
		if (level.type == 3) {
			for (int i = 0; i < level.pathCount; i++) {
				for (int j = 0; j < level.pathPoints[i].size(); j++) {
					final Point p = level.pathPoints[i].elementAt(j);
					if (unit.position.equalsPoint(p) && unit.team == 0) {
						level.stats[unit.team] += unit.cost;
						removeUnit(unit);
						return;
					}
				}
			}
		}
	}

	@Override
	public final void showMessage(final String msg) {
		this.pressKey(45);

		final TextItem tpBox = overlayItem.openDialog(0);
		tpBox.lines.firstElement().removeAllElements();
		tpBox.lines.removeAllElements();
		tpBox.replaceText(msg, overlayItem.getDialogWidth());
	}

	/**
	 * Shows a help message once; while another message or move sequence is running it is kept for later.
	 */
	@Override
	public final void selectLevel(final int idtext) {
		if (mode2 == 1) {
			return;
		}
		// Only the first message waiting is kept; later ones are dropped.
		if (overlayActive || moveBuffer != null) {
			if (pendingLevelIndex == -1) {
				pendingLevelIndex = idtext;
			}
			return;
		}

		// Message ids start at 660, so 678 maps to index 18.
		final int index = idtext - 660;
		// Levels 5800 to 5802 track shown messages per screen only. Elsewhere the shown flag is
		// saved in tutorialDone.
		if (levelId >= 5800 && levelId <= 5802) {
			if (messageShown[index]) {
				return;
			}
			messageShown[index] = true;
		} else if (index < game2.tutorialDone.length && game2.tutorialDone[index]) {
			return;
		}
		if (index < game2.tutorialDone.length) {
			game2.tutorialDone[index] = true;
			game2.saveTutorial();
		}
		pressKey(45);
		paintDone = true;

		final TextItem tpBox = overlayItem.openDialog(0);
		tpBox.lines.firstElement().removeAllElements();
		tpBox.lines.removeAllElements();
		tpBox.replaceText(game2.getString(idtext), overlayItem.getDialogWidth());
	}

	private void loadAutosave() {
		final String fileName = "autosave" + levelId + ".sav";
		final SaveReader reader = FileStore.open(GameController.storageDir, fileName);
		// Fields are read in the order they were written. The version is passed on so older
		// layouts still load.
		final short version = reader.readShort();
		turnLimit = reader.readShort();
		this.currentPlayer = reader.readShort();
		elapsedTicks = reader.readShort();
		level.loadState(reader, version);
		board.readState(reader);

		units.removeAllElements();
		final short count = reader.readShort();
		for (int i = 0; i < count; i++) {
			final short k = reader.readShort();
			final short x = reader.readShort();
			final short y = reader.readShort();
			final short type = reader.readShort();
			final short vehicleX = reader.readShort();
			// Arguments are evaluated left to right, so for each unit the order is k, x, y, type,
			// vehicleX, one more short, a boolean, then the unit's own state.
			createUnit(x, y, reader.readShort(), k, type, reader.readBoolean(), vehicleX).readState(reader);
		}
	}

	private boolean hasAutosave() {
		boolean valid = false;
		final String fileName = "autosave" + levelId + ".sav";
		if (FileStore.exists(GameController.storageDir, fileName)) {
			final short version = FileStore.open(GameController.storageDir, fileName).readShort();
			// Only files with version 80 or 77 count as a usable autosave.
			if (version == 80 || version == 77) {
				valid = true;
			}
		}
		return valid;
	}

	private void deleteAutosave() {
		final String fileName = "autosave" + levelId + ".sav";
		FileStore.delete(GameController.storageDir, fileName);
	}

	/**
	 * Saves the bought units: first those with a path, then those without.
	 */
	private void saveLayout() {
		final SaveWriter writer = new SaveWriter();
		writer.writeShort(3);

		// The count covers all purchases. The two loops below write each purchase exactly once,
		// units with a path first.
		writer.writeShort((short) animator.purchases.size());
		for (int i = 0; i < animator.purchases.size(); i++) {
			final Unit unit = animator.purchases.elementAt(i);
			if (unit.pathCopies == null) {
				continue;
			}
			writer.writeShort((short) unit.position.x);
			writer.writeShort((short) unit.position.y);
			writer.writeShort((short) unit.kind);
			writer.writeShort((short) unit.pathCopies.size());
			for (int j = 0; j < unit.pathCopies.size(); j++) {
				final Point p = unit.pathCopies.elementAt(j);
				// Path points are stored as single bytes, so coordinates are cut to 8 bits.
				writer.writeByte((byte) p.x);
				writer.writeByte((byte) p.y);
			}
			writer.writeByte((byte) unit.savedMode);
			writer.writeByte((byte) unit.playerId);
		}
		for (int i = 0; i < animator.purchases.size(); i++) {
			final Unit unit = animator.purchases.elementAt(i);
			if (unit.pathCopies != null) {
				continue;
			}
			writer.writeShort((short) unit.position.x);
			writer.writeShort((short) unit.position.y);
			writer.writeShort((short) unit.kind);
			// -1 in place of a path length marks a unit without a path.
			writer.writeShort(-1);
		}

		// The level id and side are joined without a separator, so level 12 and side 1 give
		// "setup121.sav".
		final String fileName = "setup" + levelId + level.currentSide + ".sav";
		FileStore.save(writer, GameController.storageDir, fileName);
	}

}
