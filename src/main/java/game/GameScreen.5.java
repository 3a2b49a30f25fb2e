package game;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import java.util.Vector;
import libs.framework.IntList;

public final class GameScreen extends MenuScreen {

    int cursorX;
    int cursorY;
    int lastInput;
    public int lastCommand;
    Unit activeUnit;
    boolean actionPending;
    public int cursorIndex;
    public int cursorSlot;
    boolean ready;
    int messageId = 10002;
    int[] itemIds;
    public boolean[] fieldRevealed;
    public GameController game2;
    boolean bonusShown;
    public int mode;
    int elapsedTicks;
    public Vector<Unit> playerUnits;
    public boolean hasTarget;
    public int mode2;
    public int phase;
    public Unit hoverUnit;
    public boolean inputLocked;
    boolean actionDone;
    boolean autoPlay;
    public int maxHealth;
    public TileMap board;
    public int playerIndex;
    public int levelId;
    public IntList hud;
    public Level level;
    public int nextMode;
    public int pathOrigin;
    public Vector<Unit> units;
    public Unit selectedUnit;
    int pathTarget;
    boolean battleStarted;
    public int currentPlayer;
    public short[] moveBuffer;
    int savedIndex;
    public UnitSelector animator;

    @Override
    public final void onSelect(int port, int rc, int j) {
        // While an overlay is shown, every event goes to handleEvent and none of the branches
        // below runs.
        if (overlayActive) {
            handleEvent(port, rc, j);
        } else {
            int key = inputHandler.getKey();
            if (rc == 0) {
                // Values 14 and 15 come from the sliders and move the cursor. Any other value
                // unlocks input and requests that step, except value 4 on port 5, which starts
                // placement directly.
                if (j != 14 && j != 15) {
                    this.inputLocked = false;
                    if (port == 5 && j == 4) {
                        this.setAction(51);
                        this.finishStep();
                    } else {
                        this.requestStep(j);
                    }
                } else {
                    this.cursorX = this.animator.sliderX.pickIndex(key);
                    this.cursorY = this.animator.sliderY.pickIndex(key);
                    this.lastInput = key;
                    this.handleChoice(j);
                }
            } else if (rc == 4) {
                if (port == 9 || port == 16) {
                    if ((mode2 == 0 || mode2 == 3) && currentPlayer == level.currentId) {
                        this.board.hideFog();
                    }
                } else if (port == 7) {
                    this.finishStep();
                    this.board.hideFog();
                } else if (port == 17) {
                    // Returning here skips the finishStep and resetFlags that every other path of
                    // this branch reaches.
                    if (this.selectedUnit.enemies != null && this.selectedUnit.enemies.size() > 0) {
                        return;
                    }
                    if (this.selectedUnit.morphed) {
                        int biomehealth = this.selectedUnit.health;
                        // The unit is reverted to the commander at index cooldown. Health is read
                        // before performAction and written back after it, so the revert keeps the
                        // health the unit currently has.
                        this.selectedUnit.choiceIndex = this.selectedUnit.cooldown;
                        this.selectedUnit.performAction(this.game2.commanders.elementAt(this.selectedUnit.choiceIndex));
                        this.selectedUnit.kind = (byte) this.selectedUnit.choiceIndex;
                        this.selectedUnit.health = biomehealth;
                        this.selectedUnit.cooldown = 20;
                        this.selectedUnit.morphed = false;
                        if (this.selectedUnit.cooldown2 > 0) {
                            // Integer scaling truncates, e.g. moveRange 5 becomes 15 / 4 = 3 and
                            // attackRange 2 becomes 6 / 4 = 1.
                            this.selectedUnit.moveRange = this.selectedUnit.moveRange * 3 / 4;
                            this.selectedUnit.attackRange = this.selectedUnit.attackRange * 3 / 4;
                        }
                    }
                    if (this.selectedUnit.dirty || this.selectedUnit.charging) {
                        this.selectedUnit.dirty = false;
                        this.selectedUnit.charging = false;

                        // The unit is rolled back to startPoint, which mode 46 records. Each
                        // ally's health is restored from lastHealth and dead allies are restored.
                        this.selectedUnit.moveTo(this.selectedUnit.startPoint.a, this.selectedUnit.startPoint.b);
                        if (this.selectedUnit.enemies != null) {
                            for (int i = 0; i < this.selectedUnit.allies.size(); i++) {
                                Unit unit = this.selectedUnit.allies.elementAt(i);
                                unit.health = unit.lastHealth;
                                if (unit.dead) {
                                    this.restoreUnit(unit);
                                }
                            }
                            this.selectedUnit.alive = false;
                            this.selectedUnit.health = this.selectedUnit.lastHealth;
                            // pathOrigin of -1 means no path is held. Otherwise the path, move
                            // buffer and HUD are cleared together so none of them is left stale.
                            if (this.pathOrigin != -1) {
                                this.pathOrigin = -1;
                                pathTarget = -1;
                                this.moveBuffer = null;
                                this.actionDone = false;
                                hud.clear();
                            }
                        }
                        this.setAction(21);
                    } else {
                        if (this.selectedUnit.alive) {
                            // A unit of kind 11 goes straight back to action 21 without rolling
                            // back its target.
                            if (this.selectedUnit.kind == 11) {
                                this.setAction(21);
                            } else {
                                // The target's health is restored from lastHealth and it is
                                // revived if it died, before the attacker is rolled back and sent
                                // to action 28.
                                this.selectedUnit.target.health = this.selectedUnit.target.lastHealth;
                                if (this.selectedUnit.target.dead) {
                                    this.restoreUnit(this.selectedUnit.target);
                                }
                                this.selectedUnit.alive = false;
                                this.selectedUnit.health = this.selectedUnit.lastHealth;
                                this.selectedUnit.executeCommand(7, this.selectedUnit.attackCount);
                                this.setAction(28);
                                if (this.pathOrigin != -1) {
                                    this.pathOrigin = -1;
                                    pathTarget = -1;
                                    this.moveBuffer = null;
                                    this.actionDone = false;
                                    hud.clear();
                                }
                            }
                        } else {
                            this.setAction(21);
                            this.ready = true;
                        }
                    }

                    this.board.resetFlags();
                    if (this.hoverUnit != null) {
                        int s = hoverUnit.position.a;
                        int v = hoverUnit.position.b;
                    }
                }
                this.finishStep();
            } else if (rc == 2) {
                // Only currentKey 9 and 19 keep the overlay open before the screen change.
                if (currentKey != 9 && currentKey != 19) {
                    this.closeOverlay();
                }
                MainApplication.getInstance2().showScreen(1);
            } else if (rc == 1) {
                if (port == 94 || port == 70) {
                    this.finishStep();
                }
                if (port == 6 || port == 302) {
                    MainApplication.getInstance2().showScreen(1);
                }
                if (port == 9) {
                    // The label lets the loop below leave the whole switch, not just the for loop,
                    // once a unit is found.
                    selection:
                    switch (inputHandler.getKey()) {
                        case 0:
                            // If any living, seen unit of the current side is left, step 16 is
                            // requested. Only when none is found does the turn end, with action 50
                            // on the current player's turn outside mode2 1.
                            for (int index = 0; index < units.size(); index++) {
                                Unit u = units.elementAt(index);
                                if (!u.dead && u.colorIndex == level.currentId && !u.unseen) {
                                    this.requestStep(16);
                                    break selection;
                                }
                            }
                            this.finishStep();
                            if (this.currentPlayer == this.level.currentId && this.mode2 != 1) {
                                this.setAction(50);
                            }
                            break;
                        case 4:
                            if (this.mode2 == 1) {
                                // Mode2 1 records state 3 for this player and saves, then picks
                                // sequence 4 or 5 by whether the main side is the side now
                                // playing.
                                this.game2.factionTable[playerIndex][0] = 3;
                                this.game2.saveProgress();

                                this.selectedUnit = null;
                                this.moveBuffer = null;
                                if (level.mainSide == level.currentSide) {
                                    this.game2.setMusicVolume(844, messageId);
                                    this.setMoveRoute(level.getSequence(4));
                                } else {
                                    this.game2.setMusicVolume(0, messageId);
                                    this.setMoveRoute(level.getSequence(5));
                                }
                                this.finishStep();
                                break;
                            }
                            this.requestStep(6);
                            break;
                        default:
                            break;
                    }
                } else if (port != 10 && port != 303) {
                    if (port == 16) {
                        this.finishStep();
                        this.setAction(50);
                    } else if (port == 17) {
                        // The chosen entry is identified by its displayed text, so each game2
                        // string id here must match the label used when the menu was built.
                        TextItem item = this.inputHandler.getItem(this.inputHandler.getKey());
                        var command = item.lines.elementAt(0).elementAt(0);

                        // A long label can wrap over two line fragments. Only the first two are
                        // joined before comparing.
                        if (item.lines.elementAt(0).size() > 1) {
                            command += item.lines.elementAt(0).elementAt(1);//text could be split into 2 lines
                        }
                        if (command.equals(this.game2.getString(80))) {
                            if (this.selectedUnit.hasAbility2(22) || this.selectedUnit.hasAbility2(19)) {
                                this.setAction(46);
                            } else {
                                setAction(24);
                            }
                        } else if (command.equals(this.game2.getString(581))) {
                            setAction(39);
                        } else if (command.equals(this.game2.getString(577))) {
                            setAction(36);
                            this.selectedUnit.executeCommand(10, 20);
                        } else if (command.equals(this.game2.getString(579))) {
                            setAction(37);
                            this.selectedUnit.executeCommand(10, 22);
                        } else if (command.equals(this.game2.getString(580))) {
                            this.selectedUnit.executeCommand(7, 1);
                            setAction(49);
                            this.selectedUnit.executeCommand(10, 23);
                            this.board.centerOn(this.board.camera.a, this.board.camera.b);
                        } else if (command.equals(this.game2.getString(578))) {
                            this.selectedUnit.executeCommand(7, 0);
                            setAction(49);
                            this.selectedUnit.executeCommand(10, 21);
                            this.board.centerOn(this.board.camera.a, this.board.camera.b);
                        } else if (command.equals(this.game2.getString(502))) {
                            this.selectedUnit.executeCommand(8, 0);
                            setAction(28);
                            this.board.centerOn(this.board.camera.a, this.board.camera.b);
                        } else if (itemIds[0] >= 0 && command.equals(this.game2.getString(itemIds[0]))) {
                            this.selectedUnit.executeCommand(7, 0);
                            setAction(28);
                            this.board.centerOn(this.board.camera.a, this.board.camera.b);
                        } else if (itemIds[1] >= 0 && command.equals(this.game2.getString(itemIds[1]))) {
                            this.selectedUnit.executeCommand(7, 1);
                            setAction(28);
                            this.board.centerOn(this.board.camera.a, this.board.camera.b);
                        } else if (command.equals(this.game2.getString(510))) {
                            this.selectedUnit.setEngaged(true);
                            this.selectedUnit.canMove = true;
                            this.selectedUnit.update();
                            this.setAction(21);
                        } else if (command.equals(this.game2.getString(521))) {
                            this.selectedUnit.executeCommand(5, 0);
                            this.selectedUnit.performAction(null);
                            this.setAction(32);
                        } else if (command.equals(this.game2.getString(508))) {
                            this.selectedUnit.executeCommand(13, 0);
                            this.setAction(28);
                            this.board.centerOn(this.board.camera.a, this.board.camera.b);
                        } else if (command.equals(this.game2.getString(612))) {
                            this.abortAction();
                        } else {
                            // Text that matches no command leaves the step open and returns
                            // without finishStep.
                            return;
                        }

                        this.finishStep();
                    } else if (port != 2) {
                        if (port == 7) {
                            // Choice index 2 gives stage 3, which is stored as stage 2 with
                            // playerId 1 and leads to step 8. Choices 0 and 1 give stages 1 and 2
                            // and lead to step 4.
                            this.selectedUnit.stage = inputHandler.getKey() + 1;
                            this.selectedUnit.playerId = 0;
                            if (this.selectedUnit.stage == 3) {
                                this.selectedUnit.stage = 2;
                                this.selectedUnit.playerId = 1;
                                this.requestStep(8);
                            } else
                                this.requestStep(4);
                        } else if (port == 8) {
                            // Key 2 leaves this step open. Any other key moves on to step 4.
                            if (inputHandler.getKey() != 2) this.requestStep(4);
                        } else if (port == 4) {
                            int result = inputHandler.getKey();
                            // Outside mode2 2 the menu has no entry for result 1, so every nonzero
                            // key is shifted up by one. For example, key 1 leads to action 22. A
                            // result above 4 does nothing and leaves the step open.
                            if (mode2 != 2 && result > 0) {
                                result++;
                            }

                            switch (result) {
                                case 0:
                                    this.setAction(51);
                                    this.finishStep();
                                    return;
                                case 1:
                                    this.setAction(23);
                                    this.finishStep();
                                    return;
                                case 2:
                                    this.setAction(22);
                                    this.finishStep();
                                    return;
                                case 3:
                                    update2();
                                    return;
                                case 4:
                                    this.requestStep(302);
                                    return;
                            }
                        } else if (port == 5) {
                            this.saveLayout();

                            // In mode2 2 this port only saves the layout and does nothing else.
                            if (mode2 != 2) {
                                this.board.mapState = 5;
                                this.board.focusedUnit = null;

                                this.finishStep();
                                // Each purchase is taken out of units and playerUnits and added
                                // again as a new unit at the same tile and kind for the current
                                // side. The list is emptied afterwards so nothing is added twice.
                                for (int a = 0; a < this.animator.purchases.size(); a++) {
                                    Unit purchase = this.animator.purchases.elementAt(a);
                                    this.removeUnit(purchase);
                                    this.playerUnits.removeElement(purchase);
                                    this.addUnit(purchase.position.a, purchase.position.b, -1, purchase.kind, level.currentId,
                                            false);
                                }
                                this.animator.purchases.removeAllElements();
                                updateTiles(level.currentId, false);
                                updateHighlights(false);
                                this.queueAction(2);
                                this.setAction(21);
                                if (this.game2.commanderIndex != 1) {
                                    this.game2.stopAudio();
                                }
                                return;
                            }
                        } else if (port == 19) {
                            if (inputHandler.getKey() == 2) {
                                // loadState is set before prepareLevel and loadAutosave, and
                                // finishStep runs before regions are marked reachable.
                                board.loadState = level.currentSide;
                                level.prepareLevel();
                                this.loadAutosave();
                                this.setAction(21);

                                if ((this.mode2 == 0 || this.mode2 == 3) && this.currentPlayer == level.currentId) {
                                    this.board.hideFog();
                                } else {
                                    board.showFog();
                                }
                                this.finishStep();
                                for (int zp = 0; zp < level.textCount; zp++) {
                                    board.markReachable(zp, level);
                                }
                                this.rebuildLevel();
                                this.currentPlayer = (currentPlayer - 1) % level.unitTypeCount;

                                this.phase = 3;
                                this.autoSaveTurn();
                                this.game2.commanderIndex = -1;
                                return;
                            }
                            this.finishStep();
                            if (level.isSpecialActive()) {
                                // The commander reset and reserved4 run only when commanderIndex
                                // is not already 0 and the first byte of byteBuffer is 1.
                                boolean b = (this.game2.commanderIndex != 0 &&
                                        this.game2.byteBuffer[0] == 1);
                                if (b) {
                                    this.game2.commanderIndex = 0;
                                    this.game2.reserved4();
                                }
                                this.requestStep(22);
                            } else {
                                level.prepareLevel();

                                // A positive offset for the current side means units are still to
                                // be placed. The selector is sized by it, and only then does setup
                                // go to action 51.
                                if (level.offsets[level.currentSide] > 0) {
                                    queueAction(1);
                                    this.animator = null;
                                    this.animator = new UnitSelector(game2, level.offsets[level.currentSide]);
                                    // Level 5802 gets a fixed set instead of initialize: two units
                                    // of type 0, two of type 1 and one of type 5.
                                    if (levelId == 5802) {
                                        this.animator.reset();
                                        int r = 0;
                                        this.animator.addUnit(r, level, board);
                                        this.animator.addUnit(r, level, board);
                                        r = 1;
                                        this.animator.addUnit(r, level, board);
                                        this.animator.addUnit(r, level, board);
                                        r = 5;
                                        this.animator.addUnit(r, level, board);
                                    } else {
                                        this.animator.initialize(level, level.currentId, board, this);
                                    }

                                    updateTiles(level.currentId, true);
                                    updateHighlights(true);
                                    this.setAction(51);
                                    this.setMoveRoute(level.getSequence(1));
                                } else {
                                    this.setMoveRoute(level.getSequence(1));
                                }
                            }
                        } else if (port == 20) {
                            if (inputHandler.getKey() == 2) {
                                if (!loadSave()) {
                                    this.requestStep(21);
                                } else this.finishStep();
                            } else {
                                this.finishStep();
                            }
                        } else if (port == 22) {
                            if (inputHandler.getKey() == 2) {
                                // Key 2 picks side 0 and any other key picks side 1. loadState and
                                // currentId must be set before prepareLevel so the level is
                                // prepared for the chosen side.
                                level.currentSide = 0;
                            } else {
                                level.currentSide = 1;
                            }
                            this.board.loadState = level.currentSide;
                            level.currentId = level.getUnitValue(level.currentSide);
                            level.prepareLevel();

                            Point tp = level.findRegion(level.currentId);
                            this.focusCell(tp.a, tp.b);

                            this.finishStep();

                            this.animator = new UnitSelector(game2, level.offsets[level.currentSide]);
                            this.animator.initialize(level, level.currentId, board, this);
                            updateTiles(level.currentId, true);
                            updateHighlights(true);
                            // The game enters the placement action 51 only when the side has units
                            // to place. Otherwise it goes to action 22.
                            if (level.offsets[level.currentSide] > 0) {
                                this.setAction(51);
                            } else
                                this.setAction(22);
                            queueAction(0);
                            this.setMoveRoute(level.getSequence(1));
                        } else if (port != 27 && port != 23 && port != 26) {
                            if (port == 41) {
                                // Step 32 is used only once a battle has started on a layer above
                                // 0. Otherwise the main scene is shown.
                                if (this.battleStarted && level.layer > 0) {
                                    this.requestStep(32);
                                } else MainApplication.getInstance2().showMainScene();
                            } else if (port == 34) {
                                int s = 0;
                                // Kind 17 becomes 28 and every other kind becomes 17. Building
                                // images for the new kind are loaded before performAction uses
                                // them.
                                if (this.selectedUnit.kind == 17) {
                                    s = 28;
                                } else s = 17;

                                this.selectedUnit.executeCommand(2, s);

                                this.game2.loadBuildingImages(this.selectedUnit.colorIndex, s, this.level);
                                this.finishStep();
                                this.selectedUnit.performAction(null);
                                this.setAction(30);
                            } else if (port == 35) {
                                int x = this.inputHandler.getKey();

                                int s = 0;
                                // The three choices are the kinds of 20, 26, 27 and 28 other than
                                // the current one. For example, kind 20 gives 28, 26 and 27 for
                                // keys 0, 1 and 2. Any key above 1 takes the third option, and a
                                // kind outside these four uses the last table.
                                if (this.selectedUnit.kind == 20) {
                                    if (x == 0) {
                                        s = 28;
                                    } else if (x == 1) {
                                        s = 26;
                                    } else {
                                        s = 27;
                                    }
                                } else if (this.selectedUnit.kind == 27) {
                                    if (x == 0) {
                                        s = 20;
                                    } else if (x == 1) {
                                        s = 28;
                                    } else {
                                        s = 26;
                                    }
                                } else if (this.selectedUnit.kind == 26) {
                                    if (x == 0) {
                                        s = 20;
                                    } else if (x == 1) {
                                        s = 28;
                                    } else {
                                        s = 27;
                                    }
                                } else {
                                    if (x == 0) {
                                        s = 20;
                                    } else if (x == 1) {
                                        s = 26;
                                    } else {
                                        s = 27;
                                    }
                                }

                                this.selectedUnit.executeCommand(2, s);

                                this.game2.loadBuildingImages(this.selectedUnit.colorIndex, s, this.level);
                                this.finishStep();
                                this.selectedUnit.performAction(null);
                                this.setAction(30);
                            } else if (port == 36) {
                                // A key outside 0..2 still finishes the step, but no action is
                                // set.
                                if (inputHandler.getKey() == 0) {
                                    this.selectedUnit.executeCommand(10, 25);
                                    setAction(35);
                                } else if (inputHandler.getKey() == 1) {
                                    this.selectedUnit.executeCommand(10, 26);
                                    setAction(35);
                                } else if (inputHandler.getKey() == 2) {
                                    this.selectedUnit.executeCommand(10, 27);
                                    setAction(35);
                                }

                                this.finishStep();
                            } else if (port == 39) {
                                if (inputHandler.getKey() == 0) {
                                    setAction(31);
                                } else if (inputHandler.getKey() == 1) {
                                    this.selectedUnit.executeCommand(6, 0);
                                    this.selectedUnit.performAction(null);
                                    this.setAction(32);
                                } else if (inputHandler.getKey() == 2) {
                                    this.selectedUnit.executeCommand(14, 0);
                                    this.selectedUnit.performAction(null);
                                    this.setAction(32);
                                }
                                this.finishStep();
                            } else if (port == 37) {
                                this.selectedUnit.executeCommand(10, 25);
                                setAction(35);

                                this.finishStep();
                            } else if (port == 38) {
                                setAction(31);
                                this.finishStep();
                            } else if (port == 12) {
                                // The chosen key and keyIndex are stored before step 13 reads
                                // them.
                                this.cursorIndex = inputHandler.getKey();
                                this.cursorSlot = inputHandler.keyIndex;
                                this.requestStep(13);
                            } else if (port == 32 || port == 33) {
                                if (mode2 == 1) {
                                    int s = this.level.names[1 - this.level.currentId].indexOf(' ');
                                }
                                this.closeOverlay();
                                MainApplication.getInstance2().showScreen(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The input handler is cleared. The target's current health becomes its lastHealth, so a later
     * rollback no longer restores the health it had before.
     */
    private void abortAction() {
        inputLocked = false;
        inputHandler = null;

        if (this.selectedUnit.target != null) {
            this.selectedUnit.target.lastHealth = this.selectedUnit.target.health;
        }
        this.selectedUnit.update();
        this.releaseUnitTriggers(this.selectedUnit);
        this.setAction(21);
    }

    /**
     * Only the first mode queued since nextMode was last -1 is kept, and a mode equal to the
     * current phase is never queued.
     */
    private void queueAction(int palNum) {
        if (this.nextMode == -1 && phase != palNum) {
            this.nextMode = palNum;
        }
    }

    /**
     * All 100 flags are cleared first, so fieldRevealed must hold at least 100 entries. Levels
     * 5800 and 5802 reveal 3, 11, 12, 18 and 21, and levels 5801 and 5802 reveal 10, so 5802 gets
     * all six.
     */
    private void initUnlocks() {
        for (int i = 0; i < 100; i++) {
            fieldRevealed[i] = false;
        }
        if (levelId == 5800 || levelId == 5802) {
            fieldRevealed[11] = true;
            fieldRevealed[3] = true;
            fieldRevealed[12] = true;
            fieldRevealed[21] = true;
            fieldRevealed[18] = true;
        }
        if (levelId == 5801 || levelId == 5802) {
            fieldRevealed[10] = true;
        }
    }

    final void setAction(int a) {
        this.actionPending = true;
        // maxHealth takes the mode that was active before this action, because mode is only
        // overwritten below.
        this.maxHealth = mode;
        // The scan walks the square around the unit, and inBounds drops cells off the map. A cell
        // is marked only if it is empty, within Manhattan attackRange and its step cost does not
        // exceed attackRange. With attackRange 2, 25 cells are walked and at most 13 qualify.
        if (a == 46) {
            this.board.camera.copyFrom(selectedUnit.position);
            this.selectedUnit.target = this.selectedUnit;
            Point temp = new Point();
            int minY = this.selectedUnit.position.b - this.selectedUnit.attackRange;
            int maxY = this.selectedUnit.position.b + this.selectedUnit.attackRange;
            int minX = this.selectedUnit.position.a - this.selectedUnit.attackRange;
            int maxX = this.selectedUnit.position.a + this.selectedUnit.attackRange;

            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    temp.setXY(x, y);
                    if (this.board.inBounds(temp)) {
                        Unit blockingUnit = this.board.unitOn(temp);
                        byte stepCost = this.board.stepCost(this.selectedUnit, null, temp);

                        if (blockingUnit == null
                                && this.selectedUnit.attackRange >= stepCost
                                && TileMap.manhattan(temp, this.selectedUnit.position) <= this.selectedUnit.attackRange) {
                            this.board.markVisible(2, x, y);
                        }
                    }
                }
            }

            updateHighlights(true);
        }
        // lastCommand guards only the resetSelection call: a setAction made from inside
        // resetSelection is dropped. It is back to -1 before applyAction runs, so applyAction can
        // chain into setAction (mode 32 goes on to 21).
        if (lastCommand == -1) {
            lastCommand = a;
            this.resetSelection();
            mode = lastCommand;
            lastCommand = -1;
            applyAction();
        }
    }

    private void applyAction() {
        this.ready = false;
        int i;
        // These blocks run before the main chain below, so modes 22, 51 and 54 also get the
        // per-mode work further down. For mode 51, the mapState of 5 set here is overridden to 0
        // at the end.
        if (mode == 22 || mode == 51 || mode == 54) {
            this.selectedUnit = null;
            this.activeUnit = null;

            updateTiles(level.currentId, true);
            board.mapState = 5;
            board.hideFog();
        }
        if (mode == 52 || mode == 55) {
            updateTiles(level.currentId, true);
        }
        if (mode == 23 || mode == 53) {
            updateTiles(level.currentId, true);
            board.hideFog();
        }
        if (mode == 20) {
            // hasActed is cleared for every unit. After the first tick, a current-player unit with
            // ability 6 also releases every engaged unit of another team within distance 4. This
            // check compares every pair of units.
            for (i = 0; i < units.size(); i++) {
                Unit tester = this.units.elementAt(i);
                tester.hasActed = false;
                if (this.currentPlayer == tester.colorIndex && this.elapsedTicks > 0) {
                    for (int a = 0; a < this.units.size(); a++) {
                        if (i == a) continue;
                        Unit testing = this.units.elementAt(a);
                        if (tester.colorIndex != this.currentPlayer || tester.team == testing.team
                                || !tester.hasAbility2(6)
                                || !testing.isEngaged()
                                || tester.distanceTo(testing)
                                > 4) continue;

                        testing.setEngaged(false);
                        testing.captured = false;
                    }
                }
            }

            // Mode 20 never stays active, because it hands over to mode 21 by recursion.
            this.mode = 21;
            this.applyAction();
        } else if (mode == 22) {
            this.queueMessage(676);

            // A camera outside the map is moved to the middle, e.g. a 20 by 15 map gives (10, 7).
            if (board.camera.a >= board.mapSize.a || board.camera.b >= board.mapSize.b) {
                this.board.camera.setXY(board.mapSize.a / 2, board.mapSize.b / 2);
            }
            this.board.hideFog();
            this.selectedUnit = null;
            board.mapState = 5;
            board.centerOn(this.board.camera.a, this.board.camera.b);

            for (i = 0; i < units.size(); i++) {
                Unit unit = units.elementAt(i);
                if (unit.actions != null && unit.actions.size() > 0) {
                    unit.clearHighlights();
                }
            }
        } else if (mode == 21) {
            if (mode2 == 0 || mode2 == 3) {
                if ((currentPlayer == level.currentId) && !hasTarget) {
                    this.board.hideFog();
                } else {
                    this.board.showFog();
                }
            } else {
                this.board.showFog();
            }

            // The tile is touched only if the selected unit still belongs to units and to the
            // player whose turn it is.
            if (selectedUnit != null && selectedUnit.colorIndex == currentPlayer && units.contains(selectedUnit)) {
                board.touchTile(selectedUnit.position.a, selectedUnit.position.b);
            }

            this.selectedUnit = null;
            board.mapState = 5;
        } else if (mode == 47) {
            if (!hasTarget) {
                board.hideFog();
            }
            this.selectedUnit.executeCommand(1, 0);
        } else if (mode == 24 || mode == 25) {
            if (currentPlayer == level.currentId) {
                this.queueMessage(670);
            }
            if (!hasTarget) {
                board.hideFog();
            } else {
                board.showFog();
            }
            if (mode == 25) {
                board.mapState = 8;
                board.scrollTo(board.mapSize.a, board.mapSize.b);
            } else {
                this.selectedUnit.executeCommand(1, 0);
            }
            updateHighlights(true);
        } else if (mode == 50) {
            this.autoPlay = true;
        } else if (mode == 28 || mode == 49) {
            if (currentPlayer == level.currentId) {
                this.queueMessage(674);

                boolean bl2 = false;
                // Levels 5800 to 5802 track hint 4 in fieldRevealed, and other levels track it in
                // game2.tutorialDone. Message 664 is queued only while that hint is pending, the
                // camera is next to the unit and threatScore is positive.
                if (levelId >= 5800 && levelId <= 5802) {
                    boolean bl7 = !this.fieldRevealed[4];
                    bl2 = bl7;
                } else {
                    boolean bl8 = !game2.tutorialDone[4];
                    bl2 = bl8;
                }
                if (bl2) {
                    Unit unit = board.unitOn(board.camera);
                    if (TileMap.manhattan(this.selectedUnit.position, this.board.camera) == 1
                            && this.selectedUnit.threatScore(unit, this.units) > 0) {
                        this.queueMessage(664);
                    }
                }
            }
            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 39) {
            this.selectedUnit.executeCommand(10, 24);

            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 35) {
            if (currentPlayer == level.currentId && this.selectedUnit.kind != 21) {
                this.queueMessage(679);
            }
            this.selectedUnit.executeCommand(10, this.selectedUnit.abilityId);

            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 36) {
            if (currentPlayer == this.level.currentId) {
                this.queueMessage(679);
            }
            this.selectedUnit.executeCommand(10, 20);
            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 37) {
            if (this.currentPlayer == this.level.currentId) {
                this.queueMessage(679);
            }
            this.selectedUnit.executeCommand(10, 22);

            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 38) {
            this.selectedUnit.executeCommand(10, 26);
            this.board.mapState = 5;
            this.board.hideFog();
        } else if (mode == 31) {
            this.selectedUnit.executeCommand(3, 0);

            this.board.mapState = 5;
            if (!hasTarget) {
                this.board.hideFog();
            }
        } else if (mode == 42) {
            this.selectedUnit.executeCommand(5, 0);

            this.board.mapState = 5;
            this.board.hideFog();
        } else if (mode == 41) {
            this.selectedUnit.executeCommand(14, 0);

            this.board.mapState = 5;
            if (!hasTarget) {
                this.board.hideFog();
            }
        } else if (mode == 43 || mode == 44 || mode == 45) {
            this.board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 32) {
            this.selectedUnit.endPhase();
            this.selectedUnit.update();
            this.setAction(21);
        } else if (mode == 48) {
            this.board.mapState = 5;

            if (!hasTarget) {
                this.board.hideFog();
            }
        } else if (mode == 30 || mode == 26 || mode == 27) {
            this.board.showFog();
            this.selectedUnit.setEngaged(false);
        } else if (mode == 51) {
            // bonusShown limits the step 20 request to once for this screen.
            if (!this.bonusShown && hasSave()) {
                this.bonusShown = true;
                this.requestStep(20);
            }

            if (this.game2.commanderIndex != 0) {
                boolean b = (this.game2.byteBuffer[0] == 1);
                if (b) {
                    this.game2.commanderIndex = 0;
                    this.game2.reserved4();
                }
            }

            this.selectedUnit = null;
        } else if (mode == 52) {
            this.board.hideFog();
            this.board.mapState = 7;
            new Point();
            // tempPoint is the same object as pointA, so the screen-centre fallback writes into
            // pointA.
            Point tempPoint = this.pointA;
            boolean B = false;
            // If a region of the current side lies on the board, the camera is left where it is.
            // Otherwise it moves to the nearest empty region of that side. The strict comparison
            // keeps the first region found among equal distances, and 999 means none was found.
            for (i = 0; i < level.regionCount; i++) {
                if (level.regionIds[i] != level.currentId) {
                    continue;
                }
                if (this.isInsideBoard(level.regions.elementAt(i))) {
                    B = true;
                    break;
                }
            }
            if (!B) {
                int dist = 999;
                Point nearestPoint = null;
                for (i = 0; i < level.regionCount; i++) {
                    if (level.regionIds[i] == level.currentId) {
                        Point tp = level.regions.elementAt(i);
                        if (TileMap.manhattan(tp, this.board.camera) < dist && this.board.unitOn(tp) == null) {
                            dist = TileMap.manhattan(tp, this.board.camera);
                            nearestPoint = tp;
                        }
                    }
                }
                if (dist < 999) {
                    this.board.camera.copyFrom(nearestPoint);
                }
                board.centerOn(this.board.camera.a, this.board.camera.b);
            }

            if (this.board.camera == null || !this.isInsideBoard(this.board.camera)) {
                // fall back to the tile under the screen centre
                this.board.screenToTile(new Point(getWidth2() / 2, getHeight2() / 2), tempPoint);
                this.board.camera.copyFrom(tempPoint);
            }

            // The focused unit is mirrored on the left half, e.g. columns 0 to 9 of a map 20 wide.
            if (board.camera.a < board.mapSize.a / 2) {
                this.board.focusedUnit.mirrored = true;
            } else {
                this.board.focusedUnit.mirrored = false;
            }
        } else if (mode == 54) {
            this.board.hideFog();
        } else if (mode == 46) {
            if (!hasTarget) {
                board.hideFog();
            }

            // The target was set to the selected unit in setAction. startPoint records where it
            // stands so that a rollback can return it there.
            this.board.focusedUnit = this.selectedUnit.target;
            this.selectedUnit.startPoint.copyFrom(this.selectedUnit.position);
            Unit unit = board.unitOn(board.camera);
            byte stepCost = board.stepCost(this.selectedUnit.target, null, board.camera);
            // The camera tile passes only by the same test that marked tiles in setAction. It then
            // gets mapState 7, and otherwise mapState 5.
            if (unit == null
                    && this.selectedUnit.target.attackRange >= stepCost
                    && TileMap.manhattan(board.camera, this.selectedUnit.position) <= this.selectedUnit.attackRange) {
                board.mapState = 7;
            } else {
                board.mapState = 5;
            }
        }
        // Mode 51 must finish with mapState 0. It comes last so that it wins over the value 5 set
        // above.
        if (mode == 51) {
            board.mapState = 0;
        }
    }
}
