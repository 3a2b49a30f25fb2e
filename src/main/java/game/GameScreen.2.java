package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.framework.IntList;

/**
 * Battle screen: holds the map, units and level, and steps the turn phases 0..4 once per frame.
 */
public final class GameScreen extends MenuScreen {
    public int levelId;
    public int pendingLevelIndex;
    public int levelSeed;
    public TileMap board;
    public Level level;
    public Vector<Unit> units;
    public IntList hud;
    public UnitSelector animator;
    public GameController game2;
    public boolean musicPlaying;
    public int currentPlayer;
    public int playerIndex;
    int[] itemIds;
    public short[] moveBuffer;
    public boolean inputLocked;
    public int mode2;
    public int mode;
    public int phase;
    public int nextMode;
    public int characterType;
    public Unit hoverUnit;
    public boolean canCancel;
    Unit activeUnit;
    boolean actionDone;
    boolean actionConfirmed;
    boolean battleOver;
    boolean battleStarted;
    public int lastCommand;
    int phase2;
    public Unit selectedUnit;
    boolean autoPlay;
    int elapsedTicks;
    int messageId = 10002;
    private boolean menuOpen;
    private boolean inMenu;
    int pauseTimer;
    int savedIndex;
    int actionTimer;
    int cooldown;
    int itemCount;
    private int lastTileIndex;
    int cursorX2;
    int cursorY2;
    int cursorPhase;
    int cursorX;
    int cursorY;
    int cursorX3;
    long lastTickTime;
    int inputLockB;
    int dragX;
    long lastMoveTime;
    public int elapsedTime;
    boolean blinkFlag;
    boolean actionCancelled;
    boolean hitFlash;
    boolean moveInProgress;
    boolean placementDone;

    /**
     * Per-frame update. dt is measured and clamped, then taps are handled, then timers, scripts,
     * phase changes and the automatic turn run. Any throwable is printed and ends the frame early,
     * leaving the rest of this frame's updates undone.
     */
    @Override
    public final void getValue() {
        try {
            super.getValue();
            // Frame time is clamped to 10..200 ms, so a long stall never pushes a timer more than
            // 200 ms. On the first frame lastTickTime is 0, so dt overflows or goes huge and the
            // clamp catches it. Example: a 5 s pause gives dt = 200.
            int dt = (int) (System.currentTimeMillis() - lastTickTime);
            if (dt > 200) {
                dt = 200;
            }
            if (dt < 10) {
                dt = 10;
            }
            lastTickTime = System.currentTimeMillis();
            boolean processInput = !isBusy2();
            if (processInput) {
                // Leaving this block early skips the tap handling for this frame
                checkInput:
                if (menuOpen && menuOpen && !canAutoEnd() && board != null && activeMenu == null) {
                    // In phase 3, a selected unit with enemies, or any busy unit in mode 21,
                    // confirms the action and drops the tap.
                    if (phase == 3) {
                        if (selectedUnit != null && selectedUnit.enemies != null && selectedUnit.enemies.size() > 0) {
                            actionConfirmed = true;
                            break checkInput;
                        }
                        if (mode == 21) {
                            for (int i = 0; i < units.size(); i++) {
                                if (units.elementAt(i).state != 0) {
                                    actionConfirmed = true;
                                    break checkInput;
                                }
                            }
                        }
                    }
                    // A tap counts only when the press tile (dragX, cursorX2) matches the release
                    // tile (cursorX, cursorY). Otherwise menuOpen is cleared and the tap is
                    // dropped. The release tile is kept in game2.countT and game2.countU for later
                    // use.
                    int col = board.tileColumnAt(dragX);
                    int row = board.tileRowAt(cursorX2);
                    game2.countT = board.tileColumnAt(cursorX);
                    game2.countU = board.tileRowAt(cursorY);
                    boolean same = col == game2.countT && row == game2.countU;
                    if (!same) {
                        menuOpen = false;
                    } else {
                        Unit target = board.tileTypeAt(game2.countT, game2.countU);
                        switch (mode) {
                            case 21:
                            case 24:
                                // Taps are ignored within 400 ms of the last move, or while
                                // cursorY2 or inputLockB is nonzero.
                                if (target != null && System.currentTimeMillis() - lastMoveTime >= 400L && cursorY2 == 0
                                        && inputLockB == 0) {
                                    // Mode 24 requires selectedUnit to be non-null. Tapping
                                    // another unit ends the selected unit's phase.
                                    if (mode == 24 && target != selectedUnit) {
                                        selectedUnit.endPhase();
                                        setAction(21);
                                    }
                                    // Only units of the side in play can be selected.
                                    if (target.colorIndex == level.currentId) {
                                        actionConfirmed = true;
                                        if (mode != 21) {
                                            setAction(21);
                                        }
                                        board.resetFlags();
                                        if (hoverUnit != null) {
                                            int px = hoverUnit.position.x;
                                            int py = hoverUnit.position.y;
                                        }
                                        board.touchTile(target.position.x, target.position.y);
                                        handleKey2(18);
                                    }
                                }
                                break;
                            case 23:
                                if (System.currentTimeMillis() - lastMoveTime >= 400L) {
                                    int px = game2.countT;
                                    int py = game2.countU;
                                }
                                break;
                            case 51:
                                // The loop does not stop at a match. If several units of the side
                                // share the tile, the last one in units is the one placed.
                                if (System.currentTimeMillis() - lastMoveTime >= 300L && cursorY2 == 0 && inputLockB == 0) {
                                    for (int i = 0; i < units.size(); i++) {
                                        Unit u = units.elementAt(i);
                                        if (u.colorIndex == level.currentId && u.position.x == game2.countT
                                                && u.position.y == game2.countU) {
                                            board.clearSelection();
                                            board.mapState = 7;
                                            board.placingUnit = u;
                                            board.touchTile(game2.countT, game2.countU);
                                            activeUnit = u;
                                            activeUnit.enabled = true;
                                            setAction(55);
                                            moveInProgress = true;
                                            placementDone = false;
                                        }
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (!enabled) {
                    if (cooldown > 0) {
                        cooldown -= dt;
                    }
                    // When cursorPhase runs out in phase 3, autoPlay is set if no living unit of
                    // the current side still has to act. A side with no units counts as done.
                    if (cursorPhase > 0) {
                        cursorPhase -= dt;
                        if (cursorPhase <= 0 && phase == 3 && !canAutoEnd()) {
                            boolean allDone = true;
                            for (Unit u3 : units) {
                                if (!u3.dead && u3.colorIndex == level.currentId && !u3.hasActed) {
                                    allDone = false;
                                    break;
                                }
                            }
                            if (allDone) {
                                autoPlay = true;
                            }
                        }
                    }
                    if (overlayActive && overlayMenu != null) {
                        lastTileIndex = overlayMenu.selectedIndex();
                    } else if (activeMenu != null) {
                        lastTileIndex = activeMenu.selectedIndex();
                    }
                    // The clamp drops to 100 ms from here on. cooldown and cursorPhase above have
                    // already used the up-to-200 value. Example: dt 180 takes 180 off cooldown but
                    // adds only 100 to elapsedTime.
                    if (dt > 100) {
                        dt = 100;
                    }
                    elapsedTime += dt;
                    // The selection is sampled before and after the repeat step. If the repeat's
                    // own key moves the selection, the check below stops the repeat.
                    int prevKey = activeMenu != null ? activeMenu.selectedIndex() : -1;
                    int prevVal = overlayActive ? overlayMenu.selectedIndex() : prevKey;
                    // Key repeat: when actionTimer runs out, key itemCount goes to the overlay if
                    // one is active, otherwise to this screen. The next delay is 750 ms after the
                    // first firing and 100 ms after later ones. hitFlash is cleared here, so
                    // another firing needs it set again.
                    if (hitFlash) {
                        state = 2;
                        actionTimer -= dt;
                        if (actionTimer <= 0) {
                            if (overlayActive) {
                                overlayMenu.handleKey(itemCount);
                            } else {
                                handleKey2(itemCount);
                            }
                            hitFlash = false;
                            if (!blinkFlag) {
                                blinkFlag = true;
                                actionTimer = 750;
                            } else {
                                actionTimer = 100;
                            }
                        }
                    }
                    int curKey = activeMenu != null ? activeMenu.selectedIndex() : -1;
                    int curVal = overlayActive ? overlayMenu.selectedIndex() : curKey;
                    if (actionCancelled || curVal != prevVal) {
                        hitFlash = false;
                        actionCancelled = false;
                        actionTimer = 0;
                    }
                    if (hoverUnit != null) {
                        // Blink the cursor over the hovered unit with a 350 ms period
                        cursorX3 += dt;
                        Point sp = new Point();
                        board.toScreen(hoverUnit.position, sp);
                        // Example: cursorX3 1200 gives 1200 % 350 = 150, which is in the first
                        // half-period.
                        if (cursorX3 % 350 > 175) {
                            if (!battleOver) {
                                game2.drawCursor(sp.x, sp.y, GameController.tileSize, GameController.tileSize);
                            }
                            battleOver = true;
                        } else {
                            if (!battleOver) {
                                game2.drawCursor(sp.x, sp.y, GameController.tileSize, GameController.tileSize);
                            }
                            battleOver = false;
                        }
                    }
                    // The board ticks here only while an overlay is up, or while input is locked
                    // under menu 17, 39, 36 or 35. In the locked case it can tick again further
                    // down in the same frame. With an overlay the rest of the frame is skipped.
                    if (!overlayActive && (!inputLocked || activeMenu == null || activeMenu.menuId != 17
                            && activeMenu.menuId != 39 && activeMenu.menuId != 36 && activeMenu.menuId != 35)) {
                        if (!inputLocked && pendingLevelIndex != -1) {
                            overlayActive = false;
                            // pendingLevelIndex is cleared before openLevel runs. This keeps an
                            // index set during the call, and stops a throwing call from repeating
                            // every frame.
                            int levelIndex = pendingLevelIndex;
                            pendingLevelIndex = -1;
                            openLevel(levelIndex);
                        }
                    } else {
                        if (board != null) {
                            board.tick(dt);
                        }
                        if (overlayActive) {
                            return;
                        }
                    }
                    // HUD events are handled one per frame in queue order, and only while input is
                    // unlocked.
                    if (!inputLocked && hud.getSize() > 0) {
                        handleEvent(hud.get(0));
                        hud.removeAt(0);
                    }
                    // The board keeps ticking while music is off, or until the view reaches its
                    // target.
                    if (board != null && (!musicPlaying || !board.viewOrigin.equalsPoint(board.viewTarget))) {
                        board.tick(dt);
                    }
                    if (animator != null) {
                        UnitSelector.noOp();
                    }
                    if (!inputLocked && !actionDone && (board == null || !board.isAnimating())) {
                        if (moveBuffer != null) {
                            do {
                                // Commands whose result starts with 0 run in this same frame. A
                                // result with a nonzero first element waits for the next frame,
                                // and null ends the script. Every non-null result must hold at
                                // least one element.
                                moveBuffer = level.runCommand(moveBuffer);
                            } while (moveBuffer != null && moveBuffer[0] == 0);
                        } else {
                            switch (phase) {
                                case 0:
                                    queueAction(1);
                                    break;
                                case 1:
                                    // Phase 2 is queued only in mode2 0 or 3, and only when the
                                    // current side has no offsets left.
                                    if (mode2 != 1 && (mode2 == 0 || mode2 == 3)
                                            && level.offsets[level.currentSide] == 0) {
                                        queueAction(2);
                                    }
                                    break;
                                case 2:
                                    if (selectedUnit != null && selectedUnit.state != 0) {
                                        break;
                                    }
                                    // Kind-22 units of any side but colorIndex 0 act
                                    // automatically, one per frame. The loop stops at the first
                                    // unit that has not acted.
                                    for (int i = 0; i < units.size(); i++) {
                                        Unit u = units.elementAt(i);
                                        if (u.kind == 22 && !u.hasActed && u.colorIndex != 0) {
                                            selectedUnit = u;
                                            u.executeCommand(6, 0);
                                            u.charging = true;
                                            if (u.chooseAction()) {
                                                u.performAction(null);
                                                u.hasActed = true;
                                            } else {
                                                u.executeCommand(6, 0);
                                                u.board.camera.set(u.position);
                                                u.bestTile.set(u.position);
                                                u.performAction(null);
                                                u.hasActed = true;
                                            }
                                            break;
                                        }
                                    }
                                    // Phase 3 is queued only once the selected unit is idle.
                                    if (selectedUnit != null && selectedUnit.state != 0) {
                                        break;
                                    }
                                    if (mode2 == 1) {
                                        updateHud(30);
                                    }
                                    queueAction(3);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A queued phase change waits until the command script has drained. nextMode
                    // goes back to -1, so each change is applied once.
                    if (moveBuffer == null && nextMode != -1) {
                        phase = nextMode;
                        nextMode = -1;
                        state = 5;
                        if (phase == 0) {
                            boolean mapReady = false;
                            inMenu = true;
                            board = null;
                            board = new TileMap(this);
                            board.mapName = "MAP in GAMESCREEN";
                            board.setTerrain(game2.terrain);
                            board.loadMap(levelId);
                            if (mode2 != 1) {
                                // Outside mode2 1, the two bottom corner cells are forced to
                                // terrain 1 with tiles 35 and 36. Example: a 10x8 map changes
                                // cells (0,7) and (9,7).
                                board.terrain[board.cellIndex(0, board.mapSize.y - 1)] = 1;
                                board.tileIndex[board.cellIndex(0, board.mapSize.y - 1)] = 35;
                                board.terrain[board.cellIndex(board.mapSize.x - 1, board.mapSize.y - 1)] = 1;
                                board.tileIndex[board.cellIndex(board.mapSize.x - 1, board.mapSize.y - 1)] = 36;
                            }
                            units = new Vector<>(30);
                            board.setUnits(units);
                            board.prepare();
                            currentPlayer = 0;
                            board.centerOn(board.camera);
                            level = new Level(game2, levelSeed, board);
                            game2.audioManager.play(levelSeed + 770613);
                            initLevelState();
                            // Any level request raised while the level was being set up is
                            // discarded.
                            pendingLevelIndex = -1;
                            // board.loadState and level.currentId follow level.currentSide. Both
                            // are re-derived whenever currentSide changes, as in the resume branch
                            // below.
                            board.loadState = level.currentSide;
                            level.currentId = level.getUnitValue(level.currentSide);
                            if (mode2 == 2) {
                                // countW other than -1 resumes play on that side; -1 ends the game
                                // through event 22 instead.
                                if (game2.countW != -1) {
                                    level.currentSide = game2.countW;
                                    board.loadState = level.currentSide;
                                    level.currentId = level.getUnitValue(level.currentSide);
                                    level.prepareLevel();
                                    Point sp = level.findRegion(level.currentId);
                                    focusCell(sp.x, sp.y);
                                    animator = new UnitSelector(game2, level.offsets[level.currentSide]);
                                    animator.initialize(level, level.currentId, board, this);
                                    updateTiles(level.currentId, true);
                                    updateHighlights(true);
                                    refreshHud();
                                    if (level.offsets[level.currentSide] > 0) {
                                        setAction(51);
                                    } else {
                                        setAction(22);
                                    }
                                    queueAction(0);
                                    setMoveRoute(level.getSequence(1));
                                } else {
                                    if (game2.commanderIndex != 0 && game2.byteBuffer[0] == 1) {
                                        game2.commanderIndex = 0;
                                        GameController.saveSettings();
                                    }
                                    handleEvent(22);
                                }
                                mapReady = true;
                            } else if (mode2 == 3) {
                                // When the level is over, mapReady stays false, so inMenu ends up
                                // false.
                                if (isLevelOver()) {
                                    handleEvent(19);
                                } else {
                                    if (level.isGameOver()) {
                                        if (game2.commanderIndex != 0 && game2.byteBuffer[0] == 1) {
                                            game2.commanderIndex = 0;
                                            GameController.saveSettings();
                                        }
                                        handleEvent(22);
                                    } else {
                                        level.prepareLevel();
                                        queueAction(1);
                                        animator = null;
                                        animator = new UnitSelector(game2, level.offsets[level.currentSide]);
                                        animator.initialize(level, level.currentId, board, this);
                                        updateTiles(level.currentId, true);
                                        updateHighlights(true);
                                        if (level.offsets[level.currentSide] > 0) {
                                            setAction(51);
                                        } else {
                                            setAction(22);
                                        }
                                    }
                                    mapReady = true;
                                }
                            } else if (mode2 == 0) {
                                if (isLevelOver()) {
                                    handleEvent(19);
                                    if (level.offsets[level.currentSide] > 0
                                            && game2.commanderIndex != 0
                                            && game2.byteBuffer[0] == 1) {
                                        game2.commanderIndex = 0;
                                        GameController.saveSettings();
                                    }
                                } else {
                                    // Unlike mode2 3, the level is still prepared after event 22
                                    // here.
                                    if (level.isGameOver()) {
                                        if (game2.commanderIndex != 0 && game2.byteBuffer[0] == 1) {
                                            game2.commanderIndex = 0;
                                            GameController.saveSettings();
                                        }
                                        handleEvent(22);
                                    }
                                    level.prepareLevel();
                                    if (level.offsets[level.currentSide] > 0) {
                                        queueAction(1);
                                        animator = new UnitSelector(game2, level.offsets[level.currentSide]);
                                        // Level 5802 gets a fixed roster instead of initialize():
                                        // two type-0 units, two type-1 units and one type-5 unit.
                                        if (levelId == 5802) {
                                            animator.resetCounts();
                                            animator.addUnit(0, level, board);
                                            animator.addUnit(0, level, board);
                                            animator.addUnit(1, level, board);
                                            animator.addUnit(1, level, board);
                                            animator.addUnit(5, level, board);
                                        } else {
                                            animator.initialize(level, level.currentId, board, this);
                                        }
                                        updateTiles(level.currentId, true);
                                        updateHighlights(true);
                                        if (level.offsets[level.currentSide] > 0) {
                                            setAction(51);
                                        } else {
                                            setAction(22);
                                        }
                                        setMoveRoute(level.getSequence(1));
                                    } else {
                                        setMoveRoute(level.getSequence(1));
                                    }
                                    mapReady = true;
                                }
                            } else {
                                if (mode2 == 1) {
                                    level.prepareLevel();
                                    updateHighlights(true);
                                    setMoveRoute(level.getSequence(1));
                                }
                                mapReady = true;
                            }
                            inMenu = mapReady;
                        } else if (phase == 1) {
                            // Example: mapWidth 12 and unitTypeCount 3 give savedIndex 37.
                            savedIndex = level.mapWidth * level.unitTypeCount + 1;
                            if (mode2 == 0 || mode2 == 3) {
                                setMoveRoute(level.getSequence(2));
                            }
                        } else if (phase == 2) {
                            selectedUnit = null;
                        } else if (phase == 3) {
                            // claimGroups is skipped only on the first turn (elapsedTicks 0) of a
                            // type-1 level.
                            if (level.type != 1 || elapsedTicks > 0) {
                                claimGroups();
                            }
                            // currentPlayer starts at the last unit type index, 3 when
                            // unitTypeCount is 4.
                            currentPlayer = level.unitTypeCount - 1;
                            for (int i = 0; i < level.textCount; i++) {
                                board.applyLevelEntry(i, level);
                            }
                            // Turn flags are reset on every unit, whatever its side, before the
                            // autosave. This way the saved state holds the fresh flags.
                            for (int i = 0; i < units.size(); i++) {
                                Unit u = units.elementAt(i);
                                u.hasActed = false;
                                u.alive = false;
                                u.captured = true;
                                u.update();
                            }
                            autoSaveTurn();
                            game2.commanderIndex = -1;
                            // cooldown counts down by dt each frame, so 2000 means about two
                            // seconds.
                            if (game2.byteBuffer[0] == 1) {
                                cooldown = 2000;
                                game2.flagQ = true;
                            }
                        } else if (phase == 4) {
                            // Reaching phase 4 removes the autosave before the ending is shown.
                            deleteAutosave();
                            if (mode2 != 0 && mode2 != 3) {
                                if (mode2 == 1) {
                                    game2.factionTable[playerIndex][0] = 3;
                                    if (animator == null) {
                                        animator = new UnitSelector(game2, level.offsets[level.currentSide]);
                                        animator.initialize(level, level.currentId, board, this);
                                    }
                                    game2.stopMusic();
                                    battleStarted = true;
                                    // characterType 2 and 3 share one ending: a different volume
                                    // and event 41, or sequence 4 in mode2 0 and 3.
                                    if (characterType != 2 && characterType != 3) {
                                        game2.setMusicVolume(0, messageId);
                                        handleEvent(42);
                                    } else {
                                        game2.setMusicVolume(844, messageId);
                                        handleEvent(41);
                                    }
                                }
                            } else if (characterType != 2 && characterType != 3) {
                                game2.setMusicVolume(0, messageId);
                                setMoveRoute(level.getSequence(5));
                            } else {
                                game2.setMusicVolume(844, messageId);
                                setMoveRoute(level.getSequence(4));
                            }
                        }
                    } else if (lastCommand != -1) {
                        resetSelection();
                        mode = lastCommand;
                        lastCommand = -1;
                        applyAction();
                    }
                    if (!musicPlaying && phase == 3) {
                        // pauseTimer grows only while mode 30, 26, 27 or 34 has a selected unit.
                        // After 10 000 ms the message call repeats each frame until another mode
                        // resets the timer.
                        if (mode != 30 && mode != 26 && mode != 27 && mode != 34 || selectedUnit == null) {
                            // In mode 29 a null or still-animating selected unit is released and
                            // the mode returns to 21. An idle one raises event 17.
                            if (mode == 29 && !inputLocked) {
                                if (selectedUnit != null && !selectedUnit.animating) {
                                    handleEvent(17);
                                } else {
                                    releaseUnitTriggers(selectedUnit);
                                    setAction(21);
                                }
                            } else {
                                pauseTimer = 0;
                            }
                        } else {
                            pauseTimer += dt;
                            if (pauseTimer > 10000) {
                                if (mode == 30) {
                                    showMessage(0, 19);
                                } else {
                                    showMessage(5004, 19);
                                }
                            }
                        }
                        advanceTurn(dt);
                        // Automatic turn steps, one per frame. 0 resets currentPlayer's units, 2
                        // picks the next unit, 3 chooses a command, 4 moves, 5 resolves a command,
                        // 6 targets, 7 performs, and 8 ends the unit's turn.
                        if (!inputLocked && canAutoEnd()) {
                            switch (phase2) {
                                case 0:
                                    level.resetUnitState(currentPlayer);
                                    phase2 = 2;
                                    break;
                                case 2:
                                    selectNextUnit();
                                    break;
                                case 3:
                                    if (selectedUnit == null) {
                                        phase2 = 2;
                                        break;
                                    }
                                    if (selectedUnit.dead) {
                                        selectedUnit.update();
                                        phase2 = 2;
                                        break;
                                    }
                                    // With mode2 1, phase2 stays 3, so this same check runs again
                                    // next frame.
                                    if (selectedUnit.alive) {
                                        if (selectedUnit.canPerform(8) && !selectedUnit.charging
                                                && selectedUnit.state != 8) {
                                            if (mode2 != 1) {
                                                phase2 = 4;
                                            }
                                            break;
                                        }
                                        if (!selectedUnit.hasActed) {
                                            selectedUnit.update();
                                        }
                                        phase2 = 2;
                                        break;
                                    }
                                    // Each branch issues one command and goes to step 5. Step 5
                                    // records the unit's phase with addAbility before returning
                                    // here. The hasAbility checks are what stop a command from
                                    // being issued again on the next pass.
                                    if (mode2 != 1) {
                                        if (selectedUnit.hasAbility2(15) && !selectedUnit.hasAbility(13)
                                                && !selectedUnit.charging) {
                                            selectedUnit.executeCommand(13, 0);
                                            phase2 = 5;
                                            break;
                                        }
                                        // Kinds 20, 26, 27 and 28 go straight to command 2 unless
                                        // ability 2 is already recorded.
                                        if (selectedUnit.kind != 20 && selectedUnit.kind != 27
                                                && selectedUnit.kind != 26 && selectedUnit.kind != 28
                                                || selectedUnit.hasAbility(2)) {
                                            if (selectedUnit.hasAbility2(23) && !selectedUnit.hasAbility(6)) {
                                                selectedUnit.executeCommand(6, 0);
                                                phase2 = 5;
                                                break;
                                            }
                                            if (!selectedUnit.hasAbility2(20) && !selectedUnit.hasAbility2(23)
                                                    || selectedUnit.hasAbility(3)) {
                                                // A charging kind-22 unit holding abilities 6 and 3
                                                // acts where it stands: its best tile and the camera
                                                // are set to its own position.
                                                if (selectedUnit.kind == 22 && selectedUnit.charging
                                                        && selectedUnit.hasAbility(6) && selectedUnit.hasAbility(3)) {
                                                    selectedUnit.executeCommand(6, 0);
                                                    selectedUnit.board.camera.set(selectedUnit.position);
                                                    selectedUnit.bestTile.set(selectedUnit.position);
                                                    phase2 = 7;
                                                    break;
                                                }
                                                if (!selectedUnit.hasAbility2(22) && !selectedUnit.hasAbility2(19)
                                                        || selectedUnit.hasAbility(9) || selectedUnit.charging) {
                                                    if (selectedUnit.kind != 25 && selectedUnit.kind != 23
                                                            && selectedUnit.kind != 24 || selectedUnit.hasAbility(15)) {
                                                        if (selectedUnit.kind != 25 && !selectedUnit.hasAbility2(19)
                                                                && !selectedUnit.hasAbility2(22)
                                                                && !selectedUnit.hasAbility2(25)
                                                                || selectedUnit.hasAbility(10)) {
                                                            // Kinds 14 and 22 never take the targeting step.
                                                            // Other units go there only when pickTarget finds
                                                            // something.
                                                            if (selectedUnit.kind != 14 && selectedUnit.kind != 22
                                                                    && selectedUnit.pickTarget() != null) {
                                                                phase2 = 6;
                                                                // The (byte) casts box the arguments to Byte. An int
                                                                // literal would box to Integer and would not equal a
                                                                // Byte element. Vector.removeElement drops only the
                                                                // first match, so the extra call below removes a
                                                                // second 10 when ability2 22 is present.
                                                                selectedUnit.abilities2.removeElement((byte) 14);
                                                                selectedUnit.abilities2.removeElement((byte) 10);
                                                                selectedUnit.abilities2.removeElement((byte) 5);
                                                                selectedUnit.abilities2.removeElement((byte) 3);
                                                                selectedUnit.abilities2.removeElement((byte) 6);
                                                                selectedUnit.abilities2.removeElement((byte) 2);
                                                                if (selectedUnit.hasAbility2(22)) {
                                                                    selectedUnit.abilities2.removeElement((byte) 10);
                                                                }
                                                                break;
                                                            }
                                                            // A charging unit with nothing left to do is updated
                                                            // and released, and the next unit is picked.
                                                            if (!selectedUnit.charging) {
                                                                phase2 = 4;
                                                                selectedUnit.abilities2.removeElement((byte) 14);
                                                                selectedUnit.abilities2.removeElement((byte) 10);
                                                                selectedUnit.abilities2.removeElement((byte) 5);
                                                                selectedUnit.abilities2.removeElement((byte) 3);
                                                                selectedUnit.abilities2.removeElement((byte) 6);
                                                                selectedUnit.abilities2.removeElement((byte) 2);
                                                                if (selectedUnit.hasAbility2(22)) {
                                                                    selectedUnit.abilities2.removeElement((byte) 10);
                                                                }
                                                                break;
                                                            }
                                                            selectedUnit.update();
                                                            releaseUnitTriggers(selectedUnit);
                                                            phase2 = 2;
                                                            break;
                                                        }
                                                        selectedUnit.executeCommand(10, 0);
                                                        phase2 = 5;
                                                        break;
                                                    }
                                                    selectedUnit.executeCommand(15, 0);
                                                    phase2 = 5;
                                                    break;
                                                }
                                                selectedUnit.executeCommand(9, 0);
                                                phase2 = 5;
                                                if (selectedUnit.hasAbility2(22)) {
                                                    selectedUnit.abilities2.removeElement((byte) 10);
                                                }
                                                break;
                                            }
                                            selectedUnit.executeCommand(3, 0);
                                            phase2 = 5;
                                            break;
                                        }
                                        selectedUnit.executeCommand(2, 0);
                                        phase2 = 5;
                                    }
                                    break;
                                case 4:
                                    // Command 9 follows the move for units carrying ability2 22 or
                                    // 19.
                                    selectedUnit.executeCommand(1, 0);
                                    selectedUnit.decideAction();
                                    if (selectedUnit.hasAbility2(22) || selectedUnit.hasAbility2(19)) {
                                        selectedUnit.executeCommand(9, 0);
                                    }
                                    phase2 = 7;
                                    break;
                                case 5:
                                    // Phase 0 means nothing is pending, so control returns to step
                                    // 3. A chosen action on the current tile skips the move. A
                                    // rejected action records the phase and returns to step 3.
                                    if (selectedUnit.phase != 0) {
                                        if (selectedUnit.chooseAction()) {
                                            if (selectedUnit.bestTile.equalsPoint(selectedUnit.position)) {
                                                phase2 = 7;
                                                break;
                                            }
                                            selectedUnit.executeCommand(1, 0);
                                            board.camera.set(selectedUnit.bestTile);
                                            phase2 = 7;
                                            selectedUnit.abilities2.removeElement((byte) 14);
                                            selectedUnit.abilities2.removeElement((byte) 10);
                                            selectedUnit.abilities2.removeElement((byte) 5);
                                            selectedUnit.abilities2.removeElement((byte) 3);
                                            selectedUnit.abilities2.removeElement((byte) 6);
                                            selectedUnit.abilities2.removeElement((byte) 2);
                                            if (selectedUnit.hasAbility2(22)) {
                                                selectedUnit.abilities2.removeElement((byte) 10);
                                            }
                                            break;
                                        }
                                        selectedUnit.addAbility(selectedUnit.phase);
                                    }
                                    phase2 = 3;
                                    break;
                                case 6:
                                    selectedUnit.pickTarget();
                                    if (selectedUnit.pendingUnits.size() > 0) {
                                        Point tp = selectedUnit.pendingUnits.elementAt(0).position;
                                        // A positive targetIndex switches to phase 13 with
                                        // attackCount 0. Otherwise the unit attacks along
                                        // bestDirection from its best tile.
                                        if (selectedUnit.targetIndex > 0) {
                                            selectedUnit.attackCount = 0;
                                            selectedUnit.phase = 13;
                                            board.camera.set(tp);
                                            phase2 = 7;
                                            break;
                                        }
                                        if (selectedUnit.bestTile.equalsPoint(selectedUnit.position)) {
                                            selectedUnit.attackCount = selectedUnit.bestDirection;
                                            selectedUnit.phase = 7;
                                            // When the step is 24, phase2 stays 6 and targeting
                                            // repeats next frame.
                                            if (selectedUnit.getStep(selectedUnit.attackCount) != 24) {
                                                board.camera.set(tp);
                                                phase2 = 7;
                                            }
                                            break;
                                        }
                                        selectedUnit.clearHighlights2();
                                        selectedUnit.executeCommand(1, 0);
                                        // chooseStep is used only when the target's tile or the
                                        // unit's own tile has defense 0 or less.
                                        if (board.tileDefense(tp) <= 0 || board.tileDefense(selectedUnit.position) <= 0) {
                                            selectedUnit.chooseStep(selectedUnit.bestTile, false);
                                        }
                                        board.camera.set(selectedUnit.bestTile);
                                        phase2 = 7;
                                        break;
                                    }
                                    phase2 = 3;
                                    break;
                                case 7:
                                    // Cancelling stays allowed only while the unit is in phase 1
                                    // and the camera is on it.
                                    if (selectedUnit.phase != 1 || !board.camera.equalsPoint(selectedUnit.position)) {
                                        canCancel = false;
                                    }
                                    // In phases 7 and 13 the unit waits while the unit returned by
                                    // nextUnit is still busy.
                                    if (selectedUnit.phase == 7 || selectedUnit.phase == 13) {
                                        Unit next = selectedUnit.nextUnit();
                                        if (next != null && next.state != 0) {
                                            break;
                                        }
                                    }
                                    if (selectedUnit.performAction(null)) {
                                        phase2 = 8;
                                        break;
                                    }
                                    if (selectedUnit.state == 9) {
                                        selectedUnit.update();
                                        phase2 = 8;
                                        break;
                                    }
                                    selectedUnit.endPhase();
                                    selectedUnit.update();
                                    phase2 = 2;
                                    break;
                                case 8:
                                    endIdleUnitTurn();
                                    break;
                                default:
                                    break;
                            }
                        }
                        board.updateTouchTimes(dt);
                        // Once characterType is set, phase 4 is queued on every phase-3 frame.
                        if (characterType != -1) {
                            queueAction(4);
                        }
                    }
                    // Phase 2 and finished actions keep advancing the turn. Otherwise musicPlaying
                    // is cleared once input is free and no overlay is shown.
                    if (!musicPlaying && phase == 2) {
                        advanceTurn(dt);
                    } else if (actionDone) {
                        advanceTurn(dt);
                        if (characterType != -1) {
                            actionDone = false;
                        }
                    } else if (musicPlaying && !inputLocked && !overlayActive) {
                        musicPlaying = false;
                    }
                }
            }
        } catch (Exception ex) {
            // An exception ends this frame, and the next frame starts from whatever state was
            // reached.
            ex.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
