package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.audio.LcgRandom;
import libs.framework.Painter;

public final class GameScreen extends MenuScreen {
	public TileMap board;
	public Level level;
	public UnitSelector animator;

	public int characterType;
	public Vector<Unit> units;
	public Vector<Unit> captured;
	public Unit selectedUnit;
	public Unit hoverUnit;
	public int currentPlayer;
	boolean autoPlay;
	public int mode;
	boolean actionDone;
	LcgRandom random;
	public int elapsedTime;
	public int mode2;
	int frameCounter;
	int cursorY2;
	int difficulty;
	int cooldown;
	int hoverX;
	int hoverY;
	int inputLockB;
	boolean drawOverlay;
	int moveCost;

	public GameController game2;

	/**
	 * Does nothing while the cooldown runs, before units exist, or while a unit is animating.
	 * Otherwise it updates every unit and may start enemy charges or end the turn.
	 */
	private void advanceTurn(int dt) {
		if (this.cooldown > 0) {
			return;
		}

		if (this.units == null) {
			return;
		}

		// nothing advances while a unit is animating
		if (isAnimating()) {
			return;
		}

		game2.flagQ = true;

		GameController.reserved2();

		boolean allowToAdvance = true;

		// per-unit update & checks
		for (int i = 0; i < this.units.size(); i++) {
			Unit unit = this.units.elementAt(i);
			unit.advance(dt);

			int cursorY2Local = this.mode2;
			if (unit.colorIndex == this.currentPlayer && unit.disabled && !unit.exhausted) {
				allowToAdvance = false;
			}

			if (unit.state != 0 && unit.state != 8) {
				allowToAdvance = false;
			}
		}

		// handle captured list
		for (int i = this.captured.size() - 1; i >= 0; i--) {
			Unit capturedUnit = this.captured.elementAt(i);
			if (capturedUnit.state != 0) {
				continue;
			}

			// read before the unit is removed
			int savedFatigueOrState = capturedUnit.fatigue;
			boolean wasIncapacitated = capturedUnit.dead;

			this.removeUnit(capturedUnit);
			this.captured.removeElementAt(i);

			if (wasIncapacitated && capturedUnit.health <= 0) {
				for (int type = 0; type < 2; type++) {
					for (int j = 0; j < this.level.attackEvents[type].size(); j++) {
						short[] entry = this.level.attackEvents[type].elementAt(j);
						short eventStart = entry[0];
						short eventEnd = entry[1];

						if (savedFatigueOrState == eventStart) {
							this.removeUnit(this.level.getSequenceAt(eventEnd));
							this.level.attackEvents[type].removeElementAt(j);
							// Steps back so the entry that slid into slot j is still checked.
							j--;
						}
					}
				}
			}

			this.characterType = this.pickCandidate(0);
		}

		// if all ok and autoplay enabled, choose target for enemies that can charge
		if (allowToAdvance && this.autoPlay) {
			// Clearing canCharge means each enemy charges only once. Any charge keeps
			// allowToAdvance false, so endTurn runs only on a pass where no enemy acted.
			for (int i = 0; i < this.units.size(); i++) {
				Unit unit = this.units.elementAt(i);

				if (unit.colorIndex == this.currentPlayer || !unit.canCharge) {
					continue;
				}

				focusCell(unit.position.x, unit.position.y);
				unit.canCharge = false;
				unit.executeCommand(7, unit.attackCount);
				unit.charging = false;
				unit.alive = false;

				Unit target = unit.pickTarget();

				if (target != null && unit.bestTile.equalsPoint(unit.position)) {
					unit.attackCount = unit.bestDirection;
					board.camera.copyFrom(target.position);

					if (unit.performAction(null)) {
						unit.setEngaged(false);

						if (unit.captured) {
							unit.captured = false;
						}

						unit.canMove = false;
					}
				}

				allowToAdvance = false;
			}

			// The turn ends only when nothing is animating, nothing blocks, no charge happened
			// this pass and actionDone is false.
			if (allowToAdvance && !this.actionDone) {
				this.endTurn();
			}
		}
	}

	@Override
	public final void drawBackground(Painter g, boolean draw) {
		if (board != null) {

			int offsetX = 0;
			int offsetY = 0;

			int originalCameraX = board.viewOrigin.x;
			int originalCameraY = board.viewOrigin.y;

			// screen shake
			if (frameCounter > 0) {
				// Quadratic falloff: frameCounter 500 gives (500*2*500)/100000 = 5, and values
				// below 224 give 0. The product fits in an int only while frameCounter is at most
				// 32767.
				int shakeAmplitude = (frameCounter * 2 * frameCounter) / 100000;

				offsetX = shakeAmplitude - this.random.nextInt(shakeAmplitude * 2);
				offsetY = shakeAmplitude - this.random.nextInt(shakeAmplitude * 2);

				// Zeroes the offset on the last shake frame so the view settles unshifted.
				if (frameCounter == 1) {
					offsetX = 0;
					offsetY = 0;
				}

				game2.clearBounds();
				g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
			}

			if (this.cursorY2 != 0 || this.inputLockB != 0) {
				game2.clearBounds();
				g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
			}

			// Every draw until the restore below is shifted by the shake. The restore keeps the
			// offset from building up across frames.
			board.viewOrigin.x += offsetX;
			board.viewOrigin.y += offsetY;

			board.drawTiles(g, draw);

			if (this.units != null) {
				for (int i = 0; i < this.units.size(); i++) {
					Unit unit = this.units.elementAt(i);
					unit.draw(g);
				}
			}

			if (this.mode == 28) {
				if (this.selectedUnit != null && this.selectedUnit.phase == 7) {

					Unit nextUnit = this.selectedUnit.nextUnit();
					if (nextUnit != null) {
						nextUnit.drawDamage(g, this.selectedUnit);
					}

				} else if (this.selectedUnit != null && this.selectedUnit.phase == 13) {

					Unit nextUnit = this.selectedUnit.nextUnit();

					// The steps are the sign of each delta, so the scan moves one tile per axis
					// toward nextUnit.
					int deltaX = nextUnit.position.x - this.selectedUnit.position.x;
					int deltaY = nextUnit.position.y - this.selectedUnit.position.y;

					int stepX = 0;
					int stepY = 0;

					if (deltaX < 0) {
						stepX = -1;
					} else if (deltaX > 0) {
						stepX = 1;
					}

					if (deltaY < 0) {
						stepY = -1;
					} else if (deltaY > 0) {
						stepY = 1;
					}

					Point startPos = new Point();
					startPos.copyFrom(this.selectedUnit.position);

					// The unit's position moves in step with the scan and is reset to startPos
					// once the scan reaches nextUnit.
					this.selectedUnit.state = 3;
					this.selectedUnit.paused = true;

					Point targetAreaStart = new Point();
					targetAreaStart.copyFrom(startPos);

					targetAreaStart.x += stepX;
					targetAreaStart.y += stepY;

					// walk along the line towards the target, drawing damage on each enemy passed
					while (true) {
						Unit unitOnTile = board.unitOn(targetAreaStart);

						if (unitOnTile != null && unitOnTile.team != this.selectedUnit.team) {
							unitOnTile.drawDamage(g, this.selectedUnit);
							this.selectedUnit.paused = false;

							if (unitOnTile == nextUnit) {
								this.selectedUnit.state = 0;
								this.selectedUnit.position.copyFrom(startPos);
								this.selectedUnit.paused = false;
								break;
							}
						}

						targetAreaStart.x += stepX;
						targetAreaStart.y += stepY;

						this.selectedUnit.position.x += stepX;
						this.selectedUnit.position.y += stepY;
					}

				}
			} else if (this.mode == 24 && this.selectedUnit != null && !this.selectedUnit.alive) {

				Unit targetUnit = board.unitOn(board.camera);

				Point attackPosition = new Point();
				Point currentPos = new Point();

				for (int i = 0; i < this.selectedUnit.enemyPositions.size(); i++) {
					// enemyPositions and enemyPositionsY are parallel lists that share index i.
					int enemyX = this.selectedUnit.enemyPositions.get(i);
					int enemyY = this.selectedUnit.enemyPositionsY
							.get(i);

					if (enemyX != board.camera.x || enemyY != board.camera.y || targetUnit == null) {
						continue;
					}

					if (this.selectedUnit.distanceTo(targetUnit) >= this.selectedUnit.getAttackRange()) {
						currentPos.copyFrom(this.selectedUnit.position);

						Unit gContext = this.selectedUnit;
						int count = gContext.blockedCount;
						Point tempPoint = new Point();

						// Picks the first blocked tile orthogonally adjacent to the target. If
						// none is adjacent, attackPosition keeps its initial value.
						for (int j = 0; j < count; j++) {

							tempPoint.x = gContext.blockedTiles[j].x;
							tempPoint.y = gContext.blockedTiles[j].y;

							if (TileMap.manhattan(tempPoint, targetUnit.position) == 1) {
								attackPosition.setXY(gContext.blockedTiles[j].x, gContext.blockedTiles[j].y);
								break;
							}
						}

						// preview damage from the adjacent tile, then move back
						this.selectedUnit.moveTo(attackPosition.x, attackPosition.y);
						targetUnit.drawDamage(g, this.selectedUnit);
						this.selectedUnit.moveTo(currentPos.x, currentPos.y);
						break;
					}
				}

			} else if (this.mode == 49) {
				Unit targetUnit = board.unitOn(board.camera);

				if (targetUnit != null && this.selectedUnit.distanceTo(targetUnit) >= this.selectedUnit.getAttackRange()) {
					targetUnit.drawDamage(g, this.selectedUnit);
				}
			}

			if (getOffsetX() == null || getOffsetX().type == 17 || getOffsetX().type == 39
					|| getOffsetX().type == 36 || getOffsetX().type == 35) {

				if (getOffsetX() != null && getOffsetX().type == 17) {
					board.loadMapArt();
				}

				if (this.selectedUnit != null && this.selectedUnit.currentSprite != null) {
					// For abilities 23 and 21, the cursor is drawn only while the camera is inside
					// the attack range.
					if (this.selectedUnit != null && (this.selectedUnit.abilityId != 23
							&& this.selectedUnit.abilityId != 21
							|| TileMap.manhattan(board.camera, this.selectedUnit.position) < this.selectedUnit
									.getAttackRange())) {
						board.drawCursor(g);
					}
				} else {
					board.drawCursor(g);
				}
			}

			board.viewOrigin.x = originalCameraX;
			board.viewOrigin.y = originalCameraY;
		}

		if (this.drawOverlay) {
			g.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
			g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
			g.setGreenColor();
			// The fields act as edges: hoverX/hoverY are left/right and moveCost/difficulty are
			// top/bottom. Left 10 and right 50 give a width of 40.
			g.drawRectOutline((float) this.hoverX, (float) this.moveCost, (float) (this.hoverY - this.hoverX),
					(float) (this.difficulty - this.moveCost));
		}

		if (this.mode == 51 || this.mode == 52 || this.mode == 54 || this.mode == 55) {
			if (this.animator != null) {
				this.animator.render(g, this.normalFrames);
			}
		}
	}

	private boolean isBusy2() {
		return currentItem != null || overlayItem != null || popups.size() > 0;
	}

}
