package game;

import com.fenbebex.kingoflands.GameController;
import app.ui.Dialog2;
import java.util.Vector;
import libs.audio.MiscUtils;

/**
 * Main gameplay screen.
 */
public final class GameScreen extends MenuScreen
{
	protected Vector<Animation> baseFrames;
	protected Vector<Animation> frameCache;
	int downX;
	int cursorY2;
	int inputLockB;
	boolean actionConfirmed;
	Unit activeUnit;
	boolean moveInProgress;
	int savedIndex;
	int pendingColumn;
	int pendingMode;
	int tileSize;
	int tileOffset;
	int downY;
	boolean allowMoveCancel;
	int cursorPhase;
	boolean compact;
	private boolean menuOpen;
	int messageId = 10002;
	int[] itemIds;
	Vector<Point> formationPoints;
	Point endPoint;
	public GameController game2;
	int anchorCol;
	int anchorRow;
	boolean anchored;
	public Point cameraPos;
	public int mode;
	public boolean hasTarget;
	public int mode2;
	public int phase;
	public Unit hoverUnit;
	boolean hitFlash;
	boolean actionCancelled;
	public boolean inputLocked;
	public TileMap board;
	public Level level;
	public Vector<Unit> units;
	public Unit selectedUnit;
	public int currentPlayer;
	int storedValue;
	public UnitSelector animator;

	@Override
	public final boolean handleHover(int px, int py)
	{
		boolean handled = true;
		if (super.handleEvent(px, py, true)) {
			return handled;
		}

		// Tap-move detection: movement past threshold means user is
		// scrolling rather than tapping
		{
			// tileSize and tileOffset hold the press position here. Once the release drifts past
			// 20 scaled units on either axis, actionConfirmed stays set and the tap handling below
			// is skipped.
			int dx = px - this.tileSize; if (dx < 0) dx = -dx;
			int dy = py - this.tileOffset; if (dy < 0) dy = -dy;
			int threshold = GameController.toPixels(20.0F);
			if (dx > threshold || dy > threshold) {
				this.actionConfirmed = true;
			}
		}

		if (GameController.paused
				&& px >= this.getContentWidth() - GameController.toPixels(20.0F)
				&& py <= GameController.toPixels(20.0F)) {

			// Tapping the top-right corner while paused removes every
			// unit that is not on the current side.
			for (int i = 0; i < this.units.size(); ++i) {
				Unit u = this.units.elementAt(i);
				if (u.team != this.level.currentSide) {
					this.killUnit(u);
					// The loop bound reads units.size() on every pass, so it stays in range as the
					// vector shrinks.
					--i; // re-check this slot (vector shifted)
				}
			}
			return handled;
		}

		// These resets run on every release that neither super nor the paused corner consumed.
		this.state = 1;
		this.cursorY2 = 0;
		this.inputLockB = 0;

		if (!this.actionConfirmed) {
			this.menuOpen = false;

			// ── Visible UI hit tests (popup/item dispatch) ─────────
			boolean consumed = false;
			// An open overlay takes precedence over the current item.
			if (this.currentItem != null || this.overlayActive) {
				ScrollList target = this.currentItem;
				if (this.overlayActive) {
					target = this.overlayItem;
				}
				if (target != null) {
					consumed = target.onRelease(px, py);
				}
			} else {
				// Bottom-left corner button.
				int hitW = GameController.toPixels(30.0F);
				if (MiscUtils.pointInRect(px, py, 0, GameController.screenHeight - hitW, hitW, hitW)) {
					this.handleKey2(20);
					return handled;
				}
			}

			// With no overlay, only a current item of type 2 or 8 can stop the map handling here.
			if (this.overlayActive || this.currentItem == null
					|| this.currentItem.type != 2 && this.currentItem.type != 8
					|| !this.currentItem.onRelease(px, py)) {

				if (!consumed && !this.hasTarget && this.mode2 != 1) {

					// ── "Switch unit" quick-jump handler ────────
					// The corner widget cycles to the next own unit
					// that can still act; once every own unit is done,
					// the wider widget ends the turn instead.
					if (this.level != null && this.currentPlayer == this.level.currentId
							&& this.mode == 21) {
						boolean selected = false;
						if (this.units != null && this.level != null
								&& this.currentPlayer == this.level.currentId
								&& this.mode2 != 1
								&& !this.canAutoEnd()) {

							// Determine if all units on this side are done
							boolean allActed = true;
							// At this point currentPlayer equals level.currentId, checked above,
							// so this scan and the jump loops below look at the same side.
							for (int j = 0; j < this.units.size(); ++j) {
								Unit u = this.units.elementAt(j);
								if (u.colorIndex == this.currentPlayer && u.disabled && !u.standby) {
									allActed = false;
									break;
								}
								if (u.colorIndex == this.currentPlayer && !u.charging) {
									allActed = false;
									break;
								}
							}

							// These hit boxes use raw pixels, not toPixels. The 40-wide switch box
							// and the 80-wide pass box overlap; allActed decides which one
							// applies.
							if (!allActed && px >= (GameController.screenWidth - 40)
									&& px <= GameController.screenWidth
									&& py >= (GameController.screenHeight - 40)
									&& py <= GameController.screenHeight) {

								// Round-robin over own units that are alive and not charging,
								// starting after the last pick and wrapping to 0. Example: 5
								// units, savedIndex 3, eligible units at 1 and 4: the first tap
								// picks 4 and stores 5, which the next tap clamps to 0, so it
								// picks 1.
								if (this.savedIndex < 0 || this.savedIndex >= this.units.size()) this.savedIndex = 0;
								for (int j = this.savedIndex; j < this.units.size(); ++j) {
									Unit u = this.units.elementAt(j);
									if (u.colorIndex != this.level.currentId) continue;
									if (u.dead || u.charging) continue;
									this.board.touchTile(u.position.x, u.position.y);
									this.game2.setMusicVolume(0, this.messageId);
									this.savedIndex = j + 1;
									selected = true;
									break;
								}
								if (!selected) {
									for (int j = 0; j < this.units.size(); ++j) {
										Unit u = this.units.elementAt(j);
										if (u.colorIndex != this.level.currentId) continue;
										if (u.dead || u.charging) continue;
										this.board.touchTile(u.position.x, u.position.y);
										this.game2.setMusicVolume(0, this.messageId);
										this.savedIndex = j + 1;
										selected = true;
										break;
									}
								}
							} else if (allActed
									&& px >= (GameController.screenWidth - 80)
									&& px <= GameController.screenWidth
									&& py >= (GameController.screenHeight - 40)
									&& py <= GameController.screenHeight) {
								// "Pass" button — end the side's turn.
								this.endPhase();
								this.setAction(50);
								selected = true;
							}
						}
						if (selected) return handled;
					}

					// ── World-coordinate fall-through ───────────────
					if (this.board != null) {
						int worldX = this.board.tileColumnAt(px);
						int worldY = this.board.tileRowAt(py);
						boolean inArena = false;
						// Precedence makes the row test apply even when not anchored: leaving the
						// anchor row, or the anchor column while anchored, lets the tap through
						// only if both down coordinates still hold 16777215. On the anchor cell
						// they are reset to that value.
						if ((this.anchored && worldX != this.anchorCol) || worldY != this.anchorRow) {
							if (this.downY == 16777215 && this.downX == 16777215) inArena = true;
						} else {
							this.downY = 16777215;
							this.downX = 16777215;
							inArena = true;
						}
						if (!inArena) return handled;

						ScrollList selector2 = this.currentItem;
						if (this.overlayActive) selector2 = this.overlayItem;
						boolean selectorOverlay = false;
						if (selector2 != null) {
							switch (selector2.type) {
							case 28: case 29: case 30: case 45:
								selectorOverlay = true;
								break;
							default:
								// Selector types 28, 29, 30, 45 and 70 to 301 inclusive take the
								// tap as a plain confirm, without looking at the map.
								if (selector2.type >= 70 && selector2.type <= 301) {
									selectorOverlay = true;
								}
								break;
							}
						}
						if (selectorOverlay) {
							this.setValue(19);
							return handled;
						}

						// Only break tileTap skips the camera and enemy check after the switch;
						// cases 28 and 31 use a plain break, which leaves just the switch, so they
						// still run that check.
						tileTap:
						if (this.board != null && this.currentItem == null) {

							// The tapped tile is stored on game2, and every case below reads it
							// from there.
							this.game2.countT = this.board.tileColumnAt(px);
							this.game2.countU = this.board.tileRowAt(py);
							Unit unit = this.board.tileAt(this.game2.countT, this.game2.countU);

							// Re-tapping the hovered unit clears the
							// hover target.
							if (this.hoverUnit != null && unit == this.hoverUnit
									&& (this.selectedUnit == null
											|| (this.selectedUnit != null
													&& !this.selectedUnit.hasCell(unit.position.x, unit.position.y, false)))) {
								this.clearTarget();
								return handled;
							}

							// In phase 3, map taps are ignored while the selected unit has
							// enemies, while any unit is mid-action in mode 21, or while the turn
							// can end by itself.
							if (this.phase == 3) {
								if (this.selectedUnit != null && this.selectedUnit.enemies != null
										&& this.selectedUnit.enemies.size() > 0) {
									return handled;
								}
								if (this.mode == 21) {
									for (int j = 0; j < this.units.size(); j++) {
										if (this.units.elementAt(j).actionState != 0) {
											return handled;
										}
									}
								}
								if (this.canAutoEnd()) {
									return handled;
								}
							}

							switch (this.mode) {

							case 21: {
								// Tapping an own unit on standby while every
								// own unit is on standby ends the turn.
								boolean handled2 = false;
								if (unit != null && unit.colorIndex == this.level.currentId && unit.standby) {
									boolean allStandby = true;
									for (int j = 0; j < this.units.size(); j++) {
										Unit su = this.units.elementAt(j);
										if (su.colorIndex != this.level.currentId) continue;
										if (!su.standby) { allStandby = false; break; }
									}
									if (allStandby) {
										this.handleKey2(20);
										handled2 = true;
									}
								}
								if (!handled2) {
									if (unit != null && unit.colorIndex != this.level.currentId
											&& this.board.camera.contains(
													this.game2.countT, this.game2.countU)) {
										this.pendingMode = this.mode;
										int tileX = this.game2.countT;
										int tileY = this.game2.countU;
									} else {
										// (-1, -1) clears the stored target cell.
										this.cameraPos.setXY(-1, -1);
										if (this.selectedUnit != null && unit == null) {
											if (this.selectedUnit.position.equalsXY(
													this.game2.countT, this.game2.countU)) {
												this.handleKey2(19);
											} else {
												this.selectedUnit.setTarget(this.game2.countT, this.game2.countU);
											}
										} else if (this.selectedUnit == null) {
											if (unit != null) this.handleKey2(19);
											else if (!this.anchored) {
												this.board.touchTile(this.game2.countT, this.game2.countU);
												this.focusCell(this.game2.countT, this.game2.countU);
											}
										}
										if (this.hoverUnit != null) {
											int hoverX = this.hoverUnit.position.x;
											int hoverY = this.hoverUnit.position.y;
										}
									}
								}
								break tileTap;
							}

							case 22:
								this.board.touchTile(this.game2.countT, this.game2.countU);
								break tileTap;

							case 23:
								this.board.touchTile(this.game2.countT, this.game2.countU);
								this.handleKey2(19);
								break tileTap;

							case 24: {
								if (unit == null) {
									if (this.cameraPos.equalsXY(
											this.game2.countT, this.game2.countU)) {
										this.handleKey2(19);
										if (this.hoverUnit != null) {
											int hoverX = this.hoverUnit.position.x;
											int hoverY = this.hoverUnit.position.y;
										}
										break tileTap;
									}
									// Short-circuit order matters: setTarget runs only for a cell
									// that is marked or on the path, and a rejected target leaves
									// cameraPos unchanged. A first tap stores the cell in
									// cameraPos and a second tap on it confirms.
									if (!this.selectedUnit.isCellMarked(this.game2.countT, this.game2.countU)
											&& !this.selectedUnit.isOnPath(this.game2.countT, this.game2.countU)
											|| !this.selectedUnit.setTarget(this.game2.countT, this.game2.countU)) {
										break tileTap;
									}
									this.cameraPos.setXY(this.game2.countT, this.game2.countU);
									break tileTap;
								}
								if (unit == this.selectedUnit) {
									this.handleKey2(19);
									break tileTap;
								}
								if (unit.colorIndex != this.selectedUnit.colorIndex
										&& this.selectedUnit.isOnPathAt(unit.position)) {
									if (this.board.camera.contains(
											this.game2.countT, this.game2.countU)) {
										this.handleKey2(19);
										break tileTap;
									}
									this.cameraPos.setXY(this.game2.countT, this.game2.countU);
									this.selectedUnit.setTarget(this.game2.countT, this.game2.countU);
									this.board.touchTile(this.game2.countT, this.game2.countU);
									break tileTap;
								}
								if (unit.colorIndex == this.selectedUnit.colorIndex
										&& !unit.locked) {
									// Undo the selected unit's morph before
									// switching to the tapped ally.
									if (this.selectedUnit.morphed) {
										// savedIndex is saved before performAction and restored
										// after it, so the call cannot leave it changed.
										int savedEquip = this.selectedUnit.savedIndex;
										this.selectedUnit.choiceIndex = this.selectedUnit.cooldown;
										this.selectedUnit.performAction(
												this.game2.commanders.elementAt(
														this.selectedUnit.choiceIndex));
										this.selectedUnit.kind = (byte) this.selectedUnit.choiceIndex;
										this.selectedUnit.savedIndex = savedEquip;
										this.selectedUnit.cooldown = 20;
										this.selectedUnit.morphed = false;
										if (this.selectedUnit.cooldown2 > 0) {
											// Multiplying before dividing keeps integer precision,
											// e.g. 7 * 3 / 4 = 5.
											this.selectedUnit.moveRange =
													this.selectedUnit.moveRange * 3 / 4;
											this.selectedUnit.attackRange =
													this.selectedUnit.attackRange * 3 / 4;
										}
									}
									this.board.resetFlags();
									this.setAction(21);
									this.handleKey2(19);
									if (this.hoverUnit != null) {
										int hoverX = this.hoverUnit.position.x;
										int hoverY = this.hoverUnit.position.y;
									}
								}
								break tileTap;
							}

							case 28:
								if (this.board.camera.contains(this.game2.countT, this.game2.countU)) {
									this.handleKey2(19);
									break;
								}
								this.board.pickTile(this.game2.countT, this.game2.countU);
								break;

							case 31:
								break;

							case 35:
							case 36:
							case 37:
							case 49:
								if (this.board.camera.contains(
										this.game2.countT, this.game2.countU)) {
									this.setValue(19);
									this.getValue();
									this.getData();
									break tileTap;
								}
								this.handleTouch(px, py);
								break tileTap;

							case 39: {
								// The side of the selected unit closest to
								// the tap picks the direction.
								int originX = this.game2.countT;
								int originY = this.game2.countU;
								Unit sel = this.selectedUnit;
								if (sel != null) {
									int dx2 = sel.position.x - originX;
									int dy2 = sel.position.y - originY;
									// Ties go to the vertical branch, and a tap on the unit's own
									// cell gives dy2 = 0, which means key 2. Example: unit at
									// (5,5), tap at (3,4): dx2 = 2, dy2 = 1, so key 3, or 19 when
									// ability is already 8.
									if (Math.abs(dx2) > Math.abs(dy2)) {
										if (dx2 > 0) {
											// user touched left of unit
											if (sel.ability == 8) this.handleKey2(19);
											else this.handleKey2(3);
										} else {
											if (sel.ability == 4) this.handleKey2(19);
											else this.handleKey2(4);
										}
									} else {
										if (dy2 > 0) {
											if (sel.ability == 1) this.handleKey2(19);
											else this.handleKey2(1);
										} else {
											if (sel.ability == 2) this.handleKey2(19);
											else this.handleKey2(2);
										}
									}
								}
								break tileTap;
							}

							case 46:
								if (this.board.camera.contains(
										this.game2.countT, this.game2.countU)) {
									this.setValue(19);
									this.getValue();
									this.getData();
									break tileTap;
								}
								this.board.touchTile(this.game2.countT, this.game2.countU);
								break tileTap;

							case 51:
							case 52:
								if (!this.handleToolbarTap(px, py)) {
									if (this.board.camera.contains(
											this.game2.countT, this.game2.countU)
											&& this.board.mapState == 7) {
										this.setValue(19);
										this.getValue();
										this.getData();
									} else {
										this.trySelectCell(this.game2.countT, this.game2.countU);
										// Only mode 51 discards the unit after the cell attempt;
										// mode 52 keeps it.
										if (this.mode == 51) {
											this.discardUnit();
										}
									}
								}
								break tileTap;

							case 54:
								if (!this.handleToolbarTap(px, py)) {
									if (this.board.camera.contains(
											this.game2.countT, this.game2.countU)) {
										this.handleKey2(19);
									} else {
										this.trySelectCell(this.game2.countT, this.game2.countU);
									}
								}
								break tileTap;

							case 55: {
								// Drop the moving unit on a valid target
								// cell; a unit already there is removed.
								if (this.activeUnit != unit
										&& this.isValidMoveTarget(
												this.game2.countT, this.game2.countU)) {

									int tx = this.game2.countT;
									int ty = this.game2.countU;
									if (this.isValidMoveTarget(tx, ty)) {

										Point dest = new Point(tx, ty);
										Unit occupant = this.board.unitAt(dest);
										// An occupant that is the moving unit itself leaves the
										// board untouched, but the move still ends below.
										if (occupant != this.activeUnit) {
											if (occupant == null) {
												this.board.placeUnit(this.activeUnit, tx, ty);
												this.activeUnit.moveTo(tx, ty);
												this.game2.setMusicVolume(0, this.messageId);
												if (this.activeUnit.pathCopies != null) {
													this.activeUnit.clearPending();
													this.activeUnit.refresh();
													this.board.clearFlagBits(16368);
													this.refreshPieceMarks();
												}
											} else {
												Unit occupant2 = this.board.unitAt(dest);
												if (occupant2 != null) {
													// The occupant's path marks are cleared before it
													// leaves the board, units and the selector, so no
													// flag bits 16368 stay behind for it.
													if (occupant2.pathCopies != null) {
														for (int p2 = 0; p2 < occupant2.pathCopies.size();
															 p2++) {
															Point pv = occupant2.pathCopies.elementAt(p2);
															this.board.clearFlagAt(16368, pv.x, pv.y);
														}
														occupant2.clearPending();
													}
													this.board.removeUnit((Object) occupant2);
													this.game2.setMusicVolume(0, this.messageId);
													this.units.removeElement(occupant2);
													this.animator.returnUnit(occupant2);
												} else {
													handled = false;
												}
												if (!handled) {
													this.game2.setMusicVolume(0, this.messageId);
												}
												this.board.placeUnit(this.activeUnit, tx, ty);
												this.activeUnit.moveTo(tx, ty);
												if (this.activeUnit.pathCopies != null) {
													for (int p2 = 0;
														 p2 < this.activeUnit.pathCopies.size(); p2++) {
														Point pv = this.activeUnit.pathCopies.elementAt(p2);
														this.board.clearFlagAt(16368, pv.x, pv.y);
													}
													this.activeUnit.clearPending();
												}
												this.refreshPieceMarks();
											}
										}
									}
									// Every valid drop ends the move, whatever the outcome above:
									// the board's moving unit is cleared, the unit is disabled and
									// mode 51 is restored.
									this.board.movingUnit = null;
									this.activeUnit.enabled = false;
									this.activeUnit = null;
									this.setAction(51);
									this.moveInProgress = false;
									break tileTap;
								}
								// tap on the moving unit itself
								if (unit == this.activeUnit && this.allowMoveCancel) {
									this.board.movingUnit = null;
									this.activeUnit.enabled = false;
									this.activeUnit = null;
									this.setAction(51);
									this.moveInProgress = false;
								}
								break tileTap;
							}

							default:
								break tileTap;
							} // switch(this.mode)

							if (this.board.camera.contains(this.game2.countT, this.game2.countU)) {
								this.handleKey2(19);
							} else if (this.selectedUnit != null
									&& this.selectedUnit.enemyPositions.count() > 0) {
								for (int k2 = 0; k2 < this.selectedUnit.enemyPositions.count();
									 k2++) {
									if (this.game2.countT == this.selectedUnit.enemyPositions.valueAt(k2)
											&& this.game2.countU == this.selectedUnit.enemyIds.valueAt(k2)) {
										this.selectedUnit.curIndex = k2;
										this.board.touchTile(this.game2.countT,
												this.game2.countU);
										break;
									}
								}
							}
						}
						// The result of the base handler, not true, is returned for taps that
						// reach the map.
						handled = super.handleEvent(worldX, worldY, false);
					} // world-coord not null
				}
			}
		}

		return handled;
	}

	// Handles a tap on the bottom unit bar; returns false when the tap
	// should go on to the map.
	private boolean handleToolbarTap(int px, int py) {
		boolean consumed = true;
		// When the selector cannot select, every tap counts as consumed, so the map ignores it.
		if (this.animator.canSelect()) {
			// Taps above the bottom bar always go on to the map.
			if (py < GameController.screenHeight - UnitSelector.bottomBarHeight) {
				consumed = false;
			} else {
				int action = this.animator.hitTest(px, py);
				// Action 0 calls setMusicVolume but still lets the tap through. Only action 1 with
				// a selected unit consumes the tap.
				if (action == 0) {
					this.game2.setMusicVolume(0, this.messageId);
				} else if (action == 1 && this.animator.getSelectedUnit() != null) {

					if (this.mode == 52) {
						this.mode = 51;
					}
					this.board.showFog();
					this.setValue(19);
					this.getValue();
					this.getData();
					this.game2.setMusicVolume(0, this.messageId);
					return consumed;
				}
				consumed = false;
			}
		}
		return consumed;
	}

	/**
	 * Selects (x, y) on the board if it is one of the current side's
	 * regions. Returns true if the cell was selected.
	 */
	private boolean trySelectCell(int x, int y) {
		boolean moved = false;

		this.endPoint.setXY(x, y);
		Point target = this.endPoint;
		int matchedIndex = 0;
		// The first own region at (x, y) is enough; endPoint is reused as scratch storage.
		for (int i = 0; i < this.level.regionCount; i++) {
			if (this.level.regionIds[i] == this.level.currentId) {
				Point region = this.level.regions.elementAt(i);
				if (region.x == target.x && region.y == target.y) {
					matchedIndex = 1;
					break;
				}
			}
		}
		if (matchedIndex != 0) {
			this.board.setSelected(x, y, false);
			moved = true;
		}
		return moved;

	}

	/** Modes in which the toolbar at the bottom owns the tap. */
	final boolean isMovingState() {
		return this.mode == 51 || this.mode == 52
				|| this.mode == 54 || this.mode == 55;
	}
	/** Clears the formation points. */
	private void clearPendingPoints() {
		for (int i = 0; i < this.formationPoints.size(); i++) {
			this.formationPoints.elementAt(i);
		}
		this.formationPoints.removeAllElements();
	}
	private boolean isValidMoveTarget(int x, int y) {
		for (int i = 0; i < this.level.regionCount; i++) {
			if (this.level.regionIds[i] == this.level.currentId) {
				Point candidate = this.level.regions.elementAt(i);
				if (candidate.x == x && candidate.y == y) {
					boolean ok = true;
					// The first own region at the cell decides. A path cost above 10 rejects it,
					// and with no active unit any own region is accepted.
					if (this.activeUnit != null && this.board.pathCost(this.activeUnit, null, candidate) > 10) {

						ok = false;
					}
					return ok;
				}
			}
		}

		return false;
	}
	private void refreshPieceMarks() {
		for (int idx = 0; idx < this.units.size(); idx++) {
			Unit u = this.units.elementAt(idx);
			// Only units with a non-empty path list have their path rebuilt.
			if (u.pathCopies != null && u.pathCopies.size() > 0) {
				u.buildPath();
			}
		}
	}
	private void clearTarget() {
		this.hoverUnit = null;
		this.board.clearFlagBits(131072);
	}
	private void positionPopup(ScrollList item) {
		int x = 0;
		if (this.selectedUnit != null) {
			// The popup goes one tile right of and one row above the unit, pinned to the top and
			// bottom edges. If it overflows on the right it flips to the unit's left side.
			// Example: tileSize 32, unit x = 9, origin 0, width 100, screen 320 gives x = 320,
			// which overflows, so x = 188. With no selected unit the fixed position is left
			// unchanged.
			x = (this.selectedUnit.position.x + 1) * GameController.tileSize - this.board.viewOrigin.x;
			int y = (this.selectedUnit.position.y - 1) * GameController.tileSize - this.board.viewOrigin.y;
			if (y < 0) y = 0;
			if (item.getHeight() + y > GameController.screenHeight) {
				y = GameController.screenHeight - item.getHeight();
			}
			if (item.getWidth() + x > GameController.screenWidth) {
				x = this.selectedUnit.position.x * GameController.tileSize
						- this.board.viewOrigin.x - item.getWidth();
			}
			if (x < 0) x = 0;
			item.fixedX = x;
			item.fixedY = y;
		}
	}
	@Override
	public final void onItemOpened(ScrollList item, int x, int y) {
		this.onSelect(item.getType(), x, y);
	}
	@Override
	protected final void finalize() throws Throwable {
		MiscUtils.logVerbose("$$$$$$$$$$$$$ GAME SCREEN $$$$$$$$$$$$$");
		super.finalize();
	}
	final void setLevel(int level) {
		this.cursorPhase = level;
	}
	/** Modal escape/back-key handler. */
	@Override
	public final boolean isFinished() {
		// The back key closes one layer per press: popup, then overlay, then current item, then
		// the key handler. Only then does it ask to exit. It always reports the key as used.
		this.state = 2;
		if (this.popups.size() > 0) {
			this.popPopup(this.popups.lastElement());
		} else if (this.overlayItem != null && this.overlayActive) {
			this.overlayItem = null;
			this.overlayActive = false;
		} else if (this.currentItem != null) {
			// An item that does not handle the back key itself is closed, and input is unlocked
			// with it.
			if (!this.currentItem.handleBackKey()) {
				this.currentItem = null;
				this.inputLocked = false;
			}
		} else if (!this.handleKey(0, 11)) {
			Dialog2 dlg = new Dialog2(this, "Exit Batter?",
					"Do you really want to end the Batter?", "End Batter", "Back");
			dlg.setListener(new GameScreen$1(this));
			this.addChild(dlg);
		}
		return true;
	}
	@Override
	public final int getTimeout() {
		// Busy screens use the longer timeout, 150 against 30.
		return this.isBusy2() ? 150 : 30;
	}
	private boolean isInsideBoard(Point pos) {
		if (pos == null) return false;
		Point tmp = this.pointB;
		int h = this.getHeight2();
		if (this.isMovingState()) h -= UnitSelector.bottomBarHeight;
		this.board.toScreen(pos, tmp);
		// x must be strictly positive, so a tile at screen x 0 counts as outside. In the moving
		// modes the bottom bar is excluded from the height.
		return tmp.x > 0
				&& tmp.x + GameController.tileSize < this.getWidth2()
				&& tmp.y >= 0
				&& tmp.y + GameController.tileSize < h;
	}
	public final Animation getFrame(int idx, boolean mirrored) {
		// In compact mode some frames are replaced by a neighbouring one.
		if (this.compact) {
			// The remap runs before the scale choice, so in compact mode the 6, 7 and 11 scale
			// branches are never reached.
			if (idx == 6)  idx = 5;
			if (idx == 11) idx = 10;
			if (idx == 7)  idx = 8;
		}

		Animation anim = null;
		// An index at or beyond baseFrames.size() returns null. frameCache needs at least as many
		// slots as baseFrames.
		if (idx < this.baseFrames.size()) {
			anim = this.baseFrames.elementAt(idx);

			// ── Mirrored copies are created on first use ────────
			if (!mirrored) {
				Animation cached = this.frameCache.elementAt(idx);
				// Each cached copy is built once per index and reused on later calls.
				if (cached == null) {
					cached = new Animation();
					cached.copyFrom(this.baseFrames.elementAt(idx));
					cached.mirrored = true;
					this.frameCache.set(idx, cached);
				}
				anim = cached;
			}

			// ── Per-frame scale overrides ───────────────────────
			if (idx == 4) {
				float s = 2.2857144F * GameController.getScale();
				anim.sheet.setScale(s, s);
			} else if (idx == 6) {
				float s = GameController.getScale() * 1.6F;
				anim.sheet.setScale(s, s);
			} else if (idx == 5) {
				float s = GameController.getScale() * 1.6F;
				anim.sheet.setScale(s, s);
			} else if (idx == 7) {
				float s = GameController.getScale() * 1.6F;
				anim.sheet.setScale(s, s);
			} else if (idx == 8) {
				float s = 1.92F * GameController.getScale();
				anim.sheet.setScale(s, s);
			} else if (idx == 11) {
				float s = GameController.getScale() * 1.6F;
				anim.sheet.setScale(s, s);
			} else if (idx == 10) {
				float s = GameController.getScale() * 1.6F;
				anim.sheet.setScale(s, s);
			} else if (idx != 12 && idx != 13 && idx != 21 && idx != 22) {
				anim.sheet.setScale(GameController.getScale(), GameController.getScale());
			} else {
				float s = GameController.getScale();
				anim.sheet.setScale(s, s);
			}
		}
		return anim;
	}
}
