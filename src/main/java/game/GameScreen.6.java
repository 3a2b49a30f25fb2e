package game;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import java.util.Vector;

/**
 * Screen that routes key events through a numeric mode; most handlers act on selectedUnit and
 * leave the next mode through setAction.
 */
public final class GameScreen extends MenuScreen {

    public int mode2;
    Unit activeUnit;
    public int maxHealth;
    public boolean hasTarget;
    public int characterType;

    boolean hitFlash;
	int actionTimer;

    public TileMap board;

    public Vector<Unit> units;
    boolean actionDone;
    boolean actionCancelled;

    public short[] moveBuffer;
    boolean ready;
    boolean hintShown;
	boolean moveInProgress;
    int cursorX3, cursorY3;
    public Level level;

	public int mode;
	public UnitSelector animator;
    int messageId = 10002;
    public GameController game2;
    public boolean inputLocked;
    public Unit selectedUnit;
    public int currentPlayer;
    int counter;

	private void resetSelection() {
		if (this.mode == 21 || this.mode == 52 || this.mode == 22 || this.mode == 23) {
			this.board.showFog();
			this.board.mapState = 5;
		} else if (this.mode == 26) {
			this.board.showFog();
			this.selectedUnit.endPhase();
		} else if (this.mode == 30 && this.units.contains(this.selectedUnit)) {
			this.selectedUnit.endPhase();
		}
	}

	// Handles a key event in the current mode and returns whether the key was consumed.
	private boolean handleKey(int eventType, int key) {
		boolean consumed = true;
		// The cancel key with input locked and a type 4 panel open jumps to mode 51 before the
		// per-mode dispatch runs, and skips the cursor refocus at the end.
		if (key == 11 && this.inputLocked && this.menuPanel != null) {
			if (this.menuPanel.type == 4) {
				this.setAction(51);
				this.refreshView();
				return consumed;
			}
		}

		keys:
		switch (this.mode) {
			case 21:
				if (key == 11) {
					this.game2.setMusicVolume(0, this.messageId);
					this.postMessage(9);
				} else if (this.currentPlayer != this.level.currentId || this.mode2 == 1 || this.hasTarget) {
					consumed = false;
				} else if (this.selectedUnit == null || this.selectedUnit.state == 0) {
					if (key == 10) {
						int tile2 = this.game2.countT;
						int tile = this.game2.countU;
						if (tile2 < this.board.mapSize.x && tile < this.board.mapSize.y) {
							this.board.touchTile(tile2, tile);
							this.focusCell(tile2, tile);
						}
						this.selectedUnit = this.board.unitOn(this.board.camera);
						this.ready = true;
						// A unit is refused when it is missing, done, or not the current player's.
						// It is also refused when disabled differs from canAutoEnd() or from
						// (eventType == 5002), so a disabled unit needs both to be true and an
						// enabled unit needs both to be false.
						if (this.selectedUnit == null || this.selectedUnit.done || this.selectedUnit.colorIndex != this.currentPlayer || (this.selectedUnit.disabled != this.canAutoEnd()) || this.selectedUnit.disabled != (eventType == 5002)) {
							this.selectedUnit = null;
							consumed = false;
						} else {
							if (this.selectedUnit.kind != 4 && this.selectedUnit.kind != 7) {
								if (this.selectedUnit.kind == 5) {
									this.playCue(671);
								} else if (this.selectedUnit.kind == 3) {
									this.playCue(665);
								} else if (this.selectedUnit.kind == 12) {
									this.playCue(672);
								} else if (this.selectedUnit.kind == 8) {
									this.playCue(661);
								}
							} else {
								this.playCue(663);
							}

							if (this.selectedUnit.charging) {
								if (this.characterType == -1) {
									this.postMessage(17);
								}

							} else if (this.selectedUnit.kind == 14) {
								this.setAction(24);
							} else {
								// Attack slots 0 and 1 are tried in order. The first one that
								// succeeds leaves the switch, but the cursor refocus at the end
								// still runs for modes below 51.
								for (int attackIndex = 0; attackIndex < 2; attackIndex++) {
									if (this.selectedUnit.getStep(attackIndex) > 0 && (!this.selectedUnit.charging || !this.selectedUnit.matchesTarget(this.selectedUnit.getStep(attackIndex), 7)) && this.selectedUnit.tryAction(attackIndex)) {
										if (this.characterType == -1) {
											this.postMessage(17);
										}

										break keys;
									}
								}

								if (!this.selectedUnit.canPerform(17) && !this.selectedUnit.canPerform(15) && !this.selectedUnit.canPerform(19) && !this.selectedUnit.canPerform(22) && !this.selectedUnit.canPerform(23)) {
									// The morph and kind test is reached only when none of
									// abilities 17, 15, 19, 22 or 23 can be performed. Units that
									// pass it go to mode 46 or 24 with the key left unconsumed.
									if (this.selectedUnit.morphed || this.selectedUnit.kind != 20 && this.selectedUnit.kind != 26 && this.selectedUnit.kind != 27 && this.selectedUnit.kind != 28) {
										if (this.selectedUnit.hasAbility2(22) || this.selectedUnit.hasAbility2(19)) {
											this.setAction(46);
											consumed = false;
											break keys;
										}

										this.setAction(24);
										consumed = false;
										break keys;
									}

									if (this.characterType == -1) {
										this.postMessage(17);
									}
								} else if (this.characterType == -1) {
									this.postMessage(17);
								}
							}
						}
					} else {
						if (key != 1 && key != 3) {
							consumed = false;
							break;
						}

						Unit unit = this.board.unitOn(this.board.camera);

						int index;
						// If the unit under the cursor is in the list, the scan stops here and the
						// key does nothing more. Otherwise index ends at units.size(), so key 3
						// wraps to 0 and key 1 to size-1. With 5 units, key 3 visits 0,1,2,3,4 and
						// key 1 visits 4,3,2,1,0.
						for (index = 0; index < this.units.size(); ++index) {
							if (this.units.elementAt(index) == unit) {
								break keys;
							}
						}

						// Each unit is looked at once at most. If none belongs to the current
						// player and is not done, the key is reported as unconsumed.
						for (int scanIndex = 0; scanIndex < this.units.size(); ++scanIndex) {
							if (key == 3) {
								++index;
								if (index >= this.units.size()) {
									index = 0;
								}
							} else {
								--index;
								if (index < 0) {
									index = this.units.size() - 1;
								}
							}

							Unit scanUnit = this.units.elementAt(index);
							if (scanUnit.colorIndex == this.level.currentId && !scanUnit.done) {
								this.board.camera.copyFrom(scanUnit.position);

								break keys;
							}
						}

						consumed = false;
					}
				} else {
					consumed = false;
				}
				break;
			case 22:
				// This mode acts only on keys 10 or 11, only when flagS is set, and only when no
				// move is buffered.
				if ((key != 10 && key != 11) || !this.game2.flagS || this.moveBuffer != null) {
					consumed = false;
					break;
				}

				this.mode = 21;
				this.board.showFog();
				this.board.mapState = 5;

				// hintShown is set on both branches, so message 20 can appear at most once, and
				// only when a save exists.
				if (!this.hintShown && this.hasSave()) {
					this.hintShown = true;
					this.postMessage(20);
				} else {
					this.hintShown = true;
					this.postMessage(4);
				}
				break;
			case 23:
				consumed = false;
				break;
			case 24: {
				Unit unit = this.board.unitOn(this.board.camera);

				// && binds tighter than ||. Key 10 confirms when history exists and the cursor
				// cell is empty or holds another team's unit, or when the unit is at its
				// destination, or when it is dead with the destination on its path.
				if (key == 10 && (this.selectedUnit.historyCount > 0 && (unit == null || unit.team != this.selectedUnit.team) || this.selectedUnit.position.equalsPoint(this.selectedUnit.destination) || this.selectedUnit.isOnPathAt(this.selectedUnit.destination) && !this.selectedUnit.alive)) {
					boolean acted = true;
					// Confirming on the unit's own cell does not move it; the unit is marked
					// charging and the handler goes back to mode 29.
					if (this.board.camera.equalsPoint(this.selectedUnit.position)) {
						this.selectedUnit.charging = true;
						this.postMessage(17);
						this.setAction(29);
						this.board.resetFlags();
					} else if (this.selectedUnit.performAction((Object) null)) {
						this.setAction(26);
					} else if (this.selectedUnit.alive && this.selectedUnit.kind != 11) {
						this.selectedUnit.endPhase();
						this.setAction(21);
					} else {
						acted = false;
					}

					if (acted) {
						this.updateHighlights(false);
					}
					break;
				}

				if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.updateHighlights(false);
						this.selectedUnit.endPhase();
						if (this.selectedUnit.morphed) {
							// Health is read before performAction and written back after, so the
							// reverted unit keeps its current health. cooldown is copied into
							// choiceIndex before it is overwritten with 20.
							int previousHealth = this.selectedUnit.health;
							this.selectedUnit.choiceIndex = this.selectedUnit.cooldown;
							this.selectedUnit.performAction(this.game2.commanders.elementAt(this.selectedUnit.choiceIndex));
							this.selectedUnit.kind = (byte) this.selectedUnit.choiceIndex;
							this.selectedUnit.health = previousHealth;
							this.selectedUnit.cooldown = 20;
							this.selectedUnit.morphed = false;
							if (this.selectedUnit.cooldown2 > 0) {
								// Integer scaling rounds down; a range of 5 becomes 15 / 4 = 3.
								this.selectedUnit.moveRange = this.selectedUnit.moveRange * 3 / 4;
								this.selectedUnit.attackRange = this.selectedUnit.attackRange * 3 / 4;
							}
						}

						this.setAction(21);
						this.ready = true;
						break;
					}

					consumed = false;
					break;
				}

				// Direction keys 12 to 15 reach setFrame and are still reported as unconsumed.
				this.selectedUnit.setFrame(key);
				consumed = false;
				break;
			}
			case 26:
				// Only event type 5004 with key 19 or 20 is handled. actionDone is cleared after
				// either one.
				if (eventType == 5004 && (key == 19 || key == 20)) {
					this.board.touchTile(this.selectedUnit.position.x, this.selectedUnit.position.y);

					if (key == 19 && !this.actionDone) {
						if (this.selectedUnit.enemies == null || this.selectedUnit.enemies.size() <= 0) {
							if (!this.selectedUnit.animating) {
								this.postMessage(17);
							}

							if (this.selectedUnit != null) {
								this.setAction(29);
							}
						}
					} else if (key == 20) {
						this.selectedUnit.update();
						this.mode = 30;
					} else {
						this.selectedUnit.update();
						this.setAction(this.maxHealth);
					}

					this.actionDone = false;
				}
				consumed = false;
				break;
			case 28:
				consumed = false;
				if (key == 10) {
					if (this.selectedUnit.performAction((Object) null)) {
						this.setAction(30);
					} else if (this.selectedUnit.alive) {
						this.selectedUnit.endPhase();
						if (!this.selectedUnit.done) {
							this.postMessage(17);
							this.setAction(29);
						} else {
							this.setAction(21);
						}
					}
				} else if (key == 11) {
					this.selectedUnit.endPhase();
					this.postMessage(17);
					this.setAction(29);
					consumed = true;
				}
				break;
			case 30:
				consumed = false;
				if (key == 19) {
					if (this.selectedUnit.state == 17) {
						this.selectedUnit.endPhase();
						this.actionDone = false;
						this.selectedUnit.reset();
						this.selectedUnit.charging = true;
						if (!this.selectedUnit.disabled) {
							this.postMessage(17);
							this.setAction(29);
						}
					} else if (this.selectedUnit.state == 20) {
						this.selectedUnit.endPhase();
						// charging is saved before reset and put back after it. In state 17,
						// charging is forced to true instead.
						boolean oldCharging = this.selectedUnit.charging;
						this.actionDone = false;
						this.selectedUnit.reset();
						this.selectedUnit.charging = oldCharging;
						if (!this.selectedUnit.disabled) {
							this.postMessage(17);

							if (this.menuPanel != null) {
								this.setAction(29);
								break;
							}

							this.setAction(21);
							break;
						}

						this.setAction(21);
					} else if (this.selectedUnit.disabled || this.hasTarget || !this.selectedUnit.hasAbility2(8) || this.selectedUnit.charging || this.selectedUnit.getMaxCost() <= 1) {
						this.selectedUnit.endPhase();
						this.selectedUnit.update();
						this.actionDone = false;
						this.setAction(21);
					} else {
						if (this.characterType == -1) {
							this.postMessage(17);
						}
					}

				}
				break;
			case 31:
			case 41:
				consumed = false;
				if (key == 10) {
					this.selectedUnit.performAction((Object) null);
					this.setAction(30);
					this.game2.setMusicVolume(114, this.messageId);
				} else if (key == 13 || key == 14) {
					this.selectedUnit.getGoal();
				} else if (key != 12 && key != 15) {
					if (key == 11) {
						this.selectedUnit.endPhase();
						this.postMessage(17);
						this.setAction(29);
						consumed = true;
					}
				} else {
					this.selectedUnit.previousTarget();
				}
				break;
			case 34:
				if (eventType == 5004 && key == 19) {
					this.cancelMove();
					consumed = false;
				} else {
					consumed = false;
				}
				break;
			case 35:
			case 36:
			case 37:
			case 49:
				consumed = false;
				if (key == 10) {
					int distance = TileMap.manhattan(this.selectedUnit.position, this.board.camera);
					// Confirm limits in Manhattan distance from the unit are as follows. Modes 36
					// and 37 need 3 to 8. Abilities 25 to 27 need 3 to 7. Mode 35 needs at most 8.
					// Mode 49 needs a distance from getAttackRange() up to getMaxCost().
					if (this.mode != 36 && this.mode != 37) {
						if (this.selectedUnit.abilityId != 27 && this.selectedUnit.abilityId != 26 && this.selectedUnit.abilityId != 25) {
							if (this.mode == 35) {
								if (distance <= 8) {
									this.selectedUnit.performAction(Integer.valueOf(0));
									this.setAction(34);
								}
							} else if (this.mode == 49) {
								if (distance <= this.selectedUnit.getMaxCost() && distance >= this.selectedUnit.getAttackRange()) {
									this.selectedUnit.performAction((Object) this.board.camera);
									this.setAction(34);
								}
							}
						} else if (distance <= 7 && distance >= 3) {
							this.selectedUnit.performAction(Integer.valueOf(0));
							this.setAction(34);
						}
					} else if (distance <= 8 && distance >= 3) {
						this.selectedUnit.performAction(Integer.valueOf(0));
						this.setAction(34);
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.selectedUnit.endPhase();
						this.postMessage(17);
						this.setAction(29);
						consumed = true;
					}
				} else {
					// The old cursor is copied before moving so it can be restored. If the move
					// goes past maxDistance, the cursor stays put. For example, with the unit at
					// (2,2) and a limit of 6, a move to (6,5) has distance 7 and is undone.
					Point oldCamera = new Point(this.board.camera);
					this.moveCursor(key);
					int maxDistance;
					if (this.mode != 36 && this.mode != 37) {
						if (this.selectedUnit.abilityId != 27 && this.selectedUnit.abilityId != 26 && this.selectedUnit.abilityId != 25) {
							if (this.mode == 49) {
								maxDistance = this.selectedUnit.getMaxCost();
							} else {
								maxDistance = 6;
							}
						} else {
							maxDistance = 7;
						}
					} else {
						maxDistance = 8;
					}

					if (TileMap.manhattan(this.selectedUnit.position, this.board.camera) > maxDistance) {
						this.board.camera.copyFrom(oldCamera);
					}
				}
				break;
			case 38:
				consumed = false;
				if (key == 10) {
					this.selectedUnit.performAction((Object) null);
					this.setAction(34);
					this.game2.setMusicVolume(566, this.messageId);
				} else if (key != 13 && key != 14) {
					if (key != 12 && key != 15) {
						if (key == 11) {
							this.selectedUnit.endPhase();
							this.postMessage(17);
							this.setAction(29);
							consumed = true;
						}
					} else {
						this.selectedUnit.ability = TileMap.cycleAbility(this.selectedUnit.ability, true);
						this.selectedUnit.randomizeKind();
					}
				} else {
					this.selectedUnit.ability = TileMap.cycleAbility(this.selectedUnit.ability, false);
					this.selectedUnit.randomizeKind();
				}
				break;
			case 39:
				consumed = false;
				if (key == 10) {
					this.selectedUnit.performAction((Object) null);
					this.setAction(34);
				} else if (key == 13) {
					this.selectedUnit.setDirections(1);
				} else if (key == 12) {
					this.selectedUnit.setDirections(2);
				} else if (key == 14) {
					this.selectedUnit.setDirections(8);
				} else if (key == 15) {
					this.selectedUnit.setDirections(4);
				} else if (key == 11) {
					this.selectedUnit.endPhase();
					this.postMessage(17);
					this.setAction(29);
					consumed = true;
				}
				break;
			case 42:
				consumed = false;
				if (key == 10) {
					if (this.board.unitOn(this.board.camera) != this.selectedUnit) {
						this.selectedUnit.performAction((Object) null);
						this.setAction(30);
					}
				} else if (key != 13 && key != 14) {
					if (key != 12 && key != 15) {
						if (key == 11) {
							this.selectedUnit.endPhase();
							this.postMessage(17);
							this.setAction(29);
							consumed = true;
						}
					} else {
						this.selectedUnit.previousTarget();
					}
				} else {
					this.selectedUnit.getGoal();
				}
				break;
			case 43:
			case 44:
				consumed = false;
				if (key == 10) {
					Unit target = this.board.unitOn(this.board.camera);
					if (target != null) {
						if (target.team == this.selectedUnit.team) {
							// Mode 44 boosts an allied target. Mode 43 moves the single link: the
							// previous linked unit's pending timer is cancelled with -1 if that
							// unit is alive and pending, and the new target gets 3. Any unit under
							// the cursor ends the action, even one that is not an ally.
							if (this.mode == 44) {
								target.bonusDamage = 3;
								target.setEngaged(true);
							} else if (this.mode == 43) {
								if (this.selectedUnit.linkedUnit != null && !this.selectedUnit.linkedUnit.dead && this.selectedUnit.linkedUnit.pendingTimer > 0) {
									this.selectedUnit.linkedUnit.pendingTimer = -1;
								}

								target.pendingTimer = 3;
								this.selectedUnit.linkedUnit = target;
							}
						}

						this.game2.setMusicVolume(114, this.messageId);
						this.selectedUnit.update();
						this.setAction(21);
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.postMessage(17);
						this.setAction(29);
						consumed = true;
					}
				} else {
					this.moveCursor(key);
				}
				break;
			case 45:
				consumed = false;
				if (key == 10) {
					Unit target = this.board.unitOn(this.board.camera);
					if (target != null && target.team == this.selectedUnit.team) {
						this.selectedUnit.target = target;
						this.setAction(46);
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.postMessage(17);
						this.setAction(29);
						consumed = true;
					}
				} else {
					this.moveCursor(key);
				}
				break;
			case 46:
				consumed = false;
				if (key == 10) {
					if (this.board.camera.equalsPoint(this.selectedUnit.position)) {
						this.board.resetFlags();
						this.postMessage(17);
						this.setAction(29);
					} else {
						Unit target = this.board.unitOn(this.board.camera);
						// The move needs an empty cell, a step cost within the target unit's
						// attackRange, and a cell within the selected unit's attackRange of it.
						byte cost = this.board.stepCost(this.selectedUnit.target, null, this.board.camera);
						if (target == null && this.selectedUnit.target.attackRange >= cost && TileMap.manhattan(this.board.camera, this.selectedUnit.position) <= this.selectedUnit.attackRange) {
							this.selectedUnit.executeCommand(9, 0);
							this.selectedUnit.performAction(Integer.valueOf(0));
							this.board.mapState = 5;
							this.board.resetFlags();
							this.setAction(30);
						}
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.selectedUnit.endPhase();
						this.board.mapState = 5;
						this.board.resetFlags();
						this.setAction(21);
						consumed = true;
					}
				} else {
					this.moveCursor(key);
					this.applyAction();
				}
				break;
			case 51:
				if (key == 10) {
					this.selectedUnit = this.animator.getSelectedUnit();
					if (isSpecialUnit(this.selectedUnit) && this.animator.specialLeft <= 0) {
						this.showMessage(this.game2.getString(713));
						this.board.clearSelection();
						this.updateTiles(this.level.currentId, true);
						this.updateHighlights(true);
					} else if (this.animator.getPoints() < this.selectedUnit.cost) {
						this.showMessage(this.game2.getString(711));
						this.board.clearSelection();
						this.updateTiles(this.level.currentId, true);
						this.updateHighlights(true);
					} else {
						this.board.focusUnit = this.selectedUnit;
						this.board.focusUnit.army = this.level;
						// The focus unit is mirrored on the left half of the map. With a width of
						// 20, columns 0 to 9 are mirrored.
						if (this.board.camera.x < this.board.mapSize.x / 2) {
							this.board.focusUnit.mirrored = true;
						} else {
							this.board.focusUnit.mirrored = false;
						}

						this.setAction(52);
						this.updateTiles(this.level.currentId, true);
						this.updateHighlights(true);
					}
					consumed = false;
				} else if (key == 11) {
					this.board.showFog();
					this.board.mapState = 5;
					this.postMessage(4);
				} else {
					consumed = false;
				}
				break;
			case 52:
			case 54:
				boolean purchased = false;
				consumed = false;
				if (key == 10) {
					if (this.mode == 54) {
						// In mode 54, confirming on the last point of a current-player unit's
						// pending path cancels that path. Every path cell is cleared, and the key
						// is consumed.
						for (int cancelIndex = 0; cancelIndex < this.units.size(); ++cancelIndex) {
							Unit cancelledUnit = this.units.elementAt(cancelIndex);
							if (cancelledUnit.pathCopies != null && cancelledUnit.pathCopies.size() > 0) {
								Point start = cancelledUnit.pathCopies.lastElement();
								if (cancelledUnit.colorIndex == this.level.currentId && start.x == this.board.camera.x && start.y == this.board.camera.y) {
									for (int copyIndex = 0; copyIndex < cancelledUnit.pathCopies.size(); ++copyIndex) {
										Point cancelledPoint = cancelledUnit.pathCopies.elementAt(copyIndex);
										this.board.clearVisible(16368, cancelledPoint.x, cancelledPoint.y);
									}

									cancelledUnit.clearPending();
									cancelledUnit.refresh();
									this.refreshPieceMarks();

									consumed = true;
									break keys;
								}
							}
						}
					}

					if (this.level.findId(this.board.camera) == this.level.currentId) {
						if (this.mode == 52) {
							// In mode 52, a unit already on an own cell is removed and returned
							// before a new one is deployed. purchased keeps the sound from playing
							// a second time.
							if (this.board.unitOn(this.board.camera) != null) {
								Unit occupied = this.board.unitOn(this.board.camera);
								if (occupied != null) {
									if (occupied.pathCopies != null) {
										for (int cancelIndex = 0; cancelIndex < occupied.pathCopies.size(); ++cancelIndex) {
											Point cancelledPath = occupied.pathCopies.elementAt(cancelIndex);
											this.board.clearVisible(16368, cancelledPath.x, cancelledPath.y);
										}

										occupied.clearPending();
										occupied.refresh();
									}

									this.game2.setMusicVolume(0, this.messageId);
									this.board.removeUnit((Object) occupied);
									this.units.removeElement(occupied);
									this.animator.returnUnit(occupied);
									purchased = true;
								}
							}

							if (this.board.unitOn(this.board.camera) == null) {
								if (!this.animator.deploy()) {
									this.showMessage(this.game2.getString(710));

									// When deploy fails, the break leaves the switch without
									// placing anything.
									break;
								}

								if (!purchased) {
									this.game2.setMusicVolume(0, this.messageId);
								}

								this.selectedUnit = this.animator.purchases.lastElement();
								this.selectedUnit.recruited = true;
								if (this.board.camera.x < this.board.mapSize.x / 2) {
									this.selectedUnit.mirrored = true;
								} else {
									this.selectedUnit.mirrored = false;
								}

								this.selectedUnit.savedRange = this.level.getRegionAt(this.board.camera);
								this.units.addElement(this.selectedUnit);
								this.selectedUnit.moveTo(this.board.camera.x, this.board.camera.y);
								// Move the cursor to the nearest free region cell of the current player.
								int bestDistance = 999;
								Point bestPoint = null;

								for (int regionIndex = 0; regionIndex < this.level.regionCount; ++regionIndex) {
									if (this.level.regionIds[regionIndex] == this.level.currentId) {
										Point regionPoint = this.level.regions.elementAt(regionIndex);
										if (TileMap.manhattan(regionPoint, this.board.camera) < bestDistance && this.board.unitOn(regionPoint) == null) {
											bestDistance = TileMap.manhattan(regionPoint, this.board.camera);
											bestPoint = regionPoint;
										}
									}
								}

								if (bestDistance < 999) {
									this.board.camera.copyFrom(bestPoint);
								}

								if (this.board.camera.x < this.board.mapSize.x / 2) {
									this.board.focusUnit.mirrored = true;
								} else {
									this.board.focusUnit.mirrored = false;
								}

								// Purchase mode returns to mode 51 once the bonus is used up, the
								// unit costs more than deployLimit, or no special slots are left.
								if (this.animator.getBonus(this.animator.bonusType, 1) <= 0 || this.selectedUnit.cost > this.animator.deployLimit || isSpecialUnit(this.selectedUnit) && this.animator.specialLeft <= 0) {
									this.setAction(51);
								}
							}
						} else if (this.mode == 54) {
							this.discardUnit();
						}
					} else if (this.mode == 52) {
						this.showMessage(this.game2.getString(710));
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.setAction(51);
						consumed = true;
					}

				} else {
					if (this.board.focusUnit != null) {
						if (this.board.camera.x < this.board.mapSize.x / 2) {
							this.board.focusUnit.mirrored = true;
						} else {
							this.board.focusUnit.mirrored = false;
						}
					}

					this.moveCursor(key);
				}
				break;
			case 55:
				if (key == 11) {
					this.board.mapState = 5;
					this.activeUnit.enabled = false;
					this.activeUnit = null;
					this.moveInProgress = false;
					this.setAction(51);

					return consumed;
				}
				consumed = false;
				break;
			default:
			consumed = false;
		}

		// The check uses the mode after the handler ran, so a switch into mode 51 or above skips
		// the refocus.
		if (this.mode < 51) {
			this.focusCell(this.board.camera.x, this.board.camera.y);
		}

		return consumed;
	}

    /**
     * Only a current-player unit on the cursor cell is removed. Its path cells are cleared, it is
     * handed back to the selector, and mode 51 is restored once no purchases remain.
     */
    private void discardUnit() {
        Unit unit = this.board.unitOn(this.board.camera);
        if (unit != null && unit.colorIndex == this.level.currentId) {
            if (unit.pathCopies != null) {
                for (int idx = 0; idx < unit.pathCopies.size(); ++idx) {
                    Point point = unit.pathCopies.elementAt(idx);
                    this.board.clearVisible(16368, point.x, point.y);
                }
            }

            this.game2.setMusicVolume(0, this.messageId);
            this.board.removeUnit((Object) unit);
            this.units.removeElement(unit);
            this.animator.returnUnit(unit);
            if (this.animator.purchases.size() == 0) {
                this.setAction(51);
            }
        }
    }

	@Override
	public final void getHeight() {
		// Keep-screen-on is turned off while this screen is paused by getHeight and turned back on
		// in onHide.
		MainApplication.getInstance2().setKeepScreenOn(false);
		if (!this.enabled) {
			this.enabled = true;
		}

		this.game2.stopAudio();
		super.getHeight();
	}

	@Override
	public final void onHide() {
		MainApplication.getInstance2().setKeepScreenOn(true);
		this.hitFlash = false;
		this.actionCancelled = false;
		this.actionTimer = 0;
		this.enabled = false;
		super.onHide();
	}

	private void loadUnitTexts(ScrollList list) {
		short[] padding = new short[4];
		padding[2] = 15;
		padding[3] = -1;
		list.clearItems();
		if (this.animator == null) {
			this.animator = new UnitSelector(this.game2, 0);
		}

		this.animator.sliderX.clear();
		this.animator.sliderY.clear();
		// The slider lists start with one header entry before the 24 items. List item k therefore
		// matches slider entry k+1, which holds text id 660+k.
		this.animator.sliderX.add(57);
		this.animator.sliderY.add(660);
		padding[2] = 15;

		for (int textId = 660; textId <= 683; ++textId) {
			TextItem item = new TextItem(this.game2.brownFont, this.game2.darkFont, this.game2.plainFont, true);
			String text = this.game2.getString(textId);
			// Only the part before the first ':' is shown.
			int colonIndex = text.indexOf(58);
			if (colonIndex != -1) {
				text = text.substring(0, colonIndex);
			}

			item.addText(GameController.capitalizeWords(text), 0, list.getContentLeft());
			list.addItem(item);
			item.setPadding(padding);
			this.animator.sliderX.add(57);
			this.animator.sliderY.add(textId);
		}

	}
}
