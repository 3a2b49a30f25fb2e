package game;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import game.fx.Effect;
import libs.audio.LcgRandom;
import libs.audio.MiscUtils;
import libs.framework.FileIO;
import libs.framework.IntList;
import libs.framework.SaveWriter;
import libs.framework.Sprite;
import java.util.Vector;

/**
 * Main gameplay screen: board, units and turn handling.
 */
public final class GameScreen extends MenuScreen {
    boolean drewBackdrop;
    protected Vector<Animation> baseFrames;
    protected Vector<Animation> frameCache;
    int selectionX;
    int selectionY;
    int lastInput;
    public int elapsedTime;
    public int lastCommand;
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
    int cursorX3;
    int cursorY3;
    boolean showGrid;
    boolean showRange;
    public int backKey;
    public int selectKey;
    public boolean canCancel;
    int cursorCol;
    int cursorRow;
    int cursorFrame;
    boolean cursorVisible;
    boolean cursorMoved;
    int previousSlot;
    int cooldown;
    Effect animation;
    int tileCount;
    boolean tilesLoaded;
    private boolean menuOpen;
    private int lastTileIndex;
    private boolean inMenu;
    int messageId = 10002;
    public final int dirNone;
    public final int dirNorth;
    public final int dirEast;
    public final int dirSouth;
    public final int dirWest;
    public final int dirNorthEast;
    public final int dirSouthEast;
    public final int dirSouthWest;
    public final int dirNorthWest;
    int[] itemIds;
    public boolean[] fieldRevealed;
    Vector<Point> formationPoints;
    Point overlay;
    long lastTickTime;
    Point originPoint;
    Point endPos;
    Point startPoint;
    Point endPoint;
    int loopCounter;
    short[] labelStyle;
    public GameController game2;
    int anchorCol;
    int anchorRow;
    boolean ready;
    public Point cameraPos;
    int phase2;
    int activeCount;
    int idleTimer;
    boolean bonusShown;
    public int mode;
    int elapsedTicks;
    public Vector<Unit> playerUnits;
    short fieldSeed;
    int commandIndex;
    String savePath;
    String infoText;
    public boolean hasTarget;
    public int mode2;
    public int phase;
    public Unit hoverUnit;
    public int hoverTimer;
    boolean pendingEnd;
    boolean pendingRetreat;
    boolean suspendedFlag;
    boolean hitFlash;
    boolean actionCancelled;
    boolean blinkFlag;
    public boolean inputLocked;
    boolean needsRedraw;
    public boolean musicPlaying;
    public boolean soundEnabled;
    boolean actionDone;
    boolean autoPlay;
    int itemCount;
    int actionTimer;
    public int maxHealth;
    public TileMap board;
    public int playerIndex;
    public int levelId;
    public IntList hud;
    public Level level;
    public int levelSeed;
    Sprite fontSource;
    public int nextMode;
    public int characterType;
    public Vector<Unit> units;
    public int pendingLevelIndex;
    public Vector<Unit> captured;
    public Unit selectedUnit;
    int pathTarget;
    boolean battleStarted;
    Vector<Unit> reserveUnits;
    public Unit secondaryUnit;
    public int currentPlayer;
    public short[] moveBuffer;
    int savedIndex;
    public Animator animator;
    boolean confirmed;
    boolean paintDone;
    LcgRandom random;
    int rollCount;
    int lastRoll;

    private void handleKey2(int i) {
        // Key 20 first dismisses an open hover, but only with no overlay or menu item active and
        // cursorY3 equal to mode. The key is then consumed.
        if (i == 20 && this.hoverUnit != null && !this.overlayActive && this.currentItem == null && this.cursorY3 == this.mode) {
            resetHover();
            return;
        }
        if (!this.inputLocked && this.currentPlayer == this.level.currentId && !this.hasTarget) {
            switch (i) {
                case 16:
                    // In modes 21 and 24, key 16 toggles the hover on the unit under the camera.
                    // Picking the same unit again clears it, and captured units of another side
                    // cannot be hovered. The key is still passed on to handleKey below.
                    if ((this.mode == 21 || this.mode == 24) && this.mode2 != 1 && this.currentPlayer == this.level.currentId) {
                        Unit unit = this.board.unitOn(this.board.camera);
                        this.board.clearFlagBits(4);
                        if (unit == null || (unit.captured && unit.team != this.level.currentSide)) {
                            this.hoverUnit = null;
                            break;
                        } else if (unit != this.hoverUnit) {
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
        // While input is locked, keys 13 and 15 act as 3 and 4, so both key sets step the value
        // the same way.
        if (this.inputLocked) {
            if (i == 13) {
                i = 3;
            } else if (i == 15) {
                i = 4;
            }
            // Item 4 only reacts to keys 20 and 5 (the confirm pair used elsewhere here), which
            // close it with action 51.
            if (this.currentKey == 4 && (i == 20 || i == 5)) {
                this.board.loadMapArt();
                setAction(51);
                finishAction();
            } else if (this.currentKey == 8 && (i == 3 || i == 4)) {
                if (i == 3) {
                    // The playerId adjusted by item 8 stays within 1 to 15.
                    if (this.selectedUnit.playerId > 1) {
                        this.selectedUnit.playerId--;
                    }
                } else if (i == 4 && this.selectedUnit.playerId < 15) {
                    this.selectedUnit.playerId++;
                }
                onItemChanged(this.currentKey);
                this.currentItem.setState(2);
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

    private void advanceTurn() {
        this.animation = null;
        if (this.phase == 3) {
            if (this.hasTarget) {
                if (this.selectedUnit != null) {
                    // The planner is read from the selected unit's route before any route is
                    // cleared. The loop may null the selected unit's own route, and the local
                    // reference keeps the walk going.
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
            // This finds the highest colour index among living units. When that player's turn
            // ends, a full round is over and the result check runs. With no living units it stays
            // 0.
            byte lastTeam = 0;
            for (int i = 0; i < this.units.size(); i++) {
                Unit unit = this.units.elementAt(i);
                if (!unit.dead && unit.colorIndex > lastTeam) {
                    lastTeam = unit.colorIndex;
                }
            }
            if (this.currentPlayer == lastTeam) {
                this.characterType = pickCandidate(1);
                if (this.canCancel) {
                    if (this.mode2 == 1 && this.characterType == -1) {
                        this.characterType = pickCandidate(2);
                    }
                }
                this.canCancel = true;
            }
            this.elapsedTicks++;
            // savedIndex -1 means no countdown. Once it counts down to -1, a result is picked only
            // if none exists yet.
            if (this.savedIndex != -1) {
                this.savedIndex--;
                if (this.savedIndex == -1 && this.characterType == -1) {
                    this.characterType = pickCandidate(2);
                }
            }
            // canCancel is cleared before autoSaveTurn on every path through here.
            this.canCancel = false;
            autoSaveTurn();
        }
    }

    private void autoSaveTurn() {
        this.animation = null;
        if (this.phase == 3) {
            int previousPlayer = this.currentPlayer;
            // The modulo wraps the turn order, so with 4 player slots the player after 3 is 0. Any
            // player with no living unit is skipped further down.
            int nextPlayer = (this.currentPlayer + 1) % this.level.unitTypeCount;
            boolean nextPlayerEliminated = true;
            boolean allEliminated = true;
            // Skip players that have no living units left
            while (true) {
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
                    nextPlayer = (nextPlayer + 1) % this.level.unitTypeCount;
                    // A skipped player still uses up one step of the savedIndex countdown and one
                    // elapsed tick, just as a played turn does in advanceTurn.
                    if (this.savedIndex != -1) {
                        this.savedIndex--;
                        this.elapsedTicks++;
                        if (this.savedIndex == -1 && this.characterType == -1) {
                            this.characterType = pickCandidate(2);
                        }
                    }
                }
                if (!nextPlayerEliminated || allEliminated) {
                    break;
                }
            }
            // With no living units anywhere there is no next turn, so the same action 4 as a
            // decided result is queued.
            if (allEliminated) {
                queueAction(4);
                return;
            }
            this.currentPlayer = nextPlayer;
            // With no previous player, the other one of a two-player game is assumed: next player
            // 0 gives previous 1.
            if (previousPlayer == -1) {
                previousPlayer = 1 - nextPlayer;
            }
            this.autoPlay = false;
            this.board.mapState = 5;
            this.phase2 = 0;
            // This uses the side of the player who just moved and runs before that player's units
            // are updated below.
            this.board.markReachable(this.level.getSide(previousPlayer), this.level);
            for (int i = 0; i < this.units.size(); i++) {
                Unit unit = this.units.elementAt(i);
                // Only the outgoing player's active units get their end-of-turn update, while the
                // incoming player's per-turn counters are zeroed. Every unit is reset.
                if (unit.colorIndex == previousPlayer && !unit.inactive) {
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
            this.board.resetFlags();
            this.board.zoneA[this.currentPlayer].removeAllElements();
            this.board.zoneB[this.currentPlayer].removeAllElements();
            // The level's current id and side follow the turn only when confirmed is set.
            // Otherwise input stays tied to the earlier id.
            if (this.confirmed) {
                this.level.currentId = this.currentPlayer;
                this.level.currentSide = this.level.getSide(this.currentPlayer);
                this.canCancel = false;
            }
            // characterType -1 means no result has been picked yet, so play goes on. Any other
            // value ends play through action 4.
            if (this.characterType == -1) {
                if (this.currentPlayer == this.level.currentId) {
                    // Music is not restarted on the very first turn of the game (tick 0, player
                    // 0).
                    if (this.elapsedTicks != 0 || this.currentPlayer != 0) {
                        this.game2.setMusicVolume(0, this.messageId);
                    }
                    updateHud(28);
                } else {
                    updateHud(29);
                }
                this.mode = 20;
                applyAction();
                if ((this.mode2 != 0 && this.mode2 != 3) || this.currentPlayer != this.level.currentId) {
                    this.board.showFog();
                } else {
                    this.board.loadMapArt();
                }
                // Only modes 0 and 3 of mode2 are autosaved.
                if (this.mode2 != 0 && this.mode2 != 3) {
                    return;
                }
                // Record layout: the marker int 80, then savedIndex, current player and tick count
                // as shorts, level state, board state, unit count as a short, then each unit.
                // Anything that reads the file must follow the same order. Values beyond 16 bits
                // are truncated by the short casts.
                SaveWriter saveWriter = new SaveWriter();
                saveWriter.writeInt(80);
                saveWriter.writeShort((short) this.savedIndex);
                saveWriter.writeShort((short) this.currentPlayer);
                saveWriter.writeShort((short) this.elapsedTicks);
                this.level.saveState(saveWriter);
                this.board.writeState(saveWriter);
                saveWriter.writeShort((short) this.units.size());
                for (int i = 0; i < this.units.size(); i++) {
                    this.units.elementAt(i).writeState(saveWriter);
                }
                // The file is per level: levelId 3 gives "autosave3.sav", and each autosave
                // replaces the one before it.
                String fileName = "autosave" + this.levelId + ".sav";
                FileIO.save(saveWriter, GameController.storageDir, fileName);
                return;
            }
            queueAction(4);
        }
    }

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
        this.fieldRevealed = new boolean[100];
        this.formationPoints = new Vector<>();
        this.overlay = new Point();
        this.lastTickTime = 0L;
        this.originPoint = new Point();
        this.endPos = new Point();
        this.startPoint = new Point();
        this.endPoint = new Point();
        this.loopCounter = 0;
        this.labelStyle = new short[]{0, 1, 0, -1};
        this.game2 = gameController;
        this.anchorCol = 0;
        this.anchorRow = 0;
        this.ready = false;
        this.transitioning = false;
        this.cameraPos = new Point(0, 0);
        this.phase2 = 0;
        this.activeCount = 0;
        this.idleTimer = 0;
        this.bonusShown = false;
        this.mode = 0;
        this.elapsedTicks = 0;
        this.playerUnits = null;
        this.fieldSeed = 0;
        this.commandIndex = 0;
        this.savePath = null;
        this.infoText = null;
        this.hasTarget = false;
        this.mode2 = 0;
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
        this.musicPlaying = false;
        this.soundEnabled = false;
        this.actionDone = false;
        this.autoPlay = false;
        this.itemCount = 0;
        this.actionTimer = 0;
        this.maxHealth = 0;
        this.board = null;
        this.playerIndex = 0;
        this.levelId = 0;
        this.hud = null;
        this.level = null;
        this.levelSeed = 0;
        this.fontSource = null;
        this.nextMode = 0;
        // -1 means no result has been picked yet.
        this.characterType = -1;
        this.units = null;
        this.pendingLevelIndex = 0;
        this.captured = null;
        this.selectedUnit = null;
        this.pathTarget = 0;
        this.battleStarted = false;
        this.reserveUnits = null;
        this.secondaryUnit = null;
        this.currentPlayer = 0;
        this.moveBuffer = null;
        this.savedIndex = 0;
        this.animator = null;
        this.confirmed = false;
        this.paintDone = false;
        this.game2 = gameController;
        this.units = null;
        this.board = null;
        this.phase = -1;
        this.commandIndex = 0;
        this.savePath = "";
        this.infoText = "";
        this.musicPlaying = false;
        // The fixed seed makes the roll sequence the same for every new screen.
        this.random = new LcgRandom();
        this.random.setSeed(770613);
        this.rollCount = 0;
        this.lastRoll = 0;
    }

    private static boolean isSpecialUnit(Unit unit) {
        return unit.kind == 21 || unit.kind == 8 || unit.kind == 9 || unit.kind == 25;
    }

    @Override
    public final void update() {
        super.update();
        this.baseFrames = null;
        this.frameCache = null;
        this.drewBackdrop = false;
        MainApplication.getInstance2().setKeepScreenOn(true);
        this.game2.resources = this;
        this.playerIndex = this.game2.stateInt;
        this.levelId = this.game2.currentLevel;
        this.levelSeed = this.game2.scoreSelf;
        this.mode2 = this.game2.scoreOpp;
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
        this.phase2 = 0;
        this.game2.nextId = 100;
        this.characterType = -1;
        // -1 turns the turn countdown off until something sets it.
        this.savedIndex = -1;
        this.bonusShown = false;
        this.musicPlaying = false;
        this.hasTarget = false;
        this.lastInput = -1;
        this.pauseTimer = 0;
        this.autoPlay = false;
        this.elapsedTicks = 0;
        this.actionDone = false;
        this.hitFlash = false;
        this.actionCancelled = false;
        this.idleTimer = 0;

        // transitioning guards initMenu so the menu is built only once per release. collectGarbage
        // leaves the flag alone.
        if (!this.transitioning) {
            initMenu(5009);
            this.transitioning = true;
        }
        this.captured = new Vector<>(10);
        this.playerUnits = new Vector<>(10);
        this.hud = new IntList();
        this.nextMode = -1;
        this.lastCommand = -1;
        this.moveBuffer = null;
        this.pendingLevelIndex = -1;
        this.suspendedFlag = false;
        this.inputLocked = false;
        this.pendingEnd = false;
        this.pendingRetreat = false;

        // The first action is queued before sprites and audio are loaded.
        queueAction(0);
        loadSprites();
        this.game2.terrain.activate();
        this.game2.loadAudioTable();
        // The commander is restored only when the first buffer byte is 1 and a commander index
        // above 0 is set.
        if (this.game2.byteBuffer[0] == 1 && this.game2.commanderIndex > 0) {
            GameController.restoreCommander();
        }
        // The state becomes 1 only after loading has finished.
        this.state = 1;
        System.gc();
        MiscUtils.logVerbose("============ONFOCUS=====2======");
    }

    /**
     * This undoes update: it releases images, audio, terrain and the menu, then drops the board,
     * level, units and HUD. update must run again before the screen is used.
     */
    @Override
    public final void collectGarbage() {
        MainApplication.getInstance2().setKeepScreenOn(false);
        this.game2.clearImages();
        if (this.baseFrames != null) {
            this.baseFrames.removeAllElements();
            this.baseFrames = null;
            this.baseFrames = null;
        }
        MiscUtils.logVerbose("============ONLOSTFOCUS=====1======");
        this.game2.stopAudio();
        this.game2.clearAllImages();
        this.game2.clearBuildingImages();
        this.game2.terrain.deactivate();
        this.game2.pauseAudio();
        releaseMenu();
        this.game2.animFile = null;
        clearPendingPoints();
        this.elapsedTicks = 0;
        this.itemCount = 0;
        this.hitFlash = false;
        this.actionCancelled = false;
        this.moveBuffer = null;
        this.pathTarget = 0;
        this.suspendedFlag = false;
        this.inputLocked = false;
        this.savedIndex = 0;
        // A route is only set while a target is being planned, so it is cleared only in that case.
        if (this.hasTarget && this.selectedUnit != null) {
            this.selectedUnit.route = null;
        }
        this.phase = -1;
        this.nextMode = -1;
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
        this.animator = null;
        this.captured = null;
        this.level = null;
        this.board = null;
        this.hud = null;
        super.collectGarbage();
        System.gc();
        MiscUtils.logVerbose("============ONLOSTFOCUS=====2======");
    }
}
