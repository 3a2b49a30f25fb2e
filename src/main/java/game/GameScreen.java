/*
 * Runs one battle on a tile board: setup, deployment, turn play with computer-controlled sides,
 * and the result screens. onEnter resets the state and queues phase 0. Each onTick first drains
 * any scripted command buffer (moveBuffer), then applies a queued phase (0 builds the map and
 * level, 1 deployment, 2 pre-turn moves, 3 turns, 4 results), then runs turn logic and the aiStep
 * state machine. Key values from onKeyPressed reach dispatchKey on the next tick, and taps are
 * turned into the same key values; both end in the two handleKey overloads, which act on the
 * current mode and change it through setAction, resetSelection and applyAction. renderContent and
 * drawBackground draw from the same fields. The autosave and setup files are short-based records,
 * and their writers and readers must keep the same field order.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import android.util.Log;
import app.ui.Dialog2;
import app.ui.ShieldPanel;
import libs.audio.LcgRandom;
import libs.audio.MiscUtils;
import libs.framework.DataReader;
import libs.framework.DataWriter;
import libs.framework.IntList;
import libs.framework.Painter;
import libs.framework.SaveFiles;
import libs.framework.Sprite;
import java.util.Vector;

/**
 * Main gameplay screen: board, units and turn handling.
 */
public final class GameScreen extends MenuScreen {
    boolean drewBackdrop;
    /**
     * Images decoded from resource 5017, in file order. An image skipped for this display size is
     * stored as null so later indexes still match the file.
     */
    protected Vector<Animation> baseFrames;
    /**
     * Copies with the mirrored flag set, made lazily by getFrame when it is called with mirrored
     * false. It is sized to 40 slots in loadSprites, so only indexes below 40 can be cached.
     */
    protected Vector<Animation> frameCache;
    int selectionX;
    int selectionY;
    /**
     * Row of the last help topic chosen in onSelect; onEnter sets it to -1.
     */
    int lastInput;
    /**
     * Milliseconds of unpaused play since onEnter. onTick adds each step after capping it at 100
     * ms.
     */
    public int elapsedTime;
    /**
     * Action number waiting to be applied, or -1. setAction sets and clears it within one call. A
     * value left here is applied by onTick on a tick that has no queued phase change.
     */
    public int lastCommand;
    /**
     * Milliseconds spent in phase 3 in modes 26, 27, 30 or 34 with a selected unit. Once it passes
     * 10000, onTick sends key 19 so a stuck animation step is closed.
     */
    int pauseTimer;
    int targetIndex;
    int targetX;
    int targetY;
    int targetRange;
    int targetCount;
    boolean targetLocked;
    int animFrame;
    long lastActionTime;
    boolean drawOverlay;
    int scrollStartX;
    int scrollStartY;
    int scrollOffsetX;
    int scrollOffsetY;
    boolean scrolling;
    Unit attackTarget;
    boolean attackPending;
    int attackDamage;
    boolean attackHit;
    int hoverBlinkTime;
    int hoverDismissMode;
    boolean showGrid;
    boolean showRange;
    public int backKey;
    public int selectKey;
    public boolean canCancel;
    /**
     * The cursor fields below are not read in the code shown.
     */
    int cursorCol;
    int cursorRow;
    int cursorFrame;
    boolean cursorVisible;
    boolean cursorMoved;
    /**
     * Round-robin start index for the corner "next unit" button in onPointerReleased; -1 after
     * onEnter.
     */
    int previousSlot;
    /**
     * Milliseconds during which onKeyPressed and advanceTurn do nothing. It is set to 2000 when
     * phase 3 starts and byteBuffer[0] is 1.
     */
    int cooldown;
    int tileCount;
    boolean tilesLoaded;
    /**
     * Set by a press. Cleared when the tap is resolved, or when the finger is no longer over the
     * press tile. onTick handles tap selection only while it is set.
     */
    private boolean pressActive;
    /**
     * Selected row of the open overlay or list, taken on every unpaused tick.
     */
    private int lastTileIndex;
    /**
     * Set while phase 0 builds the map, then set to whether a start path was chosen.
     */
    private boolean inMenu;
    /**
     * Passed as the second argument to every setMusicVolume call on this screen.
     */
    int messageId = 10002;
    /**
     * Direction constants 0 to 8 (none, then the four straight and four diagonal directions),
     * assigned in the constructor.
     */
    public final int dirNone;
    public final int dirNorth;
    public final int dirEast;
    public final int dirSouth;
    public final int dirWest;
    public final int dirNorthEast;
    public final int dirSouthEast;
    public final int dirSouthWest;
    public final int dirNorthWest;
    /**
     * String ids of the attack entries that buildTurnPanel listed for slots 0 and 1, or -1 for a
     * slot with no entry. onSelect compares the chosen label against them.
     */
    int[] itemIds;
    /**
     * Shown flags for help messages on levels 5800 to 5802, indexed by message id minus 660. Other
     * levels use game.tutorialDone instead.
     */
    public boolean[] shownHints;
    /**
     * Extra points that widen the mode 21/22 repaint area in renderContent. They are cleared on
     * enter and on release.
     */
    Vector<Point> formationPoints;
    Point origin;
    /**
     * Wall-clock time of the previous onTick, used to derive the tick length.
     */
    long lastTickTime;
    /**
     * Scratch points reused by renderContent and trySelectCell so that no points are allocated
     * each frame.
     */
    Point cameraPoint;
    Point selectionPoint;
    Point startPoint;
    Point endPoint;
    int loopCounter;
    /**
     * Row binding shared by the rows of the deployment menu built in drawStats.
     */
    short[] labelStyle;
    /**
     * Tile under the last press. onPointerReleased compares it with the release tile to tell a tap
     * from a drag.
     */
    int anchorCol;
    int anchorRow;
    /**
     * Cleared by every applyAction and set after a selection attempt in mode 21. renderContent
     * needs it set to treat the turn hint as showing.
     */
    boolean ready;
    /**
     * In mode 24, the cell of the last accepted tap, so a second tap on that cell confirms. In
     * modes 51 and 54 it takes the raw press point, and mode-21 taps set it to (-1,-1).
     */
    public Point cameraPos;
    /**
     * Step of the automatic-turn machine in onTick: 0 reset, 2 pick a unit, 3 pick a command, 4
     * move, 5 settle a command, 6 aim an attack, 7 perform, 8 wait for the end.
     */
    int aiStep;
    /**
     * Decremented, but never below 0, each time removeUnit takes a unit out.
     */
    int activeCount;
    int idleTimer;
    /**
     * Makes mode 51 offer the saved-setup prompt (list 20) at most once per onEnter.
     */
    boolean bonusShown;
    /**
     * Current interaction mode. Values 20 to 55 choose how handleKey reacts, what applyAction
     * prepares and what is drawn. Change it through setAction so that the old mode is tidied up
     * and the new one set up.
     */
    public int mode;
    /**
     * Turns passed, counting skipped players too. It is saved as a short in the autosave, and
     * elapsedTicks / playerCount gives the round.
     */
    int elapsedTicks;
    /**
     * Units taken out of play. removeUnit adds each unit at most once; finishDeployment and
     * onSelect remove replaced purchases from it again.
     */
    public Vector<Unit> playerUnits;
    /**
     * 1 after key value 7 until the next value arrives; see onKeyPressed.
     */
    short commandArmed;
	/**
	 * Read position inside the move buffer.
	 */
    int commandIndex;
    String savePath;
	/**
	 * Title shown on the round panel.
	 */
    String infoText;
    /**
     * Set while a group order is carried out for the local side. isAutoTurn then plays the turn
     * automatically, and several input paths refuse taps and keys.
     */
    public boolean hasTarget;
    /**
     * Copied from game.scrollY in onEnter. Only types 0 and 3 write autosaves and lift the fog on
     * the local turn. In type 1, isAutoTurn can hold on every player's turn. Type 2 starts from
     * the side stored in game.lastHovered.
     */
    public int missionType;
    /**
     * -1 until phase 0 is applied, then 0 to 4. It changes through queuePhase and onTick, except
     * in onSelect port 19, which sets 3 directly when resuming.
     */
    public int phase;
	/**
	 * Unit highlighted.
	 */
    public Unit hoverUnit;
    /**
     * Set to 5 when a new unit is hovered and cleared by endTurn.
     */
    public int hoverTimer;
    boolean pendingEnd;
    boolean pendingRetreat;
    boolean suspendedFlag;
    /**
     * Set by onKeyPressed. On the next unpaused tick actionTimer is already at or below 0, so
     * onTick delivers itemCount to the overlay or to dispatchKey and clears this flag.
     */
    boolean hitFlash;
    /**
     * Set by onKeyReleased. The next tick clears hitFlash and actionTimer, so a press that has not
     * been delivered yet is dropped.
     */
    boolean actionCancelled;
    boolean blinkFlag;
    /**
     * Set when handleKey(int) opens a list and cleared by hideCurrentItem. While it is set, phase
     * and script steps wait, queued HUD lists stay queued, and keys go to the open list.
     */
    public boolean inputLocked;
    boolean needsRedraw;
    /**
     * Set when handleKey(int) opens a list. It is cleared by hideCurrentItem, or by onTick once
     * input is free and no overlay shows. While it is set, the phase-3 turn logic in onTick does
     * not run.
     */
    public boolean menuBusy;
    public boolean soundEnabled;
    /**
     * Set by the script calls beginAttack and startCombat. While it is set, onTick skips script
     * and phase steps and calls advanceTurn every tick until a result exists. focusCell also holds
     * the camera still unless the board is scrolling.
     */
    boolean actionDone;
    /**
     * Set when the local side passes (mode 50) or every own unit has acted. advanceTurn then lets
     * other players' charge-ready units react, and it calls endTurn once all units are idle.
     */
    boolean autoPlay;
    /**
     * Key value from the last onKeyPressed, delivered by the next tick.
     */
    int itemCount;
    /**
     * Countdown in ms before onTick delivers the stored key.
     */
    int actionTimer;
    /**
     * Mode that was active before the latest setAction. Mode 26 returns to it when its animation
     * ends with a key other than 19 or 20.
     */
    public int previousMode;
    /**
     * Built when phase 0 is applied; null before that and after collectGarbage.
     */
    public TileMap board;
    /**
     * Row of the current mission in game.factionTable and game.progressFlags; a negative value
     * skips the progress update in drawTurnEnd.
     */
    public int campaignMission;
	/**
	 * The current level ID
	 */
    public int levelId;
    /**
     * Queue of list ids (28, 29 or 30). onTick opens one per tick through handleKey, and only
     * while no list is locked.
     */
    public IntList hud;
    public Level level;
    /**
     * Script id passed to Level. It also seeds game.random with 770613 added.
     */
    public int scriptId;
    Sprite fontSource;
    /**
     * Phase that onTick applies once moveBuffer is empty, or -1 for none.
     */
    public int nextPhase;
    /**
     * -1 while play goes on. 2 and 3 share the winning ending, and any other value uses the losing
     * one. Any value other than -1 makes phase 3 queue phase 4.
     */
    public int battleResult;
    /**
     * Every unit on the board. The index order decides keyboard cycling, the next-unit button and
     * the autosave order.
     */
    public Vector<Unit> units;
	/**
	 * Help message waiting until the current overlay or move sequence is over.
	 */
    public int pendingHintId;
    /**
     * Units reported captured through onValueChanged (what 21). advanceTurn removes each one once
     * its state is back to 0.
     */
    public Vector<Unit> captured;
    public Unit selectedUnit;
    int pathTarget;
    /**
     * Set when the result list opens; list 41 then goes on to the rewards list when the level has
     * rewards.
     */
    boolean battleStarted;
    Vector<Unit> reserveUnits;
    public Unit secondaryUnit;
    /**
     * Player whose turn it is. It is compared with level.currentId to tell whether the local side
     * is moving.
     */
    public int currentPlayer;
    /**
     * Scripted command sequence. level.runCommand returns what is left, and onTick keeps running
     * commands in one tick while the returned buffer starts with 0.
     */
    public short[] moveBuffer;
    /**
     * -1 for no turn limit. Otherwise it drops by one per turn, counting skipped players, and
     * reaching -1 picks a result with checkResult(2) if none exists yet.
     */
    int turnCountdown;
    /**
     * Unit shop and placement selector. Several paths rebuild it, sized by the current side's
     * deploy points.
     */
    public UnitSelector deployBar;
    /**
     * Toggled by the key sequence 7 then 9 in onKeyPressed. While it is set, autoSaveTurn makes
     * each new player the local one.
     */
    boolean confirmed;
    boolean paintDone;
    /**
     * Private generator with a fixed seed, used only for the screen-shake offsets.
     */
    LcgRandom random;
    int rollCount;
    int lastRoll;
    /**
     * Own unit being moved to another cell in mode 55; a tap on it in mode 51 starts the move.
     */
    Unit activeUnit;
/**
 * Set when a press must not end as a tap: when the finger drifted too far, or when onTick already
 * acted on the press. onPointerReleased then skips tap handling.
 */
public boolean actionConfirmed;
    boolean hoverBlinkOn;
    /**
     * Latest drag position, compared with the press position to decide whether a tap happened.
     */
    int dragY;
    /**
     * -1, 0 or 1 per axis, set when the finger is within 40 px of a screen edge. onTick ignores
     * taps while either value is nonzero.
     */
    int edgeScrollX;
    /**
     * Millisecond countdown set through setLevel. When it runs out on the local turn and every own
     * unit has acted, onTick sets autoPlay.
     */
    int cursorPhase;
    int edgeScrollY;
    int dragX;
    /**
     * Time of the last press. onTick waits 400 ms (300 in mode 51) after it before treating the
     * press as a tap.
     */
    long lastMoveTime;
    boolean moveInProgress;
    boolean placementDone;
	/**
	 * Screen-shake counter; drawBackground derives the shake amplitude from its square.
	 */
	int frameCounter;
	/**
	 * Edges of the green outline drawn by drawBackground when drawOverlay is set.
	 */
	int overlayBottom;
	int overlayLeft;
	int overlayRight;
	int overlayTop;
    boolean anchorLocked;
    boolean pendingOpen;
    /**
     * Emblem panel for lists 28 and 29, built on first draw with the current player's emblem. It
     * is reused afterwards and never rebuilt.
     */
    ShieldPanel shieldPanel;
    boolean actionPending;
    /**
     * Row and focus row of list 12, kept while list 13 is shown so drawBoardTally can restore
     * them. Opening list 9 sets both to -1.
     */
    public int cursorIndex;
    public int cursorSlot;
    /**
     * -1 when unset. The undo paths in onSelect reset it together with the move buffer and the HUD
     * queue.
     */
    public int pathOrigin;
    boolean hintShown;
    int counter;
/**
 * String ids shown by help list 14 or 15, copied from deployBar's help id lists in onSelect.
 */
int popupTitleId;
int popupTextId;
int pendingSpecialAbility;
	public int roundState;
    /**
     * Press position, compared with the release position to measure drift.
     */
    int pressX;
    /**
     * Press position in pixels. onPointerReleased may overwrite it with the marker 16777215.
     */
    int downY;
    int downX;
    /**
     * Set once a drag event arrives after a press.
     */
    boolean anchored;
    int pressY;
    boolean scrolled;
    boolean fogEnabled;
	/**
	 * Mode in which an enemy under the cursor was tapped a second time.
	 */
	int pendingColumn;
	int pendingMode;
	/**
	 * Lets a tap on the moving unit itself cancel the move in mode 55.
	 */
	boolean allowMoveCancel;
    // on small displays a different subset of the optional images is skipped
	boolean compact;
	int storedValue;

    /**
     * Turns a raw key value into a mode key. Pairs of values share one meaning: 19/14 confirm
     * (10), 20/5 back (11), 1/11 up (13), 2/17 down (12), 3/13 left (14) and 4/15 right (15);
     * these reach handleKey(0, n). While inputLocked is set, the value goes to the open list
     * instead.
     */
    private void dispatchKey(int i) {
        // Key 20 first dismisses an open hover, but only with no overlay or menu item active and
        // hoverDismissMode equal to mode. The key is then consumed.
        if (i == 20 && this.hoverUnit != null && !this.overlayActive && this.currentItem == null && this.hoverDismissMode == this.mode) {
            clearTarget();
            return;
        }
        // Hover toggling needs the local turn, free input and no group order.
        if (!this.inputLocked && this.currentPlayer == this.level.currentId && !this.hasTarget) {
            switch (i) {
                case 16:
                    // Value 16 toggles the hover over the unit under the camera, but only in modes
                    // 21 and 24 and outside missionType 1.
                    if ((this.mode == 21 || this.mode == 24) && this.missionType != 1 && this.currentPlayer == this.level.currentId) {
                        Unit unit = this.board.unitOn(this.board.camera);
                        // Old target marks are cleared before the hover changes, whatever the
                        // outcome.
                        this.board.clearFlagBits(TileMap.FLAG_TARGET);
                        // An empty cell, or a captured unit of another side, clears the hover.
                        if (unit == null || (unit.captured && unit.team != this.level.currentSide)) {
                            this.hoverUnit = null;
                            break;
                        } else if (unit != this.hoverUnit) {
                            // A newly hovered unit gets hoverTimer 5. The same unit a second time
                            // clears the hover.
                            this.hoverUnit = unit;
                            this.hoverTimer = 5;
                            break;
                        } else {
                            this.hoverUnit = null;
                            break;
                        }
                    }
                    break;
            }
        }
        if (this.inputLocked) {
            // In a locked list, values 13 and 15 act as 3 and 4, so both key sets step the value.
            if (i == 13) {
                i = 3;
            } else if (i == 15) {
                i = 4;
            }
            // List 4 closes on back (20 or 5), lifts the fog and starts placement mode 51.
            if (this.currentKey == 4 && (i == 20 || i == 5)) {
                this.board.hideFog();
                setAction(51);
                hideCurrentItem();
            } else if (this.currentKey == 8 && (i == 3 || i == 4)) {
                if (i == 3) {
                    if (this.selectedUnit.playerId > 1) {
                        this.selectedUnit.playerId--;
                    }
                } else if (i == 4 && this.selectedUnit.playerId < 15) {
                    this.selectedUnit.playerId++;
                }
                // onItemChanged resets the list's selection, so entry 2 is selected again to keep
                // the focus on the value row.
                onItemChanged(this.currentKey);
                this.currentItem.selectItem(2);
            }
        } else if (i == 19 || i == 14) {
            handleKey(0, 10);
        } else if (i == 20 || i == 5) {
            handleKey(0, 11);
        } else if (i == 1 || i == 11) {
            handleKey(0, 13);
        } else if (i == 2 || i == 17) {
            handleKey(0, 12);
        } else if (i == 3 || i == 13) {
            handleKey(0, 14);
        } else if (i == 4 || i == 15) {
            handleKey(0, 15);
        } else if (i == 7) {
            handleKey(0, 16);
        } else if (i == 8) {
            handleKey(0, 17);
        } else if (i == 10) {
            handleKey(0, 1);
        } else if (i == 12) {
            handleKey(0, 3);
        } else if (i == 16) {
            handleKey(0, 7);
        } else if (i == 18) {
            handleKey(0, 9);
        }
    }

    /**
     * Ends the current player's turn; it does nothing outside phase 3. It drops any group order,
     * checks for a result after the last player of a round, runs the turn countdown, then hands
     * over through autoSaveTurn.
     */
    private void endTurn() {
        if (this.phase == 3) {
            if (this.hasTarget) {
                if (this.selectedUnit != null) {
                    // All members share one planner, so each member loses its route link and its
                    // disabled flag.
                    FormationPlanner planner = this.selectedUnit.route;
                    for (int i = 0; i < planner.units.size(); i++) {
                        planner.units.elementAt(i).route = null;
                        planner.units.elementAt(i).disabled = false;
                    }
                }
                this.hasTarget = false;
            }
            this.hoverUnit = null;
            this.hoverTimer = 0;
            // lastTeam ends as the highest colorIndex among living units. Example: living units of
            // players 0 and 2 give 2, so checkResult(1) runs only after player 2's turn.
            byte lastTeam = 0;
            for (int i = 0; i < this.units.size(); i++) {
                Unit unit = this.units.elementAt(i);
                if (!unit.dead && unit.colorIndex > lastTeam) {
                    lastTeam = unit.colorIndex;
                }
            }
            if (this.currentPlayer == lastTeam) {
                this.battleResult = checkResult(1);
                if (this.canCancel) {
                    // A second check by unit strength is made only in missionType 1, while
                    // canCancel was already set and the first check found nothing.
                    if (this.missionType == 1 && this.battleResult == -1) {
                        this.battleResult = checkResult(2);
                    }
                }
                this.canCancel = true;
            }
            // elapsedTicks grows before the save, so the autosave holds the number of turns
            // already played.
            this.elapsedTicks++;
            // turnCountdown -1 means no countdown. Once it counts down to -1, a result is picked only
            // if none exists yet.
            if (this.turnCountdown != -1) {
                this.turnCountdown--;
                if (this.turnCountdown == -1 && this.battleResult == -1) {
                    this.battleResult = checkResult(2);
                }
            }
            this.canCancel = false;
            // The countdown and tick values above are final here, and autoSaveTurn writes them
            // into the autosave.
            autoSaveTurn();
        }
    }

    /**
     * Hands the turn to the next player with a living unit. It resets per-turn unit state, and
     * while no result exists it sets up mode 20 for the new turn and writes the autosave in
     * missionTypes 0 and 3. If every unit is dead, or a result exists, it queues phase 4 instead.
     */
    private void autoSaveTurn() {
        if (this.phase == 3) {
            int previousPlayer = this.currentPlayer;
            // Example: currentPlayer 2 with playerCount 3 gives nextPlayer 0.
            int nextPlayer = (this.currentPlayer + 1) % this.level.playerCount;
            boolean nextPlayerEliminated = true;
            boolean allEliminated = true;
            // Skip players that have no living units left
            while (true) {
                // Any living unit clears allEliminated, and a living unit of nextPlayer clears
                // nextPlayerEliminated and ends the scan.
                for (int i = 0; i < this.units.size(); i++) {
                    Unit unit = this.units.elementAt(i);
                    if (unit.dead) {
                        continue;
                    }
                    allEliminated = false;
                    if (unit.colorIndex == nextPlayer) {
                        nextPlayerEliminated = false;
                        break;
                    }
                }
                if (nextPlayerEliminated) {
                    nextPlayer = (nextPlayer + 1) % this.level.playerCount;
                    // A skipped player still uses up one step of the turnCountdown countdown and one
                    // elapsed tick, just as a played turn does in endTurn.
                    this.elapsedTicks++;
                    if (this.turnCountdown != -1) {
                        this.turnCountdown--;
                        if (this.turnCountdown == -1 && this.battleResult == -1) {
                            this.battleResult = checkResult(2);
                        }
                    }
                }
                // The loop stops at the first player with a living unit, or once it is known that
                // no unit lives at all.
                if (!nextPlayerEliminated || allEliminated) {
                    break;
                }
            }
            if (allEliminated) {
                queuePhase(4);
                return;
            }
            this.currentPlayer = nextPlayer;
            // A previous player of -1 (set by the resume path in onSelect) becomes the other of
            // two players. Example: nextPlayer 0 gives 1.
            if (previousPlayer == -1) {
                previousPlayer = 1 - nextPlayer;
            }
            this.autoPlay = false;
            this.board.mapState = 5;
            this.aiStep = 0;
            // Reachability is recomputed for the side of the player who just moved.
            this.board.markReachable(this.level.getSide(previousPlayer), this.level);
            for (int i = 0; i < this.units.size(); i++) {
                Unit unit = this.units.elementAt(i);
                // Units of the previous player that were not enabled get update(). Units of the
                // new player lose their per-turn counters, and every unit is reset.
                if (unit.colorIndex == previousPlayer && !unit.enabled) {
                    unit.update();
                }
                if (unit.colorIndex == this.currentPlayer) {
                    unit.savedMorale = 0;
                    unit.movesLeft = 0;
                    unit.bonusDamage = 0;
                    unit.stunned = 0;
                    unit.silenced = 0;
                }
                unit.reset();
            }
            // Board flags and the new player's two zone lists start empty for the turn.
            this.board.resetFlags();
            this.board.zoneA[this.currentPlayer].removeAllElements();
            this.board.zoneB[this.currentPlayer].removeAllElements();
            // With confirmed set, the local side follows the turn, so the new player is the one
            // taking input.
            if (this.confirmed) {
                this.level.currentId = this.currentPlayer;
                this.level.currentSide = this.level.getSide(this.currentPlayer);
                this.canCancel = false;
            }
            // battleResult -1 means no result has been picked yet, so play goes on. Any other
            // value ends play through action 4.
            if (this.battleResult == -1) {
                if (this.currentPlayer == this.level.currentId) {
                    // The volume call is skipped only for the very first turn: player 0 at tick 0.
                    if (this.elapsedTicks != 0 || this.currentPlayer != 0) {
                        this.game.setMusicVolume(0, this.messageId);
                    }
                    // List 28 (player name) is queued on the local turn and list 29 (player's
                    // level name) on any other. onTick opens them once input is free.
                    updateHud(28);
                } else {
                    updateHud(29);
                }
                // Mode 20 is applied at once and passes straight on to mode 21; see applyAction.
                this.mode = 20;
                applyAction();
                // The fog is lifted only on the local turn in missionTypes 0 and 3.
                if ((this.missionType != 0 && this.missionType != 3) || this.currentPlayer != this.level.currentId) {
                    this.board.showFog();
                } else {
                    this.board.hideFog();
                }
                // Only missionTypes 0 and 3 are autosaved.
                if (this.missionType != 0 && this.missionType != 3) {
                    return;
                }
                // Record layout: the marker short 80, then turnCountdown, current player and tick count
                // as shorts, level state, board state, unit count as a short, then each unit.
                // Anything that reads the file must follow the same order. Values beyond 16 bits
                // are truncated by the short casts.
                DataWriter saveWriter = new DataWriter();
                saveWriter.writeShort(80);
                saveWriter.writeShort((short) this.turnCountdown);
                saveWriter.writeShort((short) this.currentPlayer);
                saveWriter.writeShort((short) this.elapsedTicks);
                this.level.saveState(saveWriter);
                this.board.writeState(saveWriter);
                saveWriter.writeShort((short) this.units.size());
                for (int i = 0; i < this.units.size(); i++) {
                    this.units.elementAt(i).writeState(saveWriter);
                }
                // The name depends only on levelId, for example autosave12.sav for level 12, so
                // each level keeps a single autosave.
                String fileName = "autosave" + this.levelId + ".sav";
                SaveFiles.writeFile(saveWriter, GameController.storageDir, fileName);
                return;
            }
            // A result picked during this hand-over ends play.
            queuePhase(4);
        }
    }

    /**
     * Sets defaults. onEnter sets most fields again and must run before the screen is used.
     */
    public GameScreen(GameController gameController) {
        super(gameController, 2);
        this.dirNone = 0;
        this.dirNorth = 1;
        this.dirEast = 2;
        this.dirSouth = 3;
        this.dirWest = 4;
        this.dirNorthEast = 5;
        this.dirSouthEast = 6;
        this.dirSouthWest = 7;
        this.dirNorthWest = 8;
        this.itemIds = new int[2];
        this.shownHints = new boolean[100];
        this.formationPoints = new Vector<>();
        this.origin = new Point();
        this.lastTickTime = 0L;
        this.cameraPoint = new Point();
        this.selectionPoint = new Point();
        this.startPoint = new Point();
        this.endPoint = new Point();
        this.loopCounter = 0;
        // Row binding used by drawStats for each deployment menu row.
        this.labelStyle = new short[]{0, 1, 0, -1};
        this.anchorCol = 0;
        this.anchorRow = 0;
        this.ready = false;
        this.menuInitialized = false;
        this.cameraPos = new Point(0, 0);
        this.aiStep = 0;
        this.activeCount = 0;
        this.idleTimer = 0;
        this.bonusShown = false;
        this.mode = 0;
        this.elapsedTicks = 0;
        this.playerUnits = null;
        this.commandArmed = 0;
        this.commandIndex = 0;
        this.savePath = null;
        this.infoText = null;
        this.hasTarget = false;
        this.missionType = 0;
        this.phase = 0;
        this.hoverUnit = null;
        this.hoverTimer = 0;
        this.pendingEnd = false;
        this.pendingRetreat = false;
        this.suspendedFlag = false;
        this.hitFlash = false;
        this.actionCancelled = false;
        this.blinkFlag = false;
        this.inputLocked = false;
        this.needsRedraw = false;
        this.menuBusy = false;
        this.soundEnabled = false;
        this.actionDone = false;
        this.autoPlay = false;
        this.itemCount = 0;
        this.actionTimer = 0;
        this.previousMode = 0;
        this.board = null;
        this.campaignMission = 0;
        this.levelId = 0;
        this.hud = null;
        this.level = null;
        this.scriptId = 0;
        this.fontSource = null;
        this.nextPhase = 0;
        // -1 means no battle result yet.
        this.battleResult = -1;
        this.units = null;
        this.pendingHintId = 0;
        this.captured = null;
        this.selectedUnit = null;
        this.pathTarget = 0;
        this.battleStarted = false;
        this.reserveUnits = null;
        this.secondaryUnit = null;
        this.currentPlayer = 0;
        this.moveBuffer = null;
        this.turnCountdown = 0;
        this.deployBar = null;
        this.confirmed = false;
        this.paintDone = false;
        this.units = null;
        this.board = null;
        // phase -1 makes onKeyPressed and onKeyReleased ignore input until phase 0 is applied.
        this.phase = -1;
        this.commandIndex = 0;
        this.savePath = "";
        this.infoText = "";
        this.menuBusy = false;
        this.random = new LcgRandom();
        // With a fixed seed, the shake offsets follow the same sequence each time a screen is
        // created.
        this.random.setSeed(770613);
        this.rollCount = 0;
        this.lastRoll = 0;
    }

    /**
     * Kinds 21, 8, 9 and 25 use up deployBar.freeCount, so placement refuses them once freeCount
     * is 0.
     */
    private static boolean isSpecialUnit(Unit unit) {
        return unit.kind == 21 || unit.kind == 8 || unit.kind == 9 || unit.kind == 25;
    }

    /**
     * Prepares a new battle. It copies the mission choice from the controller, clears turn and
     * input state, loads images and audio, and queues phase 0. The board and level are built
     * later, by onTick when phase 0 is applied.
     */
    @Override
    public final void onEnter() {
        super.onEnter();
        this.baseFrames = null;
        this.frameCache = null;
        this.drewBackdrop = false;
        MainApplication.getInstance().setKeepScreenOn(true);
        this.game.gameScreen = this;
        this.campaignMission = this.game.missionFlag;
        this.levelId = this.game.missionMapId;
        // game.scrollX and game.scrollY are read as the script id and the mission type.
        this.scriptId = this.game.scrollX;
        this.missionType = this.game.scrollY;
        MiscUtils.logVerbose("============ONFOCUS=====1======");

        this.cooldown = 0;
        this.previousSlot = -1;
        this.selectedUnit = null;
        this.drawOverlay = false;
        clearPendingPoints();
        this.animFrame = 0;
        this.elapsedTime = 0;
        this.phase = -1;
        this.overlayItem = null;
        this.overlayActive = false;
        this.currentItem = null;
        this.inputLocked = false;
        this.aiStep = 0;
        this.game.nextId = 100;
        this.battleResult = -1;
        // No turn limit until phase 1 sets a countdown.
        this.turnCountdown = -1;
        this.bonusShown = false;
        this.menuBusy = false;
        this.hasTarget = false;
        this.lastInput = -1;
        this.pauseTimer = 0;
        this.autoPlay = false;
        this.elapsedTicks = 0;
        this.actionDone = false;
        this.hitFlash = false;
        this.actionCancelled = false;
        this.idleTimer = 0;

        // menuInitialized guards initMenu so the menu is built only once per release. collectGarbage
        // leaves the flag alone.
        if (!this.menuInitialized) {
            initMenu(5009);
            this.menuInitialized = true;
        }
        // Fresh lists each time, so nothing from a previous battle carries over.
        this.captured = new Vector<>(10);
        this.playerUnits = new Vector<>(10);
        this.hud = new IntList();
        this.nextPhase = -1;
        this.lastCommand = -1;
        this.moveBuffer = null;
        this.pendingHintId = -1;
        this.suspendedFlag = false;
        this.inputLocked = false;
        this.pendingEnd = false;
        this.pendingRetreat = false;

        // This takes effect because phase and nextPhase were both set to -1 above.
        queuePhase(0);
        // loadSprites reuses baseFrames if it is still allocated, and it appends every image
        // again.
        loadSprites();
        this.game.terrain.activate();
        this.game.loadAudioTable();
        // The commander is restored only when byteBuffer[0] is 1 and commanderIndex is positive.
        if (this.game.byteBuffer[0] == 1 && this.game.commanderIndex > 0) {
            GameController.restoreCommander();
        }
        // A positive state makes renderContent repaint the whole screen on the next frame.
        this.state = 1;
        System.gc();
        MiscUtils.logVerbose("============ONFOCUS=====2======");
    }

    /**
     * This undoes onEnter: it releases images, audio, terrain and the menu, then drops the board,
     * level, units and HUD. onEnter must run again before the screen is used.
     */
    @Override
    public final void collectGarbage() {
        MainApplication.getInstance().setKeepScreenOn(false);
        this.game.clearImages();
        if (this.baseFrames != null) {
            this.baseFrames.removeAllElements();
            this.baseFrames = null;
            this.baseFrames = null;
        }
        MiscUtils.logVerbose("============ONLOSTFOCUS=====1======");
        this.game.stopAudio();
        this.game.clearAllImages();
        this.game.clearBuildingImages();
        this.game.terrain.deactivate();
        this.game.pauseAudio();
        deactivateMenu();
        this.game.animFile = null;
        clearPendingPoints();
        this.elapsedTicks = 0;
        this.itemCount = 0;
        this.hitFlash = false;
        this.actionCancelled = false;
        this.moveBuffer = null;
        this.pathTarget = 0;
        this.suspendedFlag = false;
        this.inputLocked = false;
        this.turnCountdown = 0;
        // The selected unit's route is cleared only when a group order was active.
        if (this.hasTarget && this.selectedUnit != null) {
            this.selectedUnit.route = null;
        }
        // phase -1 makes the key handlers ignore input until onEnter runs again.
        this.phase = -1;
        this.nextPhase = -1;
        this.mode = -1;
        this.lastCommand = -1;
        this.needsRedraw = true;
        this.actionDone = false;
        if (this.playerUnits != null) {
            this.playerUnits.removeAllElements();
            this.playerUnits = null;
        }
        if (this.units != null) {
            this.units.removeAllElements();
            this.units = null;
        }
        this.fontSource = null;
        this.reserveUnits = null;
        this.deployBar = null;
        this.captured = null;
        this.level = null;
        this.board = null;
        this.hud = null;
        // The base class is released after this screen's references are dropped.
        super.collectGarbage();
        System.gc();
        MiscUtils.logVerbose("============ONLOSTFOCUS=====2======");
    }

    @Override
    public final void onTick() {
        try {
            // dt is the time since the last tick, clamped to 10..200 ms. Example: a 500 ms stall
            // counts as 200, and a 3 ms tick counts as 10.
            super.onTick();
            int dt = (int) (System.currentTimeMillis() - lastTickTime);
            if (dt > 200) {
                dt = 200;
            }
            if (dt < 10) {
                dt = 10;
            }
            lastTickTime = System.currentTimeMillis();
            // With any list, overlay or popup open, this tick does nothing more than super.onTick.
            boolean processInput = !isMenuOpen();
            if (processInput) {
                // Leaving this block early skips the tap handling for this frame
                checkInput:
                if (pressActive && !isAutoTurn() && board != null && currentItem == null) {
                    if (phase == 3) {
                        // In phase 3 the press counts as already handled while the selected unit
                        // has linked units moving, or, in mode 21, while any unit is still
                        // animating.
                        if (selectedUnit != null && selectedUnit.linkedThisMove != null && selectedUnit.linkedThisMove.size() > 0) {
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
                    // A tap counts only when the current tile (dragX, dragY) matches the press
                    // tile (downX, downY). Otherwise pressActive is cleared and the tap is
                    // dropped. The press tile is kept in game.columnCount and game.rowCount for later
                    // use.
                    int col = board.tileColumnAt(dragX);
                    int row = board.tileRowAt(dragY);
                    game.columnCount = board.tileColumnAt(downX);
                    game.rowCount = board.tileRowAt(downY);
                    boolean same = col == game.columnCount && row == game.rowCount;
                    if (!same) {
                        pressActive = false;
                    } else {
                        Unit target = board.unitAtXY(game.columnCount, game.rowCount);
                        // Only modes 21, 24 and 51 act on a tap here; mode 23 and the others leave
                        // it to onPointerReleased.
                        switch (mode) {
                            case 21:
                            case 24:
                                // Taps are ignored within 400 ms of the last move, or while
                                // edgeScrollX or edgeScrollY is nonzero.
                                if (target != null && System.currentTimeMillis() - lastMoveTime >= 400L && edgeScrollX == 0
                                        && edgeScrollY == 0) {
                                    // In mode 24, tapping a different unit first ends the selected
                                    // unit's move and returns to mode 21.
                                    if (mode == 24 && target != selectedUnit) {
                                        selectedUnit.endPhase();
                                        setAction(21);
                                    }
                                    // Only own units are selected from a tap. The tile is touched
                                    // and value 18 is sent on through dispatchKey.
                                    if (target.colorIndex == level.currentId) {
                                        actionConfirmed = true;
                                        if (mode != 21) {
                                            setAction(21);
                                        }
                                        board.resetFlags();
                                        board.touchTile(target.position.x, target.position.y);
                                        dispatchKey(18);
                                    }
                                }
                                break;
                            case 23:
                                break;
                            case 51:
                                // A tap on an own unit in mode 51 starts moving it. Map state 7
                                // makes it the board's focus, and mode 55 waits for the target
                                // cell.
                                if (System.currentTimeMillis() - lastMoveTime >= 300L && edgeScrollX == 0 && edgeScrollY == 0) {
                                    for (int i = 0; i < units.size(); i++) {
                                        Unit u = units.elementAt(i);
                                        if (u.colorIndex == level.currentId && u.position.x == game.columnCount
                                                && u.position.y == game.rowCount) {
                                            board.clearSelection();
                                            board.mapState = 7;
                                            board.focusUnit = u;
                                            board.touchTile(game.columnCount, game.rowCount);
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
                if (!paused) {
                    // cooldown counts down even below 0; only positive values block input.
                    if (cooldown > 0) {
                        cooldown -= dt;
                    }
                    // When the countdown runs out on the local turn and no own living unit is left
                    // without an action, the turn ends automatically.
                    if (cursorPhase > 0) {
                        cursorPhase -= dt;
                        if (cursorPhase <= 0 && phase == 3 && !isAutoTurn()) {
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
                    if (overlayActive && overlayItem != null) {
                        lastTileIndex = overlayItem.getSelectedIndex();
                    } else if (currentItem != null) {
                        lastTileIndex = currentItem.getSelectedIndex();
                    }
                    // The cap to 100 applies to timers and animation from here on; the cooldown
                    // above used the 200 ms cap.
                    if (dt > 100) {
                        dt = 100;
                    }
                    elapsedTime += dt;
                    // The selected row before and after the delivery is compared below, so a
                    // change of selection stops the pending key.
                    int prevKey = currentItem != null ? currentItem.getSelectedIndex() : -1;
                    int prevVal = overlayActive ? overlayItem.getSelectedIndex() : prevKey;
                    if (hitFlash) {
                        // state 2 forces full repaints while a press is being delivered.
                        state = 2;
                        actionTimer -= dt;
                        if (actionTimer <= 0) {
                            if (overlayActive) {
                                overlayItem.onNavigate(itemCount);
                            } else {
                                dispatchKey(itemCount);
                            }
                            hitFlash = false;
                            // After the delivery the timer is set to 750 on the first delivery of
                            // a press and 100 after that, but the flag is cleared, so nothing
                            // repeats until the next press.
                            if (!blinkFlag) {
                                blinkFlag = true;
                                actionTimer = 750;
                            } else {
                                actionTimer = 100;
                            }
                        }
                    }
                    int curKey = currentItem != null ? currentItem.getSelectedIndex() : -1;
                    int curVal = overlayActive ? overlayItem.getSelectedIndex() : curKey;
                    // A release, or a selection change, cancels a press that has not been
                    // delivered yet.
                    if (actionCancelled || curVal != prevVal) {
                        hitFlash = false;
                        actionCancelled = false;
                        actionTimer = 0;
                    }
                    if (hoverUnit != null) {
                        // Blink the cursor over the hovered unit with a 350 ms period
                        hoverBlinkTime += dt;
                        // The blinking rectangle is fed to the renderer through game.setBounds,
                        // and only on ticks that follow an off phase.
                        Point sp = new Point();
                        board.tileToScreenInto(hoverUnit.position, sp);
                        // Example: hoverBlinkTime 1200 gives 1200 % 350 = 150, which is in the first
                        // half-period.
                        if (hoverBlinkTime % 350 > 175) {
                            if (!hoverBlinkOn) {
                                game.setBounds(sp.x, sp.y, GameController.tileSize, GameController.tileSize);
                            }
                            hoverBlinkOn = true;
                        } else {
                            if (!hoverBlinkOn) {
                                game.setBounds(sp.x, sp.y, GameController.tileSize, GameController.tileSize);
                            }
                            hoverBlinkOn = false;
                        }
                    }
                    // Unless an overlay or a locked list of type 17, 35, 36 or 39 is showing, a
                    // waiting help message is shown now. Otherwise the board keeps animating, and
                    // an open overlay ends the tick.
                    if (!overlayActive && (!inputLocked || currentItem == null || currentItem.type != 17
                            && currentItem.type != 39 && currentItem.type != 36 && currentItem.type != 35)) {
                        if (!inputLocked && pendingHintId != -1) {
                            overlayActive = false;
                            // pendingHintId is cleared before showTutorialMessage runs. This keeps an
                            // index set during the call, and stops a throwing call from repeating
                            // every frame.
                            int levelIndex = pendingHintId;
                            pendingHintId = -1;
                            showTutorialMessage(levelIndex);
                        }
                    } else {
                        if (board != null) {
                            board.tick(dt);
                        }
                        if (overlayActive) {
                            return;
                        }
                    }
                    // One queued HUD list opens per tick, and only while no list is locked.
                    if (!inputLocked && hud.getSize() > 0) {
                        handleKey(hud.get(0));
                        hud.removeAt(0);
                    }
                    // The board ticks (a second time if it already ticked above) unless menuBusy
                    // is set and the view has reached its target.
                    if (board != null && (!menuBusy || !board.viewOrigin.equalsPoint(board.viewTarget))) {
                        board.tick(dt);
                    }
                    if (deployBar != null) {
                        UnitSelector.noOp();
                    }
                    // Script and phase steps wait while a list is locked, while a scripted action
                    // runs, or while the board is scrolling.
                    if (!inputLocked && !actionDone && (board == null || !board.isScrolling())) {
                        if (moveBuffer != null) {
                            do {
                                moveBuffer = level.runCommand(moveBuffer);
                            } while (moveBuffer != null && moveBuffer[0] == 0);
                        } else {
                            switch (phase) {
                                // Phase 0 moves on to phase 1 once the start script has run.
                                case 0:
                                    queuePhase(1);
                                    break;
                                case 1:
                                    // Phase 2 is queued only in missionType 0 or 3, and only when the
                                    // current side has no deploy points left.
                                    if (missionType != 1 && (missionType == 0 || missionType == 3)
                                            && level.deployPoints[level.currentSide] == 0) {
                                        queuePhase(2);
                                    }
                                    break;
                                case 2:
                                    // An attack from the previous pass that is still animating
                                    // holds phase 2.
                                    if (selectedUnit != null && selectedUnit.state != 0) {
                                        break;
                                    }
                                    // At most one kind-22 unit of a player other than 0 acts per
                                    // tick. If the unit is idle straight after acting, phase 3 is
                                    // queued in the same tick.
                                    for (int i = 0; i < units.size(); i++) {
                                        Unit u = units.elementAt(i);
                                        if (u.kind == 22 && !u.hasActed && u.colorIndex != 0) {
                                            selectedUnit = u;
                                            u.executeCommand(6, 0);
                                            u.charging = true;
                                            // If chooseAction finds a tile, the unit acts from it.
                                            // Otherwise command 6 is issued again with the camera
                                            // and best tile on the unit's own cell, so it acts
                                            // where it stands.
                                            if (u.chooseAction()) {
                                                u.performAction(null);
                                                u.hasActed = true;
                                            } else {
                                                u.executeCommand(6, 0);
                                                u.board.camera.copyFrom(u.position);
                                                u.bestTile.copyFrom(u.position);
                                                u.performAction(null);
                                                u.hasActed = true;
                                            }
                                            break;
                                        }
                                    }
                                    if (selectedUnit != null && selectedUnit.state != 0) {
                                        break;
                                    }
                                    // missionType 1 queues list 30 before turns begin.
                                    if (missionType == 1) {
                                        updateHud(30);
                                    }
                                    queuePhase(3);
                                    break;
                                case 4:
                                    // Once the win or loss script has run, the result list opens
                                    // as in missionType 1.
                                    battleStarted = true;
                                    // Result 2 or 3 opens list 41, and any other result opens list
                                    // 42.
                                    handleKey(battleResult != 2 && battleResult != 3 ? 42 : 41);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A queued phase change waits until the command script has drained. nextPhase
                    // goes back to -1, so each change is applied once.
                    if (moveBuffer == null && nextPhase != -1) {
                        phase = nextPhase;
                        nextPhase = -1;
                        state = 5;
                        // Phase 0 builds the TileMap for levelId, creates the unit list and the
                        // Level, and then picks the start path by missionType.
                        if (phase == 0) {
                            boolean mapReady = false;
                            inMenu = true;
                            board = null;
                            board = new TileMap(this);
                            board.mapName = "MAP in GAMESCREEN";
                            board.setTerrain(game.terrain);
                            board.loadMap(levelId);
                            if (missionType != 1) {
                                // Outside missionType 1, the two bottom corner cells are forced to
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
                            level = new Level(game, scriptId, board);
                            // Example: script 5 gives seed 770618, so game.random gives the same
                            // sequence each time that level starts.
                            game.random.setSeed(scriptId + 770613);
                            presetShownHints();
                            pendingHintId = -1;
                            // board.shownSide and level.currentId follow level.currentSide. Both
                            // are re-derived whenever currentSide changes, as in the resume branch
                            // below.
                            board.shownSide = level.currentSide;
                            level.currentId = level.getSidePlayer(level.currentSide);
                            if (missionType == 2) {
                                // lastHovered other than -1 resumes play on that side; -1 ends the game
                                // through event 22 instead.
                                if (game.lastHovered != -1) {
                                    level.currentSide = game.lastHovered;
                                    board.shownSide = level.currentSide;
                                    level.currentId = level.getSidePlayer(level.currentSide);
                                    level.prepareLevel();
                                    Point sp = level.findRegion(level.currentId);
                                    focusCell(sp.x, sp.y);
                                    // The selector is sized by the chosen side's deploy points,
                                    // and placement mode 51 opens only if some points exist.
                                    deployBar = new UnitSelector(game, level.deployPoints[level.currentSide]);
                                    deployBar.initialize(level, level.currentId, board, this);
                                    updateTiles(level.currentId, true);
                                    updateHighlights(true);
                                    hideCurrentItem();
                                    if (level.deployPoints[level.currentSide] > 0) {
                                        setAction(51);
                                    } else {
                                        setAction(22);
                                    }
                                    queuePhase(0);
                                    // Sequence 1 is the level's start script. setMoveRoute ignores
                                    // it if a script is already running.
                                    setMoveRoute(level.getSequence(1));
                                } else {
                                    if (game.commanderIndex != 0 && game.byteBuffer[0] == 1) {
                                        game.commanderIndex = 0;
                                        GameController.onCommanderIndexReset();
                                    }
                                    handleKey(22);
                                }
                                mapReady = true;
                            } else if (missionType == 3) {
                                // With a valid autosave, list 19 asks whether to resume; onSelect
                                // port 19 handles the answer.
                                if (hasAutosave()) {
                                    handleKey(19);
                                } else {
                                    // A level that offers a side choice opens list 22. Otherwise
                                    // it is prepared for the preset side and deployment starts.
                                    if (level.offersSideChoice()) {
                                        if (game.commanderIndex != 0 && game.byteBuffer[0] == 1) {
                                            game.commanderIndex = 0;
                                            GameController.onCommanderIndexReset();
                                        }
                                        handleKey(22);
                                    } else {
                                        level.prepareLevel();
                                        queuePhase(1);
                                        deployBar = null;
                                        deployBar = new UnitSelector(game, level.deployPoints[level.currentSide]);
                                        deployBar.initialize(level, level.currentId, board, this);
                                        updateTiles(level.currentId, true);
                                        updateHighlights(true);
                                        if (level.deployPoints[level.currentSide] > 0) {
                                            setAction(51);
                                        } else {
                                            setAction(22);
                                        }
                                    }
                                    mapReady = true;
                                }
                            } else if (missionType == 0) {
                                if (hasAutosave()) {
                                    handleKey(19);
                                    if (level.deployPoints[level.currentSide] > 0
                                            && game.commanderIndex != 0
                                            && game.byteBuffer[0] == 1) {
                                        game.commanderIndex = 0;
                                        GameController.onCommanderIndexReset();
                                    }
                                } else {
                                    // Unlike missionType 3, the level is still prepared after event 22
                                    // here.
                                    if (level.offersSideChoice()) {
                                        if (game.commanderIndex != 0 && game.byteBuffer[0] == 1) {
                                            game.commanderIndex = 0;
                                            GameController.onCommanderIndexReset();
                                        }
                                        handleKey(22);
                                    }
                                    level.prepareLevel();
                                    if (level.deployPoints[level.currentSide] > 0) {
                                        queuePhase(1);
                                        deployBar = new UnitSelector(game, level.deployPoints[level.currentSide]);
                                        // Level 5802 gets a fixed selection instead of the level's
                                        // own: indexes 0 and 1 twice each, then 5.
                                        if (levelId == 5802) {
                                            deployBar.resetCounts();
                                            deployBar.addUnit(0, level, board);
                                            deployBar.addUnit(0, level, board);
                                            deployBar.addUnit(1, level, board);
                                            deployBar.addUnit(1, level, board);
                                            deployBar.addUnit(5, level, board);
                                        } else {
                                            deployBar.initialize(level, level.currentId, board, this);
                                        }
                                        updateTiles(level.currentId, true);
                                        updateHighlights(true);
                                        if (level.deployPoints[level.currentSide] > 0) {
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
                                // missionType 1 prepares the level and starts its script without
                                // deployment.
                                if (missionType == 1) {
                                    level.prepareLevel();
                                    updateHighlights(true);
                                    setMoveRoute(level.getSequence(1));
                                }
                                mapReady = true;
                            }
                            inMenu = mapReady;
                        } else if (phase == 1) {
                            // Example: turnsPerPlayer 12 and playerCount 3 give turnCountdown 37.
                            turnCountdown = level.turnsPerPlayer * level.playerCount + 1;
                            // Sequence 2 runs at deployment start only in missionTypes 0 and 3.
                            if (missionType == 0 || missionType == 3) {
                                setMoveRoute(level.getSequence(2));
                            }
                        } else if (phase == 2) {
                            // Phase 2 starts with no selected unit, so its first pass can pick
                            // one.
                            selectedUnit = null;
                        } else if (phase == 3) {
                            // claimGroups is skipped only on the first turn of a level of type 1.
                            if (level.type != 1 || elapsedTicks > 0) {
                                claimGroups();
                            }
                            // currentPlayer starts at the last unit type index, 3 when
                            // playerCount is 4.
                            currentPlayer = level.playerCount - 1;
                            for (int i = 0; i < level.sideCount; i++) {
                                board.markReachable(i, level);
                            }
                            for (int i = 0; i < units.size(); i++) {
                                // Every unit starts phase 3 with hasActed and alive cleared and
                                // captured set, and then update() runs.
                                Unit u = units.elementAt(i);
                                u.hasActed = false;
                                u.alive = false;
                                u.captured = true;
                                u.update();
                            }
                            // This hands the first turn over and writes the first autosave.
                            autoSaveTurn();
                            game.commanderIndex = -1;
                            // A 2000 ms cooldown blocks input at the start when byteBuffer[0] is
                            // 1.
                            if (game.byteBuffer[0] == 1) {
                                cooldown = 2000;
                                game.flagQ = true;
                            }
                        } else if (phase == 4) {
                            // The autosave is deleted first, so hasAutosave finds nothing for a
                            // finished battle.
                            deleteAutosave();
                            if (missionType != 0 && missionType != 3) {
                                if (missionType == 1) {
                                    // missionType 1 records state 3 for this mission and builds a
                                    // selector if none exists, because the result list reads it.
                                    game.factionTable[campaignMission][0] = 3;
                                    if (deployBar == null) {
                                        deployBar = new UnitSelector(game, level.deployPoints[level.currentSide]);
                                        deployBar.initialize(level, level.currentId, board, this);
                                    }
                                    game.stopAudio();
                                    battleStarted = true;
                                    // battleResult 2 and 3 share one ending: a different volume
                                    // and event 41, or sequence 4 in missionType 0 and 3.
                                    if (battleResult != 2 && battleResult != 3) {
                                        game.setMusicVolume(0, messageId);
                                        handleKey(42);
                                    } else {
                                        game.setMusicVolume(844, messageId);
                                        handleKey(41);
                                    }
                                }
                            } else if (battleResult != 2 && battleResult != 3) {
                                game.setMusicVolume(0, messageId);
                                setMoveRoute(level.getSequence(5));
                            } else {
                                game.setMusicVolume(844, messageId);
                                setMoveRoute(level.getSequence(4));
                            }
                        }
                    } else if (lastCommand != -1) {
                        // A pending action is applied once no phase change is waiting.
                        resetSelection();
                        mode = lastCommand;
                        lastCommand = -1;
                        applyAction();
                    }
                    // Turn logic runs only in phase 3 while no list is busy.
                    if (!menuBusy && phase == 3) {
                        if (mode != 30 && mode != 26 && mode != 27 && mode != 34 || selectedUnit == null) {
                            // Mode 29 opens the unit's command list once its animation is over.
                            // With no selected unit, or a unit still animating, its move triggers
                            // fire and mode 21 resumes.
                            if (mode == 29 && !inputLocked) {
                                if (selectedUnit != null && !selectedUnit.animating) {
                                    handleKey(17);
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
                                    handleKey(0, 19);
                                } else {
                                    // Modes 26 and 34 react to event 5004 with key 19.
                                    handleKey(5004, 19);
                                }
                            }
                        }
                        advanceTurn(dt);
                        // The automatic steps run only when no list is locked and isAutoTurn
                        // allows them.
                        if (!inputLocked && isAutoTurn()) {
                            switch (aiStep) {
                                case 0:
                                    // Step 0 resets the player's unit state in the level once per
                                    // turn.
                                    level.resetUnitState(currentPlayer);
                                    aiStep = 2;
                                    break;
                                case 2:
                                    selectNextUnit();
                                    break;
                                case 3:
                                    // Step 3 picks the next command for the selected unit, and
                                    // each command goes through step 5 before coming back here.
                                    if (selectedUnit == null) {
                                        aiStep = 2;
                                        break;
                                    }
                                    // A dead unit is updated and skipped.
                                    if (selectedUnit.dead) {
                                        selectedUnit.update();
                                        aiStep = 2;
                                        break;
                                    }
                                    // With missionType 1, aiStep stays 3, so this same check runs again
                                    // next frame.
                                    if (selectedUnit.alive) {
                                        // A unit that has attacked already (alive set) goes to
                                        // step 4 to move if it can still perform 8 and is not
                                        // charging. Otherwise it is finished.
                                        if (selectedUnit.canPerform(8) && !selectedUnit.charging
                                                && selectedUnit.state != 8) {
                                            if (missionType != 1) {
                                                aiStep = 4;
                                            }
                                            break;
                                        }
                                        if (!selectedUnit.hasActed) {
                                            selectedUnit.update();
                                        }
                                        aiStep = 2;
                                        break;
                                    }
                                    // Each branch issues one command and goes to step 5. Step 5
                                    // records the unit's phase with recordCommand before returning
                                    // here. The isCommandDone checks are what stop a command from
                                    // being issued again on the next pass.
                                    if (missionType != 1) {
                                        // Ability 15 issues command 13 once per turn.
                                        if (selectedUnit.hasUnitAbility(15) && !selectedUnit.isCommandDone(13)
                                                && !selectedUnit.charging) {
                                            selectedUnit.executeCommand(13, 0);
                                            aiStep = 5;
                                            break;
                                        }
                                        // Kinds 20, 26, 27 and 28 issue command 2 first; the
                                        // nested checks below run only after it is done.
                                        if (selectedUnit.kind != 20 && selectedUnit.kind != 27
                                                && selectedUnit.kind != 26 && selectedUnit.kind != 28
                                                || selectedUnit.isCommandDone(2)) {
                                            // Ability 23 issues command 6 once.
                                            if (selectedUnit.hasUnitAbility(23) && !selectedUnit.isCommandDone(6)) {
                                                selectedUnit.executeCommand(6, 0);
                                                aiStep = 5;
                                                break;
                                            }
                                            // Abilities 20 or 23 issue command 3 once.
                                            if (!selectedUnit.hasUnitAbility(20) && !selectedUnit.hasUnitAbility(23)
                                                    || selectedUnit.isCommandDone(3)) {
                                                // A charging kind-22 unit that has done commands 6
                                                // and 3 stays in place and goes to step 7.
                                                if (selectedUnit.kind == 22 && selectedUnit.charging
                                                        && selectedUnit.isCommandDone(6) && selectedUnit.isCommandDone(3)) {
                                                    selectedUnit.executeCommand(6, 0);
                                                    selectedUnit.board.camera.copyFrom(selectedUnit.position);
                                                    selectedUnit.bestTile.copyFrom(selectedUnit.position);
                                                    aiStep = 7;
                                                    break;
                                                }
                                                // Abilities 22 or 19 issue command 9 unless it is
                                                // done or the unit is charging.
                                                if (!selectedUnit.hasUnitAbility(22) && !selectedUnit.hasUnitAbility(19)
                                                        || selectedUnit.isCommandDone(9) || selectedUnit.charging) {
                                                    // Kinds 23, 24 and 25 issue command 15 once.
                                                    if (selectedUnit.kind != 25 && selectedUnit.kind != 23
                                                            && selectedUnit.kind != 24 || selectedUnit.isCommandDone(15)) {
                                                        // Kind 25 and abilities 19, 22 and 25 issue command
                                                        // 10 once.
                                                        if (selectedUnit.kind != 25 && !selectedUnit.hasUnitAbility(19)
                                                                && !selectedUnit.hasUnitAbility(22)
                                                                && !selectedUnit.hasUnitAbility(25)
                                                                || selectedUnit.isCommandDone(10)) {
                                                            // Kinds 14 and 22 never aim; any other unit with a
                                                            // target goes to step 6. The done marks below are
                                                            // cleared so the same commands can be issued again.
                                                            if (selectedUnit.kind != 14 && selectedUnit.kind != 22
                                                                    && selectedUnit.pickTarget() != null) {
                                                                aiStep = 6;
                                                                // The (byte) casts box the arguments to Byte. An int
                                                                // literal would box to Integer and would not equal a
                                                                // Byte element. Vector.removeElement drops only the
                                                                // first match, so the extra call below removes a
                                                                // second 10 when hasUnitAbility(22) holds.
                                                                selectedUnit.doneCommands.removeElement((byte) 14);
                                                                selectedUnit.doneCommands.removeElement((byte) 10);
                                                                selectedUnit.doneCommands.removeElement((byte) 5);
                                                                selectedUnit.doneCommands.removeElement((byte) 3);
                                                                selectedUnit.doneCommands.removeElement((byte) 6);
                                                                selectedUnit.doneCommands.removeElement((byte) 2);
                                                                if (selectedUnit.hasUnitAbility(22)) {
                                                                    selectedUnit.doneCommands.removeElement((byte) 10);
                                                                }
                                                                break;
                                                            }
                                                            // Without a target, a unit that is not charging goes
                                                            // to step 4 to move. A charging one is finished
                                                            // here, and its move triggers fire.
                                                            if (!selectedUnit.charging) {
                                                                aiStep = 4;
                                                                selectedUnit.doneCommands.removeElement((byte) 14);
                                                                selectedUnit.doneCommands.removeElement((byte) 10);
                                                                selectedUnit.doneCommands.removeElement((byte) 5);
                                                                selectedUnit.doneCommands.removeElement((byte) 3);
                                                                selectedUnit.doneCommands.removeElement((byte) 6);
                                                                selectedUnit.doneCommands.removeElement((byte) 2);
                                                                if (selectedUnit.hasUnitAbility(22)) {
                                                                    selectedUnit.doneCommands.removeElement((byte) 10);
                                                                }
                                                                break;
                                                            }
                                                            selectedUnit.update();
                                                            releaseUnitTriggers(selectedUnit);
                                                            aiStep = 2;
                                                            break;
                                                        }
                                                        selectedUnit.executeCommand(10, 0);
                                                        aiStep = 5;
                                                        break;
                                                    }
                                                    selectedUnit.executeCommand(15, 0);
                                                    aiStep = 5;
                                                    break;
                                                }
                                                selectedUnit.executeCommand(9, 0);
                                                aiStep = 5;
                                                if (selectedUnit.hasUnitAbility(22)) {
                                                    selectedUnit.doneCommands.removeElement((byte) 10);
                                                }
                                                break;
                                            }
                                            selectedUnit.executeCommand(3, 0);
                                            aiStep = 5;
                                            break;
                                        }
                                        selectedUnit.executeCommand(2, 0);
                                        aiStep = 5;
                                    }
                                    break;
                                case 4:
                                    // Command 9 follows the move for units carrying ability 22 or
                                    // 19.
                                    selectedUnit.executeCommand(1, 0);
                                    selectedUnit.decideAction();
                                    if (selectedUnit.hasUnitAbility(22) || selectedUnit.hasUnitAbility(19)) {
                                        selectedUnit.executeCommand(9, 0);
                                    }
                                    aiStep = 7;
                                    break;
                                case 5:
                                    // Phase 0 means the command needed no choice. Otherwise
                                    // chooseAction either moves the unit to a new best tile (step
                                    // 7) or fails, and then the phase is recorded as done before
                                    // step 3 picks the next command.
                                    if (selectedUnit.phase != 0) {
                                        if (selectedUnit.chooseAction()) {
                                            // A best tile equal to the current cell means the
                                            // action happens in place.
                                            if (selectedUnit.bestTile.equalsPoint(selectedUnit.position)) {
                                                aiStep = 7;
                                                break;
                                            }
                                            selectedUnit.executeCommand(1, 0);
                                            board.camera.copyFrom(selectedUnit.bestTile);
                                            aiStep = 7;
                                            selectedUnit.doneCommands.removeElement((byte) 14);
                                            selectedUnit.doneCommands.removeElement((byte) 10);
                                            selectedUnit.doneCommands.removeElement((byte) 5);
                                            selectedUnit.doneCommands.removeElement((byte) 3);
                                            selectedUnit.doneCommands.removeElement((byte) 6);
                                            selectedUnit.doneCommands.removeElement((byte) 2);
                                            if (selectedUnit.hasUnitAbility(22)) {
                                                selectedUnit.doneCommands.removeElement((byte) 10);
                                            }
                                            break;
                                        }
                                        selectedUnit.recordCommand(selectedUnit.phase);
                                    }
                                    aiStep = 3;
                                    break;
                                case 6:
                                    // Step 6 aims at the first queued target. With no target left
                                    // the unit goes back to step 3.
                                    selectedUnit.pickTarget();
                                    if (selectedUnit.pendingUnits.size() > 0) {
                                        Point tp = selectedUnit.pendingUnits.elementAt(0).position;
                                        // A positive targetIndex switches to phase 13 with
                                        // attackSlot 0. Otherwise the unit attacks along
                                        // bestSlot from its best tile.
                                        if (selectedUnit.targetIndex > 0) {
                                            selectedUnit.attackSlot = 0;
                                            selectedUnit.phase = 13;
                                            board.camera.copyFrom(tp);
                                            aiStep = 7;
                                            break;
                                        }
                                        if (selectedUnit.bestTile.equalsPoint(selectedUnit.position)) {
                                            selectedUnit.attackSlot = selectedUnit.bestSlot;
                                            selectedUnit.phase = 7;
                                            // When the step is 24, aiStep stays 6 and targeting
                                            // repeats next frame.
                                            if (selectedUnit.attackTypeAt(selectedUnit.attackSlot) != 24) {
                                                board.camera.copyFrom(tp);
                                                aiStep = 7;
                                            }
                                            break;
                                        }
                                        selectedUnit.clearTargetLists();
                                        selectedUnit.executeCommand(1, 0);
                                        // chooseStep adjusts the best tile when either the
                                        // target's cell or the unit's cell has a heal rate of 0 or
                                        // less.
                                        if (board.healRateAt(tp) <= 0 || board.healRateAt(selectedUnit.position) <= 0) {
                                            selectedUnit.chooseStep(selectedUnit.bestTile, false);
                                        }
                                        board.camera.copyFrom(selectedUnit.bestTile);
                                        aiStep = 7;
                                        break;
                                    }
                                    aiStep = 3;
                                    break;
                                case 7:
                                    // canCancel survives only a move step whose destination is the
                                    // unit's own cell.
                                    if (selectedUnit.phase != 1 || !board.camera.equalsPoint(selectedUnit.position)) {
                                        canCancel = false;
                                    }
                                    // For attacks (phase 7 or 13), step 7 waits while the next
                                    // unit in line is still animating.
                                    if (selectedUnit.phase == 7 || selectedUnit.phase == 13) {
                                        Unit next = selectedUnit.nextUnit();
                                        if (next != null && next.state != 0) {
                                            break;
                                        }
                                    }
                                    // performAction returning true leaves the unit busy, and step
                                    // 8 waits for it. State 9 is updated and also waits.
                                    if (selectedUnit.performAction(null)) {
                                        aiStep = 8;
                                        break;
                                    }
                                    if (selectedUnit.state == 9) {
                                        selectedUnit.update();
                                        aiStep = 8;
                                        break;
                                    }
                                    // Nothing to perform: the unit's phase ends and step 2 picks
                                    // another unit.
                                    selectedUnit.endPhase();
                                    selectedUnit.update();
                                    aiStep = 2;
                                    break;
                                case 8:
                                    finishSelectedUnit();
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Touch highlights fade with the tick.
                        board.updateTouchTimes(dt);
                        // Once battleResult is set, phase 4 is queued on every phase-3 frame.
                        if (battleResult != -1) {
                            queuePhase(4);
                        }
                    }
                    // Phase 2 and finished actions keep advancing the turn. Otherwise menuBusy
                    // is cleared once input is free and no overlay is shown.
                    if (!menuBusy && phase == 2) {
                        advanceTurn(dt);
                    } else if (actionDone) {
                        advanceTurn(dt);
                        if (battleResult != -1) {
                            actionDone = false;
                        }
                    } else if (menuBusy && !inputLocked && !overlayActive) {
                        menuBusy = false;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

	/**
	 * Per-tick turn bookkeeping. It advances every unit, removes captured units once idle and
	 * fires their attack events, and, with autoPlay set, lets other players' charge-ready units
	 * strike before the turn ends. It returns at once during cooldown, before units exist, or
	 * while the board is scrolling.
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

		game.flagQ = true;

		GameController.isBlinkPhase();

		boolean allowToAdvance = true;

		// per-unit update & checks
		for (int i = 0; i < this.units.size(); i++) {
			Unit unit = this.units.elementAt(i);
			unit.advance(dt);

			// The turn cannot end while an own unit is disabled but not enabled, or while any unit
			// is in a state other than 0 or 8.
			if (unit.colorIndex == this.currentPlayer && unit.disabled && !unit.enabled) {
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
			int removedUnitId = capturedUnit.unitId;
			boolean wasIncapacitated = capturedUnit.dead;

			this.removeUnit(capturedUnit);
			this.captured.removeElementAt(i);

			// Attack events map a unit id (entry[0]) to a script sequence (entry[1]). Each match
			// is started and dropped, and j-- keeps the scan in step. setMoveRoute ignores a
			// sequence while another one runs.
			if (wasIncapacitated && capturedUnit.health <= 0) {
				for (int type = 0; type < 2; type++) {
					for (int j = 0; j < this.level.attackEvents[type].size(); j++) {
						short[] entry = this.level.attackEvents[type].elementAt(j);
						short eventStart = entry[0];
						short eventEnd = entry[1];

						if (removedUnitId == eventStart) {
							this.setMoveRoute(this.level.getSequenceAt(eventEnd));
							this.level.attackEvents[type].removeElementAt(j);
							j--;
						}
					}
				}
			}

			// The result is checked again after each removal, so the last removal in a tick
			// decides battleResult.
			this.battleResult = this.checkResult(0);
		}

		// if all ok and autoplay enabled, choose target for enemies that can charge
		if (allowToAdvance && this.autoPlay) {
			for (int i = 0; i < this.units.size(); i++) {
				Unit unit = this.units.elementAt(i);

				// Only units of other players with canCharge set react. Each one is focused, its
				// charge flag cleared, and it attacks from its own tile when pickTarget finds a
				// target and its best tile is where it stands.
				if (unit.colorIndex == this.currentPlayer || !unit.canCharge) {
					continue;
				}

				focusCell(unit.position.x, unit.position.y);
				unit.canCharge = false;
				unit.executeCommand(7, unit.attackSlot);
				unit.charging = false;
				unit.alive = false;

				Unit target = unit.pickTarget();

				if (target != null && unit.bestTile.equalsPoint(unit.position)) {
					unit.attackSlot = unit.bestSlot;
					board.camera.copyFrom(target.position);

					if (unit.performAction(null)) {
						unit.setEngaged(false);

						if (unit.captured) {
							unit.captured = false;
						}

						unit.canMove = false;
					}
				}

				// Any reacting unit keeps the turn from ending in this tick, so endTurn waits
				// until its attack is over.
				allowToAdvance = false;
			}

			// The turn ends only when nothing reacted and no scripted action is running.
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
				// Example: frameCounter 500 gives 500 * 2 * 500 / 100000 = 5. The amplitude is 0
				// below 224.
				int shakeAmplitude = (frameCounter * 2 * frameCounter) / 100000;

				offsetX = shakeAmplitude - this.random.nextInt(shakeAmplitude * 2);
				offsetY = shakeAmplitude - this.random.nextInt(shakeAmplitude * 2);

				// The last shake frame draws with no offset, so the board ends where it started.
				if (frameCounter == 1) {
					offsetX = 0;
					offsetY = 0;
				}

				// While shaking or edge-scrolling the whole view moves, so the repaint area
				// becomes the full screen.
				game.resetBounds();
				g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
			}

			if (this.edgeScrollX != 0 || this.edgeScrollY != 0) {
				game.resetBounds();
				g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
			}

			board.viewOrigin.x += offsetX;
			board.viewOrigin.y += offsetY;

			board.drawTiles(g, draw);

			if (this.units != null) {
				for (int i = 0; i < this.units.size(); i++) {
					Unit unit = this.units.elementAt(i);
					unit.draw(g);
				}
			}

			// Mode 28 previews attack damage. Phase 7 hits the next unit in line; phase 13 hits
			// every enemy along the straight line to it.
			if (this.mode == 28) {
				if (this.selectedUnit != null && this.selectedUnit.phase == 7) {

					Unit nextUnit = this.selectedUnit.nextUnit();
					if (nextUnit != null) {
						nextUnit.drawDamage(g, this.selectedUnit);
					}

				} else if (this.selectedUnit != null && this.selectedUnit.phase == 13) {

					Unit nextUnit = this.selectedUnit.nextUnit();

					// The step is the sign of each difference. Example: a target 3 left and 0 rows
					// away gives stepX -1 and stepY 0.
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

					// The unit is shifted along the line so that drawDamage works from the stepped
					// tile. It is put back at startPos when the target is reached.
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

				for (int i = 0; i < this.selectedUnit.targetXs.getSize(); i++) {
					// targetXs and targetYs are parallel lists that share index i.
					int enemyX = this.selectedUnit.targetXs.get(i);
					int enemyY = this.selectedUnit.targetYs
							.get(i);

					if (enemyX != board.camera.x || enemyY != board.camera.y || targetUnit == null) {
						continue;
					}

					// Targets closer than the minimum range show nothing.
					if (this.selectedUnit.distanceTo(targetUnit) >= this.selectedUnit.getMinRange()) {
						currentPos.copyFrom(this.selectedUnit.position);

						Unit gContext = this.selectedUnit;
						int count = gContext.reachableCount;
						Point tempPoint = new Point();

						for (int j = 0; j < count; j++) {

							tempPoint.x = gContext.reachableTiles[j].x;
							tempPoint.y = gContext.reachableTiles[j].y;

							if (TileMap.manhattan(tempPoint, targetUnit.position) == 1) {
								attackPosition.setXY(gContext.reachableTiles[j].x, gContext.reachableTiles[j].y);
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
				// Mode 49 previews damage on the unit under the camera when it is at least the
				// minimum range away.
				Unit targetUnit = board.unitOn(board.camera);

				if (targetUnit != null && this.selectedUnit.distanceTo(targetUnit) >= this.selectedUnit.getMinRange()) {
					targetUnit.drawDamage(g, this.selectedUnit);
				}
			}

			// The cursor is drawn when no list is shown or the list is of type 17, 35, 36 or 39.
			// For abilities 21 and 23 it is hidden while the camera is at or beyond minimum range.
			if (getActiveList() == null || getActiveList().type == 17 || getActiveList().type == 39
					|| getActiveList().type == 36 || getActiveList().type == 35) {

				if (getActiveList() != null && getActiveList().type == 17) {
					board.hideFog();
				}

				if (this.selectedUnit != null && this.selectedUnit.currentSprite != null) {
					if (this.selectedUnit != null && (this.selectedUnit.abilityId != 23
							&& this.selectedUnit.abilityId != 21
							|| TileMap.manhattan(board.camera, this.selectedUnit.position) < this.selectedUnit
									.getMinRange())) {
						board.drawCursor(g);
					}
				} else {
					board.drawCursor(g);
				}
			}

			board.viewOrigin.x = originalCameraX;
			board.viewOrigin.y = originalCameraY;
		}

		// The outline uses the full screen as its clip and viewport.
		if (this.drawOverlay) {
			g.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
			g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
			g.setGreenColor();
			// The fields act as edges: overlayLeft/overlayRight are left/right and overlayTop/overlayBottom are
			// top/bottom. Left 10 and right 50 give a width of 40.
			g.drawRectOutline((float) this.overlayLeft, (float) this.overlayTop, (float) (this.overlayRight - this.overlayLeft),
					(float) (this.overlayBottom - this.overlayTop));
		}

		// The unit bar is drawn only in the placement modes.
		if (this.mode == 51 || this.mode == 52 || this.mode == 54 || this.mode == 55) {
			if (this.deployBar != null) {
				this.deployBar.render(g, this.normalFrames);
			}
		}
	}

	private boolean isMenuOpen() {
		// True when a list, an overlay or a popup is up.
		return currentItem != null || overlayItem != null || popups.size() > 0;
	}

    @Override
    public final void renderContent(Painter g) {
        super.renderContent(g);
        if (paused) {
            return;
        }
        if (state > 0) {
            g.setClipRect(0.0f, 0.0f, GameController.screenWidth, GameController.screenHeight);
            g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
            g.setColor(-16777216);
            g.fillViewport(getSceneWidth(), getSceneHeight());
            anchorLocked = true;
        }
        // A busy screen or a scrolling board forces state to 1. After the decrement at the end of
        // the viewport setup, state returns to 0, so the first quiet frame recomputes a focused
        // viewport.
        if (isMenuOpen() || board != null && board.isScrolling()) {
            state = 1;
        }
        boolean hideOverlay = state > 0;
        if (hideOverlay) {
            g.setClipRect(0.0f, 0.0f, GameController.screenWidth, GameController.screenHeight);
            // A full repaint uses the whole screen.
            g.setViewportInt(0, 0, GameController.screenWidth, GameController.screenHeight);
            origin.x = 16777215;
        } else if (board != null) {
            ScrollList item = currentItem;
            if (overlayActive) {
                item = overlayItem;
            }
            if (item != null) {
                int drawX = item.computeAnchorX();
                // The list's rectangle is widened 20 px upward, and a negative width or height
                // stands for the whole screen.
                int drawY = item.computeAnchorY() - 20;
                int drawWidth = item.width;
                int drawHeight = item.getHeight() + 20;
                g.setViewportInt(drawX, drawY, drawWidth < 0 ? GameController.screenWidth : drawWidth, drawHeight < 0 ? GameController.screenHeight : drawHeight);
            } else {
                Point cam = cameraPoint;
                Point unitPos = selectionPoint;
                board.tileToScreenInto(board.camera, cam);
                if (selectedUnit != null) {
                    board.tileToScreenInto(selectedUnit.position, unitPos);
                }

                int tw = board.frameStep;
                int th = board.tileDimension;

                // These rectangles apply only while input is free, or in the placement modes.
                if (!inputLocked && (!overlayActive || isMovingState())) {
                    // Sizes scale with the display: medium is twice small and large twice medium.
                    int small = GameController.toScaled(30.0f);
                    int medium = GameController.toScaled(60.0f);
                    int large = medium * 2;
                    int huge = 100;

                    switch (mode) {
                        case 0:
                            g.setViewportInt(0, 0, 0, 0);
                            break;

                        case 21:
                        case 22:
                            // Modes 21 and 22 repaint two tiles square around the camera cell,
                            // starting half a tile before it.
                            g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);

                            int formationSize = 3;
                            for (int i = 0; i < formationPoints.size(); i++) {
                                Point p = formationPoints.elementAt(i);
                                g.setViewport(p.x * tw - board.viewOrigin.x - tw, p.y * th - board.viewOrigin.y - th,
                                        huge, th * formationSize, true);
                            }

                            if (selectedUnit != null) {
                                switch (selectedUnit.state) {
                                    default:
                                        break;
                                    case 0:
                                        g.setViewport(unitPos.x, unitPos.y, tw, th, true);
                                        break;

                                    case 1:
                                    case 3:
                                    case 4: {
                                        // For a unit in motion, its move vector is added so the
                                        // rectangle follows the drawn unit.
                                        Point disp = startPoint;
                                        selectedUnit.computeMoveVector(disp);
                                        Point.add(unitPos, disp, unitPos);
                                        g.setViewportInt(unitPos.x - medium, unitPos.y - medium, tw + large, th + large);
                                        break;
                                    }

                                    case 2:
                                        g.setViewportInt(unitPos.x - small, unitPos.y - small, tw + medium, th + medium);
                                        break;

                                    case 10:
                                    case 11:
                                    case 13:
                                        g.setViewportInt(cam.x - small, cam.y - small, tw + medium, th + medium);
                                        g.setViewport(unitPos.x - small, unitPos.y - small, tw + medium, th + medium, true);
                                        break;

                                    case 16:
                                    case 17:
                                        g.setViewportInt(unitPos.x - small, unitPos.y - small, tw + medium, th + medium);
                                        g.setViewport(cam.x - small, cam.y - small, tw + medium, th + medium, true);
                                        break;

                                    case 5:
                                        g.setViewportInt(unitPos.x - small, unitPos.y - small, tw + medium, th + medium);
                                        g.setViewport(cam.x - small, cam.y - th * 2 - small, tw + medium, th * 4, true);
                                        break;

                                    case 22:
                                        g.setViewportInt(unitPos.x - GameController.toScaled(80.0f),
                                                unitPos.y - GameController.toScaled(80.0f),
                                                GameController.toScaled(200.0f), GameController.toScaled(200.0f));
                                        break;

                                    case 23:
                                    case 24:
                                        g.setViewportInt(unitPos.x - GameController.toScaled(80.0f),
                                                unitPos.y - GameController.toScaled(140.0f),
                                                GameController.toScaled(200.0f), GameController.toScaled(220.0f));
                                        break;
                                }
                            }
                            break;

                        case 24:
                            g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);
                            break;

                        case 26: {
                            // Mode 26 follows the moving unit, as its move states do in mode 21.
                            Point disp = startPoint;
                            selectedUnit.computeMoveVector(disp);
                            Point.add(unitPos, disp, unitPos);
                            g.setViewportInt(unitPos.x - medium, unitPos.y - medium, tw + large, th + large);
                            break;
                        }

                        case 28:
                            g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);
                            break;

                        case 30: {
                            Point disp = startPoint;
                            board.tileToScreenInto(selectedUnit.position, disp);
                            // Mode 30 repaints five tiles square around the unit, plus the camera
                            // cell when the unit is in state 10 or 11.
                            g.setViewportInt(disp.x - tw * 2, disp.y - th * 2, tw * 5, th * 5);
                            if (selectedUnit.state == 10 || selectedUnit.state == 11) {
                                Point target = endPoint;
                                board.tileToScreenInto(board.camera, target);
                                g.setViewport(target.x - small, target.y - small, tw + medium, th + medium, true);
                            }
                            break;
                        }

                        case 34:
                            g.setViewportInt(cam.x - tw, cam.y - tw, tw * 3, th * 3);
                            g.setViewport(unitPos.x - small, unitPos.y - small, tw + medium, th + medium, true);
                            break;

                        case 36:
                            g.setViewportInt(cam.x - tw, cam.y - tw, tw * 3, th * 3);
                            break;

                        // The level's scroll rectangle is stored in board coordinates and is shifted
                        // into view coordinates here.
                        case 52:
                        case 54:
                        case 55:
                            // The level's scroll area is given in board pixels, so the view origin
                            // is subtracted.
                            g.setViewport(level.scrollX - board.viewOrigin.x,
                                    level.scrollY - board.viewOrigin.y, level.viewWidth, level.viewHeight, true);
                            break;

                        default:
                            break;
                    }

                    // The game bounds add one rectangle only when their width is positive.
                    // resetBounds runs on every pass through this branch, so a rectangle lives for
                    // a single frame.
                    if (game.boundsWidth > 0.0f) {
                        g.setViewport(game.minX, game.minY, game.boundsWidth, game.boundsHeight, true);
                    }
                    game.resetBounds();
                } else {
                    // While a list is locked, only the camera area is repainted.
                    g.setViewportInt(cam.x - tw / 2, cam.y - tw / 2, tw * 2, th * 2);
                }
            }
        }
        // Each frame uses up one full repaint; the value may go below 0.
        state--;
        if (level == null) {
            return;
        }
        drawBackground(g, true);
        // While list 2 is locked, the help prompt is drawn at the bottom centre.
        if (inputLocked && overlayActive != true && currentKey == 2) {
            game.titleFont.drawText(g, "Tap here for help", GameController.halfWidth, GameController.screenHeight - 3 - game.titleFont.getLineHeight(), 17);
        } else if (mode == 53) {
            if (inputLocked != true) {
                game.titleFont.drawText(g, "- SET THE PATH -", GameController.halfWidth, 3.0f, 17);
            }
        } else if (mode == 25) {
            game.titleFont.drawText(g, "- FORMATION ORDERS -", GameController.halfWidth, 3.0f, 17);
        }
        if (inputLocked != true) {
            if (mode == 22) {
                Point mapPos = new Point();
                board.tileToScreenInto(board.camera, mapPos);
                // The title moves to the bottom while the camera is in the lower half, so it never
                // covers the cursor.
                int titleY = mapPos.y > GameController.halfHeight ? GameController.screenHeight - 3 - game.titleFont.getLineHeight() : 3;
                game.titleFont.drawText(g, "- VIEWING MAP -", GameController.halfWidth, titleY, 17);
            } else if (mode == 23) {
                game.titleFont.drawText(g, "- SELECT THE GROUP -", GameController.halfWidth, 3.0f, 17);
            }
        }
        // pendingOpen is set unless the local-turn hint conditions hold or the mode is 22, 28 or
        // 52.
        boolean showTurnHint = missionType != 1 && level != null && currentPlayer == level.currentId && mode == 21 && !board.fogHidden && ready;
        if (!showTurnHint && mode != 22 && mode != 28 && mode != 52) {
            pendingOpen = true;
        }
        drawLists(g);
        if (currentKey == 28 || currentKey == 29) {
            // Lists 28 and 29 show the current player's emblem at the list's anchor, clipped to
            // the panel.
            int rank = level.ranks[currentPlayer];
            int backgroundType = level.backgroundTypes[currentPlayer];
            int backgroundColor = level.backgroundColors[currentPlayer];
            int symbolType = level.symbolTypes[currentPlayer];
            int symbolColor = level.symbolColors[currentPlayer];
            if (currentItem != null) {
                Point mapPos = new Point();
                mapPos.x = currentItem.computeAnchorX();
                mapPos.y = currentItem.computeAnchorY();
                if (shieldPanel == null) {
                    int size = (int) (GameController.tileSize * 1.4);
                    shieldPanel = new ShieldPanel(size, rank, backgroundType, backgroundColor, symbolType, symbolColor, false, null);
                    state = 1;
                }
                shieldPanel.setOffset(mapPos.x, mapPos.y);
                g.saveState();
                g.setClipRect(mapPos.x, mapPos.y, shieldPanel.getWidth(), shieldPanel.getHeight());
                shieldPanel.renderContent(g);
                g.restoreState();
            }
        } else if (currentKey == 13 && currentItem != null) {
            Point mapPos = new Point();
            ScrollList item = currentItem;
            mapPos.x = item.computeAnchorX();
            mapPos.y = currentItem.computeAnchorY();
            // List 13 shows the kind chosen in list 12, so the row is read from list 12 and mapped
            // through indexOrder.
            int index = deployBar.indexOrder[getList(12).getSelectedIndex()];
            Animation anim = game.getUnitSprite(1);
            int left = mapPos.x + 22 - (int) anim.getFrameWidth() / 2;
            int top = mapPos.y + 40;
            top = (int) (top - anim.getFrameHeight());
            // Entry 8 is drawn 3 px lower.
            if (index == 8) {
                top += GameController.toPixels(3.0f);
            }
            anim.drawCell(g, GameController.toPixels(6.0f) + left, top, index);
            int textX = (int) (left + (anim.getFrameWidth() + GameController.toPixels(10.0f)));
            int textY = mapPos.y + 15;
            game.titleFont.drawText(g, game.getCommanderName(index), textX, textY);
            // Example: counts 3, 2 and 1 for keys 1, 2 and 4 show "3/3".
            int totalBonus = deployBar.getCount(index, 2) + deployBar.getCount(index, 4);
            String bonusText = deployBar.getCount(index, 1) + "/" + totalBonus;
            int bonusX = mapPos.x + currentItem.getRowWidth() - game.titleFont.measureWidth(bonusText) - 5;
            game.titleFont.drawText(g, bonusText, bonusX, textY);
        } else if (currentKey == 30 && currentItem != null) {
            // This layout uses fixed offsets inside a 186-px-high item: the player of side 0 is on top and
            // the player of side 1 below it.
            currentItem.fixedHeight = 186;
            int rankA = level.ranks[level.getSidePlayer(0)];
            int backgroundTypeA = level.backgroundTypes[level.getSidePlayer(0)];
            int backgroundColorA = level.backgroundColors[level.getSidePlayer(0)];
            int symbolTypeA = level.symbolTypes[level.getSidePlayer(0)];
            int symbolColorA = level.symbolColors[level.getSidePlayer(0)];
            Point mapPos = new Point();
            mapPos.x = currentItem.computeAnchorX();
            mapPos.y = currentItem.computeAnchorY();
            game.drawPortrait(g, mapPos.x + 20, mapPos.y + 20, rankA, backgroundTypeA, backgroundColorA, symbolTypeA, symbolColorA, 0.0f);
            int centerX = mapPos.x + currentItem.getWidth() / 2;
            game.titleFont.drawText(g, GameController.getTitleLow(rankA), centerX, mapPos.y + 30 - game.titleFont.getLineHeight(), 17);
            String nameA = level.names[level.getSidePlayer(0)];
            // Names are split at their last space onto two lines. Example: a 9-character name with
            // its last space at 3 draws characters 0 to 2, then 4 to 8.
            int spaceIdx = nameA.lastIndexOf(' ');
            if (spaceIdx > 0) {
                game.titleFont.drawSubstring(g, nameA, centerX, mapPos.y + 30, 0, spaceIdx - 1);
                game.titleFont.drawSubstring(g, nameA, centerX, mapPos.y + 30 + game.titleFont.getLineHeight(), spaceIdx + 1, nameA.length() - 1);
            } else {
                game.titleFont.drawText(g, nameA, centerX, mapPos.y + 30, 17);
            }
            g.setClipRect(0.0f, 0.0f, GameController.screenWidth, GameController.screenHeight);
            game.brownFont.drawText(g, game.getString(209), centerX, mapPos.y + 88, 17);
            int rankB = level.ranks[level.getSidePlayer(1)];
            int backgroundTypeB = level.backgroundTypes[level.getSidePlayer(1)];
            int backgroundColorB = level.backgroundColors[level.getSidePlayer(1)];
            int symbolTypeB = level.symbolTypes[level.getSidePlayer(1)];
            int symbolColorB = level.symbolColors[level.getSidePlayer(1)];
            game.drawPortrait(g, mapPos.x + 355, mapPos.y + 112, rankB, backgroundTypeB, backgroundColorB, symbolTypeB, symbolColorB, 1.0f);
            game.titleFont.drawText(g, GameController.getTitleLow(rankB), centerX, mapPos.y + 137 - game.titleFont.getLineHeight(), 17);
            String nameB = level.names[level.getSidePlayer(1)];
            int spaceIdx2 = nameB.lastIndexOf(' ');
            if (spaceIdx2 > 0) {
                game.titleFont.drawSubstring(g, nameB, centerX, mapPos.y + 137, 0, spaceIdx2 - 1);
                game.titleFont.drawSubstring(g, nameB, centerX, mapPos.y + 137 + game.titleFont.getLineHeight(), spaceIdx2 + 1, nameB.length() - 1);
            } else {
                game.titleFont.drawText(g, nameB, centerX, mapPos.y + 137, 17);
            }
        }
        // The corner button image uses frame 2 in mode 21 and frame 0 otherwise; modes 26, 27, 30,
        // 32, 34 and 40 draw no button.
        if (currentItem == null && !overlayActive) {
            if (mode != 21) {
                if (!(mode == 26 || mode == 30 || mode == 34 || mode == 40 || mode == 27 || mode == 32)) {
                    GameController.drawImage(g, 1, GameController.screenHeight - game.imageA.getHeight() - 1, game.imageA, 0, 3);
                }
            } else {
                GameController.drawImage(g, 1, GameController.screenHeight - game.imageA.getHeight() - 1, game.imageA, 2, 3);
            }
            if (currentPlayer == level.currentId && mode == 21) {
                for (int i = 0; i < units.size(); i++) {
                    Unit unit = units.elementAt(i);
                    if ((unit.colorIndex == currentPlayer && unit.disabled && !unit.enabled) || (unit.colorIndex == currentPlayer && unit.charging != true)) {
                        break;
                    }
                }
                // Automatic turn ending is checked only on the current player's turn in mode 21,
                // and never when missionType is 1.
                if (missionType != 1) {
                    // isAutoTurn also clears inputLocked when no list is open.
                    isAutoTurn();
                }
            }
        }
        if (!overlayActive) {
            if (mode == 54) {
                game.titleFont.drawText(g, "- REMOVE -", GameController.screenWidth / 2, GameController.screenHeight - 95 - game.titleFont.getLineHeight(), 1);
            } else if (mode == 55) {
                game.titleFont.drawText(g, "- REPOSITION UNIT -", GameController.screenWidth / 2, 3.0f, 1);
            }
        }
        // Lists, then popups, then the last message on top when no menu is open.
        render(g);
        drawPopup(g);
        if (isMenuOpen() != true) {
            g.setColor(-1);
            g.drawTextAligned(game.whiteFont, game.lastMessage, 0, 0, 0);
        }
    }

    @Override
    public final void onKeyPressed(int value) {
        // While paused is set, only values 19 and 6 are acted on (they clear it). Every other
        // value is dropped.
        if (paused) {
            if (value == 19 || value == 6) {
                paused = false;
            }
            return;
        }
        // Input is ignored before the first phase is applied and while cooldown is positive.
        if (phase < 0 || cooldown > 0) {
            return;
        }
        // The press is only stored here. onTick delivers itemCount on its next tick through the
        // hitFlash path.
        hasSelection = true;
        hitFlash = true;
        blinkFlag = false;
        actionTimer = 0;
        this.itemCount = value;
        if (overlayActive) {
            return;
        }
        if (value == 19 || value == 20) {
            // Confirm and back values call setMusicVolume(0, messageId) unless the open list is of
            // type 17, 35, 36 or 39.
            if ((currentItem != null || overlayActive) && currentItem.type != 17 && currentItem.type != 36 && currentItem.type != 39 && currentItem.type != 35) {
                game.setMusicVolume(0, messageId);
            }
        }
        // Value 7 only arms a two-step command. The next value is read as the command (16 or 9),
        // and commandArmed returns to 0 whatever that value is, so a stray value cancels the armed
        // state.
        if (value == 7) {
            commandArmed = 1;
            return;
        }
        if (commandArmed == 1) {
            // Values 7 then 16 remove every unit not on the local side; i-- checks the slot again
            // after the list shifts.
            if (value == 16) {
                for (int i = 0; i < units.size(); i++) {
                    Unit unit = units.elementAt(i);
                    if (unit.team != level.currentSide) {
                        removeUnit(unit);
                        i--;
                    }
                }
            } else if (value == 9 && missionType != 1) {
                // Values 7 then 9 toggle confirmed. Turning it on enables every unit for input;
                // turning it off leaves only the local player's units free and disables the rest.
                if (confirmed != true) {
                    confirmed = true;
                    for (int i = 0; i < units.size(); i++) {
                        units.elementAt(i).disabled = false;
                    }
                    openOverlay(0);
                } else {
                    confirmed = false;
                    for (int i = 0; i < units.size(); i++) {
                        Unit unit = units.elementAt(i);
                        if (unit.colorIndex == level.currentId) {
                            unit.disabled = false;
                        } else {
                            unit.disabled = true;
                        }
                    }
                    openOverlay(1);
                }
            }
            commandArmed = 0;
            return;
        }
        commandArmed = 0;
    }

    @Override
    public final boolean onKeyReleased() {
        if (phase < 0) {
            return true;
        }
        actionCancelled = true;
        return true;
    }

    @Override
    public final void onValueChanged(int event, int what, Object obj) {
        if (what == 21) {
            Unit unit = (Unit) obj;
            unit.update();
            unit.redrawTiles();
            captured.addElement(unit);
            // A captured kind-22 unit also gives up its cell in both zone lists of its player, and
            // j-- keeps each scan in step after a removal.
            if (unit.kind == 22) {
                new Point();
                for (int j = 0; j < board.zoneA[unit.colorIndex].size(); j++) {
                    if (board.zoneA[unit.colorIndex].elementAt(j).equalsPoint(unit.position)) {
                        board.zoneA[unit.colorIndex].removeElementAt(j);
                        j--;
                    }
                }
                for (int j = 0; j < board.zoneB[unit.colorIndex].size(); j++) {
                    if (board.zoneB[unit.colorIndex].elementAt(j).equalsPoint(unit.position)) {
                        board.zoneB[unit.colorIndex].removeElementAt(j);
                        j--;
                    }
                }
            }
        }
        if (overlayActive) {
            handleAction(event, what, 0);
        } else if (event != 5001) {
            if (inputLocked) {
                onSelect(event, what, 0);
            } else {
                handleKey(event, what);
            }
        }
    }

    @Override
    public final void onSelect(int port, int rc, int j) {
        // While an overlay is shown, every event goes to handleAction and none of the branches
        // below runs.
        if (overlayActive) {
            handleAction(port, rc, j);
        } else {
            // The selected row is read before any branch, so currentItem must be set.
            int key = currentItem.getSelectedIndex();
            if (rc == 0) {
                // Values 14 and 15 open a help page whose title and text ids depend on the
                // selected row.
                if (j != 14 && j != 15) {
                    this.inputLocked = false;
                    // From list 5, choice 4 goes to placement instead of opening a list.
                    if (port == 5 && j == 4) {
                        this.setAction(51);
                        this.hideCurrentItem();
                    } else {
                        this.handleKey(j);
                    }
                } else {
                    this.popupTitleId = this.deployBar.helpTitleIds.get(key);
                    this.popupTextId = this.deployBar.helpTextIds.get(key);
                    this.lastInput = key;
                    this.handleKey(j);
                }
            } else if (rc == 4) {
                if (port == 9 || port == 16) {
                    // Closing lists 9 or 16 lifts the fog on the local turn in missionTypes 0 and
                    // 3.
                    if ((missionType == 0 || missionType == 3) && currentPlayer == level.currentId) {
                        this.board.hideFog();
                    }
                } else if (port == 7) {
                    this.hideCurrentItem();
                    this.board.hideFog();
                } else if (port == 17) {
                    // Returning here skips the hideCurrentItem and resetFlags that every other path of
                    // this branch reaches.
                    if (this.selectedUnit.linkedThisMove != null && this.selectedUnit.linkedThisMove.size() > 0) {
                        return;
                    }
                    if (this.selectedUnit.morphed) {
                        int savedHealth = this.selectedUnit.health;
                        // The unit is reverted to the commander at index kindBeforeMorph. Health is read
                        // before copyFrom and written back after it, so the revert keeps the
                        // health the unit currently has.
                        this.selectedUnit.choiceIndex = this.selectedUnit.kindBeforeMorph;
                        this.selectedUnit.copyFrom(this.game.commanders.elementAt(this.selectedUnit.choiceIndex));
                        this.selectedUnit.kind = (byte) this.selectedUnit.choiceIndex;
                        this.selectedUnit.health = savedHealth;
                        this.selectedUnit.kindBeforeMorph = 20;
                        this.selectedUnit.morphed = false;
                        if (this.selectedUnit.slowTurns > 0) {
                            // Integer scaling truncates, e.g. moveRange 5 becomes 15 / 4 = 3 and
                            // movePoints 2 becomes 6 / 4 = 1.
                            this.selectedUnit.moveRange = this.selectedUnit.moveRange * 3 / 4;
                            this.selectedUnit.movePoints = this.selectedUnit.movePoints * 3 / 4;
                        }
                    }
                    // A unit that has moved or is charging goes back to its start point. Linked
                    // units get their lastHealth back, dead ones return to the board, and a
                    // pending script is dropped.
                    if (this.selectedUnit.dirty || this.selectedUnit.charging) {
                        this.selectedUnit.dirty = false;
                        this.selectedUnit.charging = false;

                        this.selectedUnit.moveTo(this.selectedUnit.startPoint.x, this.selectedUnit.startPoint.y);
                        if (this.selectedUnit.linkedThisMove != null) {
                            for (int i = 0; i < this.selectedUnit.liveLinks.size(); i++) {
                                Unit unit = this.selectedUnit.liveLinks.elementAt(i);
                                unit.health = unit.lastHealth;
                                if (unit.dead) {
                                    this.restoreUnit(unit);
                                }
                            }
                            this.selectedUnit.alive = false;
                            this.selectedUnit.health = this.selectedUnit.lastHealth;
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
                        // After an attack, the target's health is restored and a dead target
                        // returns. The unit's attack slot is chosen again and mode 28 lets the
                        // player re-aim. Kind 11 just returns to mode 21.
                        if (this.selectedUnit.alive) {
                            if (this.selectedUnit.kind == 11) {
                                this.setAction(21);
                            } else {
                                this.selectedUnit.target.health = this.selectedUnit.target.lastHealth;
                                if (this.selectedUnit.target.dead) {
                                    this.restoreUnit(this.selectedUnit.target);
                                }
                                this.selectedUnit.alive = false;
                                this.selectedUnit.health = this.selectedUnit.lastHealth;
                                this.selectedUnit.executeCommand(7, this.selectedUnit.attackSlot);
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
                            // A unit that has not attacked simply returns to mode 21 with ready
                            // set.
                            this.setAction(21);
                            this.ready = true;
                        }
                    }

                    this.board.resetFlags();
                }
                this.hideCurrentItem();
            } else if (rc == 2) {
                // Only currentKey 9 and 19 keep the autosave before the screen change.
                if (currentKey != 9 && currentKey != 19) {
                    this.deleteAutosave();
                }
                // Screen 1 is shown after the autosave decision.
                MainApplication.getInstance().showScreen(1);
            } else if (rc == 1) {
                // Lists 94 and 70 only close.
                if (port == 94 || port == 70) {
                    this.hideCurrentItem();
                }
                // Lists 6 and 302 leave to screen 1.
                if (port == 6 || port == 302) {
                    MainApplication.getInstance().showScreen(1);
                }
                if (port == 9) {
                    selection:
                    switch (currentItem.getSelectedIndex()) {
                        case 0:
                            // If any living, seen unit of the current side is left, step 16 is
                            // requested. Only when none is found does the turn end, with action 50
                            // on the current player's turn outside missionType 1.
                            for (int index = 0; index < units.size(); index++) {
                                Unit u = units.elementAt(index);
                                if (!u.dead && u.colorIndex == level.currentId && !u.enabled) {
                                    this.handleKey(16);
                                    break selection;
                                }
                            }
                            // Mode 50 sets autoPlay, so advanceTurn ends the turn once all units
                            // are idle.
                            this.hideCurrentItem();
                            if (this.currentPlayer == this.level.currentId && this.missionType != 1) {
                                this.setAction(50);
                            }
                            break;
                        case 4:
                            if (this.missionType == 1) {
                                // Mission type 1 records state 3 for this player and saves, then picks
                                // sequence 4 or 5 by whether the leading side (claimGroups) is
                                // the side now playing.
                                this.game.factionTable[campaignMission][0] = 3;
                                this.game.saveProgress();

                                this.selectedUnit = null;
                                this.moveBuffer = null;
                                if (level.leadingSide == level.currentSide) {
                                    this.game.setMusicVolume(844, messageId);
                                    this.setMoveRoute(level.getSequence(4));
                                } else {
                                    this.game.setMusicVolume(0, messageId);
                                    this.setMoveRoute(level.getSequence(5));
                                }
                                this.hideCurrentItem();
                                break;
                            }
                            // Outside missionType 1, row 4 opens list 6.
                            this.handleKey(6);
                            break;
                        default:
                            break;
                    }
                } else if (port != 10 && port != 303) {
                    // List 16 passes the turn.
                    if (port == 16) {
                        this.hideCurrentItem();
                        this.setAction(50);
                    } else if (port == 17) {
                        // The chosen entry is identified by its displayed text, so each game
                        // string id here must match the label used when the menu was built.
                        TextItem item = this.currentItem.getItem(this.currentItem.getSelectedIndex());
                        var command = item.lines.elementAt(0).elementAt(0);

                        if (item.lines.elementAt(0).size() > 1) {
                            command += item.lines.elementAt(0).elementAt(1);//text could be split into 2 lines
                        }
                        // String 80 starts a move: mode 46 for units with ability 22 or 19,
                        // otherwise mode 24.
                        if (command.equals(this.game.getString(80))) {
                            if (this.selectedUnit.hasUnitAbility(22) || this.selectedUnit.hasUnitAbility(19)) {
                                this.setAction(46);
                            } else {
                                setAction(24);
                            }
                        } else if (command.equals(this.game.getString(581))) {
                            setAction(39);
                        } else if (command.equals(this.game.getString(577))) {
                            // Strings 577 and 579 open aiming modes 36 and 37, selecting ability
                            // 20 or 22 through command 10.
                            setAction(36);
                            this.selectedUnit.executeCommand(10, 20);
                        } else if (command.equals(this.game.getString(579))) {
                            setAction(37);
                            this.selectedUnit.executeCommand(10, 22);
                        } else if (command.equals(this.game.getString(580))) {
                            this.selectedUnit.executeCommand(7, 1);
                            setAction(49);
                            this.selectedUnit.executeCommand(10, 23);
                            this.board.centerOn(this.board.camera.x, this.board.camera.y);
                        } else if (command.equals(this.game.getString(578))) {
                            this.selectedUnit.executeCommand(7, 0);
                            setAction(49);
                            this.selectedUnit.executeCommand(10, 21);
                            this.board.centerOn(this.board.camera.x, this.board.camera.y);
                        } else if (command.equals(this.game.getString(502))) {
                            // String 502 issues command 8 and aims in mode 28.
                            this.selectedUnit.executeCommand(8, 0);
                            setAction(28);
                            this.board.centerOn(this.board.camera.x, this.board.camera.y);
                        } else if (itemIds[0] >= 0 && command.equals(this.game.getString(itemIds[0]))) {
                            this.selectedUnit.executeCommand(7, 0);
                            setAction(28);
                            this.board.centerOn(this.board.camera.x, this.board.camera.y);
                        } else if (itemIds[1] >= 0 && command.equals(this.game.getString(itemIds[1]))) {
                            this.selectedUnit.executeCommand(7, 1);
                            setAction(28);
                            this.board.centerOn(this.board.camera.x, this.board.camera.y);
                        } else if (command.equals(this.game.getString(510))) {
                            // String 510 engages the unit, marks it movable and ends its
                            // selection.
                            this.selectedUnit.setEngaged(true);
                            this.selectedUnit.canMove = true;
                            this.selectedUnit.update();
                            this.setAction(21);
                        } else if (command.equals(this.game.getString(521))) {
                            // String 521 issues command 5 at once; mode 32 ends the unit's phase
                            // and returns to mode 21.
                            this.selectedUnit.executeCommand(5, 0);
                            this.selectedUnit.performAction(null);
                            this.setAction(32);
                        } else if (command.equals(this.game.getString(508))) {
                            // String 508 issues command 13 and aims in mode 28.
                            this.selectedUnit.executeCommand(13, 0);
                            this.setAction(28);
                            this.board.centerOn(this.board.camera.x, this.board.camera.y);
                        } else if (command.equals(this.game.getString(612))) {
                            this.abortAction();
                        } else {
                            // Text that matches no command leaves the step open and returns
                            // without hideCurrentItem.
                            return;
                        }

                        this.hideCurrentItem();
                    } else if (port != 2) {
                        if (port == 7) {
                            // The chosen row plus one becomes stage. Row 2 (stage 3) is stored as
                            // stage 2 with playerId 1 and opens list 8 so the value can be
                            // stepped; other rows return to list 4.
                            this.selectedUnit.stage = currentItem.getSelectedIndex() + 1;
                            this.selectedUnit.playerId = 0;
                            if (this.selectedUnit.stage == 3) {
                                this.selectedUnit.stage = 2;
                                this.selectedUnit.playerId = 1;
                                this.handleKey(8);
                            } else
                                this.handleKey(4);
                        } else if (port == 8) {
                            // List 8 returns to list 4 for any row but 2.
                            if (currentItem.getSelectedIndex() != 2) this.handleKey(4);
                        } else if (port == 4) {
                            int result = currentItem.getSelectedIndex();
                            // Outside missionType 2 the menu has no entry for result 1, so every nonzero
                            // key is shifted up by one. For example, key 1 leads to action 22. A
                            // result above 4 does nothing and leaves the step open.
                            if (missionType != 2 && result > 0) {
                                result++;
                            }

                            switch (result) {
                                // Rows of list 4: 0 buy and place, 1 group selection (mode 23), 2
                                // view the map, 3 finish deployment, 4 open list 302.
                                case 0:
                                    this.setAction(51);
                                    this.hideCurrentItem();
                                    return;
                                case 1:
                                    this.setAction(23);
                                    this.hideCurrentItem();
                                    return;
                                case 2:
                                    this.setAction(22);
                                    this.hideCurrentItem();
                                    return;
                                case 3:
                                    finishDeployment();
                                    return;
                                case 4:
                                    this.handleKey(302);
                                    return;
                            }
                        } else if (port == 5) {
                            // The layout is saved first so the same setup can be loaded again.
                            this.saveLayout();

                            // In missionType 2 this port only saves the layout and does nothing else.
                            if (missionType != 2) {
                                this.board.mapState = 5;
                                this.board.focusUnit = null;

                                this.hideCurrentItem();
                                // Each purchase is removed and a fresh unit of its kind is created
                                // on its cell for the local player with disabled false. removeUnit
                                // adds the old unit to playerUnits, so it is taken out of that
                                // list again.
                                for (int a = 0; a < this.deployBar.purchases.size(); a++) {
                                    Unit purchase = this.deployBar.purchases.elementAt(a);
                                    this.removeUnit(purchase);
                                    this.playerUnits.removeElement(purchase);
                                    this.addUnit(purchase.position.x, purchase.position.y, -1, purchase.kind, level.currentId,
                                            false);
                                }
                                this.deployBar.purchases.removeAllElements();
                                updateTiles(level.currentId, false);
                                updateHighlights(false);
                                // Deployment ends: phase 2 is queued and mode 21 shows the map.
                                this.queuePhase(2);
                                this.setAction(21);
                                // Audio stops unless commanderIndex is 1.
                                if (this.game.commanderIndex != 1) {
                                    this.game.stopAudio();
                                }
                                return;
                            }
                        } else if (port == 19) {
                            if (currentItem.getSelectedIndex() == 2) {
                                // shownSide is set before prepareLevel and loadAutosave, and
                                // hideCurrentItem runs before regions are marked reachable.
                                board.shownSide = level.currentSide;
                                level.prepareLevel();
                                this.loadAutosave();
                                this.setAction(21);

                                if ((this.missionType == 0 || this.missionType == 3) && this.currentPlayer == level.currentId) {
                                    this.board.hideFog();
                                } else {
                                    board.showFog();
                                }
                                this.hideCurrentItem();
                                for (int zp = 0; zp < level.sideCount; zp++) {
                                    board.markReachable(zp, level);
                                }
                                this.claimGroups();
                                // Java's % keeps the sign, so player 0 gives -1. autoSaveTurn adds
                                // one back, so the saved player moves next. Example: player 2 of 3
                                // becomes 1, then 2 again.
                                this.currentPlayer = (currentPlayer - 1) % level.playerCount;

                                // Phase 3 is set directly here, so the unit setup that onTick does
                                // at the start of phase 3 is skipped.
                                this.phase = 3;
                                this.autoSaveTurn();
                                this.game.commanderIndex = -1;
                                return;
                            }
                            // Any other row starts the battle fresh from the side choice or
                            // deployment.
                            this.hideCurrentItem();
                            if (level.offersSideChoice()) {
                                // The commander reset and onCommanderIndexReset run only when commanderIndex
                                // is not already 0 and the first byte of byteBuffer is 1.
                                boolean b = (this.game.commanderIndex != 0 &&
                                        this.game.byteBuffer[0] == 1);
                                if (b) {
                                    this.game.commanderIndex = 0;
                                    this.game.onCommanderIndexReset();
                                }
                                this.handleKey(22);
                            } else {
                                level.prepareLevel();

                                // Positive deploy points for the current side mean units are still to
                                // be placed. The selector is sized by it, and only then does setup
                                // go to action 51.
                                if (level.deployPoints[level.currentSide] > 0) {
                                    queuePhase(1);
                                    this.deployBar = null;
                                    this.deployBar = new UnitSelector(game, level.deployPoints[level.currentSide]);
                                    if (levelId == 5802) {
                                        this.deployBar.resetCounts();
                                        int r = 0;
                                        this.deployBar.addUnit(r, level, board);
                                        this.deployBar.addUnit(r, level, board);
                                        r = 1;
                                        this.deployBar.addUnit(r, level, board);
                                        this.deployBar.addUnit(r, level, board);
                                        r = 5;
                                        this.deployBar.addUnit(r, level, board);
                                    } else {
                                        this.deployBar.initialize(level, level.currentId, board, this);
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
                            if (currentItem.getSelectedIndex() == 2) {
                                // Row 2 loads the saved setup. If any unit cannot be placed, list
                                // 21 opens.
                                if (!loadSave()) {
                                    this.handleKey(21);
                                } else this.hideCurrentItem();
                            } else {
                                this.hideCurrentItem();
                            }
                        } else if (port == 22) {
                            if (currentItem.getSelectedIndex() == 2) {
                                // Key 2 picks side 0 and any other key picks side 1. shownSide and
                                // currentId must be set before prepareLevel so the level is
                                // prepared for the chosen side.
                                level.currentSide = 0;
                            } else {
                                level.currentSide = 1;
                            }
                            this.board.shownSide = level.currentSide;
                            level.currentId = level.getSidePlayer(level.currentSide);
                            level.prepareLevel();

                            Point tp = level.findRegion(level.currentId);
                            this.focusCell(tp.x, tp.y);

                            this.hideCurrentItem();

                            this.deployBar = new UnitSelector(game, level.deployPoints[level.currentSide]);
                            this.deployBar.initialize(level, level.currentId, board, this);
                            updateTiles(level.currentId, true);
                            updateHighlights(true);
                            if (level.deployPoints[level.currentSide] > 0) {
                                this.setAction(51);
                            } else
                                this.setAction(22);
                            queuePhase(0);
                            this.setMoveRoute(level.getSequence(1));
                        } else if (port != 27 && port != 23 && port != 26) {
                            if (port == 41) {
                                // List 41 shows the rewards list when the battle was started and
                                // the level has rewards; otherwise it returns to the main scene.
                                if (this.battleStarted && level.rewardCount > 0) {
                                    this.handleKey(32);
                                } else MainApplication.getInstance().showMainScene();
                            } else if (port == 34) {
                                int s = 0;
                                // Kind 17 changes to 28, and every other kind changes to 17. The
                                // images for the new kind are loaded before the change plays, and
                                // mode 30 shows it.
                                if (this.selectedUnit.kind == 17) {
                                    s = 28;
                                } else s = 17;

                                this.selectedUnit.executeCommand(2, s);

                                this.game.loadBuildingImages(this.selectedUnit.colorIndex, s, this.level);
                                this.hideCurrentItem();
                                this.selectedUnit.performAction(null);
                                this.setAction(30);
                            } else if (port == 35) {
                                int x = this.currentItem.getSelectedIndex();

                                // Kinds 20, 26 and 27 each list the other three of 20, 26, 27 and
                                // 28, and any other kind gets 20, 26 or 27. Example: kind 27 with
                                // row 1 gives 28.
                                int s = 0;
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

                                this.game.loadBuildingImages(this.selectedUnit.colorIndex, s, this.level);
                                this.hideCurrentItem();
                                this.selectedUnit.performAction(null);
                                this.setAction(30);
                            } else if (port == 36) {
                                // Rows 0 to 2 select ability 25, 26 or 27 and aim in mode 35.
                                if (currentItem.getSelectedIndex() == 0) {
                                    this.selectedUnit.executeCommand(10, 25);
                                    setAction(35);
                                } else if (currentItem.getSelectedIndex() == 1) {
                                    this.selectedUnit.executeCommand(10, 26);
                                    setAction(35);
                                } else if (currentItem.getSelectedIndex() == 2) {
                                    this.selectedUnit.executeCommand(10, 27);
                                    setAction(35);
                                }

                                this.hideCurrentItem();
                            } else if (port == 39) {
                                // Row 0 aims in mode 31. Rows 1 and 2 issue command 6 or 14 at
                                // once and finish through mode 32.
                                if (currentItem.getSelectedIndex() == 0) {
                                    setAction(31);
                                } else if (currentItem.getSelectedIndex() == 1) {
                                    this.selectedUnit.executeCommand(6, 0);
                                    this.selectedUnit.performAction(null);
                                    this.setAction(32);
                                } else if (currentItem.getSelectedIndex() == 2) {
                                    this.selectedUnit.executeCommand(14, 0);
                                    this.selectedUnit.performAction(null);
                                    this.setAction(32);
                                }
                                this.hideCurrentItem();
                            } else if (port == 37) {
                                // List 37 selects ability 25 and list 38 aims in mode 31.
                                this.selectedUnit.executeCommand(10, 25);
                                setAction(35);

                                this.hideCurrentItem();
                            } else if (port == 38) {
                                setAction(31);
                                this.hideCurrentItem();
                            } else if (port == 12) {
                                // The chosen key and focusRow are stored before step 13 reads
                                // them.
                                this.cursorIndex = currentItem.getSelectedIndex();
                                this.cursorSlot = currentItem.focusRow;
                                this.handleKey(13);
                            } else if (port == 32 || port == 33) {
                                if (missionType == 1) {
                                    int s = this.level.names[1 - this.level.currentId].indexOf(' ');
                                }
                                // The autosave is removed before returning to screen 1.
                                this.deleteAutosave();
                                MainApplication.getInstance().showScreen(1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the selected unit's open order. The list is dropped without hideCurrentItem, the
     * target keeps its current health as lastHealth, the unit is updated, its move triggers fire,
     * and mode 21 resumes.
     */
    private void abortAction() {
        inputLocked = false;
        currentItem = null;

        if (this.selectedUnit.target != null) {
            this.selectedUnit.target.lastHealth = this.selectedUnit.target.health;
        }
        this.selectedUnit.update();
        this.releaseUnitTriggers(this.selectedUnit);
        this.setAction(21);
    }

    /**
     * Only the first phase queued since nextPhase was last -1 is kept, and a phase equal to the
     * current phase is never queued.
     */
    private void queuePhase(int newPhase) {
        if (this.nextPhase == -1 && phase != newPhase) {
            this.nextPhase = newPhase;
        }
    }

    /**
     * All 100 flags are cleared first, so shownHints must hold at least 100 entries. Levels
     * 5800 and 5802 reveal 3, 11, 12, 18 and 21, and levels 5801 and 5802 reveal 10, so 5802 gets
     * all six.
     */
    private void presetShownHints() {
        for (int i = 0; i < 100; i++) {
            shownHints[i] = false;
        }
        if (levelId == 5800 || levelId == 5802) {
            shownHints[11] = true;
            shownHints[3] = true;
            shownHints[12] = true;
            shownHints[21] = true;
            shownHints[18] = true;
        }
        if (levelId == 5801 || levelId == 5802) {
            shownHints[10] = true;
        }
    }

    /**
     * Switches to mode a. actionPending is set, and mode 46 first marks the cells the carried unit
     * may move to.
     */
    final void setAction(int a) {
        this.actionPending = true;
        // previousMode takes the mode that was active before this action, because mode is only
        // overwritten below.
        this.previousMode = mode;
        // The scan walks the square around the unit, and inBounds drops cells off the map. A cell
        // is marked only if it is empty, within Manhattan movePoints and its step cost does not
        // exceed movePoints. With movePoints 2, 25 cells are walked and at most 13 qualify.
        if (a == 46) {
            this.board.camera.copyFrom(selectedUnit.position);
            this.selectedUnit.target = this.selectedUnit;
            Point temp = new Point();
            int minY = this.selectedUnit.position.y - this.selectedUnit.movePoints;
            int maxY = this.selectedUnit.position.y + this.selectedUnit.movePoints;
            int minX = this.selectedUnit.position.x - this.selectedUnit.movePoints;
            int maxX = this.selectedUnit.position.x + this.selectedUnit.movePoints;

            for (int y = minY; y <= maxY; y++) {
                for (int x = minX; x <= maxX; x++) {
                    temp.setXY(x, y);
                    if (this.board.inBounds(temp)) {
                        Unit blockingUnit = this.board.unitOn(temp);
                        byte stepCost = this.board.stepCost(this.selectedUnit, null, temp);

                        if (blockingUnit == null
                                && this.selectedUnit.movePoints >= stepCost
                                && TileMap.manhattan(temp, this.selectedUnit.position) <= this.selectedUnit.movePoints) {
                            this.board.markVisible(TileMap.FLAG_REACHABLE, x, y);
                        }
                    }
                }
            }

            updateHighlights(true);
        }
        // lastCommand is -1 outside this call, so the new mode takes effect at once.
        // resetSelection tidies the old mode before mode changes, and applyAction sets up the new
        // one.
        if (lastCommand == -1) {
            lastCommand = a;
            this.resetSelection();
            mode = lastCommand;
            lastCommand = -1;
            applyAction();
        }
    }

    /**
     * Prepares the board for the mode just entered: fog, map state, region and path marks, help
     * messages and the unit commands the mode starts.
     */
    private void applyAction() {
        this.ready = false;
        int i;
        // Modes 22, 51 and 54 drop any selection and mark the local side's regions.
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
        // Mode 20 starts a turn. hasActed is cleared everywhere. From the second turn on, each
        // unit of the current player with ability 6 frees engaged enemy units within 4 tiles. Then
        // mode 21 is applied through recursion.
        if (mode == 20) {
            for (i = 0; i < units.size(); i++) {
                Unit tester = this.units.elementAt(i);
                tester.hasActed = false;
                if (this.currentPlayer == tester.colorIndex && this.elapsedTicks > 0) {
                    for (int a = 0; a < this.units.size(); a++) {
                        if (i == a) continue;
                        Unit testing = this.units.elementAt(a);
                        if (tester.colorIndex != this.currentPlayer || tester.team == testing.team
                                || !tester.hasUnitAbility(6)
                                || !testing.isEngaged()
                                || tester.distanceTo(testing)
                                > 4) continue;

                        testing.setEngaged(false);
                        testing.captured = false;
                    }
                }
            }

            this.mode = 21;
            this.applyAction();
        } else if (mode == 22) {
            this.showTutorialMessage(676);

            // A camera outside the map is reset to its centre. Example: a 20x10 map gives (10,5).
            if (board.camera.x >= board.mapSize.x || board.camera.y >= board.mapSize.y) {
                this.board.camera.setXY(board.mapSize.x / 2, board.mapSize.y / 2);
            }
            this.board.hideFog();
            this.selectedUnit = null;
            board.mapState = 5;
            board.centerOn(this.board.camera.x, this.board.camera.y);

            for (i = 0; i < units.size(); i++) {
                Unit unit = units.elementAt(i);
                if (unit.actions != null && unit.actions.size() > 0) {
                    unit.clearHighlights();
                }
            }
        } else if (mode == 21) {
            // The fog is lifted only on the local turn without a group order, and only in
            // missionTypes 0 and 3.
            if (missionType == 0 || missionType == 3) {
                if ((currentPlayer == level.currentId) && !hasTarget) {
                    this.board.hideFog();
                } else {
                    this.board.showFog();
                }
            } else {
                this.board.showFog();
            }

            // The unit is touched only if it is still on the board and belongs to the current
            // player.
            if (selectedUnit != null && selectedUnit.colorIndex == currentPlayer && units.contains(selectedUnit)) {
                board.touchTile(selectedUnit.position.x, selectedUnit.position.y);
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
                this.showTutorialMessage(670);
            }
            if (!hasTarget) {
                board.hideFog();
            } else {
                board.showFog();
            }
            // Mode 25 uses map state 8 and centres on the far corner; mode 24 issues the move
            // command.
            if (mode == 25) {
                board.mapState = 8;
                board.centerOn(board.mapSize.x, board.mapSize.y);
            } else {
                this.selectedUnit.executeCommand(1, 0);
            }
            updateHighlights(true);
        } else if (mode == 50) {
            // Mode 50 passes the turn.
            this.autoPlay = true;
        } else if (mode == 28 || mode == 49) {
            if (currentPlayer == level.currentId) {
                this.showTutorialMessage(674);

                boolean hintPending = false;
                // Levels 5800 to 5802 track hint 4 in shownHints, and other levels track it in
                // game.tutorialDone. Message 664 is queued only while that hint is pending, the
                // camera is next to the unit and threatScore is positive.
                if (levelId >= 5800 && levelId <= 5802) {
                    hintPending = !this.shownHints[4];
                } else {
                    hintPending = !game.tutorialDone[4];
                }
                if (hintPending) {
                    Unit unit = board.unitOn(board.camera);
                    if (TileMap.manhattan(this.selectedUnit.position, this.board.camera) == 1
                            && this.selectedUnit.threatScore(unit, this.units) > 0) {
                        this.showTutorialMessage(664);
                    }
                }
            }
            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 39) {
            // Modes 39, 35, 36, 37 and 38 select a special action with command 10 and an ability
            // number. 35 uses the unit's own abilityId.
            this.selectedUnit.executeCommand(10, 24);

            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 35) {
            if (currentPlayer == level.currentId && this.selectedUnit.kind != 21) {
                this.showTutorialMessage(679);
            }
            this.selectedUnit.executeCommand(10, this.selectedUnit.abilityId);

            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 36) {
            if (currentPlayer == this.level.currentId) {
                this.showTutorialMessage(679);
            }
            this.selectedUnit.executeCommand(10, 20);
            board.mapState = 5;
            if (!hasTarget) {
                board.hideFog();
            }
        } else if (mode == 37) {
            if (this.currentPlayer == this.level.currentId) {
                this.showTutorialMessage(679);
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
            // Modes 31, 42 and 41 issue commands 3, 5 and 14.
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
            // Mode 32 ends the unit's phase and goes back to mode 21 at once.
            this.selectedUnit.endPhase();
            this.selectedUnit.update();
            this.setAction(21);
        } else if (mode == 48) {
            this.board.mapState = 5;

            if (!hasTarget) {
                this.board.hideFog();
            }
        } else if (mode == 30 || mode == 26 || mode == 27) {
            // Animation modes 26, 27 and 30 show the fog and release the unit's engagement.
            this.board.showFog();
            this.selectedUnit.setEngaged(false);
        } else if (mode == 51) {
            // Mode 51 offers the saved setup once, then resets the commander when byteBuffer[0] is
            // 1.
            if (!this.bonusShown && hasSave()) {
                this.bonusShown = true;
                this.handleKey(20);
            }

            if (this.game.commanderIndex != 0) {
                boolean b = (this.game.byteBuffer[0] == 1);
                if (b) {
                    this.game.commanderIndex = 0;
                    this.game.onCommanderIndexReset();
                }
            }

            this.selectedUnit = null;
        } else if (mode == 52) {
            this.board.hideFog();
            this.board.mapState = 7;
            new Point();
            // Mode 52 keeps the camera if one of the side's regions is on screen. Otherwise the
            // camera jumps to the nearest free region cell by Manhattan distance, and a cell still
            // off screen falls back to the tile at the screen centre.
            Point tempPoint = this.pointA;
            boolean onBoard = false;
            for (i = 0; i < level.regionCount; i++) {
                if (level.regionIds[i] != level.currentId) {
                    continue;
                }
                if (this.isInsideBoard(level.regions.elementAt(i))) {
                    onBoard = true;
                    break;
                }
            }
            if (!onBoard) {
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
                board.centerOn(this.board.camera.x, this.board.camera.y);
            }

            if (this.board.camera == null || !this.isInsideBoard(this.board.camera)) {
                // fall back to the tile under the screen centre
                this.board.screenToTile(new Point(getSceneWidth() / 2, getSceneHeight() / 2), tempPoint);
                this.board.camera.copyFrom(tempPoint);
            }

            // The placed unit faces by screen half. Example: on a 20-wide map, x below 10 is
            // mirrored. focusUnit must be set before mode 52.
            if (board.camera.x < board.mapSize.x / 2) {
                this.board.focusUnit.mirrored = true;
            } else {
                this.board.focusUnit.mirrored = false;
            }
        } else if (mode == 54) {
            this.board.hideFog();
        } else if (mode == 46) {
            if (!hasTarget) {
                board.hideFog();
            }

            // Mode 46 moves selectedUnit.target. Map state 7 shows that the camera cell is a legal
            // destination, and 5 that it is not.
            this.board.focusUnit = this.selectedUnit.target;
            this.selectedUnit.startPoint.copyFrom(this.selectedUnit.position);
            Unit unit = board.unitOn(board.camera);
            byte stepCost = board.stepCost(this.selectedUnit.target, null, board.camera);
            if (unit == null
                    && this.selectedUnit.target.movePoints >= stepCost
                    && TileMap.manhattan(board.camera, this.selectedUnit.position) <= this.selectedUnit.movePoints) {
                board.mapState = 7;
            } else {
                board.mapState = 5;
            }
        }
        // Mode 51 ends with map state 0, overriding the 5 set above.
        if (mode == 51) {
            board.mapState = 0;
        }
    }

	/**
	 * Undoes what the mode being left showed: fog and map state for modes 21, 52, 22 and 23, and
	 * the unit's phase for mode 26, and for mode 30 while the unit is still on the board.
	 */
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
		// Back on a locked list of type 4 starts placement mode 51, whatever the mode.
		if (key == 11 && this.inputLocked && this.currentItem != null) {
			if (this.currentItem.type == 4) {
				this.setAction(51);
				this.hideCurrentItem();
				return consumed;
			}
		}

		keys:
		switch (this.mode) {
			case 21:
				// Back in mode 21 opens list 9.
				if (key == 11) {
					this.game.setMusicVolume(0, this.messageId);
					this.handleKey(9);
				} else if (this.currentPlayer != this.level.currentId || this.missionType == 1 || this.hasTarget) {
					consumed = false;
				} else if (this.selectedUnit == null || this.selectedUnit.state == 0) {
					// Confirm selects the unit on the tapped tile stored in game.columnCount and
					// game.rowCount. Coordinates outside the map leave the camera where it is.
					if (key == 10) {
						int tileX = this.game.columnCount;
						int tileY = this.game.rowCount;
						if (tileX < this.board.mapSize.x && tileY < this.board.mapSize.y) {
							this.board.touchTile(tileX, tileY);
							this.focusCell(tileX, tileY);
						}
						this.selectedUnit = this.board.unitOn(this.board.camera);
						this.ready = true;
						// A unit is refused when it is missing, done, or not the current player's.
						// It is also refused when disabled differs from isAutoTurn() or from
						// (eventType == 5002), so a disabled unit needs both to be true and an
						// enabled unit needs both to be false.
						if (this.selectedUnit == null || this.selectedUnit.enabled || this.selectedUnit.colorIndex != this.currentPlayer || (this.selectedUnit.disabled != this.isAutoTurn()) || this.selectedUnit.disabled != (eventType == 5002)) {
							this.selectedUnit = null;
							consumed = false;
						} else {
							// Help messages by kind: 663 for kinds 4 and 7, then 671, 665, 672 and
							// 661 for kinds 5, 3, 12 and 8.
							if (this.selectedUnit.kind != 4 && this.selectedUnit.kind != 7) {
								if (this.selectedUnit.kind == 5) {
									this.showTutorialMessage(671);
								} else if (this.selectedUnit.kind == 3) {
									this.showTutorialMessage(665);
								} else if (this.selectedUnit.kind == 12) {
									this.showTutorialMessage(672);
								} else if (this.selectedUnit.kind == 8) {
									this.showTutorialMessage(661);
								}
							} else {
								this.showTutorialMessage(663);
							}

							// A charging unit goes straight to its command list, 17, as long as no
							// result exists.
							if (this.selectedUnit.charging) {
								if (this.battleResult == -1) {
									this.handleKey(17);
								}

							} else if (this.selectedUnit.kind == 14) {
								// Kind 14 only moves.
								this.setAction(24);
							} else {
								// If either attack slot has an attack that tryAction accepts, the
								// command list opens. A charging unit skips attacks with flag 7.
								for (int attackIndex = 0; attackIndex < 2; attackIndex++) {
									if (this.selectedUnit.attackTypeAt(attackIndex) > 0 && (!this.selectedUnit.charging || !this.selectedUnit.attackHasFlag(this.selectedUnit.attackTypeAt(attackIndex), 7)) && this.selectedUnit.tryAction(attackIndex)) {
										if (this.battleResult == -1) {
											this.handleKey(17);
										}

										break keys;
									}
								}

								// With none of actions 17, 15, 19, 22 or 23 available, a plain or
								// morphed unit goes to a move mode: 46 for abilities 22 or 19,
								// otherwise 24. Unmorphed kinds 20, 26, 27 and 28 still open the
								// list.
								if (!this.selectedUnit.canPerform(17) && !this.selectedUnit.canPerform(15) && !this.selectedUnit.canPerform(19) && !this.selectedUnit.canPerform(22) && !this.selectedUnit.canPerform(23)) {
									if (this.selectedUnit.morphed || this.selectedUnit.kind != 20 && this.selectedUnit.kind != 26 && this.selectedUnit.kind != 27 && this.selectedUnit.kind != 28) {
										if (this.selectedUnit.hasUnitAbility(22) || this.selectedUnit.hasUnitAbility(19)) {
											this.setAction(46);
											consumed = false;
											break keys;
										}

										this.setAction(24);
										consumed = false;
										break keys;
									}

									if (this.battleResult == -1) {
										this.handleKey(17);
									}
								} else if (this.battleResult == -1) {
									this.handleKey(17);
								}
							}
						}
					} else {
						// Only keys 1 and 3 cycle through own units; all other keys are
						// unconsumed.
						if (key != 1 && key != 3) {
							consumed = false;
							break;
						}

						Unit unit = this.board.unitOn(this.board.camera);

						int index;
						// The search for the next own unit starts from the unit under the cursor.
						// Without one, index ends at units.size(), so key 3
						// wraps to 0 and key 1 to size-1. With 5 units, key 3 visits 0,1,2,3,4 and
						// key 1 visits 4,3,2,1,0.
						for (index = 0; index < this.units.size(); ++index) {
							if (this.units.elementAt(index) == unit) {
								break;
							}
						}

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
							if (scanUnit.colorIndex == this.level.currentId && !scanUnit.enabled) {
								this.board.camera.copyFrom(scanUnit.position);
								// the confirm key reads the cursor cell from here
								this.game.columnCount = scanUnit.position.x;
								this.game.rowCount = scanUnit.position.y;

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
				// This mode acts only on keys 10 or 11, only when pointsAvailable is set, and only when no
				// move is buffered.
				if ((key != 10 && key != 11) || !this.game.pointsAvailable || this.moveBuffer != null) {
					consumed = false;
					break;
				}

				// Leaving map view: with a saved setup, list 20 is offered once; otherwise list 4
				// opens.
				this.mode = 21;
				this.board.showFog();
				this.board.mapState = 5;

				if (!this.hintShown && this.hasSave()) {
					this.hintShown = true;
					this.handleKey(20);
				} else {
					this.hintShown = true;
					this.handleKey(4);
				}
				break;
			case 23:
				consumed = false;
				break;
			case 24: {
				Unit unit = this.board.unitOn(this.board.camera);

				// Confirm accepts the destination if the path has steps and the cell is empty or
				// holds a unit of another team, if the unit already stands on its destination, or
				// if the destination is on its path and it has not attacked.
				if (key == 10 && (this.selectedUnit.historyCount > 0 && (unit == null || unit.team != this.selectedUnit.team) || this.selectedUnit.position.equalsPoint(this.selectedUnit.destination) || this.selectedUnit.isOnPathAt(this.selectedUnit.destination) && !this.selectedUnit.alive)) {
					boolean acted = true;
					// Confirming on the unit's own cell keeps it in place, marks it charging and
					// opens its command list in mode 29.
					if (this.board.camera.equalsPoint(this.selectedUnit.position)) {
						this.selectedUnit.charging = true;
						this.handleKey(17);
						this.setAction(29);
						this.board.resetFlags();
					} else if (this.selectedUnit.performAction(null)) {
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
					// Back cancels the move, clears the highlights, and reverts a morph before
					// mode 21.
					if (key == 11) {
						this.updateHighlights(false);
						this.selectedUnit.endPhase();
						if (this.selectedUnit.morphed) {
							// Health is read before copyFrom and written back after, so the
							// reverted unit keeps its current health. kindBeforeMorph is copied into
							// choiceIndex before it is overwritten with 20.
							int previousHealth = this.selectedUnit.health;
							this.selectedUnit.choiceIndex = this.selectedUnit.kindBeforeMorph;
							this.selectedUnit.copyFrom(this.game.commanders.elementAt(this.selectedUnit.choiceIndex));
							this.selectedUnit.kind = (byte) this.selectedUnit.choiceIndex;
							this.selectedUnit.health = previousHealth;
							this.selectedUnit.kindBeforeMorph = 20;
							this.selectedUnit.morphed = false;
							if (this.selectedUnit.slowTurns > 0) {
								this.selectedUnit.moveRange = this.selectedUnit.moveRange * 3 / 4;
								this.selectedUnit.movePoints = this.selectedUnit.movePoints * 3 / 4;
							}
						}

						this.setAction(21);
						this.ready = true;
						break;
					}

					consumed = false;
					break;
				}

				// Direction keys 12 to 15 reach stepDestination and are still reported as unconsumed.
				this.selectedUnit.stepDestination(key);
				consumed = false;
				break;
			}
			case 26:
				// Only event 5004 is acted on, as sent by onTick after pauseTimer passes 10
				// seconds.
				if (eventType == 5004 && (key == 19 || key == 20)) {
					this.board.touchTile(this.selectedUnit.position.x, this.selectedUnit.position.y);

					// Key 19 opens the command list through mode 29 unless linked units are still
					// moving or a script action runs.
					if (key == 19 && !this.actionDone) {
						if (this.selectedUnit.linkedThisMove == null || this.selectedUnit.linkedThisMove.size() <= 0) {
							if (!this.selectedUnit.animating) {
								this.handleKey(17);
							}

							if (this.selectedUnit != null) {
								this.setAction(29);
							}
						}
					} else if (key == 20) {
						// Key 20 switches to mode 30 directly, without applyAction.
						this.selectedUnit.update();
						this.mode = 30;
					} else {
						this.selectedUnit.update();
						this.setAction(this.previousMode);
					}

					this.actionDone = false;
				}
				consumed = false;
				break;
			case 28:
				consumed = false;
				// Confirm attacks and plays mode 30. When the attack cannot start, a unit that has
				// already attacked ends its phase, and the list opens again unless it is enabled.
				if (key == 10) {
					if (this.selectedUnit.performAction(null)) {
						this.setAction(30);
					} else if (this.selectedUnit.alive) {
						this.selectedUnit.endPhase();
						if (!this.selectedUnit.enabled) {
							this.handleKey(17);
							this.setAction(29);
						} else {
							this.setAction(21);
						}
					}
				} else if (key == 11) {
					this.selectedUnit.endPhase();
					this.handleKey(17);
					this.setAction(29);
					consumed = true;
				}
				break;
			case 30:
				consumed = false;
				if (key == 19) {
					// After state 17 the unit becomes charging and opens its list again; after
					// state 20 its charging flag is kept.
					if (this.selectedUnit.state == 17) {
						this.selectedUnit.endPhase();
						this.actionDone = false;
						this.selectedUnit.reset();
						this.selectedUnit.charging = true;
						if (!this.selectedUnit.disabled) {
							this.handleKey(17);
							this.setAction(29);
						}
					} else if (this.selectedUnit.state == 20) {
						this.selectedUnit.endPhase();
						boolean oldCharging = this.selectedUnit.charging;
						this.actionDone = false;
						this.selectedUnit.reset();
						this.selectedUnit.charging = oldCharging;
						if (!this.selectedUnit.disabled) {
							this.handleKey(17);

							if (this.currentItem != null) {
								this.setAction(29);
								break;
							}

							this.setAction(21);
							break;
						}

						this.setAction(21);
					} else if (this.selectedUnit.disabled || this.hasTarget || !this.selectedUnit.hasUnitAbility(8) || this.selectedUnit.charging || this.selectedUnit.getMaxRange() <= 1) {
						this.selectedUnit.endPhase();
						this.selectedUnit.update();
						this.actionDone = false;
						this.setAction(21);
					} else {
						if (this.battleResult == -1) {
							this.handleKey(17);
						}
					}

				}
				break;
			case 31:
			case 41:
				consumed = false;
				// Confirm attacks the current target and plays sound 114. Keys 13 and 14 go to the
				// next target and 12 and 15 to the previous one.
				if (key == 10) {
					this.selectedUnit.performAction(null);
					this.setAction(30);
					this.game.setMusicVolume(114, this.messageId);
				} else if (key == 13 || key == 14) {
					this.selectedUnit.getGoal();
				} else if (key != 12 && key != 15) {
					if (key == 11) {
						this.selectedUnit.endPhase();
						this.handleKey(17);
						this.setAction(29);
						consumed = true;
					}
				} else {
					this.selectedUnit.previousTarget();
				}
				break;
			case 34:
				if (eventType == 5004 && key == 19) {
					this.abortAction();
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
					// Mode 49 needs a distance from getMinRange() up to getMaxRange().
					if (this.mode != 36 && this.mode != 37) {
						if (this.selectedUnit.abilityId != 27 && this.selectedUnit.abilityId != 26 && this.selectedUnit.abilityId != 25) {
							if (this.mode == 35) {
								if (distance <= 8) {
									// Mode 35 passes 0 to performAction, and mode 49 passes the
									// camera cell.
									this.selectedUnit.performAction(Integer.valueOf(0));
									this.setAction(34);
								}
							} else if (this.mode == 49) {
								if (distance <= this.selectedUnit.getMaxRange() && distance >= this.selectedUnit.getMinRange()) {
									this.selectedUnit.performAction(this.board.camera);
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
						this.handleKey(17);
						this.setAction(29);
						consumed = true;
					}
				} else {
					// The cursor moves one cell, and the move is taken back if it lands beyond
					// maxDistance. Example: 9 cells away in mode 36 is refused.
					Point oldCamera = new Point(this.board.camera);
					this.moveCursor(key);
					int maxDistance;
					if (this.mode != 36 && this.mode != 37) {
						if (this.selectedUnit.abilityId != 27 && this.selectedUnit.abilityId != 26 && this.selectedUnit.abilityId != 25) {
							if (this.mode == 49) {
								maxDistance = this.selectedUnit.getMaxRange();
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
					this.selectedUnit.performAction(null);
					this.setAction(34);
					// Mode 38 plays sound 566 on confirm. Keys 13/14 and 12/15 turn the aim
					// direction in opposite directions and re-roll it.
					this.game.setMusicVolume(566, this.messageId);
				} else if (key != 13 && key != 14) {
					if (key != 12 && key != 15) {
						if (key == 11) {
							this.selectedUnit.endPhase();
							this.handleKey(17);
							this.setAction(29);
							consumed = true;
						}
					} else {
						this.selectedUnit.aimDirection = TileMap.cycleDirection(this.selectedUnit.aimDirection, true);
						this.selectedUnit.randomizeDirection();
					}
				} else {
					this.selectedUnit.aimDirection = TileMap.cycleDirection(this.selectedUnit.aimDirection, false);
					this.selectedUnit.randomizeDirection();
				}
				break;
			case 39:
				consumed = false;
				if (key == 10) {
					this.selectedUnit.performAction(null);
					this.setAction(34);
				} else if (key == 13) {
					// Mode 39 sets the unit's direction bits: 1 for up, 2 for down, 8 for left and
					// 4 for right.
					this.selectedUnit.setDirections(1);
				} else if (key == 12) {
					this.selectedUnit.setDirections(2);
				} else if (key == 14) {
					this.selectedUnit.setDirections(8);
				} else if (key == 15) {
					this.selectedUnit.setDirections(4);
				} else if (key == 11) {
					this.selectedUnit.endPhase();
					this.handleKey(17);
					this.setAction(29);
					consumed = true;
				}
				break;
			case 42:
				consumed = false;
				if (key == 10) {
					// Mode 42 refuses the unit's own cell as a target.
					if (this.board.unitOn(this.board.camera) != this.selectedUnit) {
						this.selectedUnit.performAction(null);
						this.setAction(30);
					}
				} else if (key != 13 && key != 14) {
					if (key != 12 && key != 15) {
						if (key == 11) {
							this.selectedUnit.endPhase();
							this.handleKey(17);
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
							// On an allied target, mode 44 gives bonusDamage 3 and engages it.
							// Mode 43 moves the pendingTimer link: the old linked ally, if alive
							// with a timer running, gets -1, and the new one gets 3. Any other
							// occupied cell just ends the action.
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

						this.game.setMusicVolume(114, this.messageId);
						this.selectedUnit.update();
						this.setAction(21);
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.handleKey(17);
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
					// Mode 45 picks an ally to carry and goes to mode 46.
					if (target != null && target.team == this.selectedUnit.team) {
						this.selectedUnit.target = target;
						this.setAction(46);
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.handleKey(17);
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
						this.handleKey(17);
						this.setAction(29);
					} else {
						Unit target = this.board.unitOn(this.board.camera);
						// The move needs an empty cell, a step cost within the target unit's
						// movePoints, and a cell within the selected unit's movePoints of it.
						byte cost = this.board.stepCost(this.selectedUnit.target, null, this.board.camera);
						if (target == null && this.selectedUnit.target.movePoints >= cost && TileMap.manhattan(this.board.camera, this.selectedUnit.position) <= this.selectedUnit.movePoints) {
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
					// applyAction recomputes the map state for the new cursor cell.
					this.applyAction();
				}
				break;
			case 51:
				if (key == 10) {
					// Confirm takes the selector's unit. It refuses a special kind with no free
					// slots and a unit the points cannot pay for; otherwise the unit becomes the
					// board's focus for placement in mode 52.
					this.selectedUnit = this.deployBar.getSelectedUnit();
					if (isSpecialUnit(this.selectedUnit) && this.deployBar.freeCount <= 0) {
						this.showMessage(this.game.getString(713));
						this.board.clearSelection();
						this.updateTiles(this.level.currentId, true);
						this.updateHighlights(true);
					} else if (this.deployBar.getPoints() < this.selectedUnit.cost) {
						this.showMessage(this.game.getString(711));
						this.board.clearSelection();
						this.updateTiles(this.level.currentId, true);
						this.updateHighlights(true);
					} else {
						this.board.focusUnit = this.selectedUnit;
						this.board.focusUnit.army = this.level;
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
					// Back returns to list 4 with the fog shown.
					this.handleKey(4);
				} else {
					consumed = false;
				}
				break;
			case 52:
			case 54:
				boolean purchased = false;
				consumed = false;
				if (key == 10) {
					// Mode 54 first looks for an own unit whose last path point is the cursor, and
					// cancels that path only.
					if (this.mode == 54) {
						for (int cancelIndex = 0; cancelIndex < this.units.size(); ++cancelIndex) {
							Unit cancelledUnit = this.units.elementAt(cancelIndex);
							if (cancelledUnit.pathCopies != null && cancelledUnit.pathCopies.size() > 0) {
								Point start = cancelledUnit.pathCopies.lastElement();
								if (cancelledUnit.colorIndex == this.level.currentId && start.x == this.board.camera.x && start.y == this.board.camera.y) {
									for (int copyIndex = 0; copyIndex < cancelledUnit.pathCopies.size(); ++copyIndex) {
										Point cancelledPoint = cancelledUnit.pathCopies.elementAt(copyIndex);
										this.board.clearVisible(TileMap.PATH_BITS, cancelledPoint.x, cancelledPoint.y);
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

					// Units may be placed only on the local side's region cells.
					if (this.level.findId(this.board.camera) == this.level.currentId) {
						if (this.mode == 52) {
							// Placing on an occupied cell returns the occupant to the selector,
							// with its path cleared.
							if (this.board.unitOn(this.board.camera) != null) {
								Unit occupied = this.board.unitOn(this.board.camera);
								if (occupied != null) {
									if (occupied.pathCopies != null) {
										for (int cancelIndex = 0; cancelIndex < occupied.pathCopies.size(); ++cancelIndex) {
											Point cancelledPath = occupied.pathCopies.elementAt(cancelIndex);
											this.board.clearVisible(TileMap.PATH_BITS, cancelledPath.x, cancelledPath.y);
										}

										occupied.clearPending();
										occupied.refresh();
									}

									this.game.setMusicVolume(0, this.messageId);
									this.board.removeUnit(occupied);
									this.units.removeElement(occupied);
									this.deployBar.returnUnit(occupied);
									purchased = true;
								}
							}

							if (this.board.unitOn(this.board.camera) == null) {
								// deploy false means the unit could not be bought, and message 710
								// shows.
								if (!this.deployBar.deploy()) {
									this.showMessage(this.game.getString(710));

									break;
								}

								if (!purchased) {
									this.game.setMusicVolume(0, this.messageId);
								}

								this.selectedUnit = this.deployBar.purchases.lastElement();
								this.selectedUnit.recruited = true;
								if (this.board.camera.x < this.board.mapSize.x / 2) {
									this.selectedUnit.mirrored = true;
								} else {
									this.selectedUnit.mirrored = false;
								}

								// The group slot comes from the region flag at the cell.
								this.selectedUnit.groupIndex = this.level.getRegionFlag(this.board.camera);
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

								// The cursor stays where it is when no free region cell is left.
								if (bestDistance < 999) {
									this.board.camera.copyFrom(bestPoint);
								}

								if (this.board.camera.x < this.board.mapSize.x / 2) {
									this.board.focusUnit.mirrored = true;
								} else {
									this.board.focusUnit.mirrored = false;
								}

								// Purchase mode returns to mode 51 once the bonus is used up, the
								// unit costs more than points, or no special slots are left.
								if (this.deployBar.getCount(this.deployBar.selectedUnitId, 1) <= 0 || this.selectedUnit.cost > this.deployBar.points || isSpecialUnit(this.selectedUnit) && this.deployBar.freeCount <= 0) {
									this.setAction(51);
								}
							}
						} else if (this.mode == 54) {
							// Confirm in mode 54 removes the own unit under the cursor.
							this.discardUnit();
						}
					} else if (this.mode == 52) {
						this.showMessage(this.game.getString(710));
					}
				} else if (key != 13 && key != 12 && key != 14 && key != 15) {
					if (key == 11) {
						this.setAction(51);
						consumed = true;
					}

				} else {
					// Arrow keys move the cursor, and the focus unit faces by screen half.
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
				// Back in mode 55 cancels the move; the unit stays on its cell.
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

		// Board modes below 51 focus the camera cell after every key.
		if (this.mode < 51) {
			this.focusCell(this.board.camera.x, this.board.camera.y);
		}

		return consumed;
	}

    /**
     * Removes an own unit at the cursor during deployment, clears its path marks and returns it to
     * the selector. Mode 51 resumes once no purchase is left.
     */
    private void discardUnit() {
        Unit unit = this.board.unitOn(this.board.camera);
        if (unit != null && unit.colorIndex == this.level.currentId) {
            if (unit.pathCopies != null) {
                for (int idx = 0; idx < unit.pathCopies.size(); ++idx) {
                    Point point = unit.pathCopies.elementAt(idx);
                    this.board.clearVisible(TileMap.PATH_BITS, point.x, point.y);
                }
            }

            this.game.setMusicVolume(0, this.messageId);
            this.board.removeUnit(unit);
            this.units.removeElement(unit);
            this.deployBar.returnUnit(unit);
            if (this.deployBar.purchases.size() == 0) {
                this.setAction(51);
            }
        }
    }

	@Override
	public final void onPause() {
		// Keep-screen-on is turned off while this screen is paused by onPause and turned back on
		// in onResume.
		MainApplication.getInstance().setKeepScreenOn(false);
		if (!this.paused) {
			this.paused = true;
		}

		this.game.stopAudio();
		super.onPause();
	}

	@Override
	public final void onResume() {
		MainApplication.getInstance().setKeepScreenOn(true);
		this.hitFlash = false;
		this.actionCancelled = false;
		this.actionTimer = 0;
		this.paused = false;
		super.onResume();
	}

	/**
	 * Fills the help list with 24 topics, text ids 660 to 683, each labelled by its capitalized
	 * title.
	 */
	private void loadHelpTopics(ScrollList list) {
		// The same binding array is shared by every row.
		short[] padding = new short[4];
		padding[2] = 15;
		padding[3] = -1;
		list.clearItems();
		if (this.deployBar == null) {
			this.deployBar = new UnitSelector(this.game, 0);
		}

		this.deployBar.helpTitleIds.clear();
		this.deployBar.helpTextIds.clear();
		// helpTitleIds starts with one header entry before the 24 items; helpTextIds has none, so list item
		// k matches helpTextIds entry k, which holds text id 660+k, as onSelect reads it.
		this.deployBar.helpTitleIds.add(57);
		padding[2] = 15;

		for (int textId = 660; textId <= 683; ++textId) {
			TextItem item = new TextItem(this.game.brownFont, this.game.darkFont, this.game.plainFont, true);
			String text = this.game.getString(textId);
			// Only the part before the first ':' is shown.
			int colonIndex = text.indexOf(58);
			if (colonIndex != -1) {
				text = text.substring(0, colonIndex);
			}

			item.addText(GameController.capitalizeWords(text), 0, list.getRowWidth());
			list.addItem(item);
			item.setBinding(padding);
			this.deployBar.helpTitleIds.add(57);
			this.deployBar.helpTextIds.add(textId);
		}

	}

/**
 * Builds list 17, the selected unit's command menu: attack entries per slot, ability entries,
 * move, then string 612, which onSelect maps to abortAction. Rows bound {0,1,0,-1} are matched by
 * label text in onSelect; the others carry a list number (34 to 39) in their binding.
 */
private void buildTurnPanel(ScrollList sl) {
	sl.clearItems();
	// Narrow screens get a 160 px list, and others 186 px.
	if(MainApplication.getInstance().getScreenWidthDp()<6.0) {
		sl.width=GameController.toPixels(160.0F);
	} else {
		sl.width=GameController.toPixels(186.0F);
	}
	
	String labl;
	TextItem addLine;
	if(selectedUnit.kind!=14) {
		for(int loopRoll=0;loopRoll<2;loopRoll++) {
			itemIds[loopRoll]=-1;
			if(selectedUnit.attackTypeAt(loopRoll)>0) {
				// A charging unit without ability 8 gets no entry for an attack carrying flag 7.
				if(selectedUnit.charging && selectedUnit.attackHasFlag(selectedUnit.attackTypeAt(loopRoll), 7) && !selectedUnit.hasUnitAbility(8)) {
				} else if(selectedUnit.tryAction(loopRoll)){
					// The label id is attack type plus 557. Example: type 3 gives 560, and that id
					// is kept in itemIds for onSelect.
					itemIds[loopRoll]=(selectedUnit.attackTypeAt(loopRoll)+558)-1;
					labl=game.getString((selectedUnit.attackTypeAt(loopRoll)+558)-1);
					addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
					addLine.addText(labl,0, sl.getRowWidth());
					addLine.mode=2;
					sl.addItem(addLine);
					addLine.setBinding(new short[]{0,1,0,-1});
				}
			}
		}
	}
	if(selectedUnit.hasUnitAbility(15) && selectedUnit.canPerform(15)) {
		labl=game.getString(508);
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,1,0,-1});
	}
	
	if(selectedUnit.canPerform(17)) {
		labl=game.getString(510);
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,1,0,-1});
	}
	
	if(selectedUnit.canPerform(19)) {
		labl=game.getString(512);
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,0,37,-1});
	}
	
	if(selectedUnit.canPerform(20)) {
		labl=game.getString(513);
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,0,38,-1});
		// This entry stays disabled when markAllies finds no first target.
		selectedUnit.markAllies(false);
		if(selectedUnit.firstTarget()==null) {
			addLine.setEnabled(false);
		}
	}
	if(!selectedUnit.morphed && (selectedUnit.canPerform(21) || selectedUnit.kind==20 || selectedUnit.kind==26 || selectedUnit.kind==27 || selectedUnit.kind==28)) {
		// The form-change entry is drawn in darkFont and disabled unless layer 2 of the unit's
		// tile type is between 0 and 4.
		int targetTile=board.tileTypeAt(selectedUnit.position);
		byte infra=board.getLayerValue(2, targetTile);
		boolean ready=(infra>=0 && infra<=4);
		labl=game.getString(514);
		if(ready) {
		 addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		} else {
			addLine=new TextItem(game.darkFont,game.darkFont,game.darkFont, true);
		}
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,0,35,-1});
		if(selectedUnit.kind==17) {
			// a packed engine sets up through step 34, which offers "Set up as Trebuchet"
			addLine.setBinding(new short[]{0,0,34,-1});
		}
		if(!ready) {
			addLine.setEnabled(false);
		}
	}
	
	if(selectedUnit.canPerform(22)) {
		labl=game.getString(515);
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,0,36,-1});
	}
	
	if(selectedUnit.canPerform(23)) {
		labl=game.getString(516);
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,0,39,-1});
	}
	
	// The move entry is left out for a charging unit, or for one that has attacked and lacks
	// ability 8.
	if(selectedUnit.charging || selectedUnit.alive && !selectedUnit.hasUnitAbility(8)) {
		
	} else {
		labl=game.getString(80);
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(labl,0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(new short[]{0,1,0,-1});
	}
	
	labl=game.getString(612);
	addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
	addLine.addText(labl,0, sl.getRowWidth());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setBinding(new short[] {0,1,0,-1});
	
	// Manhattan distance from the turn's start point to the destination. Example: (2,3) to (4,2)
	// gives 3.
	int distanceMoved=Math.abs((selectedUnit.destination.x-selectedUnit.startPoint.x))+Math.abs((selectedUnit.destination.y-selectedUnit.startPoint.y));
	board.camera.copyFrom(selectedUnit.position);
	board.hideFog();
	board.mapState=5;
	// Only the last entry is listed: a moved or charging unit gets no menu
	if(sl.getItemCount()==1 && (distanceMoved>0 || selectedUnit.charging)) {
		abortAction();
		state=2;
	} else	positionPopup(sl);
}

/**
 * Fills rows 2 and 3 of list 22 with the two side names, centred. The side whose player index is
 * lower gets " (1st)". Example: players 1 and 0 mark side 1.
 */
private void drawTurnLabels(ScrollList sl) {
	TextItem addLine;
	addLine=sl.getItem(2);
	addLine.releaseAll();
	String nom = level.sideNames[0];
	
	if(level.getSidePlayer(0)<level.getSidePlayer(1)) {
		nom+=" (1st)";
	}
	
	addLine.addTextAt(nom,(sl.getRowWidth()-game.brownFont.measureText(nom))/2,sl.getWidth(),true);
	
	addLine=sl.getItem(3);
	addLine.releaseAll();
	nom = level.sideNames[1];
	if(level.getSidePlayer(1)<level.getSidePlayer(0)) {
		nom+=" (1st)";
	}
	addLine.addTextAt(nom,(sl.getRowWidth()-game.brownFont.measureText(nom))/2,sl.getWidth(),true);
}

/**
 * Builds the deployment menu, list 4: strings 85, 87 (missionType 2 only), 86, 88 and 83. Help
 * message 682 is requested first.
 */
private void drawStats(ScrollList sl) {
	showTutorialMessage(682);
	TextItem addLine;
	sl.clearItems();
	
	addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
	addLine.addText(game.getString(85),0, sl.getRowWidth());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setBinding(labelStyle);
	// The string 87 row exists only in missionType 2, so it is item 1 only then, which is why the check
	// below is also guarded.
	if(missionType==2) {
		addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
		addLine.addText(game.getString(87),0, sl.getRowWidth());
		addLine.mode=2;
		sl.addItem(addLine);
		addLine.setBinding(labelStyle);
	}
	addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
	addLine.addText(game.getString(86),0, sl.getRowWidth());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setBinding(labelStyle);
	
	addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
	addLine.addText(game.getString(88),0, sl.getRowWidth());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setBinding(labelStyle);
	
	addLine=new TextItem(game.brownFont,game.darkFont,game.plainFont, true);
	addLine.addText(game.getString(83),0, sl.getRowWidth());
	addLine.mode=2;
	sl.addItem(addLine);
	addLine.setBinding(labelStyle);
	
	if(missionType==2) {
		addLine=sl.getItem(1);
		// Enabled only when the selector's points differ from the level's deploy points for the current
		// side; deployBar must already be set.
		if(deployBar.getPoints()!=level.deployPoints[level.currentSide]) {
			addLine.setEnabled(true);
		} else {
			addLine.setEnabled(false);
		}
	}
}

    /**
     * Builds the result list 32. In missionType 0 with a campaign index it records progress, and
     * missions 5 and 8 also unlock the selected entry and raise maxRank to at least 1. Rewards are
     * then granted, and the board is resized to its own size and marked clean.
     */
    private void drawTurnEnd(ScrollList sl) {
        showTutorialMessage(673);
    	if(missionType==0) {
    		if(campaignMission>=0) {
    			game.progressFlags[campaignMission]=true;
    			if(campaignMission==5 || campaignMission==8) {
    				game.unlockedB[game.selectedIndex]=1;
    				if(game.maxRank<=0) {
    					game.maxRank=1;	//Used for displaying "style"
    				}
    			}
    			game.saveProgress();
    		}
    		grantRewards(sl, game.commanders);
    	} else {
    		grantRewards(sl, game.commanders);
    	}
		board.setMapSize(board.mapSize.x, board.mapSize.y);
		board.clearDirty();
	}

	/**
	 * Builds list 12: it counts units per kind 0 to 27, own side in unitCounts and others in
	 * reserveCounts, then lays them out. It selects the row of the unit under the cursor, or
	 * restores cursorIndex and cursorSlot when returning from list 13.
	 */
	private void drawBoardTally(ScrollList sl) {
		if(deployBar==null) {
			deployBar = new UnitSelector(game,0);
		}
		deployBar.resetCounts();
		for(int loopTotal=0;loopTotal<28;loopTotal++) {
			for(int loopB=0;loopB<units.size();loopB++) {
				Unit aU=units.elementAt(loopB);
				byte kind=aU.kind;
				// Kinds 26 to 28 are counted as kind 20
				switch(kind) {
					case 28:
					case 27:
					case 26:
						kind=20;
						break;
				}
				if(kind==loopTotal) {
					if(aU.team==level.currentSide) {
						deployBar.unitCounts[loopTotal]++;
					} else {
						deployBar.reserveCounts[loopTotal]++;
					}
				}
			}
		}
		deployBar.layoutUnitsFrom(sl, game.commanders, level.currentId);
		if(cursorIndex==-1) {
			Unit loopUnit = board.unitOn(board.camera);
			if(loopUnit!=null) {
				for(int loopList=0;loopList<28;loopList++) {
					if(deployBar.indexOrder[loopList]==loopUnit.kind || (deployBar.indexOrder[loopList]==20 && (loopUnit.kind==27 || loopUnit.kind==26 || loopUnit.kind==28))) {
							sl.selectItem(loopList);
	                        break;
	                }
				}
			}
		} else {
			sl.selectItem(cursorIndex);
			sl.focusRow=cursorSlot;
		}
		// currentItem must already be the list shown; its height is capped at two thirds of the
		// screen.
		currentItem.maxPanelHeight=GameController.screenHeight*2/3;
	}

	@Override
	public final void onItemChanged(int panelId) {
		ScrollList sl = loadItem(panelId);
		sl.resetScroll();
		sl.scrollOffset = 0;
		sl.topItemIndex = 0;
		sl.selectItem(-1);
		if(sl.title==null) {
			// Put the player's name and style in place of their placeholders
			for(int loopItem=0;loopItem<sl.items.size();loopItem++) {
				TextItem item = sl.items.elementAt(loopItem);
				if(item.lines!=null) {
					for(int loopLine=0;loopLine<item.lines.size();loopLine++) {
						Vector<String> words = item.lines.elementAt(loopLine);
						boolean lineChanged = false;
						// Each word holding a placeholder is replaced in place by an insert
						// followed by a remove. Other words are left untouched because word
						// becomes null.
						for(int loopWord=0;loopWord<words.size();loopWord++) {
							String word = words.elementAt(loopWord);
							boolean replaced;
							if(word.indexOf("PlayerName")>=0) {
								word = word.replace("PlayerName", game.playerName);
								replaced = true;
							} else {
								replaced = false;
							}
							if(word.indexOf("PlayerStyle")>=0) {
								String style;
								// The style is the title for maxRank once progressFlags[0] is set,
								// otherwise title 0.
								if(game.progressFlags[0]) {
									style = GameController.getTitleLow(game.maxRank);
								} else {
									style = GameController.getTitleLow(0);
								}
								word = word.replace("PlayerStyle", style);
								replaced = true;
							}
							if(!replaced) {
								word = null;
							}
							if(word!=null) {
								lineChanged = true;
								words.insertElementAt(word, loopWord);
								words.removeElementAt(loopWord+1);
							}
						}
						if(lineChanged) {
							// A changed line is joined with single spaces and wrapped again to the
							// row width, and the result is stored in place of the line.
							String joined = "";
							for(int loopWord=0;loopWord<words.size();loopWord++) {
								joined += words.elementAt(loopWord);
								if(joined.charAt(joined.length()-1)!=' ') {
									joined += " ";
								}
							}
							Vector wrapped = game.brownFont.wrap(joined, sl.getRowWidth());
							item.lines.setElementAt(wrapped, loopLine);
							words.removeAllElements();
						}
					}
				}
			}
		}
		if(panelId==9) {
			TextItem addLine = sl.getItem(0);
			// The first entry is enabled only on the current side's turn and outside missionType 1.
			if(currentPlayer==level.currentId && missionType!=1) {
				addLine.setEnabled(true);
			} else {
				addLine.setEnabled(false);
			}
			// -1 makes drawBoardTally select by the unit under the cursor the next time list 12
			// opens.
			cursorIndex = -1;
			cursorSlot = -1;
			sl.selectMode = 3;
		} else if(panelId!=10) {
			if(panelId==11) {
				loadHelpTopics(sl);
			} else if(panelId==17) {
				buildTurnPanel(sl);
			} else if(panelId==39) {
				selectedUnit.markAllies(false);
				TextItem addLine = sl.getItem(0);
				if(selectedUnit.firstTarget()==null) {
					addLine.setEnabled(false);
				} else {
					addLine.setEnabled(true);
				}
				positionPopup(sl);
			} else if(panelId==31) {
				sl.clearItems();
				// List 31 shows the objective string for the local side.
				String labl = game.getString(level.objectiveIds[level.currentSide]);
				TextItem addLine = new TextItem(game.brownFont,game.brownFont,game.brownFont, false);
				addLine.addText(labl,0, sl.getRowWidth());
				sl.addItem(addLine);
			} else if(panelId==22) {
				drawTurnLabels(sl);
			} else if(panelId==4) {
				drawStats(sl);
			} else if(panelId!=8) {
				if(panelId==2) {
					// List 2 empties row 1.
					sl.getItem(1).releaseAll();
				} else if(panelId==32) {
					drawTurnEnd(sl);
				} else if(panelId==34) {
					// List 34 shows label 636 for kind 17, and 634 otherwise.
					String labl = selectedUnit.kind!=17 ? game.getString(634) : game.getString(636);
					TextItem addLine = new TextItem(game.titleFont,game.darkFont,game.plainFont, false);
					addLine.addText(labl,0, sl.getRowWidth());
					addLine.mode=2;
					sl.clearItems();
					sl.addItem(addLine);
					addLine.setBinding(new short[]{0,1,0,-1});
				} else if(panelId==36) {
					positionPopup(sl);
				} else if(panelId==35) {
					// List 35 lists three target forms in the same order that onSelect port 35
					// maps rows to kinds.
					if(selectedUnit.kind==20) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(636),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(633),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(632),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
					} else if(selectedUnit.kind==27) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(635),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(636),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(633),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
					} else if(selectedUnit.kind==26) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(635),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(636),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(632),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
					} else if(selectedUnit.kind==28) {
						sl.clearItems();
						short[] padding = new short[]{0,1,0,-1};
						TextItem addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(635),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(633),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
						addLine = new TextItem(game.brownFont,game.darkFont,game.plainFont, false);
						addLine.addText(game.getString(632),0, sl.getRowWidth());
						addLine.mode=2;
						sl.addItem(addLine);
						addLine.setBinding(padding);
					}
					positionPopup(sl);
				} else if(panelId!=33) {
					if(panelId==13) {
						// List 13 shows details of the kind selected in list 12.
						deployBar.showUnitDetails(loadItem(13), game.commanders.elementAt(deployBar.indexOrder[loadItem(12).getSelectedIndex()]), game.commanders);
					} else if(panelId==12) {
						drawBoardTally(sl);
					} else if(panelId==14 || panelId==15) {
						// Lists 14 and 15 show the help page chosen in onSelect.
						sl.clearItems();
						sl.title = game.getString(popupTitleId);
						sl.addItem(new TextItem(0, game.brownFont, game.darkFont, game.plainFont, game.getString(popupTextId), sl.getRowWidth(), false));
					}
				}
			}
		}
	}

	/**
	 * Moves a copy of the camera one cell (13 up, 12 down, 14 left, 15 right) and stops at the map
	 * edge, then touches and focuses the cell. Example: x 0 with key 14 stays 0.
	 */
	private void moveCursor(int key) {
		Point cursor=new Point(board.camera);
		if(key==13 && cursor.y>0) {
			cursor.y--;
		}
		if(key==12 && cursor.y<board.mapSize.y-1) {
			cursor.y++;
		}
		if(key==14 && cursor.x>0) {
			cursor.x--;
		}
		if(key==15 && cursor.x<board.mapSize.x-1) {
			cursor.x++;
		}
		board.touchTile(cursor.x,cursor.y);
		focusCell(cursor.x, cursor.y);
	}
	
	/**
	 * Creates a unit whose group slot is looked up from the level.
	 */
	final Unit addUnit(int xp, int yp,int unitId, int kind,int player, boolean live) {
		return createUnit(xp, yp, unitId, kind,player, live, -1);
	}

	/**
	 * Creates a unit of the given kind at (xp, yp) for player, or returns null without creating
	 * one when the cell is taken. A unitId of -1 keeps the id the controller assigned.
	 */
	private Unit createUnit(int xp, int yp,int unitId, int kind,int player, boolean live, int groupIndex) {
		Unit unit;
		Point initPos;
		initPos = new Point(xp,yp);
		if(board.unitOn(initPos)!=null) {
			Log.v("GameScreen","WTF");
			unit=null;
		} else {
			unit = game.createCommander(kind, board, level, player,this, units);
			// disabled takes the value of live, and only live units join a group.
			unit.disabled=live;
			
			if(unitId!=-1) {
				unit.unitId=unitId;
			}
			units.addElement(unit);
			unit.moveTo(xp,yp);
			// Units on the left half face the other way. Example: on a 20-wide map, x 9 is
			// mirrored and x 10 is not.
			if(xp<board.mapSize.x/2) {
				unit.mirrored=true;
			} else {
				unit.mirrored=false;
			}
			unit.redrawTiles();
			if(level!=null) {
				// A groupIndex of -1 looks the slot up from the level at the spawn tile.
				if(groupIndex==-1) {
					unit.groupIndex=level.getRegionFlag(initPos);
				} else {
					unit.groupIndex=groupIndex;
				}
				unit.team=level.getSide(player);
				if(live && unit.groupIndex!=-1) {
					// Grow the formation table so the unit's slot fits
					if(level.unitCounts[player]<=unit.groupIndex) {
						FormationPlanner[] oldPlanners=level.units[player];
						level.units[player]=new FormationPlanner[unit.groupIndex+1];
						if(oldPlanners!=null) {
							for(int loopTakeover=0;loopTakeover<level.unitCounts[player];loopTakeover++) {
								level.units[player][loopTakeover]=oldPlanners[loopTakeover];
							}
						}
						level.unitCounts[player]=unit.groupIndex+1;
					}
					// The group's planner is created on first use with the unit's team, and the
					// unit joins it.
					if(level.units[player][unit.groupIndex]==null) {
						level.units[player][unit.groupIndex]=new FormationPlanner(unit.team);
					}
					unit.route=level.units[player][unit.groupIndex];
					level.units[player][unit.groupIndex].units.addElement(unit);
				}
			}
			// A unit with ability 17 or 16 on a safe spot starts attacked and captured; any other
			// unit starts disengaged.
			if(unit.isSafeSpot() && (unit.hasUnitAbility(17) || unit.hasUnitAbility(16))) {
				unit.attacked=true;
				unit.captured=true;
			} else {
				unit.setEngaged(false);
			}
		}
		return unit;
	}
	/**
	 * Updates the marks on every region cell. Regions of player filter are marked as placeable or
	 * blocked (mark true) or cleared; other regions depend on missionType.
	 */
	private void updateTiles(int filter,boolean mark) {
		Point loop;
		for(int loopsub=0;loopsub<level.regionCount;loopsub++) {
	 			loop=level.regions.elementAt(loopsub);
	 			// Tiles of the filtered region get FLAG_TARGET when the step cost exceeds 10, otherwise
	 			// FLAG_REACHABLE; the pending unit in map state 7 takes priority, then the selected unit,
	 			// then the active unit.
	 			if(level.regionIds[loopsub]==filter) {
	 				board.clearVisible(TileMap.FLAG_REACHABLE, loop.x, loop.y);
	 				board.clearVisible(TileMap.FLAG_TARGET, loop.x, loop.y);
	 				if(mark) {
	 					// Example: a cell that costs the focus unit 12 is marked FLAG_TARGET, and
	 					// one that costs 3 is marked FLAG_REACHABLE.
	 					if(board.mapState==7 && board.focusUnit!=null && board.stepCost(board.focusUnit, null, loop)>10) {
	 						setTileFlag(TileMap.FLAG_TARGET, loop.x, loop.y);
	 					} else if(board.focusUnit==null && selectedUnit!=null && board.stepCost(selectedUnit, null, loop)>10) {
	 						setTileFlag(TileMap.FLAG_TARGET, loop.x, loop.y);
	 					} else if(activeUnit!=null && board.stepCost(activeUnit, null, loop)>10) {
	 						setTileFlag(TileMap.FLAG_TARGET, loop.x, loop.y);
	 					} else {
							setTileFlag(TileMap.FLAG_REACHABLE, loop.x, loop.y);
	 					}
	 				}
	 			} else {
					// Other regions keep only FLAG_TARGET toggled in missionType 2 and are cleared in
					// every other mission type.
					if(missionType==2) {
						if(mark) {
							setTileFlag(TileMap.FLAG_TARGET, loop.x, loop.y);
						} else {
							board.clearVisible(TileMap.FLAG_TARGET, loop.x, loop.y);
						}
					} else {
						board.clearVisible(TileMap.FLAG_REACHABLE, loop.x, loop.y);
						board.clearVisible(TileMap.FLAG_TARGET, loop.x, loop.y);
					}
				}
	 		}
	}
	/**
	 * Marks or clears FLAG_ROUTE on every point of every level path. For level types 1 and 2, a
	 * path whose state is -1 also gets MARK_FREE on its first point.
	 */
	private void updateHighlights(boolean mark) {		
		Point loop;
		for(int dmode=0;dmode<level.pathCount;dmode++) {
			for(int loopsub=0;loopsub<level.pathPoints[dmode].size();loopsub++) {
		 			loop=level.pathPoints[dmode].elementAt(loopsub);
		 			if(mark) {
						setTileFlag(TileMap.FLAG_ROUTE, loop.x, loop.y);
					} else {
						board.clearVisible(TileMap.FLAG_ROUTE, loop.x, loop.y);
					}
		 		}
			if((level.type==2 || level.type==1) && level.pathStates[dmode]==-1) {
				loop=level.pathPoints[dmode].elementAt(0);
				board.clearVisible(114688, loop.x, loop.y);
				board.markVisible(TileMap.MARK_FREE, loop.x, loop.y);
			}
		}
	}
private void setTileFlag(int flag, int inputX, int inputY) {
	// FLAG_REDRAW is always marked; other flags only in missionType 2, or in missionTypes 0
	// and 3 when the turn is not played automatically.
	if(flag==TileMap.FLAG_REDRAW)		board.markVisible(flag, inputX, inputY);
	if(missionType==0 || missionType==3) {
		if(!isAutoTurn()) {
			board.markVisible(flag, inputX, inputY);
		}
	} else if(missionType==2) {
		board.markVisible(flag, inputX, inputY);
	}
}
/**
 * Takes a unit out of play: the hover is cleared if it was on the unit, and the unit leaves the
 * board, units, its group and the reserves. It is marked dead and recorded once in playerUnits.
 */
final void removeUnit(Unit unit) {
	if(unit==hoverUnit) {
		hoverUnit = null;
		clearTarget();
	}
	board.removeUnit(unit);
	units.removeElement(unit);
	unit.dead=true;
	if(unit.route!=null)	unit.route.units.removeElement(unit);
	if(reserveUnits!=null) {
		reserveUnits.removeElement(unit);
	}
	if(!playerUnits.contains(unit)) {
		playerUnits.addElement(unit);
	}
	units.removeElement(unit);
	if(activeCount>0)	activeCount--;
}
/**
 * Puts a removed unit back: it is added to units once, moved onto its own cell again, redrawn and
 * marked alive.
 */
private void restoreUnit(Unit unit) {
	if(!units.contains(unit)) {
		units.addElement(unit);
	}
	unit.moveTo(unit.position.x, unit.position.y);
	unit.redrawTiles();
	unit.dead=false;
}

	/**
	 * Picks the next unit to act: the next member of the selected group, or the next free unit of the current
	 * player.
	 */
	private void selectNextUnit() {
		int i = 0;
		if (missionType != 1) {
			// During a group order the next queued member is highlighted and goes to step 3. When
			// none is left the order is dissolved, the board centres on the last unit, and mode 21
			// resumes.
			if (hasTarget) {
				Unit next;
				if (selectedUnit != null) {
					selectedUnit.highlighted = false;
					next = selectedUnit.route.findFirstQueued();
				} else {
					next = null;
				}
				if (next != null) {
					next.highlighted = true;
					aiStep = 3;
					selectedUnit = next;
				} else {
					if (selectedUnit != null) {
						FormationPlanner group = selectedUnit.route;
						for (int j = 0; j < group.units.size(); j++) {
							group.units.elementAt(j).route = null;
						}
					}
					hasTarget = false;
					if (selectedUnit != null) {
						board.centerOn(selectedUnit.position.x, selectedUnit.position.y);
					}
					setAction(21);
					actionDone = false;
				}
			} else {
				// Otherwise the level picks the unit. If none is picked, level.isDone passes the
				// turn through mode 50, the first own unit not yet enabled is used, or endTurn
				// runs when no such unit is left.
				selectedUnit = level.selectTarget(currentPlayer, units);
				if (selectedUnit == null) {
					if (level.isDone()) {
						setAction(50);
						return;
					}
					for (; i < units.size(); i++) {
						Unit unit = units.elementAt(i);
						if (unit.colorIndex == currentPlayer && !unit.enabled) {
							selectedUnit = unit;
							break;
						}
					}
					if (selectedUnit == null) {
						endTurn();
						return;
					}
				}
				aiStep = 3;
			}
		}
	}

	/**
	 * Ends the selected unit's turn once no unit is animating any more.
	 */
	private void finishSelectedUnit() {
		// Waits while the unit still has queued actions or any unit animates. Then it ends the
		// unit's phase and returns to step 3, unless the unit needs an action it has not taken.
		if (selectedUnit == null || selectedUnit.actions == null || selectedUnit.actions.size() <= 0) {
			for (int i = 0; i < units.size(); i++) {
				if (units.elementAt(i).state != 0) {
					return;
				}
			}
			if (selectedUnit != null && selectedUnit.state == 0
					&& (!selectedUnit.needsAction || selectedUnit.actionTaken)) {
				selectedUnit.endPhase();
				aiStep = 3;
			}
		}
	}

	private void updateHud(final int messageId) {
		// Queued ids are opened one per tick by onTick.
		hud.add(messageId);
	}

	@Override
	public final void handleKey(final int key) {
		menuBusy = true;
		ScrollList menu = loadItem((short) key);
		this.needsRedraw = true;
		switch (key) {
		case 9:
		case 18:
			// Keys 9 and 18 skip the redraw when the turn may end by itself, or when missionType is 1.
			if (missionType == 0 && isAutoTurn()) {
				needsRedraw = false;
			}
			if (missionType == 1) {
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
			menu.clearItems();
			infoText = "       ";// 7 spaces...
			if (key == 28) {
				infoText = GameController.capitalizeWords(game.playerName);
			} else {
				infoText = GameController.capitalizeWords(level.names[currentPlayer]);
			}
			menu.title = infoText;
			// Example: with 48 px tiles the banner is 264 px wide and 96 px high.
			menu.width = (int) (GameController.tileSize * 5.5);
			menu.fixedHeight = (int) (GameController.tileSize * 2.0);
			if (turnCountdown != -1) {
				// turnCountdown -1 means no limit. The value shown is turnCountdown / playerCount, so 10
				// and 2 show 5.
				final String text = "Turns Left: " + turnCountdown / level.playerCount;
				final TextItem textItem = new TextItem(game.brownFont, game.darkFont, game.darkFont, false);
				// The text is centred in the row to the right of an 80-unit gap, then moved 10 px
				// left.
				textItem.addText(text, GameController.toScaled(80.0F)
						+ (menu.getRowWidth() - GameController.toScaled(80.0F) - game.darkFont.measureText(text)) / 2 - 10,
						menu.getRowWidth());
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
		// A sequence given while another runs is dropped, not queued.
		if (moveBuffer == null && priorities != null) {
			moveBuffer = priorities;
			commandIndex = 0;
		}
	}

	/**
	 * Moves the camera to the cell and reveals it. It does nothing in mode 52, or while a scripted
	 * action runs and the board is not scrolling.
	 */
	final void focusCell(final int cellX, final int cellY) {
		if (!board.isScrolling() && actionDone || mode == 52) {
			return;
		}
		board.camera.setXY(cellX, cellY);
		board.revealTile(cellX, cellY);
	}

	/**
	 * Script opcode 1: moves the camera to the unit with this id, as focusCell does for a cell.
	 */
	final void focusUnit(final int unitId) {
		final Unit unit = findUnitById(unitId);
		focusCell(unit.position.x, unit.position.y);
	}

	/**
	 * Script command: unit u1 walks to (tx, ty) as a charge in mode 26. actionDone makes onTick
	 * wait for it through advanceTurn.
	 */
	final void beginAttack(int u1, int tx, int ty) {
		final Unit unit = findUnitById(u1);
		selectedUnit = unit;
		setAction(26);
		unit.reset();
		unit.charging = true;
		unit.executeCommand(1, 0);
		unit.targetPoint.setXY(tx, ty);
		board.camera.setXY(tx, ty);
		unit.moveTo(unit.targetPoint);
		unit.performAction(null);
		actionDone = true;
	}

	/**
	 * Set a unit awaiting orders (true) or free to move (false).
	 */
	final void setUnitReady(final int u1, final boolean ready) {
		final Unit unit = findUnitById(u1);
		unit.setEngaged(ready);
		unit.frozen = ready;
		// Units of the current side are never left frozen, whatever ready is.
		if (unit.team == level.currentSide) {
			unit.frozen = false;
		}
		unit.redrawTiles();
	}

	/**
	 * Start an attack
	 */
	final void startCombat(final int idAttackUnit, final int idDefenderUnit) {
		final Unit own = findUnitById(idAttackUnit);
		final Unit enemy = findUnitById(idDefenderUnit);
		// A missing defender is logged and nothing happens.
		if (enemy == null) {
			Log.v("GameScreen", "ERROR");
			return;
		}
		own.reset();
		this.selectedUnit = own;
		selectedUnit.updateHighlights();
		own.target = enemy;
		own.charging = true;
		enemy.charging = true;
		// Event 2 starts the attack on the defender, and mode 30 plays it while actionDone holds
		// the script.
		own.onEvent(2, enemy);
		setAction(30);
		actionDone = true;
	}

	/**
	 * At the start of a round: queues waiting events, shows help messages and heals the current player's units
	 * standing on healing tiles.
	 */
	@Override
	public final void hideCurrentItem() {
		this.state = 5;
		if (this.currentItem != null && (this.currentItem.getType() == 28 || this.currentItem.getType() == 29)) {
			// The value passed is elapsedTicks / playerCount + 1; for example, 5 and 2 give 3.
			this.setMoveRoute(level.takeWaitingEvent(elapsedTicks / level.playerCount + 1, this.currentPlayer));
			// Message 660 shows when another player of the local side starts a turn, and 669 when
			// some side leads on paths.
			if (level.getSide(this.currentPlayer) == level.currentSide && this.currentPlayer != level.currentId) {
				this.showTutorialMessage(660);
			}
			if (level.leadingSide != -1) {
				this.showTutorialMessage(669);
			}
			boolean factoryRestored = false;
			for (int i = 0; i < units.size(); i++) {
				final Unit unit = units.elementAt(i);
				if (this.currentPlayer == unit.colorIndex) {
					// The heal rate is a percentage of 256-based health. Example: rate 25 gives
					// (25 << 8) / 100 = 64.
					final int factoryAmount = (board.healRateAt(unit.position) << 8) / 100;
					if (factoryAmount > 0) {
						this.showTutorialMessage(678);
						int bkhealth = unit.health * 100 >> 8;
						unit.health = factoryAmount + unit.health;
						if (unit.health > 256) {
							unit.health = 256;
						}
						// Health gained, as a percentage. Example: health 192 plus 64 is 256,
						// which is 100 - 75 = 25 percent.
						final int restored = (unit.health * 100 >> 8) - bkhealth;
						if (restored > 0) {
							unit.onEvent(24, 0);
							// The percentage gain is stored in changePercent. A gain that rounds down to
							// 19 while the unit is below full health is shown as 20.
							unit.changePercent = unit.health < 256 && restored == 19 ? 20 : restored;
							this.board.revealTile(unit.position.x, unit.position.y);
							factoryRestored = true;
						}
					}
				}
			}

			if (factoryRestored) {
				// The heal sound plays once, however many units were healed.
				game.setMusicVolume(906, messageId);
			}
		}
		super.hideCurrentItem();

		// The flags are cleared after the base class closes the list.
		menuBusy = false;
		inputLocked = false;
	}

	@Override
	public final void handleAction(final int sender, final int eventId, int key) {
		if (eventId == 0) {
			game.setMusicVolume(0, messageId);
			this.handleKey(key);
		} else if (eventId == 4) {
			game.setMusicVolume(0, messageId);
			closeOverlay();
			paintDone = false;

			if (pendingHintId != -1) {
				// The overlay is cleared first so showTutorialMessage shows the message instead of storing
				// it again. The field is reset before the call so that it can be stored anew if a
				// move sequence is still running.
				overlayActive = false;
				final int id = pendingHintId;
				pendingHintId = -1;
				showTutorialMessage(id);
			}
		} else if (eventId == 2) {
			if (currentKey != 9 && currentKey != 19) {
				deleteAutosave();
			}
			MainApplication.getInstance().showScreen(1);
		}
	}

	/**
	 * Linear search by getUnitId; returns null when no unit matches.
	 */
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
						// Units on the path's points are counted per team. A team leads only with
						// a strictly larger count. Example: counts 2, 2, 0, 0 give -1.
						factories[unit.team]++;
					}
				}
				int v;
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
					// On levels of type 1 the leading team takes the path, and the first point is
					// marked as own or enemy for the local side.
					if (level.type == 1) {
						level.pathStates[i] = (short) v;
						final Point p = level.pathPoints[i].elementAt(0);
						if (v == level.currentSide) {
							board.clearVisible(114688, p.x, p.y);
							board.markVisible(TileMap.MARK_OWN, p.x, p.y);
						} else {
							board.clearVisible(114688, p.x, p.y);
							board.markVisible(TileMap.MARK_ENEMY, p.x, p.y);
						}
						vals[v]++;
					} else if (level.type == 2) {
						// On levels of type 2 only team 0 can take a path by count, and list 43 or
						// 44 announces it. A path still at -1 is given to team 1.
						if (v == 0 && level.pathStates[i] != 0) {
							level.pathStates[i] = (short) v;
							if (level.currentSide == v) {
								this.handleKey(43);
							} else {
								this.handleKey(44);
							}
						}
						if (level.pathStates[i] == -1) {
							level.pathStates[i] = 1;
						}
						vals[level.pathStates[i]]++;
						final Point p = level.pathPoints[i].elementAt(0);
						board.clearVisible(114688, p.x, p.y);
						if (level.pathStates[i] == level.currentSide
								|| level.pathStates[i] == -1 && level.currentSide == 1) {
							board.markVisible(TileMap.MARK_OWN, p.x, p.y);
						} else {
							board.markVisible(TileMap.MARK_ENEMY, p.x, p.y);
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
						board.markVisible(TileMap.MARK_OWN, p.x, p.y);
					} else {
						board.markVisible(TileMap.MARK_ENEMY, p.x, p.y);
					}
				} else if (level.pathStates[i] == -1) {
					final Point p = level.pathPoints[i].elementAt(0);
					board.clearVisible(114688, p.x, p.y);
					board.markVisible(TileMap.MARK_FREE, p.x, p.y);
				} else {
					vals[level.pathStates[i]]++;
					final Point p = level.pathPoints[i].elementAt(0);
					board.clearVisible(114688, p.x, p.y);
					if (level.pathStates[i] == level.currentSide) {
						board.markVisible(TileMap.MARK_OWN, p.x, p.y);
					} else {
						board.markVisible(TileMap.MARK_ENEMY, p.x, p.y);
					}
				}
			}
			// winner stays 0 when team 0 holds strictly more paths than each other team. Otherwise
			// it is a strict leader among 1 to 3, or -1 on a tie.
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
			this.level.leadingSide = winner;
		}
	}

	/**
	 * Checks whether the battle is decided. Returns -1 while it goes on.
	 */
	private int checkResult(int var) {
		int val = 0;
		switch (var) {
		case 0:
		case 1:
			// A side counts as beaten until a living unit of its team is found.
			final boolean[] playablePlayer = { true, true, true, true };
			for (int i = 0; i < units.size(); i++) {
				final Unit un = units.elementAt(i);
				if (!un.dead) {
					playablePlayer[un.team] = false;
				}
			}
			// The first beaten side decides. If it is another side and level.enabled holds, the
			// local side's strength picks 3 or 2 after the view returns to mode 21. If it is the
			// local side, the result is 0.
			for (int i = 0; i < level.sideCount; i++) {
				if (playablePlayer[i]) {
					if (level.currentSide != i && level.enabled) {
						level.battlePoints = level.deployPoints[level.currentSide];
						level.stats[0] = 0;
						level.stats[1] = 0;
						for (int h = 0; h < units.size(); h++) {
							final Unit un = units.elementAt(h);
							if (!un.dead) {
								level.stats[un.team] += un.health * un.cost;
							}
						}

						int fry = level.stats[level.currentSide];
						if (level.currentSide == level.leadingSide) {
							fry = fry * 125 / 100;
						}

						if (selectedUnit != null) {
							selectedUnit.update();
						}
						this.hideCurrentItem();
						this.setAction(21);
						this.applyAction();
						board.showFog();
						// The current side wins outright (3) when its weighted strength reaches
						// 40% of battlePoints * 256. For example, battlePoints 10 needs 1024. Otherwise
						// the result is 2.
						if (fry >= level.battlePoints * 256 * 40 / 100) {
							return 3;
						}
						return 2;
					}
					if (level.currentSide == i) {
						return val;
					}
				}
			}
			// With var 1 and no beaten side, path ownership is updated and play goes on.
			if (var != 0) {
				claimGroups();
				return -1;
			}
			break;
		case 2:
			// Compares the summed cost times health of the local side and the other side, with 25%
			// added for the leading side. Ahead or tied gives 2, and behind gives 0. Example: 1000
			// against 1000 gives 2. missionTypes 0 and 3 always get 0.
			if (missionType != 0 && missionType != 3) {
				final int[] factoryp = new int[4];
				for (int h = 0; h < units.size(); h++) {
					final Unit un = units.elementAt(h);
					if (!un.dead) {
						int v = un.cost * un.health;
						if (un.team == level.leadingSide) {
							v = v * 125 / 100;
						}
						factoryp[un.team] += v;
					}
				}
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
	 * Hands out the mission's rewards to the deployment bar's counts and lists each one in the menu.
	 */
	private void grantRewards(ScrollList menu, Vector<Unit> units) {
		// Builds the rewards list. The selector is rebuilt so the rewards can be added to its
		// counts.
		hoverUnit = null;
		menu.clearItems();
		this.deployBar = null;
		this.deployBar = new UnitSelector(game, level.deployPoints[level.currentSide]);
		this.deployBar.initialize(level, level.currentId, board, this);
		if (missionType == 1) {
			// missionType 1 seeds from the side's statistic, so the draw repeats; other types seed
			// from the clock.
			game.random.setSeed(level.stats[level.currentSide]);
		} else {
			game.random.setSeed(((int) System.currentTimeMillis()) % 10000);
		}
		final int[] visitArray = new int[level.rewards.getSize()];
		for (int i = 0; i < level.rewardCount; i++) {
			int t;
			if (missionType == 1) {
				t = level.timers[i];
			} else if (level.randomRewards) {
				// pick entries in random order, each only once
				int v;
				// Draws until an unvisited entry turns up. This ends only while level.rewardCount is no
				// larger than rewards.getSize().
				do {
					// Example: 5 rewards with entry 2 already taken draw again until v is 0, 1, 3
					// or 4.
					v = game.random.next() % level.rewards.getSize();
				} while (visitArray[v] == 1);
				t = level.rewards.get(v);
				visitArray[v] = 1;
			} else {
				t = level.rewards.get(i);
			}

			// values below 100 are units of the level, the rest are unit types offset by 100
			if (t < 100) {
				if (missionType != 1) {
					this.deployBar.addUnit(t, null, null);
				}
				// Entry t of the given list (game.commanders from drawTurnEnd) is handed to the
				// local player.
				units.elementAt(t).colorIndex = (byte) level.currentId;
				menu.addItem(this.deployBar.buildUnitInfo(units.elementAt(t), menu, true));
			} else {
				// Slot counts grow by one per reward but stop at 200.
				if (missionType != 1 && this.deployBar.slotCounts[t - 100] < 200) {
					this.deployBar.slotCounts[t - 100]++;
				}
				menu.addItem(this.deployBar.buildTitleRow(t - 100, menu));
			}
		}
		// Outside missionType 0, a battle with points left or a clear win (3) adds one to slot 0.
		if (missionType != 0 && (level.battlePoints > 0 || battleResult == 3)) {
			if (missionType != 1) {
				this.deployBar.slotCounts[0]++;
			}
			menu.addItem(this.deployBar.buildTitleRow(0, menu));
		}
		this.deployBar.save();
	}

	final boolean isAnimating() {
		// Reports whether the board is scrolling. In phase 3 it also plays the alert unless alerts
		// are disabled, and it sets actionPending.
		final boolean scrolling = board.isScrolling();
		if (scrolling) {
			if (phase == 3 && !this.game.alertDisabled) {
				GameController.playAlert();
			}
			actionPending = true;
		}
		return scrolling;
	}

	/**
	 * True when the automatic steps should play the turn: phase 3 with no script running. In
	 * missionType 1 this holds on any turn, and in 0 and 3 on another player's turn or during a
	 * group order. It is never true in modes 26 and 30 (and 27 for types 0 and 3), in missionType
	 * 2, or while list 28 or 29 is locked. It also clears inputLocked when no list is open.
	 */
	private boolean isAutoTurn() {
		boolean allowed = false;
		if (currentItem == null) {
			inputLocked = false;
		}
		if (phase == 3 && moveBuffer == null) {
			if (missionType != 0 && missionType != 3) {
				if (missionType == 1 && mode != 30 && mode != 26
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
		// Move events (x, y, sequence) for teams 0 and 1 fire once when a unit of that team stands
		// on the cell; j-- keeps the scan in step after a removal.
		for (int pId = 0; pId < 2; pId++) {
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
			// Effect events (count, path, sequence) fire once enough units of the team stand on
			// the path. Example: count 3 fires when the third unit arrives.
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
				if (curColor >= qtd) {
					setMoveRoute(level.getSequenceAt(sequenceId));
					level.effectEvents[pId].removeElementAt(j);
					j--;
				}
			}
		}

		// On levels of type 3, a team-0 unit reaching any path point adds its cost to the team's
		// statistic and leaves the board.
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
		// Shows msg in overlay 45. The box's old lines are cleared first, then the text is wrapped
		// to the overlay width minus 60 scaled px.
		this.openOverlay(45);

		final TextItem tpBox = overlayItem.getItem(0);
		tpBox.lines.firstElement().removeAllElements();
		tpBox.lines.removeAllElements();
		tpBox.replaceText(msg, overlayItem.getWidth() - GameController.toPixels(60.0F));
	}

	/**
	 * Shows a help message once; while another message or move sequence is running it is kept for later.
	 */
	@Override
	public final void showTutorialMessage(final int idtext) {
		if (missionType == 1) {
			return;
		}
		// Only the first message that arrives while an overlay or script is running is kept; later
		// ones are dropped.
		if (overlayActive || moveBuffer != null) {
			if (pendingHintId == -1) {
				pendingHintId = idtext;
			}
			return;
		}

		// Example: message 676 gives index 16.
		final int index = idtext - 660;
		if (levelId >= 5800 && levelId <= 5802) {
			if (shownHints[index]) {
				return;
			}
			shownHints[index] = true;
		} else if (index < game.tutorialDone.length && game.tutorialDone[index]) {
			return;
		}
		// Outside the tutorial levels, game.tutorialDone records that the message was shown and is
		// saved at once.
		if (index < game.tutorialDone.length) {
			game.tutorialDone[index] = true;
			game.tutorialDirty = true;
			game.saveTutorial();
		}
		openOverlay(45);
		paintDone = true;

		final TextItem tpBox = overlayItem.getItem(0);
		tpBox.lines.firstElement().removeAllElements();
		tpBox.lines.removeAllElements();
		tpBox.replaceText(game.getString(idtext), overlayItem.getWidth() - GameController.toPixels(60.0F));
	}

	/**
	 * Reads the file that autoSaveTurn writes, in the same order. The marker short goes to
	 * level.loadState as the version.
	 */
	private void loadAutosave() {
		final String fileName = "autosave" + levelId + ".sav";
		final DataReader reader = SaveFiles.readFile(GameController.storageDir, fileName);
		final short version = reader.readShort();
		turnCountdown = reader.readShort();
		this.currentPlayer = reader.readShort();
		elapsedTicks = reader.readShort();
		level.loadState(reader, version);
		board.readState(reader);

		// Units are created again from the file, so the existing ones are dropped first.
		units.removeAllElements();
		final short count = reader.readShort();
		for (int i = 0; i < count; i++) {
			final short kind = reader.readShort();
			final short x = reader.readShort();
			final short y = reader.readShort();
			final short player = reader.readShort();
			final short groupIndex = reader.readShort();
			// Arguments are evaluated left to right, so for each unit the order is kind, x, y, player,
			// groupIndex, one more short, a boolean, then the unit's own state.
			createUnit(x, y, reader.readShort(), kind, player, reader.readBoolean(), groupIndex).readState(reader);
		}
	}

	/**
	 * Accepts an autosave whose first short is 80 or 77.
	 */
	private boolean hasAutosave() {
		boolean valid = false;
		final String fileName = "autosave" + levelId + ".sav";
		if (SaveFiles.exists(GameController.storageDir, fileName)) {
			final short version = SaveFiles.readFile(GameController.storageDir, fileName).readShort();
			if (version == 80 || version == 77) {
				valid = true;
			}
		}
		return valid;
	}

	private void deleteAutosave() {
		final String fileName = "autosave" + levelId + ".sav";
		SaveFiles.deleteFile(GameController.storageDir, fileName);
	}

	/**
	 * Saves the bought units: first those with a path, then those without.
	 */
	private void saveLayout() {
		final DataWriter writer = new DataWriter();
		// Format version 3; loadSave reads the extra byte only for this version.
		writer.writeShort(3);

		// The total count comes first, and both loops below together write exactly that many
		// units.
		writer.writeShort((short) deployBar.purchases.size());
		for (int i = 0; i < deployBar.purchases.size(); i++) {
			final Unit unit = deployBar.purchases.elementAt(i);
			if (unit.pathCopies == null) {
				continue;
			}
			writer.writeShort((short) unit.position.x);
			writer.writeShort((short) unit.position.y);
			writer.writeShort((short) unit.kind);
			writer.writeShort((short) unit.pathCopies.size());
			for (int j = 0; j < unit.pathCopies.size(); j++) {
				final Point p = unit.pathCopies.elementAt(j);
				// Path points are stored as bytes, so coordinates above 127 do not survive the
				// round trip.
				writer.writeByte((byte) p.x);
				writer.writeByte((byte) p.y);
			}
			writer.writeByte((byte) unit.stage);
			writer.writeByte((byte) unit.playerId);
		}
		for (int i = 0; i < deployBar.purchases.size(); i++) {
			final Unit unit = deployBar.purchases.elementAt(i);
			if (unit.pathCopies != null) {
				continue;
			}
			writer.writeShort((short) unit.position.x);
			writer.writeShort((short) unit.position.y);
			writer.writeShort((short) unit.kind);
			// A path length of -1 marks a unit without a path.
			writer.writeShort(-1);
		}

		// Example: level 12, side 1 gives setup121.sav.
		final String fileName = "setup" + levelId + level.currentSide + ".sav";
		SaveFiles.writeFile(writer, GameController.storageDir, fileName);
	}

    /**
     * Restores the saved unit setup for the current level and side.
     * Returns false if any saved unit could not be placed.
     */
    private boolean loadSave() {
        String saveName = "setup" + levelId + level.currentSide + ".sav";
        DataReader file = SaveFiles.readFile(GameController.storageDir, saveName);
        short version = file.readShort();
        short unitCount = file.readShort();
        int savedSelection = deployBar.selectedUnitId;
        boolean ok = true;

        for (int i = 0; i < unitCount; i++) {
            short col = file.readShort();
            short row = file.readShort();
            short kind = file.readShort();
            // The first saved unit's cell is revealed.
            if (i == 0) {
                board.revealTile(col, row);
            }
            short pathLength = file.readShort();
            byte stage = 0;
            byte playerId = 0;
            Vector<Point> path = null;

            if (pathLength != -1) {
                path = new Vector<Point>();
                for (int p = 0; p < pathLength; p++) {
                    byte px = file.readByte();
                    byte py = file.readByte();
                    path.addElement(new Point(px, py));
                }
                stage = file.readByte();
                // Version 3 files carry a second direction byte after stage; version 2 files do
                // not, so playerId stays 0. Every byte must be consumed exactly, or the following
                // units are read from the wrong offset.
                if (version == 3) {
                    playerId = file.readByte();
                }
            }

            // deploy places at the camera, so the camera is moved to the saved cell first.
            board.camera.setXY(col, row);
            deployBar.select(kind);
            boolean placed = deployBar.deploy();
            // Both entries 0 and 1 are cleared after every deploy attempt.
            game.shortArray[1] = 0;
            game.shortArray[0] = 0;

            if (placed) {
                selectedUnit = deployBar.purchases.lastElement();
                if (board.camera.x < board.mapSize.x / 2) {
                    selectedUnit.mirrored = true;
                } else {
                    selectedUnit.mirrored = false;
                }
                selectedUnit.groupIndex = level.getRegionFlag(board.camera);
                units.addElement(selectedUnit);
                selectedUnit.moveTo(board.camera.x, board.camera.y);
                if (pathLength != -1) {
                    selectedUnit.pathCopies = path;
                    selectedUnit.stage = stage;
                    selectedUnit.playerId = playerId;
                    selectedUnit.buildPath();
                }
            } else {
                ok = false;
                // Clean up allocated path on failure
                if (pathLength != -1) {
                    path.removeAllElements();
                }
            }
        }

        // This puts back the deployBar.selectedUnitId value from before the loop, whatever select and deploy
        // left in it.
        deployBar.selectedUnitId = savedSelection;
        return ok;
    }

    private boolean hasSave() {
        boolean found = false;
        String saveName = "setup" + levelId + level.currentSide + ".sav";
        if (SaveFiles.exists(GameController.storageDir, saveName)) {
            DataReader file = SaveFiles.readFile(GameController.storageDir, saveName);
            short version = file.readShort();
            // Accepts setup files of version 3 or 2.
            if (version == 3 || version == 2) {
                found = true;
            }
        }
        return found;
    }

    static int identity(int value) {
        return value;
    }

    @Override
    public final boolean onPointerPressed(int x, int y) {
        boolean handled = true;
        // A press that the base class claims first ends here.
        if (super.pressAt(x, y, true)) return handled;

        pressX = x;
        pressY = y;
        ScrollList activeItem = currentItem;
        if (overlayActive) activeItem = overlayItem;
        if (activeItem != null) {
            activeItem.onPress(x, y);
            activeItem.resetScroll();
        }
        // state 1 repaints the whole screen, and actionConfirmed is cleared so this press can
        // still become a tap.
        state = 1;
        anchored = false;
        actionConfirmed = false;
        scrolled = false;
        lastMoveTime = System.currentTimeMillis();
        pressActive = true;
        downX = x;
        dragX = x;
        downY = y;
        dragY = y;
        if (board != null) {
            game.columnCount = board.tileColumnAt(x);
            game.rowCount = board.tileRowAt(y);
            anchorCol = game.columnCount;
            anchorRow = game.rowCount;
            board.unitAtXY(game.columnCount, game.rowCount);
            switch (mode) {
                case 21:
                case 22:
                case 52:
                    board.setTouchOrigin(x, y);
                    return handled;
                case 51:
                case 54:
                    cameraPos.setXY(x, y);
                    board.setTouchOrigin(x, y);
                    return handled;
                default: {
                    // Touches within 40 px of a screen edge start scrolling the map that way.
                    edgeScrollX = 0;
                    edgeScrollY = 0;
                    if (isInteractive()) {
                        if (x < 40) {
                            edgeScrollX = -1;
                        } else if (x > GameController.screenWidth - 40) {
                            edgeScrollX = 1;
                        }
                        // In the placement modes the lower edge zone sits 95 px above the screen
                        // bottom, over the unit bar. Example: screen height 800 gives 665 to 705.
                        int hudOffset = isMovingState() ? -95 : 0;
                        if (y < 40) {
                            edgeScrollY = -1;
                        } else if (y > GameController.screenHeight - 40 + hudOffset && y < hudOffset + GameController.screenHeight) {
                            edgeScrollY = 1;
                        }
                    }
                    break;
                }
            }
        }
        handled = super.pressAt(x, y, false);
        return handled;
    }

    @Override
    public final boolean onPointerDragged(int x, int y) {
        boolean handled = true;

        if (super.dragAt(x, y, true)) return handled;

        anchored = true;
        // The drag position is tracked only after a press has set pressActive.
        if (pressActive) {
            dragX = x;
            dragY = y;
        }
        ScrollList activeItem = currentItem;
        if (overlayActive) activeItem = overlayItem;
        // A drag over the open list that scrolls it is consumed.
        if (activeItem != null && isOverList(x, y) && activeItem.dragBy(y)) return handled;
        if (!isMenuOpen()) {
            if (board != null) {
                game.columnCount = board.tileColumnAt(x);
                game.rowCount = board.tileRowAt(y);
                Point tile = new Point(game.columnCount, game.rowCount);
                boolean handledTile = false;
                // When false, the drag pans the map directly instead of edge-scrolling.
                boolean useAutoScroll = true;
                switch (mode) {
                    case 21:
                        useAutoScroll = blocksMapDrag();
                        break;
                    case 22:
                        useAutoScroll = false;
                        break;
                    case 25:
                        board.touchTile(game.columnCount, game.rowCount);
                        break;
                    case 28:
                        // Mode 28 reveals the cell, then falls through with mode 31 to pick the
                        // target under the finger.
                        board.revealTile(game.columnCount, game.rowCount);
                        // falls through
                    case 31:
                        if (selectedUnit != null && selectedUnit.targetXs.getSize() > 0) {
                            for (int e = 0; e < selectedUnit.targetXs.getSize(); e++) {
                                if (game.columnCount == selectedUnit.targetXs.get(e)
                                        && game.rowCount == selectedUnit.targetYs.get(e)) {
                                    selectedUnit.curIndex = e;
                                    break;
                                }
                            }
                        }
                        break;
                    case 35:
                    case 36:
                    case 37:
                    case 49: {
                        Unit selUnit = selectedUnit;
                        int tileRange;
                        if (mode == 36 || mode == 37) {
                            tileRange = 8;
                        } else if (selUnit.abilityId == 27 || selUnit.abilityId == 26 || selUnit.abilityId == 25) {
                            tileRange = 7;
                        } else if (mode == 49) {
                            tileRange = selUnit.getMaxRange();
                        } else {
                            tileRange = 6;
                        }
                        // Within range, the cell is touched and a 3x3 tile rectangle around it is
                        // set as game bounds.
                        boolean tileEnemy = TileMap.manhattan(selUnit.position, tile) <= tileRange;
                        if (tileEnemy) {
                            board.touchTile(game.columnCount, game.rowCount);
                            int rX = game.columnCount * board.frameStep - board.viewOrigin.x - board.frameStep;
                            int rY = game.rowCount * board.tileDimension - board.viewOrigin.y - board.tileDimension;
                            int rW = board.frameStep * 3;
                            int rH = board.tileDimension * 3;
                            game.setBounds(rX, rY, rW, rH);
                        }
                        board.revealTile(game.columnCount, game.rowCount);
                        handledTile = true;
                        break;
                    }
                    case 51:
                    case 54:
                        // Modes 51 and 54 edge-scroll only when the finger is over the unit bar.
                        useAutoScroll = y >= GameController.screenHeight - UnitSelector.getBottomBarHeight();
                        break;
                    case 52:
                        // Mode 52 edge-scrolls when the finger is on one of the side's region
                        // cells.
                        useAutoScroll = trySelectCell(game.columnCount, game.rowCount);
                        break;
                    case 53: {
                        // Step the cursor one tile at a time towards the touched tile.
                        int targetX = game.columnCount;
                        int targetY = game.rowCount;
                        int curX = board.camera.x;
                        int curY = board.camera.y;
                        if (curX != targetX || curY != targetY) {
                            int dx = targetX - curX;
                            int dy = targetY - curY;
                            // Each step replays a full press, tick, release, tick cycle.
                            // Horizontal steps come first. Example: dx -2 and dy 1 send value 3
                            // twice, then value 2 once.
                            for (int s = 0; s < Math.abs(dx); s++) {
                                if (dx < 0) {
                                    onKeyPressed(3); onTick(); onKeyReleased(); onTick();
                                } else {
                                    onKeyPressed(4); onTick(); onKeyReleased(); onTick();
                                }
                            }
                            for (int s = 0; s < Math.abs(dy); s++) {
                                if (dy < 0) {
                                    onKeyPressed(1); onTick(); onKeyReleased(); onTick();
                                } else {
                                    onKeyPressed(2); onTick(); onKeyReleased(); onTick();
                                }
                            }
                        }
                        break;
                    }
                    case 55:
                        // Moving to another cell in mode 55 sets fogEnabled.
                        if (game.columnCount != board.camera.x || game.rowCount != board.camera.y) {
                            fogEnabled = true;
                        }
                        board.touchTile(game.columnCount, game.rowCount);
                        break;
                    default:
                        break;
                }
                if (useAutoScroll) {
                    edgeScrollX = 0;
                    edgeScrollY = 0;
                    if (isInteractive()) {
                        if (x < 40) {
                            edgeScrollX = -1;
                        } else if (x > GameController.screenWidth - 40) {
                            edgeScrollX = 1;
                        }
                        int hudOffset = isMovingState() ? -95 : 0;
                        if (y < 40) {
                            edgeScrollY = -1;
                        } else if (y > GameController.screenHeight - 40 + hudOffset && y < hudOffset + GameController.screenHeight) {
                            edgeScrollY = 1;
                        }
                    }
                }
                // When auto-scroll is off, edgeScrollX and edgeScrollY keep their values from the last
                // press or drag. A drag that started in an edge zone therefore does not pan the
                // map.
                if (!useAutoScroll && !handledTile && edgeScrollX == 0 && edgeScrollY == 0) {
                    board.dragMap(x, y);
                }
            }
            // The base class sees the drag after the board handling.
            handled = dragAt(x, y, false);
        }
        return handled;
    }

    /**
     * Edge scrolling is allowed only in the listed modes, with a board, without an input lock or
     * overlay, not while missionType is 1 and not when hasTarget is set. In phase 3 it also needs
     * currentPlayer to equal level.currentId. level is read only in phase 3.
     */
    private boolean isInteractive() {
        boolean result = false;
        boolean interactive;
        switch (mode) {
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 28:
            case 31:
            case 32:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
                interactive = true;
                break;
            default:
                interactive = false;
                break;
        }
        boolean hasBoard = board == null ? false : interactive;
        boolean free = inputLocked || overlayActive ? false : hasBoard;
        boolean turnOk = phase == 3 && currentPlayer != level.currentId ? false : free;
        boolean allowed = missionType == 1 ? false : turnOk;
        return !hasTarget ? allowed : result;
    }

    /**
     * Whether a drag in mode 21 only edge-scrolls instead of panning the map. It always returns
     * false, so mode 21 pans as mode 22 does.
     */
    private boolean blocksMapDrag() {
        return false;
    }

	@Override
	public final boolean onPointerReleased(int px, int py)
	{
		// Resolves a release: it detects drift, dispatches the tap to the open list or the corner
		// buttons, then handles board taps by mode.
		boolean handled = true;
		if (super.releaseAt(px, py, true)) {
			return handled;
		}

		// Tap-move detection: movement past threshold means user is
		// scrolling rather than tapping
		{
			// pressX and pressY hold the press position here. Once the release drifts past
			// 20 scaled units on either axis, actionConfirmed stays set and the tap handling below
			// is skipped.
			int dx = px - this.pressX; if (dx < 0) dx = -dx;
			int dy = py - this.pressY; if (dy < 0) dy = -dy;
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
					this.removeUnit(u);
					--i; // re-check this slot (vector shifted)
				}
			}
			return handled;
		}

		// Edge scrolling stops with the release, and the screen repaints.
		this.state = 1;
		this.edgeScrollX = 0;
		this.edgeScrollY = 0;

		if (!this.actionConfirmed) {
			this.pressActive = false;

			// ── Visible UI hit tests (popup/item dispatch) ─────────
			boolean consumed = false;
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
					// Value 20 reaches handleKey(0, 11), or closes the hover first.
					this.dispatchKey(20);
					return handled;
				}
			}

			if (this.overlayActive || this.currentItem == null
					|| this.currentItem.type != 2 && this.currentItem.type != 8
					|| !this.currentItem.onRelease(px, py)) {

				// Board taps need no consumed list tap, no group order and a missionType other
				// than 1.
				if (!consumed && !this.hasTarget && this.missionType != 1) {

					// ── "Switch unit" quick-jump handler ────────
					// The corner widget cycles to the next own unit
					// that can still act; once every own unit is done,
					// the wider widget ends the turn instead.
					if (this.level != null && this.currentPlayer == this.level.currentId
							&& this.mode == 21) {
						boolean selected = false;
						if (this.units != null && this.level != null
								&& this.currentPlayer == this.level.currentId
								&& this.missionType != 1
								&& !this.isAutoTurn()) {

							// Determine if all units on this side are done
							boolean allActed = true;
							for (int j = 0; j < this.units.size(); ++j) {
								Unit u = this.units.elementAt(j);
								// allActed stays true only if every own unit is charging and no
								// own unit is disabled while not enabled.
								if (u.colorIndex == this.currentPlayer && u.disabled && !u.enabled) {
									allActed = false;
									break;
								}
								if (u.colorIndex == this.currentPlayer && !u.charging) {
									allActed = false;
									break;
								}
							}

							if (!allActed && px >= (GameController.screenWidth - 40)
									&& px <= GameController.screenWidth
									&& py >= (GameController.screenHeight - 40)
									&& py <= GameController.screenHeight) {

								// Round-robin over own units that are alive and not charging,
								// starting after the last pick and wrapping to 0. Example: 5
								// units, previousSlot 3, eligible units at 1 and 4: the first tap
								// picks 4 and stores 5, which the next tap clamps to 0, so it
								// picks 1.
								if (this.previousSlot < 0 || this.previousSlot >= this.units.size()) this.previousSlot = 0;
								for (int j = this.previousSlot; j < this.units.size(); ++j) {
									Unit u = this.units.elementAt(j);
									if (u.colorIndex != this.level.currentId) continue;
									if (u.dead || u.charging) continue;
									this.board.touchTile(u.position.x, u.position.y);
									this.game.setMusicVolume(0, this.messageId);
									this.previousSlot = j + 1;
									selected = true;
									break;
								}
								if (!selected) {
									for (int j = 0; j < this.units.size(); ++j) {
										Unit u = this.units.elementAt(j);
										if (u.colorIndex != this.level.currentId) continue;
										if (u.dead || u.charging) continue;
										this.board.touchTile(u.position.x, u.position.y);
										this.game.setMusicVolume(0, this.messageId);
										this.previousSlot = j + 1;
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
								this.hideCurrentItem();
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
						// A different row, or a different column after a drag, counts as moved.
						// Such a release is taken as a tap only when both press coordinates hold
						// the marker from an earlier tap.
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
						// Lists of type 28, 29, 30 or 45, and of types 70 to 301, close on any
						// board tap through value 19.
						if (selector2 != null) {
							switch (selector2.type) {
							case 28: case 29: case 30: case 45:
								selectorOverlay = true;
								break;
							default:
								if (selector2.type >= 70 && selector2.type <= 301) {
									selectorOverlay = true;
								}
								break;
							}
						}
						if (selectorOverlay) {
							this.onKeyPressed(19);
							return handled;
						}

						tileTap:
						if (this.board != null && this.currentItem == null) {

							// The tapped tile is stored on game, and every case below reads it
							// from there.
							this.game.columnCount = this.board.tileColumnAt(px);
							this.game.rowCount = this.board.tileRowAt(py);
							Unit unit = this.board.unitAtXY(this.game.columnCount, this.game.rowCount);

							// Re-tapping the hovered unit clears the
							// hover target.
							if (this.hoverUnit != null && unit == this.hoverUnit
									&& (this.selectedUnit == null
											|| (this.selectedUnit != null
													&& !this.selectedUnit.hasCell(unit.position.x, unit.position.y, false)))) {
								this.clearTarget();
								return handled;
							}

							if (this.phase == 3) {
								// In phase 3, taps wait while linked units move, any unit animates
								// in mode 21, or the turn is automatic.
								if (this.selectedUnit != null && this.selectedUnit.linkedThisMove != null
										&& this.selectedUnit.linkedThisMove.size() > 0) {
									return handled;
								}
								if (this.mode == 21) {
									for (int j = 0; j < this.units.size(); j++) {
										if (this.units.elementAt(j).state != 0) {
											return handled;
										}
									}
								}
								if (this.isAutoTurn()) {
									return handled;
								}
							}

							switch (this.mode) {

							case 21: {
								// Tapping an own unit on standby while every
								// own unit is on standby ends the turn.
								boolean handled2 = false;
								if (unit != null && unit.colorIndex == this.level.currentId && unit.enabled) {
									boolean allStandby = true;
									for (int j = 0; j < this.units.size(); j++) {
										Unit su = this.units.elementAt(j);
										if (su.colorIndex != this.level.currentId) continue;
										if (!su.enabled) { allStandby = false; break; }
									}
									if (allStandby) {
										this.dispatchKey(20);
										handled2 = true;
									}
								}
								if (!handled2) {
									// A second tap on an enemy under the cursor records
									// pendingMode.
									if (unit != null && unit.colorIndex != this.level.currentId
											&& this.board.camera.equalsXY(
													this.game.columnCount, this.game.rowCount)) {
										this.pendingMode = this.mode;
									} else {
										this.cameraPos.setXY(-1, -1);
										// With a unit selected, tapping its own cell sends value
										// 19 and an empty cell asks tryMove. With no unit
										// selected, a unit sends value 19, and an empty cell is
										// touched unless the finger dragged.
										if (this.selectedUnit != null && unit == null) {
											if (this.selectedUnit.position.equalsXY(
													this.game.columnCount, this.game.rowCount)) {
												this.dispatchKey(19);
											} else {
												this.selectedUnit.tryMove(this.game.columnCount, this.game.rowCount);
											}
										} else if (this.selectedUnit == null) {
											if (unit != null) this.dispatchKey(19);
											else if (!this.anchored) {
												this.board.touchTile(this.game.columnCount, this.game.rowCount);
												this.focusCell(this.game.columnCount, this.game.rowCount);
											}
										}
									}
								}
								break tileTap;
							}

							case 22:
								// Mode 22 only moves the cursor.
								this.board.touchTile(this.game.columnCount, this.game.rowCount);
								break tileTap;

							case 23:
								// Mode 23 touches the cell and confirms at once.
								this.board.touchTile(this.game.columnCount, this.game.rowCount);
								this.dispatchKey(19);
								break tileTap;

							case 24: {
								if (unit == null) {
									if (this.cameraPos.equalsXY(
											this.game.columnCount, this.game.rowCount)) {
										this.dispatchKey(19);
										break tileTap;
									}
									// Short-circuit order matters: tryMove runs only for a cell
									// that is marked or on the path, and a rejected target leaves
									// cameraPos unchanged. A first tap stores the cell in
									// cameraPos and a second tap on it confirms.
									if (!this.selectedUnit.isCellMarked(this.game.columnCount, this.game.rowCount)
											&& !this.selectedUnit.isHovered(this.game.columnCount, this.game.rowCount)
											|| !this.selectedUnit.tryMove(this.game.columnCount, this.game.rowCount)) {
										break tileTap;
									}
									this.cameraPos.setXY(this.game.columnCount, this.game.rowCount);
									break tileTap;
								}
								if (unit == this.selectedUnit) {
									this.dispatchKey(19);
									break tileTap;
								}
								if (unit.colorIndex != this.selectedUnit.colorIndex
										&& this.selectedUnit.isOnPathAt(unit.position)) {
									if (this.board.camera.equalsXY(
											this.game.columnCount, this.game.rowCount)) {
										this.dispatchKey(19);
										break tileTap;
									}
									this.cameraPos.setXY(this.game.columnCount, this.game.rowCount);
									this.selectedUnit.tryMove(this.game.columnCount, this.game.rowCount);
									this.board.touchTile(this.game.columnCount, this.game.rowCount);
									break tileTap;
								}
								if (unit.colorIndex == this.selectedUnit.colorIndex
										&& !unit.locked) {
									// Undo the selected unit's morph before
									// switching to the tapped ally.
									if (this.selectedUnit.morphed) {
										// health is saved before copyFrom and restored
										// after it, so the call cannot leave it changed.
										int savedHealth = this.selectedUnit.health;
										this.selectedUnit.choiceIndex = this.selectedUnit.kindBeforeMorph;
										this.selectedUnit.copyFrom(
												this.game.commanders.elementAt(
														this.selectedUnit.choiceIndex));
										this.selectedUnit.kind = (byte) this.selectedUnit.choiceIndex;
										this.selectedUnit.health = savedHealth;
										this.selectedUnit.kindBeforeMorph = 20;
										this.selectedUnit.morphed = false;
										if (this.selectedUnit.slowTurns > 0) {
											this.selectedUnit.moveRange =
													this.selectedUnit.moveRange * 3 / 4;
											this.selectedUnit.movePoints =
													this.selectedUnit.movePoints * 3 / 4;
										}
									}
									this.board.resetFlags();
									this.setAction(21);
									this.dispatchKey(19);
								}
								break tileTap;
							}

							case 28:
								if (this.board.camera.equalsXY(this.game.columnCount, this.game.rowCount)) {
									this.dispatchKey(19);
									break;
								}
								this.board.touchTile(this.game.columnCount, this.game.rowCount);
								break;

							case 31:
								break;

							case 35:
							case 36:
							case 37:
							case 49:
								// A second tap on the cursor cell confirms through a full press
								// cycle; a first tap moves the cursor as a drag would.
								if (this.board.camera.equalsXY(
										this.game.columnCount, this.game.rowCount)) {
									this.onKeyPressed(19);
									this.onTick();
									this.onKeyReleased();
									break tileTap;
								}
								this.onPointerDragged(px, py);
								break tileTap;

							case 39: {
								// The side of the selected unit closest to
								// the tap picks the direction.
								int originX = this.game.columnCount;
								int originY = this.game.rowCount;
								Unit sel = this.selectedUnit;
								if (sel != null) {
									int dx2 = sel.position.x - originX;
									int dy2 = sel.position.y - originY;
									// Ties go to the vertical branch, and a tap on the unit's own
									// cell gives dy2 = 0, which means key 2. Example: unit at
									// (5,5), tap at (3,4): dx2 = 2, dy2 = 1, so key 3, or 19 when
									// aimDirection is already 8.
									if (Math.abs(dx2) > Math.abs(dy2)) {
										if (dx2 > 0) {
											// user touched left of unit
											if (sel.aimDirection == 8) this.dispatchKey(19);
											else this.dispatchKey(3);
										} else {
											if (sel.aimDirection == 4) this.dispatchKey(19);
											else this.dispatchKey(4);
										}
									} else {
										if (dy2 > 0) {
											if (sel.aimDirection == 1) this.dispatchKey(19);
											else this.dispatchKey(1);
										} else {
											if (sel.aimDirection == 2) this.dispatchKey(19);
											else this.dispatchKey(2);
										}
									}
								}
								break tileTap;
							}

							case 46:
								if (this.board.camera.equalsXY(
										this.game.columnCount, this.game.rowCount)) {
									this.onKeyPressed(19);
									this.onTick();
									this.onKeyReleased();
									break tileTap;
								}
								this.board.touchTile(this.game.columnCount, this.game.rowCount);
								break tileTap;

							case 51:
							case 52:
								// Toolbar taps come first. A second tap on the cursor in map state
								// 7 places the unit. Otherwise a region cell is selected, and in
								// mode 51 discardUnit then runs on the unit at the camera.
								if (!this.handleToolbarTap(px, py)) {
									if (this.board.camera.equalsXY(
											this.game.columnCount, this.game.rowCount)
											&& this.board.mapState == 7) {
										this.onKeyPressed(19);
										this.onTick();
										this.onKeyReleased();
									} else {
										this.trySelectCell(this.game.columnCount, this.game.rowCount);
										if (this.mode == 51) {
											this.discardUnit();
										}
									}
								}
								break tileTap;

							case 54:
								// Mode 54 confirms on the cursor cell, otherwise it selects the
								// tapped region cell.
								if (!this.handleToolbarTap(px, py)) {
									if (this.board.camera.equalsXY(
											this.game.columnCount, this.game.rowCount)) {
										this.dispatchKey(19);
									} else {
										this.trySelectCell(this.game.columnCount, this.game.rowCount);
									}
								}
								break tileTap;

							case 55: {
								// Drop the moving unit on a valid target
								// cell; a unit already there is removed.
								if (this.activeUnit != unit
										&& this.isValidMoveTarget(
												this.game.columnCount, this.game.rowCount)) {

									int tx = this.game.columnCount;
									int ty = this.game.rowCount;
									if (this.isValidMoveTarget(tx, ty)) {

										Point dest = new Point(tx, ty);
										Unit occupant = this.board.unitOn(dest);
										if (occupant != this.activeUnit) {
											if (occupant == null) {
												this.board.placeUnit(this.activeUnit, tx, ty);
												this.activeUnit.moveTo(tx, ty);
												this.game.setMusicVolume(0, this.messageId);
												if (this.activeUnit.pathCopies != null) {
													this.activeUnit.clearPending();
													this.activeUnit.refresh();
													this.board.clearFlagBits(TileMap.PATH_BITS);
													this.refreshPieceMarks();
												}
											} else {
												Unit occupant2 = this.board.unitOn(dest);
												if (occupant2 != null) {
													// The occupant's path marks are cleared before it
													// leaves the board, units and the selector, so no
													// PATH_BITS flags stay behind for it.
													if (occupant2.pathCopies != null) {
														for (int p2 = 0; p2 < occupant2.pathCopies.size();
															 p2++) {
															Point pv = occupant2.pathCopies.elementAt(p2);
															this.board.clearVisible(TileMap.PATH_BITS, pv.x, pv.y);
														}
														occupant2.clearPending();
													}
													this.board.removeUnit(occupant2);
													this.game.setMusicVolume(0, this.messageId);
													this.units.removeElement(occupant2);
													this.deployBar.returnUnit(occupant2);
												} else {
													handled = false;
												}
												if (!handled) {
													this.game.setMusicVolume(0, this.messageId);
												}
												this.board.placeUnit(this.activeUnit, tx, ty);
												this.activeUnit.moveTo(tx, ty);
												if (this.activeUnit.pathCopies != null) {
													for (int p2 = 0;
														 p2 < this.activeUnit.pathCopies.size(); p2++) {
														Point pv = this.activeUnit.pathCopies.elementAt(p2);
														this.board.clearVisible(TileMap.PATH_BITS, pv.x, pv.y);
													}
													this.activeUnit.clearPending();
												}
												this.refreshPieceMarks();
											}
										}
									}
									// Whatever the drop did, the move ends and mode 51 resumes.
									this.board.focusUnit = null;
									this.activeUnit.enabled = false;
									this.activeUnit = null;
									this.setAction(51);
									this.moveInProgress = false;
									break tileTap;
								}
								// tap on the moving unit itself
								if (unit == this.activeUnit && this.allowMoveCancel) {
									this.board.focusUnit = null;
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

							// Only the cases that leave the switch with a plain break (28 and 31)
							// get here. A tap on the camera cell confirms, and a tap on a listed
							// target cell makes it the current target.
							if (this.board.camera.equalsXY(this.game.columnCount, this.game.rowCount)) {
								this.dispatchKey(19);
							} else if (this.selectedUnit != null
									&& this.selectedUnit.targetXs.getSize() > 0) {
								for (int k2 = 0; k2 < this.selectedUnit.targetXs.getSize();
									 k2++) {
									if (this.game.columnCount == this.selectedUnit.targetXs.get(k2)
											&& this.game.rowCount == this.selectedUnit.targetYs.get(k2)) {
										this.selectedUnit.curIndex = k2;
										this.board.touchTile(this.game.columnCount,
												this.game.rowCount);
										break;
									}
								}
							}
						}
						// The base class gets the release after the board handling.
						handled = super.releaseAt(px, py, false);
					} // world-coord not null
				}
			}
		}

		return handled;
	}

	// Handles a tap on the bottom unit bar; returns false when the tap
	// should go on to the map.
	private boolean handleToolbarTap(int px, int py) {
		// Taps above the bar go on to the map. On the bar, hit 0 plays the sound and passes the
		// tap on. Hit 1 with a chosen unit drops back to mode 51 and sends a confirm, which makes
		// mode 51's key 10 pick that unit. With no selectable bar, the tap is consumed.
		boolean consumed = true;
		if (this.deployBar.canSelect()) {
			if (py < GameController.screenHeight - UnitSelector.bottomBarHeight) {
				consumed = false;
			} else {
				int action = this.deployBar.hitTest(px, py);
				if (action == 0) {
					this.game.setMusicVolume(0, this.messageId);
				} else if (action == 1 && this.deployBar.getSelectedUnit() != null) {

					if (this.mode == 52) {
						this.mode = 51;
					}
					this.board.showFog();
					this.onKeyPressed(19);
					this.onTick();
					this.onKeyReleased();
					this.game.setMusicVolume(0, this.messageId);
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
		// matchedIndex acts as a found flag: 1 when the cell is one of the side's regions.
		boolean moved = false;

		this.endPoint.setXY(x, y);
		Point target = this.endPoint;
		int matchedIndex = 0;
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
			this.board.touchTile(x, y);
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
	/**
	 * True for one of the local side's region cells whose step cost for the moving unit is at most
	 * 10; false for any other cell. Example: cost 11 is refused.
	 */
	private boolean isValidMoveTarget(int x, int y) {
		for (int i = 0; i < this.level.regionCount; i++) {
			if (this.level.regionIds[i] == this.level.currentId) {
				Point candidate = this.level.regions.elementAt(i);
				if (candidate.x == x && candidate.y == y) {
					boolean ok = true;
					if (this.activeUnit != null && this.board.stepCost(this.activeUnit, null, candidate) > 10) {

						ok = false;
					}
					return ok;
				}
			}
		}

		return false;
	}
	/**
	 * Rebuilds the path marks of every unit that has path points.
	 */
	private void refreshPieceMarks() {
		for (int idx = 0; idx < this.units.size(); idx++) {
			Unit u = this.units.elementAt(idx);
			if (u.pathCopies != null && u.pathCopies.size() > 0) {
				u.buildPath();
			}
		}
	}
	private void clearTarget() {
		this.hoverUnit = null;
		this.board.clearFlagBits(TileMap.FLAG_HOVER);
	}
	/**
	 * Places the list one tile right of and one tile above the selected unit, clamped to the
	 * screen, and flips it to the unit's left when it would overflow. Example: 40 px tiles, unit x
	 * 10, view 0 give x 440; a 200 px list on a 600 px screen flips to 200.
	 */
	private void positionPopup(ScrollList item) {
		int x = 0;
		if (this.selectedUnit != null) {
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
		// The list's type is passed as onSelect's port.
		this.onSelect(item.getType(), x, y);
	}
	@Override
	protected final void finalize() throws Throwable {
		MiscUtils.logVerbose("$$$$$$$$$$$$$ GAME SCREEN $$$$$$$$$$$$$");
		super.finalize();
	}
	/**
	 * Sets the cursorPhase countdown, in milliseconds, that onTick runs down.
	 */
	final void setLevel(int level) {
		this.cursorPhase = level;
	}
	/** Modal escape/back-key handler. */
	@Override
	public final boolean onBackKey() {
		// Back closes, in order, the top popup, the overlay, or the list (unless the list handles
		// back itself). Otherwise the mode gets key 11, and if nothing consumes it an exit dialog
		// is pushed.
		this.state = 2;
		if (this.popups.size() > 0) {
			this.popPopup(this.popups.lastElement());
		} else if (this.overlayItem != null && this.overlayActive) {
			this.overlayItem = null;
			this.overlayActive = false;
		} else if (this.currentItem != null) {
			if (!this.currentItem.handleBackKey()) {
				this.currentItem = null;
				this.inputLocked = false;
			}
		} else if (!this.handleKey(0, 11)) {
			Dialog2 dlg = new Dialog2(this, "Exit Batter?",
					"Do you really want to end the Batter?", "End Batter", "Back");
			dlg.setListener(new DialogCloseListener(this));
			this.pushPopup(dlg);
		}
		return true;
	}
	@Override
	public final int getFrameDelay() {
		// Frames are 150 ms apart while a menu is open and 30 ms otherwise.
		return this.isMenuOpen() ? 150 : 30;
	}
	private boolean isInsideBoard(Point pos) {
		// True when the cell's whole tile lies inside the scene, and above the unit bar in the
		// placement modes. A null point is outside.
		if (pos == null) return false;
		Point tmp = this.pointB;
		int h = this.getSceneHeight();
		if (this.isMovingState()) h -= UnitSelector.bottomBarHeight;
		this.board.tileToScreenInto(pos, tmp);
		return tmp.x > 0
				&& tmp.x + GameController.tileSize < this.getSceneWidth()
				&& tmp.y >= 0
				&& tmp.y + GameController.tileSize < h;
	}
	public final Animation getFrame(int idx, boolean mirrored) {
		// In compact mode some frames are replaced by a neighbouring one.
		if (this.compact) {
			// Compact displays skip images 6, 11 and 7 at load, so these are mapped to 5, 10 and
			// 8, which are loaded.
			if (idx == 6)  idx = 5;
			if (idx == 11) idx = 10;
			if (idx == 7)  idx = 8;
		}

		Animation anim = null;
		if (idx < this.baseFrames.size()) {
			anim = this.baseFrames.elementAt(idx);

			// ── Mirrored copies are created on first use ────────
			if (!mirrored) {
				Animation cached = this.frameCache.elementAt(idx);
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
				// Example: a global scale of 1.5 gives about 3.43 for index 4, 2.88 for index 8
				// and 2.4 for the 1.6 group.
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

    private void loadSprites() {
        // on first entry, allocate the base frame vector and a 40-entry cache
        if (baseFrames == null) {
            baseFrames = new Vector<>();
            frameCache = new Vector<>(40);
            frameCache.setSize(40);
        }
        libs.framework.DataReader file = game.fileStore.openReader(5017);
        // first short is the number of images in the block
        short count = file.readShort();
        // Scenes under 1000 px high count as compact.
        compact = getSceneHeight() < 1000;
        int[] sizes = new int[count];
        // read the stored size of each image entry
        for (int i = 0; i < count; i++) {
            sizes[i] = file.readInt();
        }

        // start with the shared scratch buffer
        byte[] scratchBuffer = game.dataBuffer;
        for (int i = 0; i < count; i++) {
            short anchorX = file.readShort();
            short anchorY = file.readShort();
            // subtract the four bytes of the two anchor shorts so only the image body is handed to the parser
            int imageLength = sizes[i] - 4;
            if (scratchBuffer.length < imageLength) {
                // grow only when the current scratch array is not big enough for this image
                scratchBuffer = new byte[imageLength + 4096];
            }
            boolean omitted;
            // Only images 5, 6, 7, 8, 10 and 11 can be skipped; all others always load. Compact
            // displays skip 6, 7 and 11, larger ones skip 5, 8 and 10.
            if (i != 6 && i != 5 && i != 11 && i != 10 && i != 7 && i != 8) {
                omitted = false;
            } else if (this.compact) {
                omitted = i == 6 || i == 11 || i == 7;
            } else {
                omitted = i == 5 || i == 10 || i == 8;
            }
            if (!omitted) {
                file.readBytes(scratchBuffer, 0, imageLength);
                // parse this one image and wrap it with its anchor
                libs.framework.Sprite sprite = libs.framework.Sprite.decode(scratchBuffer, imageLength);
                Animation animation = new Animation(sprite, anchorX, anchorY);
                baseFrames.add(animation);
            } else {
                // skipped slots still record a null placeholder so later ids stay aligned with the file order
                file.skip(imageLength);
                baseFrames.add(null);
            }
        }
    }

    // Evaluates the battle progress: shows the result message, finishes the battle,
    // or returns the purchased units to the map and moves on.
    public final void finishDeployment() {
        // Integer division truncates: points = 45 with an offset of 120 gives 37.
        int percent = this.deployBar.points * 100 / this.level.deployPoints[this.level.currentSide];
        // && binds tighter than ||, so the message shows in missionType 2 past 30 percent, or in any mission type
        // once points equals the side's deploy points.
        if (this.missionType == 2 && percent > 30 || this.deployBar.points == this.level.deployPoints[this.level.currentSide]) {
            showMessage(this.game.getString(712));
        } else if (this.deployBar.points >= 100) {
            handleKey(5);
        } else {
            // Otherwise the deployment ends as in onSelect port 5.
            saveLayout();
            // In missionType 2 nothing more happens after saving the layout.
            if (this.missionType != 2) {
                this.board.mapState = 5;
                this.board.focusUnit = null;
                hideCurrentItem();
                for (int i = 0; i < this.deployBar.purchases.size(); i++) {
                    Unit unit = this.deployBar.purchases.elementAt(i);
                    removeUnit(unit);
                    this.playerUnits.removeElement(unit);
                    addUnit(unit.position.x, unit.position.y, -1, unit.kind, this.level.currentId, false);
                }
                this.deployBar.purchases.removeAllElements();
                updateTiles(this.level.currentId, false);
                updateHighlights(false);
                queuePhase(2);
                setAction(21);
                return;
            }
        }
    }
}
