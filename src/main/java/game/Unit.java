/*
 * Runs one game unit on a TileMap: it loads stats from a data stream, plans paths over reachable
 * tiles, scores attacks in 256ths of full health, moves through a state machine entered by onEvent
 * and timed by advance, picks AI moves, and draws itself. A command flows through executeCommand,
 * which sets phase and marks tiles, then performAction, which carries the phase out, then
 * endPhase, which clears the marks. Units read and change each other through the allUnits registry
 * and through the board's occupancy, cursor (board.camera) and tile flags. Many routines briefly
 * change health, attackSlot or position to simulate a move or a blow, then restore them.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import java.lang.ref.WeakReference;
import java.util.Vector;
import libs.audio.MiscUtils;
import libs.framework.DataReader;
import libs.framework.DataWriter;
import libs.framework.IntList;
import libs.framework.Painter;
import libs.framework.Sprite;

/**
 * A unit on the map: position, team, path planning, targeting,
 * battle resolution and drawing of its sprite on the {@link TileMap}.
 * Several routines write into arrays owned by the controller, so results from
 * one unit are overwritten by the next.
 */
public final class Unit {

    /* Path step directions, as stored in pathDirections. */
    public static final byte
            FLOW_U = (byte) 1,
            FLOW_D = (byte) 2,
            FLOW_L = (byte) 4,
            FLOW_R = (byte) 8;

    /**
     * Raised in the constructor and lowered in finalize, so it counts the units created and not
     * yet finalized by the garbage collector.
     */
    public static int instanceCount = 0;
    public Vector<Unit> linkedUnits;
    /**
     * Links still in flight. advance adds delta to the matching linkAges entry. When an entry
     * reaches 550, its unit takes the damage and event 8, and the entry is removed from liveLinks,
     * linkOrigins and linkAges together.
     */
    public Vector<Unit> liveLinks;
    public Vector<Point> linkOrigins;
    public Vector<Integer> linkAges;
    public boolean selected;
    /**
     * Can point at the controller's troops array that computeMoveRange sets up, so only entries
     * below reachableCount are live. null means no range has been computed since the last
     * clearPath(true).
     */
    public Point[] reachableTiles;
    public int reachableCount;
    /**
     * null for units without a formation route. canTarget, chooseAttackTile, canReachAttack,
     * decideAction and the AI phases read its spots, waypoints and groupRange only when it is set.
     */
    public FormationPlanner route;
    public short[][] actionLists;
    public boolean highlighted;
    public boolean waiting;
    public boolean actionPending;
    public boolean disabled;
    public boolean resting;
    public boolean charging;
    public boolean hidden;
    public boolean boosted;
    public boolean locked;
    public byte[] upgradeTypes;
    public int statusCount;
    public byte stepIndex;
    /**
     * One code per step. beginMove stores FLOW bit combinations, so a diagonal step carries two
     * bits (FLOW_R | FLOW_D = 10 is right and down). moveTo and buildPath store the single codes
     * 1, 2, 4 or 8. stepAlongPath reads both kinds.
     */
    public byte[] pathDirections;
    /**
     * Number of live entries in pathDirections. redrawPath, tryMove and the walk in advance stop
     * at this count.
     */
    public byte historyCount;
    /**
     * Sum of board.stepCost over the built path. tryMove and stepDestination compare it with
     * moveRange before they show the last step's direction in board.mapState.
     */
    public int pathCost;
    public Point[] attackCells;
    /**
     * Number of live entries in path. decideAction, chooseAttackTile, chooseAction and moveTo read
     * path only up to this count.
     */
    public int pathLength;
    public Vector<Point> visitedPoints;
    public boolean moveDone;
    public boolean summoned;
    /**
     * State number used by onEvent and advance. The walk runs in states 1 and 3. States 2, 13 and
     * 14 run an attack exchange. States 5, 7, 10, 11 and 15 run abilities and projectiles, and 16
     * to 24 run the other timed actions.
     */
    public int state;
    /**
     * Time spent in the current state, reset by every onEvent. Most timed states finish when
     * advance brings it to 550. A walking step ends above 400, and the first stage of state 16
     * ends at 275.
     */
    public int actionDelay;
    public Unit leader;
    public int levelValue;
    /**
     * Side number. A unit whose team differs is an enemy in the target searches and a friend for
     * the ally counts.
     */
    public byte team;
    /**
     * Unit type. Many rules test particular kinds. A morph uses copyFrom with a commander template
     * and then writes kind, which changes the type.
     */
    public byte kind;
    public boolean enabled;
    public int hops;
    /**
     * Movement budget for the flood fill and the path checks. clearPath resets it to movePoints.
     * executeCommand(1, 1) raises it to 38 for free path drawing, and slowing cuts it to three
     * quarters.
     */
    public int moveRange;
    /**
     * Per-turn movement points from the unit data. update copies baseMaxMove back on every call.
     * Ability 27 hits and slowTurns scale it by 3/4, so 8 becomes 6.
     */
    public int movePoints;
    public byte moveClass;
    public byte armourClass;
    public int attackPower;
    public int strengthClass;
    public int armorValue;
    public int speedValue;
    public byte rankLevel;
    public int drawX;
    public int drawY;
    public int spriteX;
    public int spriteY;
    public boolean visible;
    public Animation iconAnimation;
    public int MPTotal;
    int turnCounter;
    public String debugName;
    int lastX;
    int lastY;
    private int idleCounter;
    /**
     * Damage percentages, one row per attack type (type id minus one) and one column per armour
     * class or tile armour column. loadAttackTypes fills it, and shareAttackTypes takes another
     * unit's table.
     */
    private short[][] damageTable;
    private byte[] saveBuffer;
    private byte[] loadBuffer;
    private byte[] effectBuffer;
    private byte[] statusBuffer;
    private boolean isTemplate;
    /**
     * Set once enterAura has run. update clears it for an ability-28 unit with no triggering enemy
     * within four tiles. engage and computeAttackScore count fortified ability-28 allies as
     * support.
     */
    private boolean fortified;
    /**
     * True while planMoves simulates and in states 3 and 4. engage then lets the target strike
     * first even when it cannot reach, and canReachAttack treats cells held by allies as free.
     */
    private boolean friendlyBlock;
    public int attackBonus;
    public int defenseBonus;
    public int moveBonus;
    public int rangeBonus;
    public int healAmount;
    public int slowTurns;
    public int poisonTimer;
    public int shieldTimer;
    public int slowTimer;
    public int stunTimer;
    public int boostTimer;
    public int regenTimer;
    public boolean canRetreat;
    public Unit lastEnemy;
    public byte tier;
    public int killCount;
    public boolean boss;
    public int bonusTurns;
    public Animation idleAnimation;
    public Animation walkAnimation;
    public Animation attackAnimation;
    public Animation hitAnimation;
    public WeakReference<Animation> effectRef;
    /**
     * engage sets it on a target that will strike first and clears it otherwise. advance ends a
     * kind-5 unit's state-14 exchange while it is set.
     */
    private boolean guarding;
    private Vector<Point> storedPoints;
    private Vector<Integer> storedValues;
    private boolean initialized;
    boolean pendingUpdate;
    public byte moveType;
    public int unitIndex;
    public int count;
    public int curIndex;
    public boolean isPlanning;
    public int visionRange;
    public Unit prevUnit;
    public Unit target;
    /**
     * Offsets to the cells above, below, left and right of a cell. performAction uses them to find
     * a free cell next to an attack target.
     */
    int[][] blockGrid = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
    public final int typeLimit = 29;
    public final short modeNone = 0;
    public final short modeMove = 1;
    public final short modeAttack = 2;
    public final short modeWait = 3;
    public final short modeDone = 4;
    public final short maskAll = 5968;
    public final short maskHigh = 1280;
    public final short maskMid = 384;
    public final short maskLow = 128;
    /**
     * Best tile found by evaluateArea and by chooseAction's enemy scan. chooseAction moves the
     * cursor here once it commits to the action.
     */
    public Point lastPos = new Point();
    /**
     * Shared scratch Point. firstTarget returns it, and beginMove, drawHighlights,
     * markAdjacentEnemies and performAction overwrite it, so a caller has to copy a returned point
     * before calling them.
     */
    Point neighborScratch = new Point();
    Point targetPoint = new Point();
    /**
     * Cell where the current path starts. redrawPath walks pathDirections from here, mode-1 moveTo
     * builds from here, and decideAction searches paths from it.
     */
    public Point startPoint = new Point();
    /**
     * Cell where the current path ends. The walk in advance stops when position reaches it.
     * Stepping next to a captured enemy moves it to the current cell.
     */
    public Point destination = new Point();
    /**
     * Cell of the step in progress. stepAlongPath sets it from position and the step's code, and
     * computeMoveVector slides the sprite toward it.
     */
    public Point nextStep = new Point();
    /**
     * Cell recorded when the unit becomes captured. distanceTo and chooseAttackTile measure a
     * captured unit from here instead of from its position.
     */
    public Point stancePos = new Point();
    /**
     * Draw values that ability 26's hops have already used. randomizeDirection draws until it
     * finds a value that is not listed here. prepareArea and performAction clear the list for a
     * new cast.
     */
    public Vector usedDirections = new Vector(5, 2);
    /**
     * Attack type ids for slots 0 and 1, read through attackTypeAt with attackSlot as the index. A
     * type id indexes damageTable and the range and flag arrays at id minus one.
     */
    public byte[] attackTypes = new byte[2];
    /**
     * Two ability ids the unit has whatever its attack types are. listsAbility checks both entries
     * before it looks at the attack flags.
     */
    public byte[] innateAbilities = new byte[2];
    public Point position = new Point();
    /**
     * Output of chooseAttackTile and of the AI choosers: the cell the unit should stand on for the
     * chosen action.
     */
    public Point bestTile = new Point();
    public Point spawnPos = new Point();
    private Point scratchPoint = new Point();
    private Point workPoint = new Point();
    private Point probePoint = new Point();

	/**
	 * Order is left, right, up, down, paired with dirDeltaY by index.
	 */
	private final byte[] dirDeltaX = {-1, 1, 0, 0};

	private final byte[] dirDeltaY = {0, 0, -1, 1};

	private StringBuffer nameBuffer = new StringBuffer(32);

    public boolean bonusApplied = false;
    Point effectPos = new Point();

	/**
	 * Seven offsets paired with offsetY: none, down, up, right, left, then the diagonals (1,1) and
	 * (-1,-1).
	 */
	private final byte[] offsetX = {0, 0, 0, 1, -1, 1, -1};

	private final byte[] offsetY = {0, 1, -1, 0, 0, 1, -1};

    public byte[] statBytes = new byte[6];
    /**
     * clearAttackFlag resets it to true together with attackDelay, and clearAllAttackFlags does
     * this for every registered unit.
     */
    private boolean attackFlag = true;
    private byte attackDelay = 0;
    public byte lastDirection = -1;
    public Vector doneCommands = new Vector(5, 2);
    public int kills;
    public boolean ready;
    public int phase;
    /**
     * Index 0 or 1 into attackTypes, and the slot that getMinRange, getMaxRange and rateAttack
     * read. canReach puts it back after testing the other slot. selectMeleeSlot, chooseAttackTile,
     * canReachAttack and parts of decideAction leave it changed.
     */
    public int attackSlot;
    /**
     * Registry given to the constructor. Every scan for allies, enemies, flankers and area victims
     * walks it, and the loops skip this unit by reference where that matters.
     */
    private Vector<Unit> allUnits;
    public int unitId;
    public String name;
    /**
     * Health on a scale of 0 to 256, where 256 is full. percentOf turns it into the shown
     * percentage, and rateAttack scales every blow by the attacker's health over 256.
     */
    public int health;
    public int lastHealth;
    private GameController game;
    public TileMap board;
    public Level army;
    /**
     * Weak link to the screen that receives value changes, cast to GameScreen by getOwner. Every
     * onValueChanged call goes through get(), so the screen must still be reachable while the unit
     * acts.
     */
    private WeakReference<OptionListener> gameRef;
    public int pendingPoints;
    /**
     * targetXs holds the x and targetYs the y of the same entry, so index i in both names one
     * cell.
     */
    public IntList targetXs;
    public IntList targetYs;
    /**
     * Set from the unitType constructor argument. It indexes the sprite tables, the buildings
     * fonts and the zone lists, and is compared with the screen's currentPlayer.
     */
    public byte colorIndex;
    public boolean dead;
    /**
     * Set through setEngaged. distanceTo measures a captured unit from stancePos, most target
     * searches skip it, and it halts an enemy's walk that steps next to it.
     */
    public boolean captured;
    public boolean hasMoved;
    public boolean morphed;
    /**
     * Candidate targets. insertSorted keeps this list parallel to sortedKeys, targetXs and
     * targetYs.
     */
    public Vector<Unit> pendingUnits;
    /**
     * Scores of the candidates in pendingUnits, kept in descending order.
     */
    public IntList sortedKeys;
    public Vector actions;
    /**
     * Facing flag. onEvent sets it to true when the target or cursor lies to the right. getSprite,
     * getAnimation and getFrameIndex use it to pick the image and the frame order.
     */
    public boolean mirrored;
	public int baseMaxMove;
	public byte baseMoveClass;
	public int cost;
	/**
	 * Unit value that load derives from cost as (cost - 50) * 50 / 450 + 50, so cost 50 gives 50
	 * and cost 500 gives 100. It weights the results of scoreAttack, scoreArea and the AI
	 * choosers.
	 */
	public int power;
	public int evolvesTo;
	public int evolveLevel;
	public boolean hasWeapon;
	public Animation castSprite;
	public int abilityId;
	/**
	 * Slot that gave bestScore in chooseAttackTile.
	 */
	public byte bestSlot;
	/**
	 * Highest scoreAttack value that chooseAttackTile found. pickTarget uses it as the sort key.
	 */
	public int bestScore;
	public Animation effectSprite;
	/**
	 * Projectile or cast sprite chosen by onEvent and prepareArea. drawProjectile draws it and
	 * turns it along the flight.
	 */
	public Animation currentSprite;
	public Animation attackSprite;
	public Animation hitSprite;
	/**
	 * Weak link to the sprite for states 9, 16 and 18 to 23. draw reads it with get() on each
	 * frame.
	 */
	public WeakReference<Animation> imageRef;
	/**
	 * Cell offsets from the cursor that the current ability hits, parallel to areaWeights, which
	 * hold each cell's damage percentage. prepareArea and setDirections fill both lists, and
	 * endPhase sets both to null for phase 10.
	 */
	private Vector<Point> areaOffsets;
	private Vector<Integer> areaWeights;
	public boolean marked;
	/**
	 * Sort key of the previous pick, or -1 when nothing carries over. pickTarget re-inserts
	 * prevUnit under this key when the key is above 0.
	 */
	public int targetIndex;
	public boolean usingAbility;

  // Linked units, with the position and the elapsed time of each link
  public Vector<Unit> linkedThisMove;
  /**
   * Flips on each step of a kind-14 walk. A new link is sought only when it flips to true, so on
   * every other step.
   */
  public boolean linkToggle;
  public boolean reactive;
  public boolean alive;
  public boolean movedAfterAct;
  public boolean attacked;
  public boolean canCharge;
  public int choiceIndex;
  /**
   * Percent shown by drawEffect. The damage helpers set it to the drop in percentOf(health), and
   * the heal in state 18 sets it to 1 or 0.
   */
  public int changePercent;

  private int       attackTypeCount;

  /**
   * Kind the unit had before its last morph in state 20. chooseAction and pickTarget skip enemies
   * whose value is above 0.
   */
  public int kindBeforeMorph;
  /**
   * Positive while stunned; state 21 sets it to 1. The area damage in advance, scoreArea,
   * canAttackUnit and the AI choosers skip units with a positive value.
   */
  public int stunned;
  public boolean alerted;
  /**
   * Lowered by delta in each advance while it is positive.
   */
  public int delayCountdown;
  private boolean already;
  public byte type;
  public int index;
  /**
   * Direction code for directional abilities. setDirections, the area hop in advance and draw
   * treat 1 as up and 2 as down, 4 as one step in +x and 8 as one step in -x, which is the reverse
   * of the path codes. advance and draw also accept the diagonal codes 5, 6, 9 and 10.
   */
  public int aimDirection;
  public int timer;
  public boolean canMove;
  public Point position2;
  public Sprite sprite;
    public Vector<Point> pathCopies;
    /**
     * Path mode from executeCommand(1, arg). Mode 1 builds a free path in pathCopies with
     * moveRange 38, and mode 0 walks within the computed reachable tiles.
     */
    public int mode;
    int walkFrame;
    /**
     * Per-type ranges and flag bytes, indexed by type id minus one. getMaxRange, getMinRange and
     * attackHasFlag read them, and shareAttackTypes shares them between units.
     */
    private byte[] maxRanges;
    private byte[] minRanges;
    private byte[] weaponTypes;
    private byte[] weaponSubTypes;
    public byte level;
    public int score;
    public int tag;
    public boolean paused;
    /**
     * Scratch Points shared by computeMoveRange, evaluateArea and draw. Their contents mean
     * something only inside the current call.
     */
    private Point tempPoint = new Point();
    private Point checkPoint = new Point();
    Point lastPosition = new Point();
	public Vector<Integer> markedIds;
	boolean animating;
	Point scratchPos = new Point();
	Point screenPos = new Point();
	/**
	 * canPerform(16) requires bonusDamage to be above 0.
	 */
	public int bonusDamage, controlMode;
	public Point aimPoint;
   public boolean dirty;
   /**
    * Ability bit caches built by hasUnitAbility. Bit n of maskA answers ability n for slot 0, and
    * maskB does the same for slot 1.
    */
   int maskA;
   int maskB;
   public boolean charged;
   boolean goLeft;
   public boolean blinking;
   /**
    * Written only through setStatus: 2 while captured, 0 otherwise.
    */
   public int status;
	public boolean active;
	public boolean hasAttacked;
	public int formationSlot;
	public int number;
    public Vector<Unit> followers;
    public boolean resolved;
    public boolean hasActed;
    /**
     * Cells of the last path search, read right after board.findPath or findPathWith returns true.
     * Only the first pathLength entries are used.
     */
    public Point[] path;
    public int restTimer;
    public int savedMorale;
    public int groupIndex;
    public boolean veteran;
    public byte actionCode;
    /**
     * Running best score for the AI. chooseAction seeds it before evaluateArea and the enemy scans
     * compare their results against it.
     */
    public int evalScore;
    public int actionCount;
    // Set and read by the battle screen and the menu only.
    // stage (1 or 2) and playerId (1 to 15) are the order chosen for a bought unit's path in the
    // setup, and are saved with it.
    public int stage;
    public int playerId;
    public Unit linkedUnit;
    public int pendingTimer;
    public int movesLeft;
    public int silenced;
    public boolean recruited;
    public boolean frozen;
    public boolean needsAction;
    public boolean actionTaken;
    public int selectionState;
    public boolean unavailable;

    /**
     * A null tiles, resources or receiver leaves board, army or gameRef unset. The receiver is
     * held through a WeakReference, so this unit does not keep it alive.
     */
    public Unit(GameController controller, TileMap tiles, Level resources, int unitType, OptionListener receiver, int unitId, Vector registry) {
        instanceCount++;
        kills = 0;
        ready = false;
        phase = 0;
        attackSlot = 0;

        /* Store required properties. */
        this.allUnits = registry;
        this.unitId = unitId;
        name = null;
        // Health starts at 256, which is full on the 0 to 256 scale.
        health = 256;
        lastHealth = 256;

        game = controller;
        if (tiles != null) {
            board = tiles;
        }
        if (resources != null) {
            army = resources;
        }
        if (receiver != null) {
            gameRef = new WeakReference<>(receiver);
        }

        /* Initialize attributes with basic values. */
        pendingPoints = 0;
        position = new Point();
        // Starting cell (5, 6). The constructor does not put the unit on the board.
        position.x = 5;
        position.y = 6;
        targetXs = new IntList((byte) 0);
        targetYs = new IntList((byte) 0);
        this.colorIndex = (byte) unitType;
        dead = false;
        captured = false;
        hasMoved = false;
        morphed = false;
        pendingUnits = new Vector<>(12, 5);
        sortedKeys = new IntList();
        highlighted = false;
        actions = new Vector(12, 5);
        mirrored = true;

        // reset runs after the fields above are set. It uses actions and board, puts the unit in
        // state 0 through onEvent(0), and with a null board it skips every tile redraw.
        reset();
    }

    private void redrawPath() {

        /* Ensure tile was created. */
        if (board == null) {
            return;
        }

        /* Walk the stored path from its start, clearing each cell. */
        Point tmpPos = new Point(startPoint);
        // A path of historyCount steps visits historyCount + 1 cells, so the end cell is cleared after
        // the loop. For example, historyCount 2 clears the start, middle and end cells. tmpPos is a
        // separate Point, so startPoint is left as it was. When pathDirections is null, only the start
        // cell is cleared.
        for (int k = 0; k < historyCount && pathDirections != null; k++) {
            board.clearVisible(TileMap.PATH_BITS, tmpPos.x, tmpPos.y);
            applyFlow(tmpPos, pathDirections[k]);
        }

        /* Finally the cell where the path ends. */
        board.clearVisible(TileMap.PATH_BITS, tmpPos.x, tmpPos.y);
    }

    /**
     * Moves the given cell to an adjacent walkable cell, preferring a
     * marked one, else the one with the lowest damage rate.
     */
    public final void chooseStep(Point cell, boolean useDefense) {
        // Cells of tile type 16, and cells with a positive marker, are left as they are.
        if (board.tileTypeAt(cell) != 16 && board.markerAt(cell) <= 0) {
            // Local offsets in the order left, up, down, right. They hide the offsetX and offsetY
            // fields of the same names.
            int[] offsetX = new int[4];
            offsetX[0] = -1;
            offsetX[3] = 1;
            int[] offsetY = new int[4];
            offsetY[1] = -1;
            offsetY[2] = 1;
            Point neighbor = new Point();
            // bestRate starts at the current cell's damage rate. When useDefense is set and this
            // unit has ability 5, it drops by 10 for each adjacent ally that also has ability 5. A
            // neighbour has to beat this value to be chosen.
            int bestRate = board.damageRateAt(cell);
            if (useDefense && hasUnitAbility(5)) {
                for (int i = 0; i < allUnits.size(); i++) {
                    Unit ally = allUnits.elementAt(i);
                    if (this != ally && ally.team == team && TileMap.manhattan(cell, ally.position) == 1 && ally.hasUnitAbility(5)) {
                        bestRate -= 10;
                    }
                }
            }
            Point best = new Point(cell);
            int dir = 0;
            // A reachable neighbour with a positive marker is taken at once. Otherwise, with
            // useDefense, a neighbour replaces best only when its adjusted rate is strictly lower.
            // Without useDefense the cell stays unless a marked neighbour exists. Example: rate 80
            // at the cell and 70 and 60 at two reachable neighbours picks the 60 cell.
            while (dir < 4) {
                neighbor.setXY(cell.x + offsetX[dir], cell.y + offsetY[dir]);
                int rate;
                if (isReachableTile(neighbor)) {
                    if (board.markerAt(neighbor) > 0) {
                        cell.copyFrom(neighbor);
                        return;
                    }
                    if (useDefense) {
                        rate = board.damageRateAt(neighbor);
                        if (hasUnitAbility(5)) {
                            for (int k = 0; k < allUnits.size(); k++) {
                                Unit ally = allUnits.elementAt(k);
                                if (this != ally && ally.team == team && TileMap.manhattan(neighbor, ally.position) == 1 && ally.hasUnitAbility(5)) {
                                    rate -= 10;
                                }
                            }
                        }
                        if (rate < bestRate) {
                            best.copyFrom(neighbor);
                        } else {
                            rate = bestRate;
                        }
                    } else {
                        rate = bestRate;
                    }
                } else {
                    rate = bestRate;
                }
                dir++;
                // rate holds either the new lower value or the old best, so bestRate can only fall
                // during the loop.
                bestRate = rate;
            }
            cell.copyFrom(best);
        }
    }

    private int scoreTile(Point cell) {
        // Returns a percentage. scoreAttack gives 100 minus it to the centre of a blast and an
        // eighth of it to each neighbour, and performAction passes it to jitterCursor as the
        // chance to nudge the cursor.
        int score = 25;
        int rate = board.damageRateAt(cell);
        Unit occupant = board.unitOn(cell);
        // Slot-0 attack with flag 29: a tile with damage rate 80 or less scores 15. Otherwise an
        // occupant of move class 0 gives 100, and class 3 or kind 21 gives 65. An empty tile, or
        // any other class except 4, gives 45, and a class-4 occupant keeps 25.
        if (attackHasFlag(attackTypeAt(0), 29)) {
            if (rate <= 80) {
                score = 15;
            } else if (occupant != null && occupant.moveClass == 0) {
                score = 100;
            } else if (occupant != null && (occupant.moveClass == 3 || occupant.kind == 21)) {
                score = 65;
            } else if (occupant == null || occupant.moveClass != 4) {
                score = 45;
            }
        } else {
            // Without flag 29, only kind 25 or a slot-0 attack with flag 26 scores at all. The
            // tiers are then 10, 100, 50, 20 for class 4, and 35 for the rest. Example: rate 90
            // with an empty tile gives 35.
            score = kind != 25 && !attackHasFlag(attackTypeAt(0), 26) ? 0
                    : rate <= 80 ? 10
                    : occupant != null && occupant.moveClass == 0 ? 100
                    : occupant != null && (occupant.moveClass == 3 || occupant.kind == 21) ? 50 : occupant != null && occupant.moveClass == 4 ? 20 : 35;
        }
        return score;
    }

    /** Replaces the given point by the nearest reachable cell. */
    private void snapToReachable(Point point) {
        // Starts from the unit's own cell, so the point becomes position when no reachable tile is
        // nearer. computeMoveRange runs when no range exists, and it also marks the tiles on the
        // board when the unit is not disabled.
        Point best = new Point();
        best.copyFrom(this.position);
        int bestDistance = TileMap.manhattan(point, this.position);
        if (reachableTiles == null) {
            computeMoveRange();
        }
        int i = 0;
        while (i < reachableCount) {
            Point cell = reachableTiles[i];
            int distance = TileMap.manhattan(point, cell);
            // Only a strictly smaller distance wins, so the first of equally near tiles is kept.
            // Example: for the point (5,5) with position (2,2) at distance 6, the reachable tile
            // (4,4) at distance 2 is taken.
            if (distance < bestDistance) {
                best.copyFrom(cell);
            } else {
                distance = bestDistance;
            }
            i++;
            bestDistance = distance;
        }
        point.copyFrom(best);
    }

    private boolean canTarget(Unit enemy) {
        // Any enemy counts unless the unit is disabled on a route. Even then the limit is lifted
        // when the unit is charging and the enemy is adjacent. Otherwise the enemy must lie within
        // 8 tiles of the route's homeSpot in mode 2, or of its targetSpot in other modes.
        boolean inReach = true;

        /* While engaged, only targets near the engagement point count. */
        if (route != null && disabled && (!charging || TileMap.manhattan(position, enemy.position) != 1)) {
            if (route.mode == 2) {
                if (TileMap.manhattan(route.homeSpot, enemy.position) > 8) {
                    inReach = false;
                }
            } else if (TileMap.manhattan(route.targetSpot, enemy.position) > 8) {
                inReach = false;
            }
        }

        return inReach;
    }

    /**
     * Applies one flow step to the location supplied, as if it were a
     * position cursor with the input movement.
     */
    private static void applyFlow(Point point, byte flow) {
        // A diagonal step, as beginMove stores it, carries two bits and moves on both axes.
        if ((flow & FLOW_U) != 0) {
            --point.y;
        }
        if ((flow & FLOW_D) != 0) {
            ++point.y;
        }
        if ((flow & FLOW_L) != 0) {
            --point.x;
        }
        if ((flow & FLOW_R) != 0) {
            ++point.x;
        }
    }

    /**
     * Estimates how much damage this unit deals to the defender with
     * the given attack type (current weapon if negative). Never
     * negative.
     **/
    private int rateAttack(Unit defender, int value) {
        int score = 0;
        int current = attackTypeAt(attackSlot);
        // A negative value selects the current weapon's step, and 0 yields no damage. Values are
        // 1-based rows of damageTable, so value 1 reads row 0.
        if (value < 0) {
            value = current;
        }

        int result;
        if (value > 0) {
            // Defenders of move class 0 take nothing from attack types 23 and 21.
            if (defender.moveClass == 0 && (value == 23 || value == 21)) {
                return score;
            }

            /* Base value from the table. */
            int base = damageTable[value - 1][defender.armourClass];
            // Attacks with flag 9 or 13, or type 25, double the base against a defender that has
            // ability 10.
            if ((attackHasFlag(value, 9) || attackHasFlag(value, 13) || value == 25) && defender.hasUnitAbility(10)) {
                base <<= 1;
            }
            // A simulated charge from planMoves adds 30 while isPlanning is set. Ability 27 adds
            // another 30 against a defender in state 3 or 4 while actionPending is set.
            if (isPlanning) {
                base += 30;
            }
            if (hasUnitAbility(27) && actionPending && (defender.state == 3 || defender.state == 4)) {
                base += 30;
            }

            /* Adjacent allies of the defender sharing effect 5 lower the damage. */
            int count;
            if (defender.hasUnitAbility(5) && value != 23 && value != 21) {
                count = 0;
                for (int k = 0; k < allUnits.size(); k++) {
                    Unit neighbor = allUnits.elementAt(k);
                    if (neighbor != defender && this != neighbor && neighbor.team == defender.team && defender.distanceTo(neighbor) == 1 && neighbor.hasUnitAbility(5)) {
                        count -= 10;
                    }
                }
            } else {
                count = 0;
            }

            // Example: base 60 gives (60 << 8) / 100 = 153, about 60% of 256.
            int factor = (base << 8) / 100;
            int rate = board.damageRateAt(defender.position) + count;
            // Types 23 and 21 on a tile rated 80 or less move the rate halfway toward 100. A raw
            // rate of 60 with no ally reduction becomes 60 + 20 = 80 before scaling.
            int rateFactor = (((value == 23 || value == 21) && board.damageRateAt(defender.position) <= 80 ? rate + (100 - board.damageRateAt(defender.position)) / 2 : rate) << 8) / 100;
            // target points at the defender only while computeAttackScore runs; the previous target is
            // restored on the next line.
            Unit swap = target;
            target = defender;
            // Damage math runs in 256ths. Base and terrain rate become percentages of 256, then
            // health and computeAttackScore scale the result, both over 256. Example: base 50, rate
            // 100, health 256 and computeAttackScore 256 give factor 128, rateFactor 256 and result 128,
            // which is half of a full 256 health.
            result = (rateFactor * factor >> 8) * (health * computeAttackScore() >> 8) >> 8;
            target = swap;
        } else {
            result = 0;
        }

        // When board.nearAllyZone(defender) is true and the attacker is not adjacent, the result
        // is halved by 5 / 10, so 128 becomes 64.
        if (board.nearAllyZone(defender) && distanceTo(defender) > 1) {
            result = result * 5 / 10;
        }

        /* Guard against negative results. */
        if (result >= 0) {
            score = result;
        }

        return score;
    }

    private void drawTile(int flow, int boardX, int boardY) {
        board.markVisible(flow, boardX, boardY);
    }

    private boolean engage(Unit t) {
        boolean acted = false;

        // A hidden unit does nothing and returns false. Otherwise the target is the given unit, or
        // the unit under the cursor as nextUnit finds it.
        if (!hidden) {
            actionPending = false;
            if (t != null) {
                target = t;
            } else {
                target = nextUnit();
            }

            if (target != null) {
                // A target with ability 14 can make this unit slip away, unless this unit has
                // ability 4 or 14 itself.
                if (target.hasUnitAbility(14) && !hasUnitAbility(4) && !hasUnitAbility(14)) {

                    /* Chance to slip away from the target. */
                    int chance = (game.random.next() % 1000 << 8) / 1000;
                    int standTime;
                    // Base standTime per strengthClass; class 2 and any unlisted class use 65.
                    switch (strengthClass) {
                        case 0:
                            standTime = 35;
                            break;
                        case 1:
                            standTime = 50;
                            break;
                        case 3:
                            standTime = 85;
                            break;
                        case 4:
                            standTime = 100;
                            break;
                        case 5:
                            standTime = 125;
                            break;
                        default:
                            standTime = 65;
                            break;
                    }
                    boolean enemyInRadius = false;
                    boolean allyInRadius = false;
                    for (int j = 0; j < allUnits.size(); j++) {
                        Unit a = allUnits.elementAt(j);
                        if (a.team == team) {
                            if (a != this && a.hasUnitAbility(11) && distanceTo(a) <= 4) {
                                allyInRadius = true;
                            }
                            if (a.hasUnitAbility(28) && a.fortified && distanceTo(a) <= 4) {
                                allyInRadius = true;
                            }
                        }
                        if (a.team != team && a.hasUnitAbility(28) && distanceTo(a) <= 4) {
                            enemyInRadius = true;
                        }
                    }
                    // Allies within 4 tiles that have ability 11, or fortified allies with ability
                    // 28, add 15. Any ability-28 enemy within 4 tiles takes 15 away.
                    if (allyInRadius) {
                        standTime += 15;
                    }
                    if (enemyInRadius) {
                        standTime -= 15;
                    }

                    // The threshold is standTime percent in 256ths, plus 15 more when this team
                    // leads. Example: strengthClass 0 with no modifiers gives 35 * 256 / 100 = 89,
                    // so rolls of 90 to 255 slip.
                    if (chance > ((army.leadingSide == team ? standTime + 15 : standTime) << 8) / 100) {

                        /* Only when no other unit shares this cell. */
                        boolean occupied = false;
                        for (int k = 0; k < allUnits.size(); k++) {
                            Unit other = allUnits.elementAt(k);
                            occupied = other != this && other.position.x == position.x && other.position.y == position.y ? true : occupied;
                        }

                        // Slipping sets hidden and runs update. Event 12 makes the target record
                        // this unit, put it in state 9 and go back to state 0. The method then
                        // returns false.
                        if (!occupied) {
                            boolean wasPredicting = state == 3;
                            hidden = true;
                            update();
                            target.onEvent(12, this);
                            if (wasPredicting) {
                                gameRef.get().onValueChanged(5004, 19, null);
                            }
                            return acted;
                        }
                    }
                }

                // The target strikes first when it is not kind 25, can reach this unit (or
                // friendlyBlock is set), and either isBetterTarget is false for it or only this
                // unit has ability 2. The target then runs state 2 against this unit while this
                // unit waits in state 0.
                if (target.kind != 25 && (target.canReach(position) || friendlyBlock) && (!isBetterTarget(target) || hasUnitAbility(2) && !target.hasUnitAbility(2))) {
                    canRetreat = true;
                    target.selectMeleeSlot();
                    target.guarding = true;
                    target.onEvent(2, this);
                    onEvent(0, null);
                } else {
                    // Flag 13 also hits the four cells orthogonal to the target with a full
                    // dealDamage before the main blow, and each unit there gets event 8.
                    if (attackHasFlag(attackTypeAt(attackSlot), 13)) {

                        /* Damage units in cross position. */
                        Point tmp = new Point(target.position);
                        tmp.copyFrom(target.position);
                        tmp.setXY(tmp.x, tmp.y - 1);
                        Unit above = board.unitOn(tmp);
                        if (above != null) {
                            dealDamage(above, false);
                            above.onEvent(8, this);
                        }

                        tmp.copyFrom(target.position);
                        tmp.setXY(tmp.x, tmp.y + 1);
                        Unit below = board.unitOn(tmp);
                        if (below != null) {
                            dealDamage(below, false);
                            below.onEvent(8, this);
                        }

                        tmp.copyFrom(target.position);
                        tmp.setXY(tmp.x + 1, tmp.y);
                        Unit right = board.unitOn(tmp);
                        if (right != null) {
                            dealDamage(right, false);
                            right.onEvent(8, this);
                        }

                        tmp.copyFrom(target.position);
                        tmp.setXY(tmp.x - 1, tmp.y);
                        Unit left = board.unitOn(tmp);
                        if (left != null) {
                            dealDamage(left, false);
                            left.onEvent(8, this);
                        }
                    }

                    target.guarding = false;
                    // This unit enters state 2 against the target, and advance applies the damage
                    // when the timer reaches 550.
                    onEvent(2, target);
                }

                acted = true;
            }
        }
        return acted;
    }

    public final void clearHighlights() {
        // Clears FLAG_TARGET at every listed cell and empties both coordinate lists. Unlike
        // clearTargetLists, it leaves sortedKeys and pendingUnits as they are.
        Point coord = new Point();
        for (int p = 0; p < targetXs.getSize(); p++) {
            int x = targetXs.get(p);
            int y = targetYs.get(p);
            coord.x = x;
            coord.y = y;
            board.clearVisible(TileMap.FLAG_TARGET, coord.x, coord.y);
        }

        /* Reset context. */
        targetXs.clear();
        targetYs.clear();
    }

    private void drawUnit(Painter painter, Point tile, Animation renderer) {
        // Action 20 has neither bit 0x20 nor bit 1 set, so the sprite is drawn at the cell origin
        // without offsets.
        drawUnitFrame(painter, tile, renderer, 20);
    }

    private void drawUnitFrame(Painter painter, Point tile, Animation renderer, int action) {
        int timer = actionDelay;

        // Nothing is drawn once actionDelay reaches 550, where the frame would be one past the last.
        if (renderer != null && actionDelay < 550) {

            /* Find the origin of current unit cell. */
            Point point = new Point();
            board.tileToScreenInto(tile, point);

            painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);

            /* Bit 0x20 aligns the sprite to the cell bottom, bit 1 centers it horizontally. */
            int oy;
            // Callers pass 20, which gives no offsets, or 33 (0x20 | 1), which gives both the
            // bottom and the centring offset.
            if ((action & 0x20) == 32) {
                oy = GameController.tileSize - (int) renderer.getFrameWidth();
            } else {
                oy = 0;
            }
            int ox;
            if ((action & 1) == 1) {
                ox = (GameController.tileSize - (int) renderer.getFrameWidth()) / 2;
            } else {
                ox = 0;
            }
            painter.setViewport(point.x + ox, point.y + oy + GameController.tileSize, renderer.getFrameWidth(),
                    renderer.getFrameHeight(),
                    true);
            game.setBounds(point.x + ox, point.y + oy + GameController.tileSize, renderer.getFrameWidth(),
                    renderer.getFrameHeight());

            // The frame advances linearly over 550 ticks. Example: 8 frames at actionDelay 275
            // give frame 4.
            int frame = renderer.frameCount * timer / 550;
            renderer.drawFrame(painter, (float) (point.x + ox), (float) (point.y + oy), frame);
        }
    }

    /**
     * Simulates straight charges towards enemies in range and records
     * the reachable targets. Restores the unit's state afterwards.
     **/
    private boolean planMoves() {

        /* Save current state. */
        int prevWeapon = attackSlot;
        // The simulation changes health, attackSlot, friendlyBlock, isPlanning, state and
        // position, so each is saved here and put back on both return paths.
        int prevHealth = health;
        attackSlot = 0;
        friendlyBlock = true;
        isPlanning = true;

        Unit bestHost = null;
        int move = 0;
        Point choice = new Point();
        Point begin = new Point();
        Point end = new Point();

        /* Convert to "predicting" state. */
        int prevState = state;
        state = 3;
        Point tmpDest = new Point();
        tmpDest.copyFrom(position);
        // The old candidate lists are emptied. The simulation rebuilds them in score order through
        // insertSorted.
        clearTargetLists();

        // Slowed units, and units with route waypoints, skip the simulation and report no targets.
        if (slowTurns > 0 || route != null && route.waypoints != null) {
            attackSlot = prevWeapon;
            friendlyBlock = false;
            isPlanning = false;
            state = prevState;
            position.copyFrom(tmpDest);
            return false;
        }

        for (int i = 0; i < allUnits.size(); i++) {

            /* Record the previously found enemy. */
            if (bestHost != null) {
                // An enemy's result goes in at the start of the next iteration, and once more
                // after the loop for the last enemy. bestHost is the last unit met on that charge
                // line, and move is the sum of its scoreAttack values.
                insertSorted(bestHost, move);
                bestHost = null;
            }

            Unit p = allUnits.elementAt(i);
            // Only living, free enemies from 3 tiles to moveRange away that canTarget allows are
            // simulated. health is restored before each one.
            if (p.team != team && !p.captured && !p.dead && distanceTo(p) >= 3 && distanceTo(p) <= moveRange && canTarget(p)) {
                health = prevHealth;

                /* Test direct alignment. */
                Point offset = new Point();
                Point destPos = new Point(p.position);
                Point.subtract(position, destPos, offset);
                int dx, dy;
                // The charge runs along a row, a column or an exact diagonal, and other enemies
                // are skipped. Example: from (2,2), an enemy at (5,5) gives dx = dy = 1, and one
                // at (5,4) is skipped.
                if (position.y == destPos.y) {
                    dx = position.x < destPos.x ? 1 : -1;
                    dy = 0;
                } else if (position.x == destPos.x) {
                    dy = position.y < destPos.y ? 1 : -1;
                    dx = 0;
                } else {
                    if (offset.x != offset.y && offset.x != -offset.y) {
                        continue;
                    }
                    dx = position.x < destPos.x ? 1 : -1;
                    dy = position.y < destPos.y ? 1 : -1;
                }

                isPlanning = true;
                begin.copyFrom(position);
                choice.setXY(position.x + dx, position.y + dy);

                /* While path is not blocked. */
                move = 0;
                int cost = 0;
                while (board.inBounds(choice)) {
                    cost = board.stepCost(this, begin, choice) + cost;
                    // Diagonal steps cost twice. The charge stops once the accumulated cost
                    // exceeds movePoints.
                    if (dx != 0 && dy != 0) {
                        cost += board.stepCost(this, begin, choice);
                    }
                    if (cost > movePoints) {
                        break;
                    }

                    Unit block = board.unitOn(choice);
                    if (block != null && block.team != team && !block.captured) {
                        // An enemy met within 2 tiles of the start stops the charge. While
                        // isPlanning is still true, before the first hit, so does any unit other
                        // than the chosen enemy.
                        if (TileMap.manhattan(tmpDest, block.position) < 3 || isPlanning && block != p) {
                            break;
                        }

                        /* Battle this host, if attacking. */
                        boolean killed = false;
                        // A blocker with nothing in its current slot switches to the other slot
                        // before it answers.
                        if (block.attackTypeAt(block.attackSlot) <= 0) {
                            block.attackSlot = (byte) (1 - block.attackSlot);
                        }
                        // When isBetterTarget is false for the blocker, it strikes first through a
                        // simulated dealDamage, which only lowers health.
                        if (!isBetterTarget(block)) {
                            block.selectMeleeSlot();
                            block.target = this;
                            block.dealDamage(this, true);
                        }
                        // Only a charger that survives rates its slot-0 attack. A diagonal charge
                        // that cannot kill takes a second blow when isBetterTarget holds. killed
                        // means the rating reaches the blocker's health.
                        if (health > 0) {
                            int result = rateAttack(block, attackTypeAt(0));
                            if (result < block.health && isBetterTarget(block) && dx != 0 && dy != 0) {
                                block.selectMeleeSlot();
                                block.dealDamage(this, true);
                            }
                            if (result >= block.health) {
                                killed = true;
                            }
                        }

                        /* Restore original attributes. */
                        health = prevHealth;

                        // A charge stops at a blocker it cannot kill, or one of move class 0, 3 or
                        // 4. If the cell before that blocker is occupied, the charge ends without
                        // a score. Otherwise the score is added and end stays on the cell before.
                        // A killed blocker of any other class is passed through, and end moves
                        // onto its cell.
                        if ((!killed || block.moveClass == 3 || block.moveClass == 4 || block.moveClass == 0) && board.unitOn(begin) != null) {
                            if (bestHost == board.unitOn(begin) && bestHost.team != team) {
                                isPlanning = false;
                                bestHost = block;
                            }
                            break;
                        }
                        if (isPlanning) {
                            isPlanning = false;
                        }
                        move += scoreAttack(begin, block);
                        if (!killed || block.moveClass == 3 || block.moveClass == 4 || block.moveClass == 0) {
                            end.copyFrom(begin);
                            bestHost = block;
                            break;
                        }
                        end.copyFrom(block.position);
                    } else {
                        block = bestHost;
                    }

                    /* Step one cell further along the line. */
                    begin.copyFrom(choice);
                    // position moves with the charge, so distances and rates are taken from the
                    // current cell. It is reset from tmpDest after each enemy.
                    position.setXY(position.x + dx, position.y + dy);
                    choice.x += dx;
                    choice.y += dy;
                    bestHost = block;
                }
            }
            // Before the next enemy, the simulation state goes back to the planning values.
            attackSlot = 0;
            friendlyBlock = true;
            isPlanning = true;
            state = 3;
            position.copyFrom(tmpDest);
        }

        if (bestHost != null) {
            insertSorted(bestHost, move);
        }

        /* Reset this host. */
        attackSlot = prevWeapon;
        friendlyBlock = false;
        isPlanning = false;
        state = prevState;
        position.copyFrom(tmpDest);

        // Returns whether targetXs holds any entry.
        return targetXs.getSize() > 0;
    }

    private void beginMove() {
        // The unit leaves the board before moving. The same curIndex selects the target in
        // pendingUnits and the destination in targetXs and targetYs, so these three must stay
        // aligned.
        board.removeUnit(this);
        target = pendingUnits.elementAt(curIndex);
        Point dest = neighborScratch;
        dest.x = targetXs.get(curIndex);
        dest.y = targetYs.get(curIndex);
        onEvent(3, null);

        actionDelay = 0;
        stepIndex = 0;
        historyCount = 0;
        isPlanning = true;

        if (pathDirections != null) {
            pathDirections = null;
        }

        /* Build a straight path to the destination, one step per entry. */
        pathDirections = new byte[moveRange + 4];
        Point tmp = new Point(position);
        Point previous = new Point(position);

        do {
            previous.copyFrom(tmp);
            pathDirections[historyCount] = 0;
            if (tmp.x < dest.x) {
                pathDirections[historyCount] |= FLOW_R;
                tmp.x++;
            }
            if (tmp.x > dest.x) {
                pathDirections[historyCount] |= FLOW_L;
                tmp.x--;
            }
            if (tmp.y < dest.y) {
                pathDirections[historyCount] |= FLOW_D;
                tmp.y++;
            }
            if (tmp.y > dest.y) {
                pathDirections[historyCount] |= FLOW_U;
                tmp.y--;
            }

            historyCount++;
        } while (!tmp.equalsPoint(dest));

        stepIndex = 0;
        destination.copyFrom(dest);
        startPoint.copyFrom(position);
        // stepAlongPath(0) sets nextStep from position and the first code, so advance can start
        // sliding the sprite.
        stepAlongPath(stepIndex);

        /* Now find whether we take right or left images. */
        if (destination.x > startPoint.x) {
            mirrored = true;
        } else if (destination.x < startPoint.x) {
            mirrored = false;
        }

        if (kind == 9) {
            game.setMusicVolume(178, unitId);
        } else {
            game.setMusicVolume(279, unitId);
        }
    }

    private void drawHighlights() {
        for (int i = 0; i < targetXs.getSize(); i++) {
            // neighborScratch serves as scratch here, so afterwards it holds the last listed cell.
            Point coord = neighborScratch;
            coord.x = targetXs.get(i);
            coord.y = targetYs.get(i);
            drawTile(TileMap.FLAG_TARGET, coord.x, coord.y);
        }
    }

    /** Marks the enemies within the given radius as attack targets. */
    private void markTargets(int radius) {
        targetXs.clear();
        targetYs.clear();

        boolean set = false;
        for (int i = 0; i < allUnits.size(); i++) {
            Unit q = allUnits.elementAt(i);
            // An enemy counts when it is alive, not captured, on another cell within radius, and,
            // for kinds 25 and 24, not of kind 9 or 26.
            if (!q.dead && !q.captured && q.team != team && TileMap.manhattan(position, q.position) <= radius && TileMap.manhattan(position, q.position) > 0
                    && (kind != 25 && kind != 24 || q.kind != 9 && q.kind != 26)) {
                targetXs.add(q.position.x);
                targetYs.add(q.position.y);
                drawTile(TileMap.FLAG_TARGET, q.position.x, q.position.y);
                // The cursor jumps to the first listed enemy in registry order.
                if (!set) {
                    board.camera.copyFrom(q.position);
                    set = true;
                }
            }
        }
    }

    public final void endTurn() {
        // Event 6 either fires a pending ability through state 10 or starts the area resolution in
        // state 5, as onEvent decides from usingAbility.
        onEvent(6, null);
    }

	private boolean evaluateArea(byte ability) {
		int maxDistance;
		int minDistance;
		// Ability 25 allows blast centres 2 to 7 tiles away, 26 and 27 allow 3 to 7, and any other
		// ability allows 3 to 8.
		if (ability == 25) {
			maxDistance = 7;
			minDistance = 2;
		} else if (ability != 27 && ability != 26) {
			minDistance = 3;
			maxDistance = 8;
		} else {
			minDistance = 3;
			maxDistance = 7;
		}
		// prepareArea fills areaOffsets and areaWeights for the ability, and through onEvent(7) it
		// also moves this unit into state 7.
		prepareArea(ability);
		Point tempPoint = this.tempPoint;
		boolean found = false;
		for (int i = 0; i < allUnits.size(); i++) {
			Unit other = allUnits.elementAt(i);
			if (other.team != team && !other.dead && !other.captured) {
				int distance = distanceTo(other);
				if (distance <= maxDistance && distance >= minDistance) {
					Point otherPos = other.position;
					// Each enemy's cell and its six neighbours from the offsetX and offsetY fields
					// are tried as blast centres. A centre must itself lie within the allowed
					// distance of the unit.
					for (int k = 0; k < 7; k++) {
						tempPoint.setXY(otherPos.x + offsetX[k], otherPos.y + offsetY[k]);
						int reach = TileMap.manhattan(this.position, tempPoint);
						if (reach >= minDistance && reach <= maxDistance) {
							board.camera.copyFrom(tempPoint);
							// scoreArea reads the blast centre from board.camera, so the candidate
							// tile has to be copied there before scoring.
							int score = scoreArea();
							// evalScore is not reset here, so the caller must seed it. With a
							// strict comparison, the first centre found keeps a tie.
							if (score > evalScore) {
								this.actionCode = ability;
								evalScore = score;
								lastPos.copyFrom(tempPoint);
								found = true;
							}
						}
					}
				}
			}
		}
		return found;
	}

	private int scoreArea() {
		Vector<Point> areaOffsets = this.areaOffsets;
		Vector<Integer> areaWeights = this.areaWeights;
		int enemiesHit = 0;
		int total = 0;
		// Each area cell is centred on board.camera. Damage to an ally counts three times against
		// the total. The slow and kill bonuses count once, with the sign flipped for allies.
		// Example: an enemy of power 60 at health 256 taking 40 adds 40 * 60 * 256 = 614400.
		for (int i = 0; i < areaOffsets.size(); i++) {
			Point offset = areaOffsets.elementAt(i);
			Point tile = new Point(board.camera);
			Point.add(tile, offset, tile);
			Unit other = board.unitOn(tile);
			if (other != null && !other.dead && !other.captured && other.stunned <= 0) {
				int weight = areaWeights.elementAt(i).intValue();
				// the simulated damage may change the unit's health, it is restored below
				int savedHealth = other.health;
				// allocate true skips the kill handling, so a simulated kill does not mark the
				// victim dead.
				int damage = dealScaledDamage(other, abilityId, true, weight);
				int score;
				if (other.team == team) {
					score = -damage * other.power * 3 * savedHealth;
					// Ability 27 scores power * 80 * health extra for each unit with more than 4
					// move points that is not yet slowed.
					if (abilityId == 27 && other.movePoints > 4 && other.slowTurns == 0) {
						score -= other.power * 80 * savedHealth;
					}
					if (other.health <= 0 && abilityId == 25) {
						score -= other.power * 80 * savedHealth;
					}
				} else {
					enemiesHit++;
					score = damage * other.power * savedHealth;
					if (abilityId == 27 && other.movePoints > 4 && other.slowTurns == 0) {
						score += other.power * 80 * other.health;
					}
					if (other.health <= 0 && abilityId == 25) {
						score += other.power * 80 * savedHealth;
					}
				}
				total += score;
				other.health = savedHealth;
			}
		}
		// When no enemy is hit, or ability 26 hits two enemies or fewer, the result is -50.
		return enemiesHit == 0 || abilityId == 26 && enemiesHit <= 2 ? -50 : total;
	}

	private boolean chooseAttackTile(Unit enemy) {
		Point enemyPos = enemy.position;
		// A captured enemy is approached at its stancePos instead of its current position.
		if (enemy.captured) {
			enemyPos = enemy.stancePos;
		}
		Point[] neighbours = new Point[4];
		for (int i = 0; i < 4; i++) {
			neighbours[i] = new Point();
		}
		// Candidate cells: the four cells next to enemyPos.
		neighbours[0].setXY(enemyPos.x, enemyPos.y - 1);
		neighbours[1].setXY(enemyPos.x, enemyPos.y + 1);
		neighbours[2].setXY(enemyPos.x - 1, enemyPos.y);
		neighbours[3].setXY(enemyPos.x + 1, enemyPos.y);
		boolean found = false;
		Point savedPos = new Point(this.position);
		// Starting at -3000 lets a negative score win. found is true only when some slot produced
		// a score.
		this.bestScore = -3000;
		bestSlot = 0;
		bestTile.copyFrom(this.position);
		int distance = TileMap.manhattan(this.position, enemyPos);
		for (byte slot = 0; slot < 2; slot++) {
			attackSlot = slot;
			// When not charging, slots whose attack lacks flags 7 and 8 fight from an adjacent
			// cell. Other slots, or any slot while charging, score from the current cell only.
			if (!attackHasFlag(attackTypeAt(attackSlot), 7) && !charging && !attackHasFlag(attackTypeAt(attackSlot), 8)) {
				if (getMaxRange() == 1) {
					Point spot = route != null ? route.spotFor(this) : null;
					for (int i = 0; i < 4; i++) {
						// A neighbour qualifies when it is empty or is this unit's cell. With
						// route waypoints it must lie within half of moveRange of the route spot.
						// It must also be this unit's cell or reachable by a path within moveRange
						// + 2.
						if ((this.board.unitOn(neighbours[i]) == null || this.position.equalsPoint(neighbours[i]))
								&& (route == null || route.waypoints == null || TileMap.manhattan(neighbours[i], spot) <= moveRange / 2) && (this.position.equalsPoint(neighbours[i])
								|| TileMap.manhattan(this.position, neighbours[i]) <= moveRange && this.board.findPathWith(this.position, neighbours[i], this, true, moveRange + 2))) {
							int pathCost;
							if (this.position.equalsPoint(neighbours[i])) {
								pathCost = 1;
							} else {
								pathCost = this.board.pathCost(this, this.board.pathNodes);
								// A planned path that ends somewhere else rules this tile out,
								// because a cost of 999 exceeds moveRange.
								if (path != null && !path[pathLength - 1].equalsPoint(neighbours[i])) {
									pathCost = 999;
								}
							}
							// Paths that cost more than moveRange, or that do not pass through the
							// neighbour, are skipped.
							if (pathCost != 1) {
								if (pathCost > moveRange) {
									continue;
								}
								if (!TileMap.isOnPath(this.board.pathNodes, neighbours[i])) {
									continue;
								}
							}
							int score = scoreAttack(neighbours[i], enemy);
							if (score > this.bestScore) {
								bestTile.copyFrom(neighbours[i]);
								this.bestScore = score;
								bestSlot = slot;
								found = true;
							} else if (score == this.bestScore && pathCost == 1) {
								bestTile.copyFrom(neighbours[i]);
								this.bestScore = score;
								bestSlot = slot;
								found = true;
							}
						}
					}
				}
			} else if ((!charging || !attackHasFlag(attackTypeAt(attackSlot), 7) || hasUnitAbility(8)) && (getMinRange() <= 1 || !enemy.captured) && getMaxRange() >= distance && getMinRange() <= distance) {
				int score = scoreAttack(this.position, enemy);
				if (score > this.bestScore) {
					bestTile.copyFrom(this.position);
					this.bestScore = score;
					bestSlot = slot;
					found = true;
				}
			}
		}
		this.position.copyFrom(savedPos);
		return found;
	}

	/**
	 * Keeps targets sorted by descending score, and a tie goes to the unit with more health.
	 * sortedKeys, pendingUnits, targetXs and targetYs are parallel lists, and every insert must touch
	 * all four at the same index. If score and health are both equal, the new unit goes after the
	 * existing one.
	 */
	private void insertSorted(Unit unit, int score) {
		int i = 0;
		boolean inserted = false;
		while (i < sortedKeys.getSize()) {
			int existing = sortedKeys.get(i);
			if (score > existing) {
				inserted = true;
			} else if (score == existing) {
				Unit other = pendingUnits.elementAt(i);
				if (other != null && unit.health > other.health) {
					inserted = true;
				}
			}
			if (!inserted) {
				i++;
				continue;
			}
			sortedKeys.insert(score, i);
			pendingUnits.insertElementAt(unit, i);
			targetXs.insert(unit.position.x, i);
			targetYs.insert(unit.position.y, i);
			break;
		}
		if (!inserted) {
			// Appends when no existing key was beaten. Equal keys with no more health end up after
			// the existing entries.
			sortedKeys.add(new Integer(score).intValue());
			pendingUnits.addElement(unit);
			targetXs.add(unit.position.x);
			targetYs.add(unit.position.y);
		}
	}

	private boolean isBetterTarget(Unit other) {
		boolean advantage = true;
		boolean result = false;
		// A null other gives false. Kind 5 gives true against move class 3 or kind 9, except kind
		// 8. When this unit is move class 3, not kind 8, and the other is kind 5, the result is
		// false. Otherwise it is true unless the other has ability 1 and this lacks it, or this
		// has ability 2 and the other lacks it. scoreAttack looks for a first-strike counter only
		// when this returns false.
		if (other != null) {
			if (kind == 5 && (other.moveClass == 3 || other.kind == 9) && other.kind != 8) {
				result = true;
			} else if (moveClass != 3 && other.kind != 9 || kind == 8 || other.kind != 5) {
				boolean firstCheck = !hasUnitAbility(1) && other.hasUnitAbility(1) ? false : advantage;
				result = hasUnitAbility(2) && !other.hasUnitAbility(2) ? false : firstCheck;
			}
		}
		return result;
	}

	/**
	 * Idempotent: the aura state 19 is entered only once. The result is always true.
	 */
	private boolean enterAura() {
		if (!fortified) {
			if (board != null) {
				board.camera.copyFrom(position);
			}
			onEvent(19, null);
			fortified = true;
		}
		return true;
	}

	private void prepareArea(int abilityId) {
		int i1 = 0;
		// Clears the target and the previous pick, rebuilds the area for abilityId, and ends by
		// entering state 7, whose drawing previews the area at the cursor.
		targetIndex = -1;
		target = null;
		if (areaOffsets == null) {
			areaOffsets = new Vector<>(6, 2);
			areaWeights = new Vector<>(6, 2);
		}
		areaOffsets.removeAllElements();
		areaWeights.removeAllElements();
		this.abilityId = abilityId;
		usingAbility = false;
		// Shapes: 25, 20 and 22 are a plus of five cells with a centre of 100 and arms of 60, 50
		// and 40. 23, 0 and 21 hit one cell. 24 is directional through setDirections. 27 is a 2x2
		// block at 100, and 26 is a 3x3 block at 55.
		if (abilityId == 25) {
			usingAbility = true;
			currentSprite = getSprite(18);
			attackSprite = getSprite(24);
			areaOffsets.addElement(new Point(0, 0));
			areaOffsets.addElement(new Point(1, 0));
			areaOffsets.addElement(new Point(-1, 0));
			areaOffsets.addElement(new Point(0, 1));
			areaOffsets.addElement(new Point(0, -1));
			areaWeights.addElement(new Integer(100));
			areaWeights.addElement(new Integer(60));
			areaWeights.addElement(new Integer(60));
			areaWeights.addElement(new Integer(60));
			areaWeights.addElement(new Integer(60));
		} else if (abilityId != 0 && abilityId != 21) {
			if (abilityId == 23) {
				usingAbility = true;
				currentSprite = getSprite(20);
				attackSprite = getSprite(26);
				areaWeights.addElement(new Integer(100));
				areaOffsets.addElement(new Point(0, 0));
			} else if (abilityId == 24) {
				// Ability 24 starts aimed with direction 1. setDirections also fills the weights.
				setDirections(1);
			} else if (abilityId == 20) {
				usingAbility = true;
				currentSprite = getSprite(19);
				attackSprite = getSprite(25);
				areaOffsets.addElement(new Point(0, 0));
				areaOffsets.addElement(new Point(1, 0));
				areaOffsets.addElement(new Point(-1, 0));
				areaOffsets.addElement(new Point(0, 1));
				areaOffsets.addElement(new Point(0, -1));
				areaWeights.addElement(new Integer(100));
				areaWeights.addElement(new Integer(50));
				areaWeights.addElement(new Integer(50));
				areaWeights.addElement(new Integer(50));
				areaWeights.addElement(new Integer(50));
			} else if (abilityId == 22) {
				usingAbility = true;
				currentSprite = getSprite(18);
				attackSprite = getSprite(24);
				areaOffsets.addElement(new Point(0, 0));
				areaOffsets.addElement(new Point(1, 0));
				areaOffsets.addElement(new Point(-1, 0));
				areaOffsets.addElement(new Point(0, 1));
				areaOffsets.addElement(new Point(0, -1));
				areaWeights.addElement(new Integer(100));
				areaWeights.addElement(new Integer(40));
				areaWeights.addElement(new Integer(40));
				areaWeights.addElement(new Integer(40));
				areaWeights.addElement(new Integer(40));
			} else if (abilityId == 27) {
				areaOffsets.addElement(new Point(0, 0));
				areaOffsets.addElement(new Point(1, 0));
				areaOffsets.addElement(new Point(0, 1));
				areaOffsets.addElement(new Point(1, 1));
				int size = areaOffsets.size();
				for (; i1 < size; i1++) {
					areaWeights.addElement(new Integer(100));
				}
			} else if (abilityId == 26) {
				areaOffsets.addElement(new Point(-1, -1));
				areaOffsets.addElement(new Point(0, -1));
				areaOffsets.addElement(new Point(1, -1));
				areaOffsets.addElement(new Point(-1, 0));
				areaOffsets.addElement(new Point(0, 0));
				areaOffsets.addElement(new Point(1, 0));
				areaOffsets.addElement(new Point(-1, 1));
				areaOffsets.addElement(new Point(0, 1));
				areaOffsets.addElement(new Point(1, 1));
				int size = areaOffsets.size();
				for (int i2 = 0; i2 < size; i2++) {
					if (abilityId == 26) {
						areaWeights.addElement(new Integer(55));
					} else {
						areaWeights.addElement(new Integer(100));
					}
				}
				// Ability 26 resets its hop count and its used directions for a new cast.
				if (abilityId == 26) {
					hops = 0;
					usedDirections.removeAllElements();
				}
			}
		} else {
			usingAbility = true;
			currentSprite = getSprite(19);
			attackSprite = getSprite(25);
			areaWeights.addElement(new Integer(100));
			areaOffsets.addElement(new Point(0, 0));
		}
		onEvent(7, null);
	}

	private static int directionMask(int direction, int mask) {
		// Joins the previous step's code (direction) with the next one (mask) into a path tile
		// flag. The previous code is turned into the side the path enters from: 2 and 1 swap to
		// bits 1 and 2, and 4 and 8 to bits 8 and 4. Example: down then down gives 1 | 2 = 3 and
		// flag 16. Right then right gives 4 | 8 = 12 and flag 32. The four turns give 256, 64, 512
		// and 128.
		int bit = 4;
		int mapped = 1;
		if (direction != 2) {
			if (direction == 1) {
				mapped = 2;
			} else {
				mapped = direction;
			}
		}
		if (mapped == 4) {
			bit = 8;
		} else if (mapped != 8) {
			bit = mapped;
		}
		int result = 0;
		switch (bit | mask) {
			case 1:
			case 2:
			case 3:
				result = 16;
				break;
			case 4:
			case 8:
			case 12:
				result = 32;
				break;
			case 5:
				result = 256;
				break;
			case 6:
				result = 64;
				break;
			case 9:
				result = 512;
				break;
			case 10:
				result = 128;
				break;
			default:
				break;
		}
		return result;
	}

	private static int toDirection(int mask) {
		// Maps the last path step's code to board.mapState: 1 to 4, 2 to 2, 4 to 3, 8 to 1, and
		// anything else to 5. tryMove also sets 5 when no direction applies.
		int direction;
		switch (mask) {
			case 1:
				direction = 4;
				break;
			case 2:
				direction = 2;
				break;
			case 4:
				direction = 3;
				break;
			case 8:
				direction = 1;
				break;
			default:
				direction = 5;
				break;
		}
		return direction;
	}

	private void clearAllAttackFlags() {
		// Each registered unit gets attackFlag true and attackDelay 0. An empty or null registry
		// is skipped.
		if (allUnits != null && allUnits.size() > 0) {
			int size = allUnits.size();
			for (int i = 0; i < size; i++) {
				allUnits.elementAt(i).clearAttackFlag();
			}
			return;
		}
	}

	private void clearAttackFlag() {
		attackFlag = true;
		attackDelay = 0;
	}

	public final void redrawTiles() {
		if (board != null) {
			// Flags the unit's cell and the cells above, left and right of it for redraw; the cell
			// below is not flagged.
			board.markVisible(TileMap.FLAG_REDRAW, position.x, position.y);
			board.markVisible(TileMap.FLAG_REDRAW, position.x, position.y - 1);
			board.markVisible(TileMap.FLAG_REDRAW, position.x - 1, position.y);
			board.markVisible(TileMap.FLAG_REDRAW, position.x + 1, position.y);
		}
	}

	private boolean hasSpecialMove() {
		// True with ability 7, 8 or 22. decideAction uses it to choose how chooseStep moves toward
		// a route spot, and chooseAction uses it to count enemies.
		return hasUnitAbility(7) || hasUnitAbility(8) || hasUnitAbility(22);
	}

	public final void markAllies(boolean silent) {
		if (targetXs == null) {
			targetXs = new IntList((byte) 0);
			targetYs = new IntList((byte) 0);
		}
		targetXs.clear();
		targetYs.clear();
		for (int i = 0; i < allUnits.size(); i++) {
			Unit other = allUnits.elementAt(i);
			// Distance 0 is included, so a wounded unit lists itself. Health below 256 means not
			// full. silent skips the FLAG_TARGET marks but still fills the lists and moves the
			// cursor.
			if (other.team == team && other.health < 256 && TileMap.manhattan(position, other.position) <= 1) {
				targetXs.add(other.position.x);
				targetYs.add(other.position.y);
				if (!silent) {
					drawTile(TileMap.FLAG_TARGET, other.position.x, other.position.y);
				}
			}
		}
		firstTarget();
	}

	private void markNearbyAllies() {
		if (targetXs == null) {
			targetXs = new IntList((byte) 0);
			targetYs = new IntList((byte) 0);
		}
		targetXs.clear();
		targetYs.clear();
		for (int i = 0; i < allUnits.size(); i++) {
			Unit other = allUnits.elementAt(i);
			// Lists and marks every ally within 3 tiles, including this unit, whatever its health.
			// The cursor then goes to the first one.
			if (other.team == team && TileMap.manhattan(position, other.position) <= 3) {
				targetXs.add(other.position.x);
				targetYs.add(other.position.y);
				drawTile(TileMap.FLAG_TARGET, other.position.x, other.position.y);
			}
		}
		firstTarget();
	}

	private boolean isReachableTile(Point point) {
		boolean blocked = false;
		if (reachableTiles != null) {
			// Only the first reachableCount entries of reachableTiles are live.
			for (int i = 0; i < reachableCount; i++) {
				if (point.equalsPoint(reachableTiles[i])) {
					return true;
				}
			}
			return blocked;
		}
		return blocked;
	}

	/**
	 * Exit actions for the old state run before the new state is entered. Leaving state 11 applies
	 * the damage, so target and gameRef must be set by then. Some entry actions call onEvent
	 * again, and the nested call's state wins.
	 */
	public final void onEvent(int newState, Object arg) {
		// finish the state being left
		switch (this.state) {
			case 3:
			case 4:
				// Leaving a charge or planning state clears friendlyBlock, unless the new state is
				// 2, 3 or 4.
				if (newState != 3 && newState != 4 && newState != 2) {
					friendlyBlock = false;
				}
				break;
			case 10:
				actionTaken = true;
				// Leaving state 10 unmarks the target's cell and gives the target the default hit
				// sprite.
				if (target != null) {
					if (board.isMarked(target.position.x, target.position.y)) {
						board.unmark(target.position.x, target.position.y);
					}
					target.hitSprite = getSprite(21);
				}
				break;
			case 11:
				{
					actionTaken = true;
					target.hitSprite = null;
					target.onEvent(8, this);
					if (board.isMarked(target.position.x, target.position.y)) {
						board.unmark(target.position.x, target.position.y);
					}
					dealDamage(target, false);
					gameRef.get().onValueChanged(5004, 19, null);
					break;
				}
			default:
				break;
		}
		this.state = newState;
		actionDelay = 0;
		switch (newState) {
			case 0:
				ready = true;
				if (board != null) {
					game.setBounds(position.x * GameController.tileSize - board.viewOrigin.x - GameController.tileSize,
							position.y * GameController.tileSize - board.viewOrigin.y - GameController.tileSize,
							100.0F, GameController.tileSize * 3);
				}
				break;
			case 2:
			case 13:
			case 14:
				// state already holds newState here, so only state 2 starts at 200. draw and
				// getFrameIndex begin their strike timing at 200.
				if (this.state == 2) {
					actionDelay = 200;
				}
				usingAbility = false;
				target = (Unit) arg;
				lastEnemy = target;
				if (newState == 13) {
					// State 13 picks slot 1 when slot 0's minimum range is not 1.
					attackSlot = 0;
					if (getMinRange() != 1) {
						attackSlot = 1;
					}
				}
				if (target.position.x < position.x) {
					mirrored = false;
				} else if (target.position.x > position.x) {
					mirrored = true;
				}
				// State 14 keeps the current sprites. For the others, the attack type picks the
				// hit and effect sprites and a sound. Types 16 to 19 go at once to state 11, and
				// types 20 to 23 to state 10, through nested onEvent calls, so this call ends in
				// that state.
				if (newState != 14) {
					switch (attackTypeAt(attackSlot)) {
						case 3:
						case 12:
						case 14:
							target.hitSprite = getSprite(22);
							effectSprite = getSprite(13);
							game.soundCounter++;
							// game.soundCounter rotates among three sounds for types 3, 12 and 14,
							// and between two for the default case.
							if (game.soundCounter % 3 == 0) {
								game.setMusicVolume(593, unitId);
								break;
							}
							if (game.soundCounter % 3 == 1) {
								game.setMusicVolume(620, unitId);
								break;
							}
							game.setMusicVolume(647, unitId);
							break;
						case 16:
						case 17:
						case 19:
							if (hasUnitAbility(9) && target != null && target.hasUnitAbility(10)) {
								currentSprite = getSprite(15);
							} else {
								currentSprite = getSprite(14);
							}
							attackSprite = null;
							onEvent(11, null);
							game.setMusicVolume(815, unitId);
							break;
						case 18:
							currentSprite = getSprite(16);
							attackSprite = null;
							onEvent(11, null);
							game.setMusicVolume(453, unitId);
							break;
						case 20:
						case 22:
							usingAbility = true;
							abilityId = attackTypeAt(attackSlot);
							currentSprite = getSprite(19);
							onEvent(10, null);
							attackSprite = getSprite(25);
							game.setMusicVolume(763, unitId);
							break;
						case 21:
							usingAbility = true;
							abilityId = attackTypeAt(attackSlot);
							currentSprite = getSprite(19);
							onEvent(10, null);
							attackSprite = getSprite(25);
							game.setMusicVolume(763, unitId);
							break;
						case 23:
							usingAbility = true;
							abilityId = attackTypeAt(attackSlot);
							currentSprite = getSprite(20);
							onEvent(10, null);
							attackSprite = getSprite(26);
							game.setMusicVolume(453, unitId);
							break;
						default:
							target.hitSprite = getSprite(21);
							effectSprite = getSprite(12);
							game.soundCounter++;
							if (game.soundCounter % 2 == 0) {
								game.setMusicVolume(674, unitId);
								break;
							}
							game.setMusicVolume(701, unitId);
							break;
					}
				}
				break;
			case 3:
			case 4:
				// Entering 3 or 4 sets friendlyBlock, resets attackSlot to 0 and picks effect
				// sprite 13.
				friendlyBlock = true;
				attackSlot = 0;
				effectSprite = getSprite(13);
				break;
			case 6:
				// State 6 turns toward the cursor. It then fires a pending ability through state
				// 10, or starts the area resolution in state 5 and picks a sound for kind 25 or
				// ability 27 or 26.
				if (board.camera.x < position.x) {
					mirrored = false;
				} else if (board.camera.x > position.x) {
					mirrored = true;
				}
				if (usingAbility) {
					usingAbility = false;
					onEvent(10, null);
					if (currentSprite == getSprite(20)) {
						game.setMusicVolume(58, unitId);
						break;
					}
					if (kind == 21) {
						if (currentSprite == getSprite(18)) {
							game.setMusicVolume(245, unitId);
							break;
						}
						game.setMusicVolume(566, unitId);
						break;
					}
					game.setMusicVolume(763, unitId);
					break;
				}
				onEvent(5, null);
				if (kind == 25) {
					game.setMusicVolume(91, unitId);
					break;
				}
				if (27 == abilityId) {
					game.setMusicVolume(356, unitId);
					break;
				}
				if (26 == abilityId) {
					game.setMusicVolume(566, unitId);
				}
				break;
			case 7:
				castSprite = getSprite(27);
				break;
			case 8:
				actionDelay = 0;
				// Event 8 records the attacker as target and restarts the timer.
				target = (Unit) arg;
				break;
			case 9:
				imageRef = new WeakReference<>(getSprite(2));
				break;
			case 10:
			case 11:
				if (board.isMarked(position.x, position.y)) {
					board.unmark(position.x, position.y);
				}
				break;
			case 12:
				// Event 12 records the unit, puts that unit in state 9, and returns this unit to
				// state 0.
				target = (Unit) arg;
				target.onEvent(9, this);
				onEvent(0, null);
				break;
			case 15:
				// The argument is the cursor cell. Ability 9 chooses a cast sprite with no attack
				// sprite; otherwise attack sprite 25 is used.
				board.camera.copyFrom((Point) arg);
				if (hasUnitAbility(9)) {
					currentSprite = getSprite(15);
					attackSprite = null;
					break;
				}
				attackSprite = getSprite(25);
				break;
			case 16:
				imageRef = new WeakReference<>(getSprite(1));
				break;
			case 17:
				// State 17 starts at 225, so advance reaches 550 after 325 ticks.
				actionDelay = 225;
				break;
			case 18:
				imageRef = new WeakReference<>(getSprite(3));
				break;
			case 19:
				imageRef = new WeakReference<>(getSprite(4));
				break;
			case 20:
				imageRef = new WeakReference<>(getSprite(0));
				break;
			case 21:
				imageRef = new WeakReference<>(getSprite(0));
				break;
			case 22:
				imageRef = new WeakReference<>(getSprite(6));
				game.setMusicVolume(480, unitId);
				break;
			case 23:
				imageRef = new WeakReference<>(getSprite(11));
				break;
			default:
				break;
		}
		// Every event flags the unit's cells for redraw.
		redrawTiles();
	}

	public final short getUnitId() {
		return (short) unitId;
	}

	/**
	 * Fields are read in a fixed order and must match the data layout. The name is one byte per
	 * character, with its length given by a leading byte. attackTypes and innateAbilities must
	 * already hold two entries.
	 */
	public final void load(DataReader reader) {
		int i1 = 0;
		// Marks this unit as a data template. copyFrom clears the flag on a unit that takes its
		// data from a template.
		isTemplate = true;
		actionLists = new short[3][];
		byte nameLength = reader.readByte();
		StringBuffer buffer = new StringBuffer(nameLength);
		for (int i2 = 0; i2 < nameLength; i2++) {
			buffer.append((char) reader.readByte());
		}
		name = buffer.toString();
		state = 0;
		// baseMaxMove and baseMoveClass keep the loaded values, and update copies them back each
		// turn.
		movePoints = reader.readByte();
		moveClass = reader.readByte();
		baseMaxMove = movePoints;
		baseMoveClass = moveClass;
		armourClass = reader.readByte();
		attackTypes[0] = reader.readByte();
		attackTypes[1] = reader.readByte();
		innateAbilities[0] = reader.readByte();
		innateAbilities[1] = reader.readByte();
		attackPower = reader.readByte();
		strengthClass = reader.readByte();
		evolvesTo = reader.readByte();
		evolveLevel = reader.readByte();
		hasWeapon = reader.readByte() == 1;
		reader.readByte();
		reader.readByte();
		reader.readByte();
		cost = reader.readShort();
		power = (cost - 50) * 50 / 450 + 50;
		moveRange = movePoints;
		if (evolvesTo == 255) {
			evolvesTo = -1;
		}
		// three lists of shorts, each terminated by -1
		short[] values = new short[30];
		for (int i2 = 0; i2 < 3; i2++) {
			int count = 0;
			do {
				values[count] = reader.readShort();
				count++;
			} while (values[count - 1] != -1);
			if (count > 1) {
				actionLists[i2] = new short[count];
				System.arraycopy(values, 0, actionLists[i2], 0, count);
			} else {
				actionLists[i2] = null;
			}
		}
		upgradeTypes = new byte[6];
		for (; i1 < 6; i1++) {
			upgradeTypes[i1] = reader.readByte();
		}
	}

	/**
	 * actionLists is shared with the template as the same array rather than copied. upgradeTypes is
	 * not taken over. moveRange and baseMaxMove restart from movePoints.
	 */
	public final void copyFrom(Unit other) {
		// the ability masks that hasUnitAbility caches belong to the old type
		initialized = false;
		isTemplate = false;
		name = other.name;
		movePoints = other.movePoints;
		baseMaxMove = other.movePoints;
		moveRange = other.movePoints;
		moveClass = other.moveClass;
		baseMoveClass = other.moveClass;
		armourClass = other.armourClass;
		attackTypes[0] = other.attackTypes[0];
		attackTypes[1] = other.attackTypes[1];
		innateAbilities[0] = other.innateAbilities[0];
		innateAbilities[1] = other.innateAbilities[1];
		attackPower = other.attackPower;
		strengthClass = other.strengthClass;
		evolvesTo = other.evolvesTo;
		evolveLevel = other.evolveLevel;
		hasWeapon = other.hasWeapon;
		cost = other.cost;
		power = other.power;
		// state is set to 0 directly, so no exit action of the old state runs.
		state = 0;
		actionLists = other.actionLists;
	}

  // Functions
  ////////////////////////////////////////////////////////////////////////////

  public final void loadAttackTypes(DataReader reader) {
    // Each attack type record holds four bytes followed by costCount shorts. Rows are indexed later by
    // ability id or step minus one, and columns by tile value.
    short costCount = reader.readShort();
    attackTypeCount = reader.readShort();
    damageTable = new short[attackTypeCount][];
    maxRanges = new byte[attackTypeCount];
    minRanges = new byte[attackTypeCount];
    weaponTypes = new byte[attackTypeCount];
    weaponSubTypes = new byte[attackTypeCount];
    for (int i = 0; i < attackTypeCount; i++) {
      maxRanges[i] = reader.readByte();
      minRanges[i] = reader.readByte();
      weaponTypes[i] = reader.readByte();
      weaponSubTypes[i] = reader.readByte();
      // A stored maximum range of 0 becomes 1.
      if (maxRanges[i] == 0) {
        maxRanges[i] = 1;
      }
      damageTable[i] = new short[costCount];
      for (int j = 0; j < costCount; j++) {
        damageTable[i][j] = reader.readShort();
      }
    }
  }

  public final void shareAttackTypes(Unit from) {
    // The arrays are shared, not copied, so both units see the same table.
    attackTypeCount = from.attackTypeCount;
    damageTable = from.damageTable;
    maxRanges = from.maxRanges;
    minRanges = from.minRanges;
    weaponTypes = from.weaponTypes;
    weaponSubTypes = from.weaponSubTypes;
  }

  // Waiting, animation, and status handling
  public final void advance(int delta) {
    already = false;
    if (delayCountdown > 0) {
      delayCountdown -= delta;
    }
    if (liveLinks != null) {
      boolean flag = false;
      // Walks backward, so removing entry i does not shift the entries still to visit. At 550 a
      // link's unit loses its hit sprite, gets event 8 and takes dealDamage, and the link leaves
      // all three lists.
      for (int i = liveLinks.size() - 1; i >= 0; i--) {
        int elapsed = linkAges.elementAt(i).intValue() + delta;
        linkAges.setElementAt(new Integer(elapsed), i);
        if (elapsed >= 550) {
          Unit linked = liveLinks.elementAt(i);
          linked.hitSprite = null;
          linked.onEvent(8, this);
          dealDamage(linked, false);
          liveLinks.removeElementAt(i);
          linkOrigins.elementAt(i);
          linkOrigins.removeElementAt(i);
          linkAges.removeElementAt(i);
          flag = true;
        }
      }
      // When the last live link lands while a unit that is not disabled is charging, the screen
      // gets handleKey(17) and setAction(29).
      if (!disabled && liveLinks.size() == 0 && flag && charging) {
        GameScreen battle = (GameScreen) gameRef.get();
        battle.handleKey(17);
        battle.setAction(29);
      }
    }
    if (state == 2 || state == 13 || state == 14) {
      // During an exchange the cursor cell is revealed if it is off screen. State 14 runs at half
      // speed.
      if (board.isOffScreen(board.camera.x, board.camera.y)) {
        board.revealTile(board.camera.x, board.camera.y);
      }
      if (state == 14) {
        actionDelay += delta / 2;
      } else {
        actionDelay += delta;
      }
      redrawTiles();
      board.markVisible(TileMap.FLAG_REDRAW, position.x - 1, position.y - 1);
      board.markVisible(TileMap.FLAG_REDRAW, position.x + 1, position.y - 1);
      // At 550 the blow lands. State 14 uses attackUnit with a fixed power of 25 per kill the
      // target has, plus 25 unless this unit is dead; kills 2 give 75, and no kills give 25. The
      // other states use dealDamage.
      if (actionDelay >= 550) {
        clearAttackFlag();
        if (state == 13 || state == 14) {
          selectMeleeSlot();
        }
        if (state == 14) {
          if (target.kills > 0) {
            if (dead) {
              attackUnit(target, target.kills * 25);
            } else {
              attackUnit(target, target.kills * 25 + 25);
            }
            target.kills = 0;
          } else {
            attackUnit(target, 25);
          }
        } else {
          dealDamage(target, false);
        }
        alive = true;
        if (state == 2) {
          // After state 2, a defeated target on the current player's turn answers with state 14. A
          // living target that can answer counters with state 13: it must be retreating, adjacent,
          // or sharing ability 1, and not class 4 or kind 14. Otherwise it only shows the hit.
          if (board.checkDefeated(target) && getOwner().currentPlayer == colorIndex) {
            target.onEvent(14, this);
            onEvent(0, null);
          } else if (target.health > 0
              && (target.canRetreat || distanceTo(target) == 1 || target.hasUnitAbility(1) && hasUnitAbility(1))
              && target.moveClass != 4 && target.kind != 14) {
            target.onEvent(13, this);
            onEvent(0, null);
          } else {
            target.onEvent(8, this);
            onEvent(0, null);
            gameRef.get().onValueChanged(5004, 19, null);
          }
          // Kind 11 striking an adjacent target sets charging.
          if (kind == 11 && distanceTo(target) == 1) {
            charging = true;
          }
        } else if (state == 14) {
          // State 14 ends when either side is down, the target cannot reach back, the distance is
          // not 1 without ability 1, or this unit is class 4. A guarding kind 5 also ends it.
          // Otherwise the exchange continues as state 13.
          if (health <= 0 || target.health <= 0 || !target.canReach(position)
              || distanceTo(target) != 1 && !hasUnitAbility(1) || moveClass == 4) {
            onEvent(0, null);
            target.onEvent(8, this);
            gameRef.get().onValueChanged(5004, 19, null);
          } else if (kind != 5 || !guarding) {
            onEvent(13, target);
            target.onEvent(8, this);
          } else {
            guarding = false;
            onEvent(0, null);
            target.onEvent(8, this);
            gameRef.get().onValueChanged(5004, 19, null);
          }
        } else if (state == 13) {
          if (getOwner().currentPlayer == colorIndex && board.checkDefeated(target)) {
            target.onEvent(14, this);
            onEvent(0, null);
          } else {
            onEvent(0, null);
            target.onEvent(8, this);
            gameRef.get().onValueChanged(5004, 19, null);
          }
        }
        // actionPending stays set only when another side's unit, or the current side in state 13
        // or 14, hits a target of move class 3 or of kind 9 or 26.
        if (state == 2 && getOwner().currentPlayer == colorIndex) {
          actionPending = false;
        } else if (target.moveClass != 3 && target.kind != 9 && target.kind != 26) {
          actionPending = false;
        }
      }
    } else if (state == 16) {
      // State 16 takes the unit off the board at 275 and continues as state 17, which moves it to
      // the cursor cell at 550.
      if (actionDelay <= 275) {
        actionDelay += delta;
        if (actionDelay >= 275) {
          board.removeUnit(this);
          onEvent(17, null);
        }
      }
    } else if (state == 17) {
      if (actionDelay <= 550) {
        actionDelay += delta;
        if (actionDelay >= 550) {
          moveTo(board.camera.x, board.camera.y);
          charging = true;
          gameRef.get().onValueChanged(5004, 19, null);
          onEvent(0, null);
        }
      }
    } else if (state == 24) {
      // State 24 runs at half speed and ends at 350.
      actionDelay += delta / 2;
      if (actionDelay >= 350) {
        onEvent(0, null);
      }
    } else if (state == 8 || state == 15 || state == 9 || state == 10 || state == 11) {
      // State 8 runs at half speed and jumps to 550 once it reaches 350, so the hit reaction lasts
      // 700 ticks of delta.
      if (state == 8 && dead && actionDelay >= 350) {
        actionDelay = 550;
      }
      if (state == 8) {
        actionDelay += delta / 2;
      } else {
        actionDelay += delta;
      }
      if (state == 8 && actionDelay >= 350) {
        actionDelay = 550;
      }
      if (actionDelay >= 550) {
        // At the end of state 10, the area for abilityId is built, the cursor centres on the
        // target when there is one, and the resolution starts in state 5.
        if (state == 10) {
          prepareArea(abilityId);
          if (target != null) {
            board.camera.copyFrom(target.position);
          }
          onEvent(5, null);
        } else {
          if (state == 15) {
            // State 15 damages the cursor tile by the slot's damageTable entry for the tile's
            // armour column, in 256ths, scaled by health and computeAttackScore. Example: entry
            // 50, health 256 and score 192 give 128 * 192 >> 8 = 96.
            int damage = (damageTable[attackTypeAt(attackSlot) - 1][board.armourColumnAt(board.camera)] << 8) / 100
                * (health * computeAttackScore() >> 8) >> 8;
            board.damageTile(board.camera, damage);
            gameRef.get().onValueChanged(5004, 19, null);
          }
          onEvent(0, null);
        }
      }
    } else if (state == 1 || state == 3) {
      // Step-by-step movement; state 3 also charges into the unit on the next step
      boolean blocked = false;
      boolean countered = false;
      Unit counterUnit = null;
      actionDelay += delta;
      // A step lasts 400 ticks. computeMoveVector slides the sprite over the same span.
      if (actionDelay > 400) {
        stepIndex++;
        if (board.isOffScreen(board.camera.x, board.camera.y)) {
          board.revealTile(board.camera.x, board.camera.y);
        }
        redrawTiles();
        // At the end of each step, position jumps to nextStep.
        position.copyFrom(nextStep);
        for (int i = 0; i < allUnits.size(); i++) {
          Unit other = allUnits.elementAt(i);
          // Stepping next to a captured enemy halts the walk at this cell. blocked records whether
          // the halt cut the path short, and an enemy that can reach the cell counters. Both units
          // leave captured.
          if (other.team != team && TileMap.manhattan(position, other.position) == 1 && other.captured) {
            if (!destination.equalsPoint(position)) {
              blocked = true;
            }
            destination.copyFrom(position);
            redrawTiles();
            if (other.captured && other.canReach(position)) {
              countered = true;
              counterUnit = other;
            }
            other.setEngaged(false);
            setEngaged(false);
          }
        }
        // While it walks, kind 14 links to nearby enemies unless the walk was just blocked. The
        // lists are created on first use.
        if (kind == 14 && !blocked) {
          if (linkedThisMove == null) {
            linkedThisMove = new Vector<>(5, 2);
            linkOrigins = new Vector<>(5, 2);
            linkAges = new Vector<>(5, 2);
          }
          if (liveLinks == null) {
            liveLinks = new Vector<>(5, 2);
          }
          // Links to a new enemy only on every other step
          if (linkToggle) {
            linkToggle = false;
          } else {
            linkToggle = true;
            Unit best = null;
            attackSlot = 0;
            // Radii from 1 up to slot 0's getMinRange() are searched, since the loop stops below
            // maxRadius.
            int maxRadius = getMinRange() + 1;
            int bestIndex = allUnits.size();
            int radius = 1;
            // Searches rings of growing radius for the enemy that comes first in the unit list
            for (int found = 0; found == 0 && radius < maxRadius; found = best != null ? 1 : found, radius++) {
              int dx = 0;
              // Each cell checked lies at Manhattan distance radius, with dx + dy = radius. A
              // candidate replaces the pick when its registry index is not larger.
              while (dx <= radius) {
                int dy = radius - dx;
                int cellX = position.x + dx;
                int cellY = position.y + dy;
                int candidateIndex;
                Unit candidate;
                if (cellX < board.mapSize.x && cellY < board.mapSize.y
                    && board.unitGrid[board.mapSize.x * cellY + cellX] != null) {
                  candidate = (Unit) board.unitGrid[cellX + cellY * board.mapSize.x];
                  if (found != 0 || candidate.team == team || candidate.captured
                      || linkedThisMove.contains(candidate)
                      || (candidateIndex = allUnits.indexOf(candidate)) > bestIndex) {
                    candidateIndex = bestIndex;
                    candidate = best;
                  }
                } else {
                  candidateIndex = bestIndex;
                  candidate = best;
                }
                int leftX = position.x - dx;
                int lowerY = position.y + dy;
                if (leftX >= 0 && lowerY < board.mapSize.y
                    && board.unitGrid[board.mapSize.x * lowerY + leftX] != null) {
                  Unit neighbour = (Unit) board.unitGrid[leftX + lowerY * board.mapSize.x];
                  if (found == 0 && neighbour.team != team && !neighbour.captured
                      && !linkedThisMove.contains(neighbour)) {
                    int neighbourIndex = allUnits.indexOf(neighbour);
                    if (neighbourIndex <= candidateIndex) {
                      candidateIndex = neighbourIndex;
                      candidate = neighbour;
                    }
                  }
                }
                int rightX = position.x + dx;
                int upperY = position.y - dy;
                if (rightX < board.mapSize.x && upperY >= 0
                    && board.unitGrid[board.mapSize.x * upperY + rightX] != null) {
                  Unit neighbour = (Unit) board.unitGrid[rightX + upperY * board.mapSize.x];
                  if (found == 0 && neighbour.team != team && !neighbour.captured
                      && !linkedThisMove.contains(neighbour)) {
                    int neighbourIndex = allUnits.indexOf(neighbour);
                    if (neighbourIndex <= candidateIndex) {
                      candidateIndex = neighbourIndex;
                      candidate = neighbour;
                    }
                  }
                }
                int backX = position.x - dx;
                int backY = position.y - dy;
                if (backX >= 0 && backY >= 0 && board.unitGrid[board.mapSize.x * backY + backX] != null) {
                  Unit neighbour = (Unit) board.unitGrid[backX + backY * board.mapSize.x];
                  if (found == 0 && neighbour.team != team && !neighbour.captured
                      && !linkedThisMove.contains(neighbour)) {
                    int neighbourIndex = allUnits.indexOf(neighbour);
                    if (neighbourIndex <= candidateIndex) {
                      candidateIndex = neighbourIndex;
                      candidate = neighbour;
                    }
                  }
                }
                dx++;
                best = candidate;
                bestIndex = candidateIndex;
              }
            }
            if (best != null) {
              currentSprite = getSprite(14);
              liveLinks.addElement(best);
              // linkedThisMove is only appended to in this code, so the contains checks keep a unit from
              // being linked twice.
              linkedThisMove.addElement(best);
              // Each link stores the cell it was launched from and starts aged 200, so it lands
              // 350 ticks later.
              Point origin = new Point(position);
              linkOrigins.addElement(origin);
              linkAges.addElement(new Integer(200));
            }
          }
        }
        redrawTiles();
        // When steps remain, the next step is set up, and in state 3 the unit in the next cell is
        // checked.
        if (!destination.equalsPoint(position) && stepIndex < historyCount) {
          actionDelay = 0;
          stepAlongPath(stepIndex);
          if (state == 3) {
            Unit defender = board.unitOn(nextStep);
            if (defender != null && defender.team != team && !defender.dead) {
              // The clash is simulated with allocate true. The side that can reach strikes first,
              // and the other answers if it survives.
              int ownHealth = health;
              int defenderHealth = defender.health;
              if (canReach(defender.position)) {
                dealDamage(defender, true);
                if (defender.health > 0) {
                  defender.dealDamage(this, true);
                }
              } else {
                defender.attackSlot = 0;
                defender.dealDamage(this, true);
                if (health > 0) {
                  dealDamage(defender, true);
                }
              }
              // A surviving defender stops the charge. Both healths are restored, the unit is
              // placed on its current cell, and engage starts a real exchange.
              if (defender.health > 0) {
                health = ownHealth;
                defender.health = defenderHealth;
                moveTo(position.x, position.y);
                engage(defender);
                return;
              }
              // Own health is restored only when this unit struck first. When the defender struck
              // first, its simulated damage stays. The defender's health is restored before
              // dealDamage applies the real blow.
              if (canReach(defender.position)) {
                health = ownHealth;
              }
              defender.health = defenderHealth;
              defender.onEvent(8, this);
              defender.actionDelay = 0;
              dealDamage(defender, false);
              if (board.checkDefeated(defender)) {
                kills++;
              }
              canMove = false;
            }
          }
        } else {
          // On arrival, a captured unit leaves captured unless it has ability 16, and a free unit
          // records the destination as its stancePos.
          if (captured) {
            if (!hasUnitAbility(16)) {
              setEngaged(false);
            }
          } else {
            stancePos.copyFrom(destination);
          }
          // performAction sets animating when the walk leads to an attack. The unit picks a melee
          // or ranged slot and engages the target on arrival.
          if (animating) {
            attackSlot = 0;
            if (getMinRange() > 1) {
              executeCommand(7, 1);
            } else {
              executeCommand(7, 0);
            }
            engage(target);
            animating = false;
            update();
          }
          position.copyFrom(destination);
          nextStep.copyFrom(destination);
          charging = true;
          if (alive) {
            movedAfterAct = true;
          }
          refresh();
          // The unit goes back on the board at the destination. It was taken off when the walk
          // began.
          board.placeUnit(this, destination.x, destination.y);
          // Adjacent captured enemies counter as they do during the walk. Farther reactive
          // captured enemies switch to their slot with the larger minimum range, and are alerted
          // if they can attack this unit.
          for (int i = 0; i < allUnits.size(); i++) {
            Unit other = allUnits.elementAt(i);
            if (other.team != team && other.captured) {
              if (TileMap.manhattan(position, other.position) == 1) {
                redrawTiles();
                if (other.captured) {
                  countered = true;
                  counterUnit = other;
                }
                other.setEngaged(false);
                setEngaged(false);
              } else if (other.reactive) {
                // Let the other unit pick whichever of its two attacks reaches farther
                int savedCount = other.attackSlot;
                other.attackSlot = 0;
                int firstReach = other.getMinRange();
                other.attackSlot = 1;
                int secondReach = other.getMinRange();
                other.attackSlot = savedCount;
                other.attackSlot = (byte) (firstReach >= secondReach ? 0 : 1);
                if (other.canAttackUnit(this)) {
                  other.alerted = true;
                }
              }
            }
          }
          if (hasUnitAbility(16) || hasUnitAbility(17)) {
            setEngaged(true);
          }
          // Route waypoints are dropped when the list is empty, or when the arrival lies within 1
          // of the last waypoint.
          if (route != null && route.waypoints != null) {
            if (route.waypoints.size() == 0) {
              route.waypoints = null;
            } else if (TileMap.manhattan((Point) route.waypoints.lastElement(), destination) <= 1) {
              route.waypoints.removeAllElements();
              route.waypoints = null;
            }
          }
          if (countered) {
            counterUnit.onEvent(13, this);
            alive = true;
          }
          // A charge that arrives unblocked next to a living target not on the destination engages
          // it and returns before the finish notices.
          if (state == 3) {
            if (!countered && !blocked && target != null && !target.position.equalsPoint(destination) && !target.dead) {
              engage(target);
              return;
            }
            alive = true;
            onEvent(0, null);
          }
          if (kind == 14) {
            alive = true;
          }
          if (state == 1 || blocked) {
            onEvent(0, null);
          }
          // After kills on the way, the target, or else the unit on the destination, answers with
          // state 14. The controller and screen then learn the move has finished. A countered or
          // blocked move only runs update and sends value 20 instead of 19.
          if (!countered && !blocked) {
            if (kills > 0) {
              if (target != null) {
                target.onEvent(14, this);
              } else {
                Unit occupant = board.unitOn(destination);
                if (occupant != null) {
                  occupant.onEvent(14, this);
                }
              }
            }
            game.onMoveFinished();
            gameRef.get().onValueChanged(5004, 19, null);
          } else {
            update();
            gameRef.get().onValueChanged(5004, 20, null);
          }
        }
      }
      redrawTiles();
    } else if (state == 7) {
      // State 7 loops its timer, so the area preview keeps animating until a command ends it.
      actionDelay = (actionDelay + delta) % 550;
    } else if (state == 5) {
      if (board.isOffScreen(board.camera.x, board.camera.y)) {
        board.revealTile(board.camera.x, board.camera.y);
      }
      actionDelay += delta;
      // The area resolves once 550 ticks have passed.
      if (actionDelay > 550) {
        boolean finished;
        if (abilityId != 26) {
          for (int i = 0; i < areaOffsets.size(); i++) {
            Point offset = areaOffsets.elementAt(i);
            Point cell = new Point(board.camera);
            Point.add(cell, offset, cell);
            // Each cell inside the map damages an unstunned occupant at its weight, and the tile
            // is damaged too.
            if (board.inBounds(cell)) {
              Unit hit = board.unitOn(cell);
              if (hit != null && hit.stunned <= 0) {
                dealScaledDamage(hit, abilityId, false, areaWeights.elementAt(i).intValue());
                hit.onEvent(8, this);
                // Ability 27 slows a unit once: the slowTurns guard keeps repeat hits from
                // compounding. Example: a range of 8 becomes 6.
                if (abilityId == 27 && hit.slowTurns <= 0) {
                  hit.slowTurns = 1;
                  hit.moveRange = hit.moveRange * 3 / 4;
                  hit.movePoints = hit.movePoints * 3 / 4;
                  hit.clearAttackFlag();
                }
              }
              // Per-cell cost is the ability's row (abilityId - 1) of damageTable at the cell's tile
              // value, in 8.8 fixed point.
              int cost = (damageTable[abilityId - 1][board.armourColumnAt(cell)] << 8) / 100;
              // Example: weight 60 gives 153. With a cost of 128, 153 * 128 >> 8 = 76 before the
              // health and score scaling.
              int damage = ((areaWeights.elementAt(i).intValue() << 8) / 100 * cost >> 8)
                  * (health * computeAttackScore() >> 8) >> 8;
              board.damageTile(cell, damage);
            }
          }
          finished = true;
        } else {
          // Ability 26 hits the neighbouring cell in the current direction, up to five times
          Point cell = new Point();
          // The aimDirection value selects a neighbouring cell; any other value hits the camera cell
          // itself.
          switch (aimDirection) {
            case 1:
              cell.setXY(board.camera.x, board.camera.y - 1);
              break;
            case 2:
              cell.setXY(board.camera.x, board.camera.y + 1);
              break;
            case 4:
              cell.setXY(board.camera.x + 1, board.camera.y);
              break;
            case 5:
              cell.setXY(board.camera.x + 1, board.camera.y - 1);
              break;
            case 6:
              cell.setXY(board.camera.x + 1, board.camera.y + 1);
              break;
            case 8:
              cell.setXY(board.camera.x - 1, board.camera.y);
              break;
            case 9:
              cell.setXY(board.camera.x - 1, board.camera.y - 1);
              break;
            case 10:
              cell.setXY(board.camera.x - 1, board.camera.y + 1);
              break;
            default:
              cell.setXY(board.camera.x, board.camera.y);
              break;
          }
          if (board.inBounds(cell)) {
            Unit hit = board.unitOn(cell);
            if (hit != null && hit.stunned <= 0) {
              dealScaledDamage(hit, abilityId, false, 100);
              hit.onEvent(8, this);
            }
            // A hop hits its one cell at full weight, 256 in 256ths.
            int damage = ((damageTable[abilityId - 1][board.armourColumnAt(cell)] << 8) / 100 * 256 >> 8)
                * (health * computeAttackScore() >> 8) >> 8;
            board.damageTile(cell, damage);
          }
          // Five hops end the ability. Each earlier hop restarts the timer and queues a facing in
          // usedDirections.
          hops++;
          if (hops == 5) {
            finished = true;
          } else {
            actionDelay = 0;
            int facing;
            // facing is the draw value that randomizeDirection maps to the current aim; aim 1 came
            // from draw 2 and aim 9 from draw 1. Listing it keeps the next draw from repeating a
            // used aim.
            switch (aimDirection) {
              case 1:
                facing = 2;
                break;
              case 2:
                facing = 7;
                break;
              case 4:
                facing = 5;
                break;
              case 5:
                facing = 3;
                break;
              case 6:
                facing = 8;
                break;
              case 8:
                facing = 4;
                break;
              case 9:
                facing = 1;
                break;
              case 10:
                facing = 6;
                break;
              default:
                facing = 0;
                break;
            }
            usedDirections.addElement(new Integer(facing));
            randomizeDirection();
            finished = false;
          }
        }
        // The action ends by idling the unit and dropping its target.
        if (finished) {
          alive = true;
          gameRef.get().onValueChanged(5004, 19, null);
          onEvent(0, null);
          target = null;
        }
      }
    } else if ((state == 18 || state == 20 || state == 19 || state == 21 || state == 22 || state == 23)
        && actionDelay <= 550) {
      actionDelay += delta / 2;
      if (actionDelay >= 550) {
        // These timed utility states run at half speed and finish at 550.
        switch (state) {
          case 18: {
            // State 18 heals 51, about 20 percent of 256, capped at full. A shown gain of exactly
            // 1 or 2 points puts the target in state 24, with changePercent 1 or 0. Example:
            // health 254 shows 99 and rises to 100.
            int before = percentOf(target.health);
            target.health += 51;
            if (target.health > 256) {
              target.health = 256;
            }
            int gained = percentOf(target.health) - before;
            if (gained == 1) {
              target.onEvent(24, null);
              target.changePercent = 1;
              board.revealTile(target.position.x, target.position.y);
              break;
            }
            if (gained == 2) {
              target.onEvent(24, null);
              target.changePercent = 0;
              board.revealTile(target.position.x, target.position.y);
            }
            break;
          }
          case 20: {
            int savedHealth = health;
            byte oldKind = kind;
            // Morphing takes the chosen commander's data but keeps current health. The old kind
            // goes into kindBeforeMorph, and state is set back to 20 after the copy.
            copyFrom(game.commanders.elementAt(choiceIndex));
            kind = (byte) choiceIndex;
            health = savedHealth;
            kindBeforeMorph = oldKind;
            morphed = true;
            state = 20;
            gameRef.get().onValueChanged(5004, 19, null);
            // A unit not yet enabled this turn is reset after the morph. It keeps its charging
            // value and has the slow applied again.
            if (!enabled) {
              endPhase();
              boolean wasFlagged = charging;
              reset();
              charging = wasFlagged;
              if (slowTurns != 0) {
                moveRange = moveRange * 3 / 4;
                movePoints = movePoints * 3 / 4;
              }
            }
            onEvent(0, null);
            return;
          }
          case 21:
            // State 21 runs update on the target and marks it stunned.
            target.update();
            target.stunned = 1;
            break;
          case 22: {
            Point marker = new Point(position);
            // States 22 and 23 add the unit's cell to the side's zone list and reset every unit's
            // attack flag.
            board.zoneA[colorIndex].addElement(marker);
            clearAllAttackFlags();
            break;
          }
          case 23: {
            Point marker = new Point(position);
            board.zoneB[colorIndex].addElement(marker);
            clearAllAttackFlags();
            break;
          }
          default:
            break;
        }
        alive = true;
        gameRef.get().onValueChanged(5004, 19, null);
        onEvent(0, null);
      }
    }
  }

  // Picks the first of the two attacks whose reach is 1
  private void selectMeleeSlot() {
    // If neither attack has reach 1, attackSlot is left at 1.
    for (int i = 0; i < 2; i++) {
      attackSlot = i;
      if (getMinRange() == 1) {
        break;
      }
    }
  }

  // Converts a 0..256 value to a percentage; a positive value never becomes 0
  private static int percentOf(int val) {
    // Example: 128 gives 50, 256 gives 100, and 1 gives 1 instead of 0.
    int percent = val * 100 >> 8;
    return val > 0 && percent == 0 ? 1 : percent;
  }

  public final void reset() {
    // Marks the unit's tiles for redraw on reset when a board is set but no screen is bound.
    if (board != null && gameRef == null) {
      redrawTiles();
    }
    // lastHealth is taken before the state changes.
    lastHealth = health;
    // onEvent(0) runs the exit action of the current state, so resetting a unit in state 11
    // applies its pending damage.
    onEvent(0, null);
    target = null;
    highlighted = false;
    selected = false;
    charging = false;
    alive = false;
    movedAfterAct = false;
    attacked = false;
    enabled = false;
    canCharge = false;
    setStatus(0);
    lastEnemy = null;
    waiting = false;
    targetIndex = -1;
    // clearPath(true) drops the reachable tiles and puts moveRange back to movePoints.
    clearPath(true);
    if (actions != null) {
      actions.removeAllElements();
    }
    marked = false;
    if (stunned > 0) {
      update();
    }
    alerted = false;
    clearAttackFlag();
  }

    public final Animation getAnimation() {
        // Example: colorIndex 1, kind 3, mirrored gives factionBase 58 and frameOffset 7, so entry
        // 65 of the building sprite tables is used.
        int factionBase = colorIndex * 58;
        int mirror = 0;
        if (mirrored) {
            mirror = 1;
        }
        int frameOffset = kind * 2 + mirror;
        GameScreen player = this.game.getGameScreen();
        // An enabled unit that is not acting shows a banner when the screen is in mode 55 or it is
        // its player's turn. Other enabled units show it only when GameController.isBlinkPhase()
        // is false.
        if (enabled && !isPerformingAction()) {
            if (player != null && (player.mode == 55 || colorIndex == player.currentPlayer)) {
                return this.game.bannerSpritesA[mirror];
            }
            if (enabled) {
                if (!GameController.isBlinkPhase()) {
                    return this.game.bannerSpritesA[mirror];
                }
            }
        }
        // States 1 and 3 are walking and use buildingSpritesA. Acting kind 8, and acting states 2, 13 and
        // 14, use buildingSpritesB. Other acting states prefer buildingSpritesC when the slot is non-null.
        // Idle units use the per-faction icon.
        return kind == 8 ? state != 1 && state != 3 ? isPerformingAction() ? this.game.buildingSpritesB[factionBase + frameOffset] : this.game.unitSpritesA[mirror + colorIndex * 2] : this.game.buildingSpritesA[factionBase + frameOffset]
                : state != 1 && state != 3
                ? isPerformingAction()
                ? state != 2 && state != 13 && state != 14
                ? this.game.buildingSpritesC[factionBase + frameOffset] != null ? this.game.buildingSpritesC[factionBase + frameOffset] : this.game.buildingSpritesB[factionBase + frameOffset] : this.game.buildingSpritesB[factionBase + frameOffset]
                : this.game.unitSpritesA[mirror + colorIndex * 2] : this.game.buildingSpritesA[factionBase + frameOffset];
    }

    // Flood fill of the reachable tiles, using the controller's shared scratch arrays
    private void computeMoveRange() {
        int drawIndex = 0;
        // The pool of 222 points is created on first use and then reused by every unit.
        if (reachableTiles == null) {
            if (game.troops == null) {
                game.troops = new Point[222];
                for (int slot = 0; slot < 222; slot++) {
                    game.troops[slot] = new Point();
                }
            }
            reachableTiles = game.troops;
        }
        reachableCount = 0;
        // Kind 21 skips path costs. It takes every empty in-bounds tile within movePoints by
        // Manhattan distance whose single step cost also fits in movePoints.
        if (kind == 21) {
            Point cell = new Point();
            for (int y = position.y - movePoints; y <= position.y + movePoints; y++) {
                for (int x = position.x - movePoints; x <= position.x + movePoints; x++) {
                    cell.setXY(x, y);
                    if (board.inBounds(cell)) {
                        Unit occupant = board.unitOn(cell);
                        byte cost = board.stepCost(this, null, cell);
                        if (occupant == null && movePoints >= cost && TileMap.manhattan(cell, position) <= movePoints) {
                            reachableTiles[reachableCount++].copyFrom(cell);
                        }
                    }
                }
            }
            return;
        }
        // Open list for a cheapest-first search: unitX and unitY hold cells, unitState the cost to
        // reach each, and unitVisible whether the cell is settled. shortCounter is the entry
        // count, and the start cell costs 0.
        game.shortCounter = 1;
        game.unitX[0] = position.x;
        game.unitY[0] = position.y;
        game.unitState[0] = 0;
        game.unitVisible[0] = false;
        Point neighbor = this.tempPoint;
        Point current = this.checkPoint;
        int best = 0;
        while (true) {
            // Picks the cheapest unsettled entry. Costs must stay below 100 for this scan, and
            // when nothing is left the search ends.
            int lowest = 100;
            for (int entry = 0; entry < game.shortCounter; entry++) {
                if (!game.unitVisible[entry] && game.unitState[entry] < lowest) {
                    lowest = game.unitState[entry];
                    best = entry;
                }
            }
            if (lowest == 100) {
                // Result pass: each entry on an empty cell becomes a reachable tile, and enemies
                // next to the start and to each tile are marked as targets. Cells of allies were
                // walked through but are left out.
                reachableCount = 0;
                markAdjacentEnemies(position);
                for (int entry = 0; entry < game.shortCounter; entry++) {
                    current.setXY(game.unitX[entry], game.unitY[entry]);
                    if (board.unitOn(current) == null) {
                        reachableTiles[reachableCount].x = current.x;
                        reachableTiles[reachableCount].y = current.y;
                        reachableCount++;
                        markAdjacentEnemies(current);
                    }
                }
                if (!disabled) {
                    for (; drawIndex < reachableCount; drawIndex++) {
                        drawTile(TileMap.FLAG_REACHABLE, reachableTiles[drawIndex].x, reachableTiles[drawIndex].y);
                    }
                }
                break;
            }
            game.unitVisible[best] = true;
            current.setXY(game.unitX[best], game.unitY[best]);
            for (int dir = 0; dir < 4; dir++) {
                neighbor.setXY(game.unitX[best] + dirDeltaX[dir], game.unitY[best] + dirDeltaY[dir]);
                if (board.inBounds(neighbor)) {
                    Unit occupant = board.unitOn(neighbor);
                    // A captured enemy next to a settled cell is marked as a target and then
                    // walked through like an empty cell. Other enemies block.
                    if (occupant != null && occupant.team != team && occupant.captured) {
                        drawTile(TileMap.FLAG_TARGET, neighbor.x, neighbor.y);
                        occupant = null;
                    }
                    if (occupant == null || occupant.team == team) {
                        int cost = game.unitState[best] + board.stepCost(this, current, neighbor);
                        if (cost <= this.moveRange) {
                            int entry = 0;
                            int known;
                            // An entry already holding this cell at equal or lower cost keeps it.
                            // A dearer entry is overwritten in place and reopened, and a new cell
                            // is appended. Example: with every step cost 1 and moveRange 3, the
                            // search settles the 25 cells of the diamond of radius 3.
                            while (true) {
                                if (entry < game.shortCounter) {
                                    if (game.unitX[entry] != neighbor.x || game.unitY[entry] != neighbor.y) {
                                        entry++;
                                        continue;
                                    }
                                    if (game.unitState[entry] <= cost) {
                                        known = 1;
                                        break;
                                    }
                                }
                                known = 0;
                                break;
                            }
                            if (known == 0) {
                                if (entry >= game.shortCounter) {
                                    game.shortCounter++;
                                    entry = game.shortCounter - 1;
                                }
                                if (entry < 0 || entry > game.unitX.length) {
                                    System.out.println("Error:" + entry);
                                }
                                game.unitX[entry] = neighbor.x;
                                game.unitY[entry] = neighbor.y;
                                game.unitState[entry] = cost;
                                game.unitVisible[entry] = false;
                            }
                        }
                    }
                }
            }
        }
    }

    private void markAdjacentEnemies(Point tile) {
        Unit occupant = board.unitAtXY(tile.x, tile.y);
        // Only tiles not held by another unit can start an attack. Kind 14, move class 4, disabled
        // and units that have acted mark no adjacent enemies.
        if ((occupant == this ? null : occupant) == null && kind != 14 && moveClass != 4 && !disabled && !hasActed) {
            for (int dir = 0; dir < 4; dir++) {
                Point adjacent = neighborScratch;
                adjacent.x = tile.x + dirDeltaX[dir];
                adjacent.y = tile.y + dirDeltaY[dir];
                if (board.inBounds(adjacent)) {
                    Unit other = board.unitOn(adjacent);
                    // Each enemy cell is listed once: the inner scan finds an existing entry and
                    // skips it.
                    if (other != null && other.team != team) {
                        int entry = 0;
                        while (true) {
                            int found;
                            if (entry >= targetXs.getSize()) {
                                found = 0;
                            } else {
                                if (targetXs.get(entry) != adjacent.x || targetYs.get(entry) != adjacent.y) {
                                    entry++;
                                    continue;
                                }
                                found = 1;
                            }
                            if (found == 0) {
                                drawTile(TileMap.FLAG_TARGET, adjacent.x, adjacent.y);
                                targetXs.add(adjacent.x);
                                targetYs.add(adjacent.y);
                            }
                            break;
                        }
                    }
                }
            }
            return;
        }
    }

    public final void updateHighlights() {
        // Lists and marks every unit that canAttackUnit accepts with the current slot. Area
        // attacks with flag 29, 26, 25 or 13 also list, without marking, every map cell with a
        // movement value other than -1 that either slot can reach.
        clearTargetLists();
        for (int k = 0; k < allUnits.size(); k++) {
            Unit other = allUnits.elementAt(k);
            if (canAttackUnit(other)) {
                drawTile(TileMap.FLAG_TARGET, other.position.x, other.position.y);
                targetXs.add(other.position.x);
                targetYs.add(other.position.y);
            }
        }
        Point cell = new Point();
        if (!disabled && (attackHasFlag(attackTypeAt(attackSlot), 29) || attackHasFlag(attackTypeAt(attackSlot), 26) || attackHasFlag(attackTypeAt(attackSlot), 25) || attackHasFlag(attackTypeAt(attackSlot), 13))) {
            cell.x = 0;
            while (cell.x < board.mapSize.x) {
                cell.y = 0;
                while (cell.y < board.mapSize.y) {
                    if (board.tileMovement(cell) != -1 && canReach(cell)) {
                        targetXs.add(cell.x);
                        targetYs.add(cell.y);
                    }
                    cell.y++;
                }
                cell.x++;
            }
            return;
        }
    }

    public final void clearTargetLists() {
        // Only targetXs is null-checked. sortedKeys and pendingUnits are assumed to exist
        // whenever it does.
        if (targetXs != null) {
            sortedKeys.clear();
            pendingUnits.removeAllElements();
            targetXs.clear();
            targetYs.clear();
        }
    }

    // Direction codes: 1 up, 2 down, 4 left, 8 right
    public final void buildPath() {
        historyCount = 0;
        pathCost = 0;
        pathDirections = new byte[38];
        int direction = -1;
        Point from = new Point(position);
        // Steps come from pathCopies, up to 38 of them. Each step after the first marks the cell
        // where the previous step ended with the joint flag from directionMask, and pathCost adds
        // the cost of each step.
        for (int k = 0; k < pathCopies.size() && k < 38; k++) {
            Point to = pathCopies.elementAt(k);
            if (from.x == to.x) {
                if (from.y < to.y) {
                    direction = 2;
                } else if (from.y > to.y) {
                    direction = 1;
                } else {
                    direction = 0;
                }
            } else if (from.x < to.x) {
                direction = 8;
            } else if (from.x > to.x) {
                direction = 4;
            } else {
                direction = 0;
            }
            if (historyCount > 0) {
                drawTile(directionMask(pathDirections[historyCount - 1], direction), from.x, from.y);
            }
            pathDirections[historyCount] = (byte) direction;
            historyCount++;
            pathCost += board.stepCost(this, from, to);
            from.copyFrom(to);
        }
        destination.copyFrom(from);
        // The end cell gets one of four end flags, chosen by the last direction. With no steps,
        // direction stays -1 and nothing is drawn.
        switch (direction) {
            case 1:
                drawTile(8192, destination.x, destination.y);
                break;
            case 2:
                drawTile(2048, destination.x, destination.y);
                break;
            case 4:
                drawTile(4096, destination.x, destination.y);
                break;
            case 8:
                drawTile(1024, destination.x, destination.y);
                break;
            default:
                break;
        }
    }

    public final Unit findBestTarget() {
        // Finds the nearest living enemy by distanceTo. Captured enemies count as 50, and so do
        // kinds 9 and 26 for kind 24, or for kind 25 beyond 2 tiles, so they are chosen only when
        // nothing is nearer. The first of equal distances wins, and none at 100 or more is chosen.
        int bestDistance = 100;
        Unit best = null;
        int k = 0;
        while (k < allUnits.size()) {
            Unit other = allUnits.elementAt(k);
            int distance;
            if (other.team != team && !other.dead) {
                distance = distanceTo(other);
                if (other.captured) {
                    distance = 50;
                }
                if (kind == 24 && (other.kind == 9 || other.kind == 26)) {
                    distance = 50;
                }
                if (kind == 25 && distance >= 3 && (other.kind == 9 || other.kind == 26)) {
                    distance = 50;
                }
                if (distance >= bestDistance) {
                    other = best;
                    distance = bestDistance;
                }
            } else {
                other = best;
                distance = bestDistance;
            }
            k++;
            bestDistance = distance;
            best = other;
        }
        return best;
    }

    public final int distanceTo(Unit other) {
        // A captured unit is measured from its stancePos instead of its own tile.
        return other.captured ? TileMap.manhattan(position, other.stancePos) : TileMap.manhattan(position, other.position);
    }

    public final int getMinRange() {
        return attackTypeAt(attackSlot) > 0 ? minRanges[attackTypeAt(attackSlot) - 1] : 0;
    }

    public final int getMaxRange() {
        // Reads maxRanges. scoreAttack treats a target farther than this value as out of reach,
        // except at distance 0.
        return attackTypeAt(attackSlot) > 0 ? maxRanges[attackTypeAt(attackSlot) - 1] : 0;
    }

    private int scoreAttack(Point from, Unit target) {
        // Simulates one exchange from the cell from, then restores both units' health and the
        // target's slot before scoring.
        Point targetPos = new Point(target.position);
        int targetHealth = target.health;
        int targetSlot = target.attackSlot;
        int ownHealth = this.health;
        int distance = TileMap.manhattan(from, targetPos);
        int step = attackTypeAt(attackSlot);
        if (kind == 25 || kind == 24) {
            // Area attack: the centre tile and its eight neighbours, weighted by the tile score
            Vector area = new Vector<>(10, 2);
            area.addElement(new Point(board.camera.x, board.camera.y));
            area.addElement(new Point(board.camera.x - 1, board.camera.y - 1));
            area.addElement(new Point(board.camera.x, board.camera.y - 1));
            area.addElement(new Point(board.camera.x + 1, board.camera.y - 1));
            area.addElement(new Point(board.camera.x - 1, board.camera.y));
            area.addElement(new Point(board.camera.x + 1, board.camera.y));
            area.addElement(new Point(board.camera.x - 1, board.camera.y + 1));
            area.addElement(new Point(board.camera.x, board.camera.y + 1));
            area.addElement(new Point(board.camera.x + 1, board.camera.y + 1));
            Vector weights = new Vector<>(10, 2);
            // Example: tileScore 45 gives the centre 55 and each neighbour 45 / 8 = 5. Only enemy
            // occupants count, each adding weight * rating * power, and the sum is shifted down by
            // 8.
            int tileScore = scoreTile(board.camera);
            weights.addElement(100 - tileScore);
            int share = tileScore / 8;
            weights.addElement(share);
            weights.addElement(share);
            weights.addElement(share);
            weights.addElement(share);
            weights.addElement(share);
            weights.addElement(share);
            weights.addElement(share);
            weights.addElement(share);
            int total = 0;
            for (int k = 0; k < area.size(); k++) {
                Unit occupant = board.unitOn((Point) area.elementAt(k));
                if (occupant != null) {
                    int rating = rateAttack(occupant, step);
                    int weighted = ((Integer) weights.elementAt(k)).intValue() * rating;
                    if (occupant.team != team) {
                        total = weighted * occupant.power + total;
                    }
                }
            }
            area.removeAllElements();
            return total >> 8;
        }
        int counterDamage;
        int canCounter;
        // A first-strike counter is looked for only when isBetterTarget is false. The target's
        // first slot that has flag 1 and reaches this distance rates its blow on this unit.
        if ((isBetterTarget(target) ? 0 : 1) != 0) {
            target.attackSlot = 0;
            int firstStep = target.attackTypeAt(0);
            int firstInRange = distance != 0 && (target.getMaxRange() < distance || target.getMinRange() > distance) ? 0 : 1;
            if (firstStep != -1 && target.attackHasFlag(firstStep, 1) && firstInRange != 0) {
                counterDamage = target.rateAttack(this, firstStep);
                canCounter = 1;
            } else {
                target.attackSlot = 1;
                int secondStep = target.attackTypeAt(1);
                int secondInRange = distance != 0 && (target.getMaxRange() < distance || target.getMinRange() > distance) ? 0 : 1;
                if (secondStep != -1 && target.attackHasFlag(secondStep, 1) && secondInRange != 0) {
                    counterDamage = target.rateAttack(this, secondStep);
                    canCounter = 1;
                } else {
                    counterDamage = 0;
                    canCounter = 0;
                }
            }
        } else {
            counterDamage = 0;
            canCounter = 0;
        }
        int damage;
        // This unit strikes only if it survives the first strike. Its health is lowered first, so
        // rateAttack scales the blow by what is left.
        if (this.health > counterDamage && step >= 0) {
            this.health -= counterDamage;
            damage = rateAttack(target, step);
        } else {
            damage = 0;
        }
        if (target.health > damage) {
            target.health -= damage;
            if (canCounter == 0) {
                // Without a first-strike counter, a target not of move class 4 may answer with any
                // weapon whose minimum range is at most 1. A usable slot 1 overrides slot 0.
                if (target.moveClass != 4) {
                    target.attackSlot = 0;
                    int firstStep = target.attackTypeAt(0);
                    int firstInRange = distance != 0 && (target.getMaxRange() < distance || target.getMinRange() > distance) ? 0 : 1;
                    if (firstStep != -1 && target.getMinRange() <= 1 && firstInRange != 0) {
                        counterDamage = target.rateAttack(this, firstStep);
                    }
                    target.attackSlot = 1;
                    int secondStep = target.attackTypeAt(1);
                    int secondInRange = distance != 0 && (target.getMaxRange() < distance || target.getMinRange() > distance) ? 0 : 1;
                    if (secondStep != -1 && target.getMinRange() <= 1 && secondInRange != 0) {
                        counterDamage = target.rateAttack(this, secondStep);
                    }
                }
            }
        }
        target.health = targetHealth;
        target.attackSlot = targetSlot;
        this.health = ownHealth;
        // A blow that kills gets 16 extra.
        if (target.health <= damage) {
            damage += 16;
        }
        int result;
        // Kind 8 facing a lethal counter, or any unit that would die while doing no damage, scores
        // -10000. Otherwise the score is target.power * damage minus counterDamage * power, in
        // 256ths.
        if (kind == 8 && counterDamage >= this.health) {
            result = -10000;
        } else if (counterDamage >= this.health && damage == 0) {
            result = -10000;
        } else {
            if (damage > 0 && counterDamage == 0 && kind != 11) {
                damage += 16;
            }
            if (kind == 11 && (distance == 1 || distance == 0) && damage > 0 && charging) {
                damage *= 2;
                counterDamage = 0;
            }
            // Example: damage 100 with no counter gains 16 for being unanswered, and target power
            // 80 gives 116 * 80 >> 8 = 36.
            result = target.power * damage - counterDamage * this.power >> 8;
        }
        return result;
    }

    public final boolean attackHasFlag(int weaponIndex, int value) {
        // A flag matches either the type byte or the subtype byte of the attack's row. Slot values
        // of 0 or less do not match.
        return weaponIndex > 0 && (weaponTypes[weaponIndex - 1] == value || weaponSubTypes[weaponIndex - 1] == value);
    }

    public final int getEffectiveStrength() {
        // health times power in 256ths, with kind 22 counted at full health. Example: health 128
        // and power 80 give 40.
        int health = this.health;
        return (kind == 22 ? 256 : health) * power >> 8;
    }

    public final boolean nearTileType16() {
        Point cell = new Point();
        // Scans the square around the unit, but only tiles within movePoints by Manhattan distance
        // count. Returns true at the first tile of type 16.
        for (int y = position.y - movePoints; y <= position.y + movePoints; y++) {
            for (int x = position.x - movePoints; x <= position.x + movePoints; x++) {
                cell.setXY(x, y);
                if (board.inBounds(cell) && TileMap.manhattan(position, cell) <= movePoints && board.tileTypeAt(cell) == 16) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void computeMoveVector(Point out) {
        if (state != 1 && state != 3 || position.equalsPoint(destination)) {
            out.x = 0;
            out.y = 0;
        } else {
            // progress is the step's completion in 256ths over 400 ticks. Example: actionDelay 200
            // with tileSize 32 gives progress 128 and a 16-pixel offset toward nextStep. When not
            // walking, or already at the destination, the offset is zero.
            int progress = (actionDelay << 8) / 400;
            Point.subtract(nextStep, position, out);
            out.x *= GameController.tileSize * progress >> 8;
            int dy = out.y;
            out.y = (progress * GameController.tileSize >> 8) * dy;
        }
    }

    private void stepAlongPath(int step) {
        stepIndex = (byte) step;
        if (pathDirections == null) {
            System.out.println("mCurrentPath is null here!");
        } else {
            // Codes 1, 2, 4 and 8 move up, down, left and right, and 5, 6, 9 and 10 are the
            // diagonal combinations. Any other code leaves nextStep as it was.
            switch (pathDirections[stepIndex]) {
                case 1:
                    nextStep.setXY(position.x, position.y - 1);
                    break;
                case 2:
                    nextStep.setXY(position.x, position.y + 1);
                    break;
                case 4:
                    nextStep.setXY(position.x - 1, position.y);
                    break;
                case 5:
                    nextStep.setXY(position.x - 1, position.y - 1);
                    break;
                case 6:
                    nextStep.setXY(position.x - 1, position.y + 1);
                    break;
                case 8:
                    nextStep.setXY(position.x + 1, position.y);
                    break;
                case 9:
                    nextStep.setXY(position.x + 1, position.y - 1);
                    break;
                case 10:
                    nextStep.setXY(position.x + 1, position.y + 1);
                    break;
                default:
                    break;
            }
        }
    }

    public final int getFrameIndex() {
        int frame = 0;
        // An acting unit plays its animation from actionDelay 200 to 550. States 10 and 11, and
        // states from 18 up, play over the first 200 ticks instead. A computed frame outside the
        // animation falls back to 0.
        int progress = actionDelay - 200;
        int frameCount;
        if (state != 1 && state != 3) {
            if (isPerformingAction()) {
                Animation animation = getAnimation();
                frameCount = (animation == null ? getAnimation() : animation).frameCount;
                int duration;
                if (state != 11 && state != 10 && state < 18) {
                    duration = 350;
                } else {
                    progress = actionDelay;
                    duration = 200;
                }
                int scaled = progress * frameCount / duration;
                frame = scaled < frameCount && scaled >= 0 ? scaled : frame;
            } else {
                // A unit that is not acting returns kind as the frame, in a strip of 29.
                frame = kind;
                frameCount = 29;
            }
        } else {
            // Walking cycles through four frames, advancing only when the screen is busy with
            // neither a menu nor its own animation.
            if (position.equalsPoint(lastPosition)) {
                walkFrame = 0;
            } else {
                GameScreen owner = getOwner();
                if (!owner.menuBusy && !owner.isAnimating()) {
                    walkFrame++;
                    frame = walkFrame % 4;
                }
            }
            frameCount = 4;
        }
        // Unmirrored units count frames from the end. Example: 6 frames at actionDelay 375 give
        // 175 * 6 / 350 = 3, shown unmirrored as frame 2.
        return !mirrored ? frameCount - frame - 1 : frame;
    }

    public final boolean isSafeSpot() {
        // True for a tile with damage rate 90 or less and no adjacent enemy; false without a
        // board.
        boolean safe = false;
        if (board != null && board.damageRateAt(position) <= 90) {
            if (allUnits != null) {
                for (int k = 0; k < allUnits.size(); k++) {
                    Unit other = allUnits.elementAt(k);
                    if (other.team != team && TileMap.manhattan(other.position, position) == 1) {
                        return safe;
                    }
                }
            }
            safe = true;
        }
        return safe;
    }

    public final void executeCommand(int command, int arg) {
        // The marks of the previous phase are cleared before the new command. phase is set to the
        // command at the end, and cases 7 and 8 rewrite it to 10 and 7.
        if (this.phase != 0) {
            endPhase();
        }
        switch (command) {
            case 1:
                paused = false;
                if (linkedThisMove != null) {
                    linkedThisMove.removeAllElements();
                    linkToggle = false;
                }
                this.mode = arg;
                // Free path mode allows 38 steps, and normal mode uses movePoints. A disabled
                // kind-8 unit on a route, when the screen has no target, uses the route's
                // groupRange instead. If that is 0, it uses the base move, or three quarters of it
                // when slowed.
                if (arg == 1) {
                    moveRange = 38;
                    pathCopies = new Vector<>(15, 5);
                } else {
                    moveRange = movePoints;
                    if (!getOwner().hasTarget && disabled && kind == 8 && route != null) {
                        moveRange = route.groupRange;
                        if (moveRange == 0) {
                            if (slowTurns > 0) {
                                moveRange = baseMaxMove * 3 / 4;
                            } else {
                                moveRange = baseMaxMove;
                            }
                        }
                    }
                }
                // pathDirections gets moveRange + 4 slots, and the path restarts at the unit's
                // cell with the cursor on it.
                pathDirections = new byte[moveRange + 4];
                historyCount = 0;
                pathCost = 0;
                startPoint.copyFrom(position);
                destination.copyFrom(position);
                board.camera.setXY(position.x, position.y);
                board.mapState = 5;
                if (arg == 0) {
                    // Only normal mode floods the reachable tiles.
                    computeMoveRange();
                }
                break;
            case 2:
                choiceIndex = arg;
                break;
            case 3:
                markAllies(true);
                break;
            case 4:
                markTargets(2);
                break;
            case 5:
                markTargets(2);
                break;
            case 7:
                attackSlot = arg;
                // Attack type 24 is directional, so it becomes an area command and the phase ends
                // as 10.
                if (attackTypeAt(attackSlot) == 24) {
                    command = 10;
                    executeCommand(10, 24);
                } else {
                    curIndex = 0;
                    updateHighlights();
                    firstTarget();
                }
                paused = false;
                break;
            case 8:
                {
                    // Phase 8 uses the slot whose attack has flag 9, switching slots when the
                    // current one lacks it. Unless the unit is charging without ability 8, it
                    // marks every tile either slot can reach.
                    if (!attackHasFlag(attackTypeAt(attackSlot), 9)) {
                        attackSlot = (byte) (1 - attackSlot);
                    }
                    curIndex = 0;
                    Point cell = new Point();
                    if (!charging || hasUnitAbility(8)) {
                        cell.x = 0;
                        while (cell.x < board.mapSize.x) {
                            cell.y = 0;
                            while (cell.y < board.mapSize.y) {
                                if (board.tileMovement(cell) != -1 && canReach(cell)) {
                                    drawTile(TileMap.FLAG_TARGET, cell.x, cell.y);
                                    targetXs.add(cell.x);
                                    targetYs.add(cell.y);
                                }
                                cell.y++;
                            }
                            cell.x++;
                        }
                    }
                    firstTarget();
                    command = 7;
                    break;
                }
            case 10:
                prepareArea((byte) arg);
                break;
            case 13:
                {
                    // Phase 13 plans charges, marks the found target cells, and puts the cursor on
                    // the highest-scoring one.
                    planMoves();
                    drawHighlights();
                    firstTarget();
                    break;
                }
            case 14:
                markNearbyAllies();
                break;
            default:
                break;
        }
        this.phase = command;
    }

	/*************************************************************************
	 *
	 * Carries out the current phase of the unit's action. The argument is
	 * a unit or a map point, depending on the phase. Returns false when
	 * the action is invalid.
	 ************************************************************************/
	public final boolean performAction(Object evt)
	{
		boolean handled = true;
		Object c = evt;
		while (true)
		{
			switch (phase)
			{
			case 1:
				// Phase 1 with the cursor away from the unit: a reachable cursor cell starts a
				// walk, and a target cell starts a walk to a cell next to it. Anything else fails,
				// or places a disabled unit directly.
				if (!board.camera.equalsPoint(position))
				{
					// move to one of the reachable tiles
					for (int i = 0; i < reachableCount; i++)
					{
						Point tile = reachableTiles[i];
						if (board.camera.equalsPoint(tile))
						{
							if (board.camera.x < position.x)
								mirrored = false;
							else if (board.camera.x > position.x)
								mirrored = true;
							// state is set to 1 directly, so no exit action runs. Only disabled
							// units build their path here; the others walk the pathDirections they
							// already hold.
							canMove = false;
							clearPath(false);
							state = 1;
							if (disabled)
							{
								moveTo(tile);
								destination.copyFrom(tile);
								if (board.isMarked(board.camera.x, board.camera.y))
									board.unmark(board.camera.x, board.camera.y);
							}
							stepIndex = 0;
							stepAlongPath(stepIndex);
							actionDelay = 0;
							// The unit leaves the board for the walk, and advance puts it back at
							// the destination.
							board.removeUnit(this);
							// moveClass -1 maps to case 1. Cases 2 and 4 alternate between two
							// sounds by the parity of game.voiceCounter. Every branch returns.
							switch (moveClass + 1)
							{
							case 1:
								game.setMusicVolume(178, unitId);
								return handled;
							case 2:
								game.voiceCounter++;
								if (game.voiceCounter % 2 == 0)
								{
									game.setMusicVolume(388, unitId);
									return handled;
								}
								game.setMusicVolume(420, unitId);
								return handled;
							case 3:
								game.setMusicVolume(420, unitId);
								return handled;
							case 4:
								game.voiceCounter++;
								if (game.voiceCounter % 2 == 0)
								{
									game.setMusicVolume(279, unitId);
									return handled;
								}
								game.setMusicVolume(313, unitId);
								return handled;
							case 5:
								game.setMusicVolume(878, unitId);
								return handled;
							default:
								return handled;
							}
						}
					}
					if (kind == 14)
						return false;

					// attack a target: walk to a free tile next to it first
					Point tile = scratchPos;
					Point neighbor = neighborScratch;
					// The two lists are read in parallel: the x of a target comes from
					// targetXs and its y from targetYs at the same index.
					for (int i = 0; i < targetXs.getSize(); i++)
					{
						tile.x = targetXs.get(i);
						tile.y = targetYs.get(i);
						if (board.camera.equalsPoint(tile))
						{
							// Among the four cells next to the target, the reachable empty cell
							// nearest the unit is taken, and the unit's own cell counts too.
							int best = 99;
							Point bestTile = new Point();
							boolean found = false;
							for (int dir = 0; dir < 4; dir++)
							{
								neighbor.setXY(tile.x + blockGrid[dir][0], tile.y + blockGrid[dir][1]);
								if (board.unitOn(neighbor) == null)
								{
									for (int j = 0; j < reachableCount; j++)
									{
										if (neighbor.equalsPoint(reachableTiles[j]) && TileMap.manhattan(position, neighbor) < best)
										{
											best = TileMap.manhattan(position, neighbor);
											bestTile.copyFrom(neighbor);
											found = true;
										}
									}
								}
								else if (board.unitOn(neighbor) == this)
								{
									best = TileMap.manhattan(position, neighbor);
									bestTile.copyFrom(neighbor);
									found = true;
								}
							}
							if (found)
							{
								// Slot 1 is used when slot 0 cannot strike from distance 1.
								attackSlot = 0;
								if (getMinRange() > 1)
									attackSlot = 1;

								Unit victim = null;
								for (int j = 0; j < targetXs.getSize(); j++)
								{
									Point p = scratchPos;
									p.setXY(targetXs.get(j), targetYs.get(j));
									if (p.x == board.camera.x && p.y == board.camera.y)
										victim = board.unitOn(p);
								}

								if (victim != null)
								{
									board.removeUnit(this);
									target = victim;
									Point cursor = board.camera;
									// animating makes the arrival code in advance engage the
									// target. The walk goal is the reachable tile nearest the
									// target's cell, as snapToReachable picks it; the cell found
									// above only shows that such a tile exists.
									animating = true;
									// onEvent(1) runs the exit action of the current state, and
									// the state is then set again below.
									onEvent(1, Integer.valueOf(0));
									actionDelay = 0;
									stepIndex = 0;
									historyCount = 0;
									if (pathDirections == null)
										pathDirections = new byte[38];
									Point goal = new Point(cursor);
									snapToReachable(goal);
									if (cursor.x < position.x)
										mirrored = false;
									else if (cursor.x > position.x)
										mirrored = true;
									canMove = false;
									clearPath(false);
									state = 1;
									moveTo(goal);
									destination.copyFrom(goal);
									if (board.isMarked(position.x, position.y))
										board.unmark(position.x, position.y);
									if (board.isMarked(board.camera.x, board.camera.y))
										board.unmark(board.camera.x, board.camera.y);
									stepIndex = 0;
									stepAlongPath(stepIndex);
									actionDelay = 0;
									board.removeUnit(this);
									switch (moveClass + 1)
									{
									case 1:
										game.setMusicVolume(178, unitId);
										break;
									case 2:
										game.setMusicVolume(388, unitId);
										break;
									case 3:
										game.setMusicVolume(388, unitId);
										break;
									case 4:
										game.setMusicVolume(279, unitId);
										break;
									default:
										break;
									}
									return handled;
								}
							}
							return false;
						}
					}
					System.out.println("********* INVALID AI MOVE LOCATION: " + position.x + "," + position.y + " to " + board.camera.x
							+ "," + board.camera.y);
					// Fallback when the cursor is neither a reachable tile nor a target. A
					// disabled unit is set straight onto the cursor only while the battle screen's
					// missionType is 1. Otherwise the action fails.
					if (disabled && game.getGameScreen().missionType == 1)
					{
						// place the unit directly on the cursor
						state = 0;
						if (board.isMarked(board.camera.x, board.camera.y))
							board.unmark(board.camera.x, board.camera.y);
						board.placeUnit(this, board.camera.x, board.camera.y);
						position.copyFrom(board.camera);
						charging = true;
						return handled;
					}
					break;
				}
				// With the cursor on the unit's own cell, charging is set and the unit does not
				// move.
				charging = true;
				if (board.isMarked(board.camera.x, board.camera.y))
					board.unmark(board.camera.x, board.camera.y);
				return handled;
			case 2:
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				game.setMusicVolume(334, unitId);
				game.setMusicVolume(144, unitId);
				// Phase 2 starts the morph in state 20, with the form taken from choiceIndex,
				// which command 2 set.
				onEvent(20, null);
				return handled;
			case 3:
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				// Phase 3 heals the unit under the cursor, or this unit when the cell is empty.
				target = nextUnit();
				if (target == null)
					target = this;
				board.camera.copyFrom(target.position);
				onEvent(18, null);
				return handled;
			case 4:
				target = nextUnit();
				if (target != null)
					onEvent(21, null);
				return handled;
			case 5:
				return enterAura();
			case 6:
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				onEvent(22, null);
				game.setMusicVolume(480, unitId);
				return handled;
			case 7:
			{
				// A direct attacker engages the unit under the cursor. With nobody there, the
				// command becomes phase 12 with the cursor cell, and the loop runs again.
				if (kind != 25 && !attackHasFlag(attackTypeAt(0), 29) && !attackHasFlag(attackTypeAt(0), 26))
				{
					nextUnit();
					if (nextUnit() != null)
						return engage((Unit) c);

					board.camera.setXY(targetXs.get(curIndex), targetYs.get(curIndex));
					endPhase();
					executeCommand(12, 0);
					// run the new phase with the cursor position
					c = board.camera;
					continue;
				}
				// An area attacker nudges the cursor with the chance from scoreTile. It then
				// engages whatever stands there, or casts its attack type as an ability; kind 25
				// casts its slot-1 type.
				jitterCursor(scoreTile(board.camera));
				Unit other = board.unitOn(board.camera);
				if (other != null)
					return engage(other);
				endPhase();
				if (kind == 25)
					executeCommand(10, attackTypeAt(1));
				else
					executeCommand(10, attackTypeAt(0));
				endTurn();
				return handled;
			}
			case 9:
				// Phase 9 on the unit's own cell only sets charging. Elsewhere the unit leaves the
				// board and starts the two-stage move of states 16 and 17.
				if (board.camera.equalsPoint(position))
				{
					charging = true;
				}
				else
				{
					board.removeUnit(this);
					game.setMusicVolume(507, unitId);
					onEvent(16, null);
				}
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				return handled;
			case 10:
			{
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				// Phase 10 nudges the cursor with a 35 percent chance for flags 25 and 13, and by
				// scoreTile for flags 29 and 26. Ability 26 gets a new aim instead. Event 6 then
				// fires the ability.
				if (attackHasFlag(attackTypeAt(0), 25))
				{
					jitterCursor(35);
				}
				else if (!attackHasFlag(attackTypeAt(0), 29) && !attackHasFlag(attackTypeAt(0), 26))
				{
					if (attackHasFlag(attackTypeAt(0), 13))
					{
						jitterCursor(35);
					}
					else if (abilityId == 26)
					{
						randomizeDirection();
						hops = 0;
						usedDirections.removeAllElements();
					}
				}
				else
				{
					jitterCursor(scoreTile(board.camera));
				}
				endTurn();
				return handled;
			}
			case 12:	// place unit
				alive = true;
				// Phase 12 fires at the given point through state 15.
				if (c != null)
					board.camera.copyFrom((Point) c);
				onEvent(15, board.camera);
				return handled;
			case 13:
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				// Phase 13 runs the planned charge through beginMove.
				beginMove();
				return handled;
			case 14:
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				if (board.isMarked(position.x, position.y))
					board.unmark(position.x, position.y);
				onEvent(23, null);
				return handled;
			default:
				break;
			}
			return false;
		}
	}

	public final void endPhase()
	{
		// erase what the current phase has marked
		switch (phase)
		{
			case 1:
			case 9:
				clearHighlights();
				board.resetFlags();
				clearPath(true);
				break;
			case 3:
			case 4:
			case 5:
			case 14:
				clearHighlights();
				break;
			case 7:
				clearHighlights();
				break;
			case 10:
				// Phase 10 discards the area and returns the unit to state 0, so a later area
				// command builds it again.
				areaOffsets.removeAllElements();
				areaOffsets = null;
				areaOffsets = null;
				areaWeights.removeAllElements();
				areaWeights = null;
				onEvent(0, null);
				break;
			case 13:
				board.resetFlags();
				break;
			default:
				break;
		}

		phase = 0;
	}

	public final boolean isCommandDone(int command)
	{
		// Kept as Byte, the type that GameScreen's removeElement((byte) n) calls take back out.
		return doneCommands.contains(Byte.valueOf((byte) command));
	}

	public final void recordCommand(int command)
	{
		doneCommands.addElement(Byte.valueOf((byte) command));
	}

	/**********************************************************************
	 *
	 * Moves the cursor to the first target tile and returns it, or null
	 * if there is none.
	 *********************************************************************/
	public final Point firstTarget()
	{
		Point p;
		if (targetXs != null && targetXs.getSize() > 0)
		{
			curIndex = 0;
			p = neighborScratch;
			p.x = targetXs.get(curIndex);
			p.y = targetYs.get(curIndex);
			board.camera.setXY(p.x, p.y);
			board.mapState = 5;
		}
		else
		{
			p = null;
		}

		return p;
	}

	/********************************************************************
	 * Moves the cursor to the next target tile in map order, wrapping
	 * around to the first one.
	 */
	public final Point getGoal()
	{
		int idx = 0;
		if (targetXs != null && targetXs.getSize() > 0)
		{
			Point p = new Point();
			p.x = targetXs.get(curIndex);
			p.y = targetYs.get(curIndex);
			int j = curIndex;
			// Cells are ordered by x * mapSize.y + y. The next target is the smallest order above
			// the current one; when none is larger, the smallest overall is taken. Example: with
			// mapSize.y 10, the current (2,3) is 23 and the others are 31 and 25, so 25 wins.
			int n = p.x * board.mapSize.y + p.y;
			int m = board.mapSize.x * board.mapSize.y + 1;

			for (int i = 0; i < targetXs.getSize(); i++)
			{
				if (i != curIndex)
				{
					int k = targetXs.get(i);
					int l = targetYs.get(i);
					int order = board.mapSize.y * k + l;

					if (order > n && order < m)
					{
						p.x = k;
						p.y = l;
						m = order;
						j = i;
					}
				}
			}

			if (j == curIndex)
			{
				int lowest = board.mapSize.x * board.mapSize.y + 1;
				for (; idx < targetXs.getSize(); idx++)
				{
					int k = targetXs.get(idx);
					int l = targetYs.get(idx);
					int order = board.mapSize.y * k + l;

					if (order < lowest)
					{
						p.x = k;
						p.y = l;
						lowest = order;
						j = idx;
					}
				}
			}

			board.camera.setXY(p.x, p.y);
			board.mapState = 5;
			curIndex = j;
			return p;
		}

		return null;
	}

	/********************************************************************
	 * Moves the cursor to the previous target tile in map order, wrapping
	 * around to the last one.
	 */
	public final Point previousTarget()
	{
		int idx = 0;
		int next = -1;
		if (targetXs != null && targetXs.getSize() > 0)
		{
			Point p = new Point();
			p.x = targetXs.get(curIndex);
			p.y = targetYs.get(curIndex);
			int j = curIndex;
			// Works like getGoal in reverse: it takes the largest order below the current one, and
			// wraps to the largest overall.
			int n = p.x * board.mapSize.y + p.y;
			int highest = -1;

			for (int i = 0; i < targetXs.getSize(); i++)
			{
				if (i != curIndex)
				{
					int k = targetXs.get(i);
					int l = targetYs.get(i);
					int m = board.mapSize.y * k + l;

					if (m < n && m > highest)
					{
						p.setXY(k, l);
						highest = m;
						j = i;
					}
				}
			}

			if (j == curIndex)
			{
				for (; idx < targetXs.getSize(); idx++)
				{
					int k = targetXs.get(idx);
					int l = targetYs.get(idx);
					int m = board.mapSize.y * k + l;

					if (m > next)
					{
						p.setXY(k, l);
						next = m;
						j = idx;
					}
				}
			}

			board.camera.setXY(p.x, p.y);
			board.mapState = 5;
			curIndex = j;
			return p;
		}

		return null;
	}

	public final void refresh()
	{
		clearPath(true);
	}

	/**
	 * Reachable tile marks are cleared only for units that are not disabled. With free, the tile
	 * array is also dropped. moveRange is reset to movePoints on every call.
	 */
	private void clearPath(boolean free)
	{
		// redrawPath runs first, while pathDirections and historyCount still describe the drawn
		// path.
		redrawPath();

		// erase the marks of the reachable tiles
		if (reachableTiles != null && !disabled)
		{
			for (int i = 0; i < reachableCount; i++)
			{
				Point p = reachableTiles[i];
				board.clearVisible(TileMap.FLAG_REACHABLE, p.x, p.y);
				board.clearVisible(TileMap.PATH_BITS, p.x, p.y);
			}
		}

		// deallocate old tiles
		if (free && reachableTiles != null)
		{
			reachableTiles = null;
			reachableCount = 0;
		}

		moveRange = movePoints;
	}

	/****************************************************************************
	 *
	 * Starts the given command if the unit may still act. Returns true if
	 * there is something to act on.
	 ***************************************************************************/
	public final boolean tryAction(int attackSlot)
	{
		boolean valid = false;
		if (!alive)
		{
			this.attackSlot = attackSlot;
			// The command runs unless the unit is charging and step attackSlot matches 7 without
			// ability 8.
			if (!charging || !attackHasFlag(attackTypeAt(this.attackSlot), 7) || hasUnitAbility(8))
			{
				executeCommand(7, attackSlot);

				// Success means targets were listed, or for type 24 that the nearest enemy lies
				// within 2. On failure the phase is closed too.
				if (attackTypeAt(attackSlot) != 24)
				{
					if (targetXs != null && targetXs.getSize() > 0)
					{
						endPhase();
						return true;
					}
				}
				else
				{
					Unit enemy = findBestTarget();
					if (enemy != null && distanceTo(enemy) <= 2)
					{
						endPhase();
						return true;
					}
				}
				endPhase();
			}
		}
		return valid;
	}

	/***************************************************************************
	 * Deals an attack's damage to the given unit and returns it. With
	 * allocate set only the health is lowered, without further effects.
	 **************************************************************************/
	private int dealDamage(Unit c, boolean allocate)
	{
		// rateAttack with -1 uses the active slot, and the result is capped at the victim's
		// health.
		int power = rateAttack(c, -1);
		if (power > c.health)
			power = c.health;

		if (!allocate)
		{
			if (route != null) route.forceHold = true;
			if (c.route != null) c.route.canRetreat = true;

			c.setEngaged(false);
			// h is the victim's shown percentage before the hit.
			int h = percentOf(c.health);

			getOwner();
			// The amount passes through GameScreen.identity, and a negative value then gets 1
			// added.
			power = GameScreen.identity(power);
			if (power < 0) power++;

			// Example: 64 damage to a full unit leaves 192, so changePercent becomes 100 - 75 =
			// 25.
			c.health -= power;
			if (c.health <= 0)
			{
				// On a kill, army type 1, or types 2 and 3 when this team is 1, adds the victim's
				// cost to this team's stats. The screen gets onValueChanged with the victim.
				if (army.type == 1 || (army.type == 2 && team == 1)
					|| (army.type == 3 && team == 1))
				{
					army.stats[team] += c.cost;
				}
				c.dead = true;
				gameRef.get().onValueChanged(0, 21, c);
				c.health = 0;
			}

			// changePercent receives the percentage lost in this hit: percentOf before the hit minus
			// percentOf after it.
			c.changePercent = h - percentOf(c.health);
		}
		else
		{
			if (power < 0) power++;
			c.health -= power;
		}

		return power;
	}

	private void attackUnit(Unit c, int power)
	{
		getOwner();
		// Has the same effects as dealDamage without the rating: power is applied as given, with
		// no cap at the victim's health.
		int scaled = GameScreen.identity(power);
		int h = percentOf(c.health);
		if (scaled < 0) scaled++;
		c.health -= scaled;
		if (route != null) route.forceHold = true;
		if (c.route != null) c.route.canRetreat = true;

		c.setEngaged(false);
		if (c.health <= 0)
		{
			if (army.type == 1 || (army.type == 2 && team == 1)
				|| (army.type == 3 && team == 1))
			{
				army.stats[team] += c.cost;
			}

			c.dead = true;
			gameRef.get().onValueChanged(0, 21, c);
			c.health = 0;
		}
		c.changePercent = h - percentOf(c.health);
	}

	private int dealScaledDamage(Unit c, int base, boolean allocate, int quantifier)
	{
		// quantifier is a percentage, applied in 8 bit fixed point
		int factor = (quantifier << 8) / 100;
		// Example: quantifier 60 gives factor 153, so a rating of 100 becomes 100 * 153 >> 8 = 59.
		int power = rateAttack(c, base);
		power *= factor;
		power >>= 8;
		int h = percentOf(c.health);

		if (power > c.health)
			power = c.health;

		// With allocate set, owner scaling, kill handling, changePercent and the AI flags are all
		// skipped. Only health is lowered.
		if (!allocate)
		{
			getOwner();
			power = GameScreen.identity(power);
		}

		if (power < 0) power++;
		c.health -= power;
		if (c.health <= 0 && !allocate)
		{
			if (army.type == 1 || (army.type == 2 && team == 1)
				|| (army.type == 3 && team == 1))
			{
				army.stats[team] += c.cost;
			}

			c.dead = true;
			gameRef.get().onValueChanged(0, 21, c);
			c.health = 0;
		}

		if (!allocate)
		{
			c.changePercent = h - percentOf(c.health);
			if (route != null) route.forceHold = true;
			if (c.route != null) c.route.canRetreat = true;
		}

		return power;
	}

	/**
	 * Resets the unit for a new turn and repaints the area around it.
	 */
	public final void update()
	{
		int k;
		// Every call sets the sound mode and screen bounds, and clears the path, the highlights
		// and the queued actions.
		this.game.setSoundMode(unitId);
		if (gameRef != null && !this.game.locked && this.board != null)
		{
			this.game.setBounds(position.x * GameController.tileSize - board.viewOrigin.x,
					position.y * GameController.tileSize - board.viewOrigin.y - GameController.tileSize * 2,
					GameController.tileSize, GameController.tileSize * 3);
		}

		if (this.board != null)
		{
			Point cursorLoc = this.screenPos;
			this.board.tileToScreenInto(this.position, cursorLoc);
			this.game.setBounds(cursorLoc.x - 15, cursorLoc.y - 15,
					GameController.tileSize + GameController.toScaled(30.0F),
					GameController.tileSize + GameController.toScaled(30.0F));
		}

		clearPath(true);
		clearHighlights();
		actions.removeAllElements();

		// restore base attributes
		moveClass = baseMoveClass;
		movePoints = baseMaxMove;

		// The reset runs only once until enabled is cleared again.
		if (!enabled)
		{
			clearAttackFlag();

			// Kinds 8 and 16 also reset every unit's attack flag.
			if (kind == 8 || kind == 16)
				clearAllAttackFlags();

			// count down a temporary change of the move range
			if (slowTurns > 0)
			{
				slowTurns--;
				if (slowTurns == 0)
				{
					// The full move range comes back from the commander template of this kind.
					moveRange = this.game.commanders.elementAt(kind).movePoints;
					movePoints = moveRange;
				}
			}

			if (board != null)
			{
				// ability 28 reacts to hostile units within 4 tiles
				k = 0;
				if (allUnits != null)
				{
					for (int i = 0; i < allUnits.size(); i++)
					{
						Unit c = allUnits.elementAt(i);
						// The first living enemy within 4 tiles that makes the check true decides.
						// If this unit has ability 28 it enters its aura, or else an enemy with
						// ability 28 enters its own. Either way every attack flag is reset.
						if (!c.dead && c.team != team && TileMap.manhattan(position, c.position) <= 4)
						{
							if (hasUnitAbility(28))
							{
								enterAura();
								clearAllAttackFlags();
								k = 1;
								break;
							}

							if (c.hasUnitAbility(28))
							{
								c.enterAura();
								clearAllAttackFlags();
								k = 1;
								break;
							}
						}
					}
				}

				if (hasUnitAbility(28) && k == 0)
					fortified = false;

				actionPending = false;
				// attacked copies captured before captured is recomputed below.
				attacked = captured;

				// While alive is false, ability 27 sets actionPending. A unit with ability 16 or
				// 17 on a tile where isSafeSpot holds becomes captured, and any other becomes
				// free. A unit that has acted records its target's health and is freed.
				if (!alive)
				{
					if (canPerform(27))
						actionPending = true;

					if (isSafeSpot() && (hasUnitAbility(17) || hasUnitAbility(16)))
					{
						setEngaged(true);
						captured = true;
					}
					else
					{
						setEngaged(false);
						captured = false;
					}

					if (disabled && hasUnitAbility(17))
						canMove = true;
				}
				else
				{
					if (target != null)
						target.lastHealth = target.health;

					setEngaged(false);
				}
			}

			endPhase();

			// wake up unit
			enabled = true;
			charging = true;
			alive = true;
			enabled = true;
			actionCount = 0;
			canRetreat = false;
			morphed = false;
			hasActed = false;
			pendingPoints = 0;
			targetIndex = -1;

			redrawTiles();
			// In the full version, the screen's level is set to 1300 or 500 when this unit is the
			// selected one. Any failure is printed and ignored.
			try
			{
				if (GameController.isFullVersion())
				{
					GameScreen gameScreen = (GameScreen) gameRef.get();
					if (gameScreen != null && gameScreen.selectedUnit == this)
						gameScreen.setLevel(animating ? 1300 : 500);
				}
			}
			catch (Throwable e) { e.printStackTrace(); }
		}
	}

	public final void moveTo(int x, int y)
	{
		if (this.board != null)
			this.board.removeUnit(this);

		this.position.setXY(x, y);
		if (this.board != null)
			board.placeUnit(this, x, y);
	}

	public final boolean canPerform(int action)
	{
		boolean valid = false;
		int k;
		// k is the damage rate of the unit's tile, or 0 without a board.
		if (this.board != null)
			k = this.board.damageRateAt(this.position);
		else
			k = 0;

		if (hasUnitAbility(action))
		{
			switch (action)
			{
				// Ability 15 needs planMoves to find a charge while the unit is not charging. The
				// lists that planMoves fills are cleared again.
				case 15:
					if (!charging && planMoves())
					{
						clearHighlights();
						clearTargetLists();
						valid = true;
					}
					break;

				case 16:
					if (bonusDamage > 0 && isSafeSpot() && k <= 90)
					{
						valid = true;
					}
					break;

				case 17:
					if (isSafeSpot() && k <= 90)
					{
						valid = true;
					}
					break;

				case 28:
					// Ability 28 needs a wounded ally, or this unit, within one tile.
					// executeCommand(3) lists them and leaves phase at 3.
					executeCommand(3, 0);
					if (targetXs.getSize() > 0)
					{
						clearTargetLists();
						valid = true;
					}
					break;

				// Any other ability is available whenever the unit has it.
				default:
					valid = true;
					break;
			}
		}

		return valid;
	}

	/********************************************************************
	 *
	 * Sets the move destination to the tile (x, y) and points the
	 * cursor in the direction of the last path step. Returns true if
	 * there is a path.
	 *
	 *******************************************************************/
	public final boolean tryMove(int x, int y)
	{
		boolean valid = false;
		Point location = new Point(x, y);
		// In mode 1 the tile must lie within moveRange of the destination, except for kinds 21
		// and 20.
		if (mode != 1 || board.stepCost(this, destination, location) <= moveRange
			|| kind == 21 || kind == 20)
		{
			board.clearVisible(TileMap.PATH_BITS, destination.x, destination.y);

			// start a new path
			if (mode != 1)
			{
				// In normal mode the path restarts from the unit and moveTo builds it to the tile.
				// moveTo builds only when the tile is among the reachable ones.
				redrawPath();
				historyCount = 0;
				pathCost = 0;
				moveTo(location);
			}
			else
			{
				// In mode 1 the given tile is replaced by the current destination.
				location.copyFrom(destination);
			}

			destination.copyFrom(location);
			board.camera.copyFrom(destination);

			// restart the path if it already passes the target
			Point cur = new Point(position);
			// The built path is walked step by step. A cell before the last step that equals the
			// tile causes a rebuild, and position is restored afterwards.
			if (mode != 1)
			{
				for (int i = 0; i < historyCount - 1; i++)
				{
					stepAlongPath(i);
					position.copyFrom(nextStep);
					if (position.equalsPoint(location))
					{
						position.copyFrom(cur);
						redrawPath();
						historyCount = 0;
						pathCost = 0;
						moveTo(location);
						break;
					}
				}
			}
			position.copyFrom(cur);

			// restart the path if the tile holds a hostile unit
			if (mode != 1)
			{
				// A tile held by an enemy also causes a rebuild.
				Unit unit = board.unitOn(location);
				if (unit != null && unit.team != team)
				{
					redrawPath();
					historyCount = 0;
					pathCost = 0;
					moveTo(location);
				}
			}

			// board.mapState shows the last step's direction while the path is within range, and 5
			// otherwise.
			if (historyCount > 0 && mode == 0 && pathCost <= moveRange)
			{
				board.mapState = toDirection(pathDirections[historyCount - 1]);
			}
			else if (historyCount > 0 && mode == 1 && pathCopies.size() <= 38)
			{
				board.mapState = toDirection(pathDirections[historyCount - 1]);
			}
			else
			{
				board.mapState = 5;
			}

			if (historyCount > 0)
				valid = true;
		}

		return valid;
	}

   public final void stepDestination(int code) {
      Point target = new Point(this.destination);
      byte direction = 0;
      // Codes 12 to 15 move the destination down, up, left or right by one through applyFlow; code
      // 15 adds 1 to x. Other codes leave direction 0, and nothing changes. The rest matches
      // tryMove.
      switch (code) {
         case 12:
            direction = 2;
            break;
         case 13:
            direction = 1;
            break;
         case 14:
            direction = 4;
            break;
         case 15:
            direction = 8;
      }

      applyFlow(target, direction);
      if ((this.mode != 1 || this.board.stepCost(this, this.destination, target) <= this.moveRange || this.kind == 21 || this.kind == 20)
         && this.board.inBounds(target)
         && direction != 0) {
         this.board.clearVisible(TileMap.PATH_BITS, this.destination.x, this.destination.y);
         if (this.mode != 1) {
            this.redrawPath();
            this.historyCount = 0;
            this.pathCost = 0;
            this.moveTo(target);
         } else {
            target.copyFrom(this.destination);
         }

         this.destination.copyFrom(target);
         this.board.camera.copyFrom(this.destination);
         Point savedPos = new Point(this.position);
         if (this.mode != 1) {
            for (int i = 0; i < this.historyCount - 1; i++) {
               this.stepAlongPath(i);
               this.position.copyFrom(this.nextStep);
               if (this.position.equalsPoint(target)) {
                  this.position.copyFrom(savedPos);
                  this.redrawPath();
                  this.historyCount = 0;
                  this.pathCost = 0;
                  this.moveTo(target);
                  break;
               }
            }
         }

         this.position.copyFrom(savedPos);
         if (this.mode != 1) {
            Unit blocker = this.board.unitOn(target);
            if (blocker != null && blocker.team != this.team) {
               this.redrawPath();
               this.historyCount = 0;
               this.pathCost = 0;
               this.moveTo(target);
            }
         }

         if (this.historyCount > 0 && this.mode == 0 && this.pathCost <= this.moveRange) {
            this.board.mapState = toDirection(this.pathDirections[this.historyCount - 1]);
         } else if (this.historyCount > 0 && this.mode == 1 && this.pathCopies.size() <= 38) {
            this.board.mapState = toDirection(this.pathDirections[this.historyCount - 1]);
         } else {
            this.board.mapState = 5;
         }
      }
   }

   public final void drawAt(Painter painter, int screenX, int screenY) {
      // Frame width in unscaled pixels: 64 by default, 88 while acting, 96 for an acting kind 8,
      // and 72 for a walking kind 8.
      float frameWidth = 64.0F;
      if (this.health > 0) {
         Animation anim = this.getAnimation();
         int frameIdx = this.getFrameIndex();
         if (anim != null) {
            float frameHeight = anim.getFrameWidth();
            if (this.isPerformingAction()) {
               if (this.kind == 8) {
                  frameWidth = 96.0F;
               } else {
                  frameWidth = 88.0F;
               }
            } else if (this.kind == 8) {
               if (this.state == 1 || this.state == 3) {
                  frameWidth = 72.0F;
               }
            }

            float scaledW = GameController.toScaled(frameWidth);
            // The frame is centred horizontally on the tile, and its bottom lines up with the
            // tile's bottom.
            float centerOffsetX = (scaledW - GameController.tileSize) / 2.0F;
            float centerOffsetY = frameHeight - GameController.tileSize;
            if (anim.mirrored) {
               painter.saveState();
               painter.setClipRect(screenX - centerOffsetX, screenY - centerOffsetY, scaledW, frameHeight);
               painter.useDefaultPaint();
               painter.drawBitmapMirrored(
                  anim.sheet, screenX - centerOffsetX, screenY - centerOffsetY, scaledW, frameHeight, frameIdx * scaledW
               );
               painter.restoreState();
            } else {
               painter.saveState();
               painter.setClipRect(screenX - centerOffsetX, screenY - centerOffsetY, scaledW, frameHeight);
               painter.useDefaultPaint();
               // An unmirrored sheet is shifted left by frameIdx frame widths inside the clip, so
               // only one frame shows. A mirrored sheet passes the offset to drawBitmapMirrored.
               painter.drawBitmapAligned(anim.sheet, screenX - scaledW * frameIdx - centerOffsetX, screenY - centerOffsetY, 0);
               painter.restoreState();
            }
         }
      }
   }

   public final void draw(Painter painter) {
      // A paused unit in state 0 draws nothing. Units in state 0 whose tile is off screen are
      // skipped unless they are near the cursor.
      if (!this.paused || this.state != 0) {
         Point where = this.tempPoint;
         this.board.tileToScreenInto(this.position, where);
         if (this.state == 0) {
            // units near the camera are drawn even when their tile lies off screen
            boolean nearCamera = TileMap.manhattan(this.position, this.board.camera) <= this.getMaxRange() + 2;
            if (!nearCamera
               && (where.x + GameController.tileSize < 0
                  || where.x > painter.getWidth()
                  || where.y + GameController.tileSize < 0
                  || where.y > painter.getHeight())) {
               return;
            }
         }

         // linkOrigins and linkAges are read with the same index as linkedThisMove and must be at
         // least as long.
         if (this.linkedThisMove != null) {
            for (int i = 0; i < this.linkedThisMove.size(); i++) {
               this.drawProjectile(
                  painter, this.linkOrigins.elementAt(i), this.linkedThisMove.elementAt(i).position, this.linkAges.elementAt(i).intValue()
               );
            }
         }

         // The branches by state: 2 and 13 draw the strike effect, and 14 draws a sprite above the
         // target and the effect. 10 and 11 draw a projectile, 8 and 24 the number effect, and 15
         // a projectile to the cursor. 0 draws the unit and its health percent, 1 and 3 the
         // walking unit, and the ability states their sprites.
         if (this.state != 2 && this.state != 13) {
            if (this.state == 14) {
               if (this.actionDelay >= 200 && this.actionDelay < 550) {
                  Point effectPos = this.checkPoint;
                  effectPos.setXY(this.target.position.x, this.target.position.y - 1);
                  this.board.tileToScreenInto(effectPos, where);
                  painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                  GameController.drawSprite(painter, where.x, where.y, this.getSprite(9), this.actionDelay - 200, 350);
               }

               this.drawEffect(painter, this.actionDelay);
            } else if (this.state != 10 && this.state != 11) {
               if (this.state != 8 && this.state != 24) {
                  if (this.state == 15) {
                     this.drawProjectile(painter, this.position, this.board.camera, this.actionDelay);
                  } else if (this.state == 0 && !this.dead) {
                     // A captured unit of a side other than army.currentSide is not drawn while
                     // dirty is set.
                     if (this.dirty && this.captured && this.team != this.army.currentSide) {
                        return;
                     }

                     painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                     this.board.tileToScreenInto(this.position, where);
                     this.drawAt(painter, where.x, where.y);
                     // The health percent is drawn at the cell's lower right in the side's font.
                     String text = "" + this.percentOf(this.health);
                     this.game.buildings[this.colorIndex]
                        .drawText(
                           painter,
                           text,
                           where.x + GameController.tileSize - 1,
                           where.y + GameController.tileSize - this.game.buildings[this.colorIndex].getLineHeight(),
                           8
                        );
                     if (this.blinking) {
                        this.blinking = false;
                        return;
                     }

                     if (!this.mirrored) {
                        this.game.cursorSprite.getFrameWidth();
                     }
                  } else if (this.state == 1 || this.state == 3) {
                     painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                     this.board.tileToScreenInto(this.position, where);
                     Point ofs = this.checkPoint;
                     this.computeMoveVector(ofs);
                     Point.add(where, ofs, where);
                     this.drawAt(painter, where.x, where.y);
                  } else if (this.state == 7) {
                     GameScreen screen = this.getOwner();
                     if (!this.canCharge
                        && !screen.menuBusy
                        && !((this.abilityId == 23 || this.abilityId == 21) && TileMap.manhattan(this.board.camera, this.position) < this.getMinRange())) {
                        for (int i = 0; i < this.areaOffsets.size(); i++) {
                           painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                           Point ofs = this.areaOffsets.elementAt(i);
                           Point drawPos = this.checkPoint;
                           drawPos.setXY(ofs.x + this.board.camera.x, ofs.y + this.board.camera.y);
                           this.drawUnit(painter, drawPos, this.castSprite);
                        }
                     }
                  } else if (this.state == 5) {
                     if (this.abilityId == 26) {
                        Point ofs = this.checkPoint;
                        ofs.setXY(this.board.camera.x, this.board.camera.y);
                        switch (this.aimDirection) {
                           case 1:
                              ofs.setXY(this.board.camera.x, this.board.camera.y - 4);
                              break;
                           case 2:
                              ofs.setXY(this.board.camera.x, this.board.camera.y - 2);
                              break;
                           case 4:
                              ofs.setXY(this.board.camera.x + 1, this.board.camera.y - 3);
                              break;
                           case 5:
                              ofs.setXY(this.board.camera.x + 1, this.board.camera.y - 4);
                              break;
                           case 6:
                              ofs.setXY(this.board.camera.x + 1, this.board.camera.y - 2);
                              break;
                           case 8:
                              ofs.setXY(this.board.camera.x - 1, this.board.camera.y - 3);
                              break;
                           case 9:
                              ofs.setXY(this.board.camera.x - 1, this.board.camera.y - 4);
                              break;
                           case 10:
                              ofs.setXY(this.board.camera.x - 1, this.board.camera.y - 2);
                              break;
                           default:
                              ofs.setXY(this.board.camera.x, this.board.camera.y - 3);
                        }

                        this.drawUnit(painter, ofs, this.getSprite(30));
                     } else if (this.abilityId == 24) {
                        Point drawPos = this.checkPoint;
                        drawPos.setXY(this.position.x, this.position.y);
                        Animation anim = this.getSprite(28);
                        anim.mirrored = false;
                        int dir = 0;
                        switch (this.aimDirection) {
                           case 1:
                              drawPos.setXY(this.position.x - 1, this.position.y - 3);
                              dir = Animation.maxTilt;
                              break;
                           case 2:
                              drawPos.setXY(this.position.x - 1, this.position.y + 1);
                              dir = Animation.minTilt;
                              break;
                           case 4:
                              drawPos.setXY(this.position.x + 1, this.position.y - 1);
                              anim.mirrored = true;
                              break;
                           case 8:
                              drawPos.setXY(this.position.x - 3, this.position.y - 1);
                        }

                        anim.setAngle(dir);
                        this.drawUnit(painter, drawPos, anim);
                     } else if (this.abilityId == 27) {
                        // Only the first entry of areaOffsets is used, so it must not be
                        // empty.
                        Point ofs = this.areaOffsets.elementAt(0);
                        this.checkPoint.setXY(ofs.x + this.board.camera.x, ofs.y + this.board.camera.y);
                        int delay = this.actionDelay;
                        if (this.actionDelay <= 550) {
                           this.board.tileToScreenInto(this.board.camera, where);
                           painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                           int offx = -GameController.tileSize / 2;
                           int offy = -GameController.tileSize / 2;
                           GameController.drawSprite(painter, offx + where.x, where.y + offy, this.getSprite(7), delay, 550);
                        }
                     } else {
                        for (int i = 0; i < this.areaOffsets.size(); i++) {
                           painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
                           Point ofs = this.areaOffsets.elementAt(i);
                           Point drawPos = this.checkPoint;
                           drawPos.setXY(ofs.x + this.board.camera.x, ofs.y + this.board.camera.y);
                           this.drawUnitFrame(painter, drawPos, this.attackSprite, 33);
                        }
                     }
                  } else if (this.state == 19) {
                     Point drawPos = this.checkPoint;
                     drawPos.setXY(this.position.x - 2, this.position.y - 2);
                     // A mirrored unit plays state 19 backward by drawing with 550 - actionDelay;
                     // the timer is put back afterwards.
                     int delay = this.actionDelay;
                     if (this.mirrored) {
                        this.actionDelay = 550 - this.actionDelay;
                     }

                     this.drawUnit(painter, drawPos, this.imageRef.get());
                     this.actionDelay = delay;
                  } else if (this.state == 22) {
                     Point drawPos = this.checkPoint;
                     drawPos.setXY(this.board.camera.x - 2, this.board.camera.y - 2);
                     this.drawUnit(painter, drawPos, this.imageRef.get());
                  } else if (this.state != 23) {
                     if (this.state != 18 && this.state != 20 && this.state != 21) {
                        if (this.state == 16) {
                           this.drawUnit(painter, this.position, this.imageRef.get());
                        } else if (this.state == 9) {
                           this.imageRef = new WeakReference<>(this.getSprite(2));
                           this.drawUnit(painter, this.position, this.imageRef.get());
                        } else if (this.state == 17) {
                           this.drawUnit(painter, this.board.camera, this.imageRef.get());
                        }
                     } else if (this.imageRef != null) {
                        this.drawUnitFrame(painter, this.board.camera, this.imageRef.get(), 33);
                        this.board.markVisible(TileMap.FLAG_REDRAW, this.position.x - 1, this.position.y);
                        this.board.markVisible(TileMap.FLAG_REDRAW, this.position.x - 1, this.position.y - 1);
                        this.board.markVisible(TileMap.FLAG_REDRAW, this.position.x, this.position.y - 1);
                     }
                  } else {
                     Point drawPos = this.checkPoint;
                     drawPos.setXY(this.board.camera.x - 2, this.board.camera.y - 3);
                     this.drawUnit(painter, drawPos, this.imageRef.get());
                  }
               } else if (this.changePercent == 0 && this.state == 8) {
                  this.actionDelay = 550;
               } else {
                  this.drawEffect(painter, this.actionDelay);
               }
            } else {
               this.drawProjectile(painter, this.position, this.board.camera, this.actionDelay);
            }
         } else {
            if (this.actionDelay >= 200 && this.actionDelay < 550) {
               Point startScreen = new Point();
               this.board.tileToScreenInto(this.position, startScreen);
               Point ofs = new Point();
               this.computeMoveVector(ofs);
               Point.add(startScreen, ofs, startScreen);
            }

            if (this.state == 13 && !this.board.nearEnemyZone(this)) {
               this.drawEffect(painter, this.actionDelay);
            }
         }

         painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
      }
   }

   private void drawProjectile(Painter painter, Point fromTile, Point toTile, int animNum) {
      Point bulletStart = new Point();
      Point bulletEnd = new Point();
      Point bulletPos = new Point();
      this.board.tileToScreenInto(fromTile, bulletStart);
      this.board.tileToScreenInto(toTile, bulletEnd);
      // Screen positions are shifted to 8.8 fixed point, and the flight runs from actionDelay 200
      // to 550.
      bulletStart.x <<= 8;
      bulletStart.y <<= 8;
      bulletEnd.x <<= 8;
      bulletEnd.y <<= 8;
      Point bulletDir = new Point(bulletEnd.x - bulletStart.x, bulletEnd.y - bulletStart.y);
      if (animNum >= 200 && animNum < 550) {
         bulletPos.x = bulletDir.x * (animNum - 200) / 350;
         bulletPos.y = bulletDir.y * (animNum - 200) / 350;
         // parabolic arc height, in 8-bit fixed point
         int travel = animNum - 200;
         travel <<= 8;
         travel /= 350;
         int radius = 512;
         int radian = travel << 8;
         radian /= radius;
         // The arc is travel / 2 - travel² / 512 in 256ths. It is 0 at both ends and 32 at travel
         // 128, so the peak rises by |dx| / 8; a 256-pixel shot arcs 32 pixels.
         int normalized = radian - travel * travel / radius;
         int arcHeight = normalized * Math.abs(bulletDir.x) >> 8;
         if (this.attackTypeAt(this.attackSlot) == 18) {
            arcHeight = 0;
         }

         bulletPos.x += bulletStart.x;
         bulletPos.y += bulletStart.y;
         bulletPos.x >>= 8;
         bulletPos.y -= arcHeight;
         bulletPos.y >>= 8;
         // State 10 draws the cast sprite at the timed frame. The other states turn the projectile
         // toward the end point.
         if (this.state == 10) {
            this.game.setBounds(bulletPos.x, bulletPos.y, this.currentSprite.getFrameHeight(), this.currentSprite.getFrameWidth());
            painter.setViewport(bulletPos.x, bulletPos.y, this.currentSprite.getFrameHeight(), this.currentSprite.getFrameWidth(), true);
            GameController.drawSprite(painter, bulletPos.x, bulletPos.y, this.currentSprite, animNum, 183);
         } else {
            Point bulletPosAhead = new Point();
            bulletPos.x = bulletDir.x * (animNum - 200) / 350;
            bulletPos.y = bulletDir.y * (animNum - 200) / 350;
            travel = animNum - 200;
            travel <<= 8;
            travel /= 350;
            radius = 512;
            radian = travel << 8;
            radian /= radius;
            normalized = radian - travel * travel / radius;
            arcHeight = normalized * Math.abs(bulletDir.x) >> 8;
            if (this.attackTypeAt(this.attackSlot) == 18) {
               arcHeight = 0;
            }

            bulletPos.x += bulletStart.x;
            bulletPos.y += bulletStart.y;
            bulletPos.y -= arcHeight;
            // bulletPosAhead is the point 16 ticks further along the arc.
            bulletPosAhead.x = bulletDir.x * (animNum - 200 + 16) / 350;
            bulletPosAhead.y = bulletDir.y * (animNum - 200 + 16) / 350;
            travel = animNum - 200 + 16;
            travel <<= 8;
            travel /= 350;
            radius = 512;
            radian = travel << 8;
            radian /= radius;
            normalized = radian - travel * travel / radius;
            arcHeight = normalized * Math.abs(bulletDir.x) >> 8;
            if (this.attackTypeAt(this.attackSlot) == 18) {
               arcHeight = 0;
            }

            bulletPosAhead.x += bulletStart.x;
            bulletPosAhead.y += bulletStart.y;
            bulletPosAhead.y -= arcHeight;
            // The sprite is turned toward the end point from its current position. toEndX and toEndY are
            // whole pixels once the fraction bits are dropped.
            float toEndX = bulletEnd.x - bulletPos.x >> 8;
            float toEndY = bulletEnd.y - bulletPos.y >> 8;
            int frame;
            // frame is an angle in degrees for setAngle, taken from the atan of the remaining
            // offset and adjusted for each quadrant and for the sprite's mirroring.
            if (toEndX != 0.0F && toEndY != 0.0F) {
               frame = Math.abs((int)Math.toDegrees(Math.atan(toEndX / toEndY)));
               if (toEndY > 0.0F) {
                  if (toEndX < 0.0F) {
                     if (this.currentSprite.mirrored) {
                        frame -= 90;
                     } else {
                        frame += 90;
                     }
                  } else {
                     frame = 90 - frame;
                  }
               } else if (toEndX < 0.0F) {
                  frame = this.currentSprite.mirrored ? 90 - frame : 270 - frame;
               } else {
                  frame += 270;
               }
            } else {
               // Axis-aligned and zero vectors get fixed angles here, because the atan formula
               // divides by toEndY.
               frame = 0;
               if (toEndX == 0.0F && toEndY == 0.0F) {
                  frame = 0;
               } else if (toEndX == 0.0F) {
                  if (toEndY < 0.0F) {
                     frame = this.currentSprite.mirrored ? 90 : -90;
                  } else {
                     frame = this.currentSprite.mirrored ? -90 : 90;
                  }
               } else if (toEndY == 0.0F) {
                  if (toEndX > 0.0F) {
                     frame = 0;
                  } else if (this.currentSprite.mirrored) {
                     frame = 0;
                  } else {
                     frame = 180;
                  }
               }
            }

            this.game.setBounds(bulletPos.x >> 8, bulletPos.y >> 8, this.currentSprite.getFrameHeight(), this.currentSprite.getFrameWidth());
            painter.setViewport(bulletPos.x >> 8, bulletPos.y >> 8, this.currentSprite.getFrameHeight(), this.currentSprite.getFrameWidth(), true);
            this.currentSprite.setAngle(frame);
            this.currentSprite.drawFrame(painter, (float)(bulletPos.x >> 8), (float)(bulletPos.y >> 8), 0);
         }
      }
   }

   private void drawEffect(Painter painter, int delay) {
      painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
      int shift = delay;
      // Drawn only for delay 0 to 350. The hit sprite plays over that span, and the number rises
      // from half a tile above the cell by up to 18 pixels.
      if (delay >= 0 && delay <= 350) {
         Point drawPos = new Point();
         this.board.tileToScreenInto(this.position, drawPos);
         Point ofs = new Point();
         this.computeMoveVector(ofs);
         Point.add(drawPos, ofs, drawPos);
         painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);
         if (this.hitSprite != null && this.state != 24) {
            this.hitSprite.drawFrame(painter, (float)drawPos.x, (float)drawPos.y, this.hitSprite.frameCount * shift / 350);
         }

         this.board.tileToScreenInto(this.position, drawPos);
         int offset = shift * 18 / 350 + GameController.tileSize / 2;
         int textX = drawPos.x + GameController.tileSize / 2 - 5;
         int textY = drawPos.y - offset;
         int healAmount = this.changePercent;
         // (health * 100 >> 8) is 0 only for health 1 or 2 (200 >> 8 = 0, 300 >> 8 = 1). In that
         // case the number shown is one less than changePercent.
         if (healAmount == (this.health * 100 >> 8) + this.changePercent && this.health > 0) {
            healAmount--;
         }

         this.game.setBounds(drawPos.x, drawPos.y - offset, GameController.toScaled(30.0F), GameController.toScaled(40.0F));
         painter.setViewport(drawPos.x, drawPos.y - offset, GameController.toScaled(30.0F), GameController.toScaled(40.0F), true);
         this.game.setBounds(drawPos.x, drawPos.y, GameController.tileSize, GameController.tileSize);
         // State 24 shows a heal with a plus sign, and other states show the loss in the highlight
         // font.
         if (this.state == 24) {
            String text = "+" + healAmount;
            painter.drawText(this.game.labelFont, text, textX, drawPos.y - offset);
         } else {
            String text = "" + healAmount;
            painter.setColor(-65536);
            painter.drawText(this.game.titleHighlightFont, text, textX, drawPos.y - offset);
         }

         // The text area is marked for redraw.
         this.board.markRect(textX, textY, textX + 10, textY + 8);
      }
   }

   public final boolean hasUnitAbility(int ability) {
      boolean result = true;
      // both ability bit masks are computed once and cached
      if (!this.initialized) {
         this.maskB = 0;
         this.maskA = 0;
         // copyFrom resets initialized, so a unit that changes type builds them again.
         this.initialized = true;

         for (int i = 0; i < 30; i++) {
            if (this.listsAbility(i, 0)) {
               this.maskA |= 1 << i;
            }

            if (this.listsAbility(i, 1)) {
               this.maskB |= 1 << i;
            }
         }
      }

      // Ability 1 skips the cache and asks listsAbility each time, because listsAbility reports it
      // while the unit is hidden. Other ids read their bit in the slot's mask, and only ids 0 to
      // 29 have bits.
      if (1 == ability) {
         result = this.listsAbility(ability, this.attackSlot);
      } else if (this.attackSlot == 0) {
         if ((this.maskA >> ability & 1) <= 0) {
            result = false;
         }
      } else if ((this.maskB >> ability & 1) <= 0) {
         result = false;
      }

      return result;
   }

   /**
    * True when the id is in the first two innateAbilities entries or belongs to either attack type.
    * mode only changes which attack type is asked first, not the result. innateAbilities needs at
    * least two entries.
    */
   private boolean listsAbility(int ability, int mode) {
      if (1 == ability && this.hidden) {
         return true;
      } else {
         boolean isAttack;
         if (this.innateAbilities[0] != ability && this.innateAbilities[1] != ability) {
            isAttack = false;
         } else {
            isAttack = true;
         }

         if (mode == 0) {
            return isAttack
               || this.attackHasFlag(this.attackTypeAt(0), ability)
               || this.attackHasFlag(this.attackTypeAt(1), ability);
         } else {
            return isAttack
               || this.attackHasFlag(this.attackTypeAt(1), ability)
               || this.attackHasFlag(this.attackTypeAt(0), ability);
         }
      }
   }

   final boolean isHovered(int x, int y) {
      return this.hasCell(x, y, true);
   }

   /**
    * With includeMiddle set, a unit with no blocked tiles never matches. targetXs and
    * targetYs are read as parallel lists: x is compared with the first and y with the second, at
    * the same index.
    */
   final boolean hasCell(int x, int y, boolean includeMiddle) {
      if (includeMiddle && this.reachableCount == 0) {
         return false;
      } else {
         for (int i = 0; i < this.targetXs.getSize(); i++) {
            if (x == this.targetXs.get(i)) {
               if (y == this.targetYs.get(i)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   final boolean isOnPathAt(Point p) {
      return this.hasCell(p.x, p.y, true);
   }

   final boolean isCellMarked(int x, int y) {
      if (this.reachableTiles != null) {
         // Only the first reachableCount entries are checked.
         for (int i = 0; i < this.reachableCount; i++) {
            if (x == this.reachableTiles[i].x && y == this.reachableTiles[i].y) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   private boolean hasPath() {
      return this.route != null && this.route.routeActive;
   }

   private int getRouteMode() {
      return this.route == null ? 0 : this.route.mode;
   }

   public final boolean isEngaged() {
      return this.captured;
   }

   public final void setEngaged(boolean on) {
      if (this.board != null) {
         // stancePos keeps the position from when the unit first became captured. Repeated calls
         // with true do not overwrite it.
         if (!this.captured) {
            this.stancePos.copyFrom(this.position);
         }

         this.captured = on;
         if (this.captured) {
            this.setStatus(2);
         } else {
            this.canMove = false;
            this.setStatus(0);
         }

         this.redrawTiles();
      }
   }

   /**
    * Tries attack mode 0, then mode 1, by switching attackSlot before calling getMinRange and
    * getMaxRange. attackSlot is restored on every path. A tile counts as reachable when
    * getMinRange <= distance <= getMaxRange in either mode.
    */
   private boolean canReach(Point tile) {
      boolean ret = true;
      int curAmode = this.attackSlot;
      int d = TileMap.manhattan(this.position, tile);
      this.attackSlot = 0;
      if (this.getMinRange() <= d && this.getMaxRange() >= d) {
         this.attackSlot = curAmode;
      } else {
         this.attackSlot = 1;
         if (this.getMinRange() <= d && this.getMaxRange() >= d) {
            this.attackSlot = curAmode;
         } else {
            ret = false;
            this.attackSlot = curAmode;
         }
      }

      return ret;
   }

   private boolean canAttackUnit(Unit enemy) {
      // Uses the current slot's ranges and distanceTo. Kinds 25 and 24 never attack kinds 9 and
      // 26.
      int maxRange = this.getMaxRange();
      int minRange = this.getMinRange();
      int dist = this.distanceTo(enemy);
      boolean can = this.board.inBounds(enemy.position)
         && enemy.team != this.team
         && dist <= maxRange
         && dist >= minRange
         && !enemy.captured
         && enemy.stunned <= 0
         && !enemy.dead;
      if ((this.kind == 25 || this.kind == 24) && (enemy.kind == 9 || enemy.kind == 26)) {
         can = false;
      }

      return can;
   }

   private void setStatus(int x) {
      // 0 applies only while the unit is not captured. 2 is taken as given, and any other value is
      // ignored.
      if (x == 0) {
         if (!this.captured) {
            this.status = x;
         }
      } else if (x == 2) {
         this.status = x;
      }
   }

   public final int threatScore(Unit target, Vector units) {
      if (target == null) {
         return 0;
      } else {
         int score = 0;
         // dirMask groups the direction bits by axis: 12 when dir has bit 4 or 8, else 3. Each
         // other ally next to the target adds 30 when its own direction to the target shares a bit
         // in that group, and 15 otherwise. A dir of 0 or less scores 0. Example: two adjacent
         // allies, one on the same axis, give 45.
         int dir = TileMap.directionBetween(this.position, target.position);
         int dirMask = (dir & 12) != 0 ? 12 : 3;
         if (dir <= 0) {
            return 0;
         } else {
            for (int i = 0; i < units.size(); i++) {
               Unit u = (Unit)units.elementAt(i);
               if (u != this) {
                  if (u != null) {
                     if (u.team == this.team) {
                        if (u.distanceTo(target) == 1) {
                           if ((TileMap.directionBetween(u.position, target.position) & dirMask) != 0) {
                              score += 30;
                           } else {
                              score += 15;
                           }
                        }
                     }
                  }
               }
            }

            return score;
         }
      }
   }

	public final void moveTo(Point point)
	{
		this.historyCount = 0;
		this.pathCost = 0;
		if (this.mode == 1)
		{
			// moveClass is swapped out for kind 21 only during the search. It must be restored at
			// the end even when no path is found.
			byte savedMoveClass = this.moveClass;
			if (this.kind == 21)
			{
				this.moveClass = 0;
			}
			// tieBreak is set only for the search and cleared right after it.
			AStarPathfinder.tieBreak = true;
			boolean ret = this.mode == 1 ? this.board.findPath(position, point, this) : this.board.findPathWith(position, point, this, false, this.moveRange + 1);
			AStarPathfinder.tieBreak = false;
			if (ret)
			{
				if (this.mode == 1)
					this.pathCopies.removeAllElements();
				// Mode 1 walks path from index 0, starting at startPoint. It copies each cell into
				// pathCopies and stops after 38 (0x26) steps.
				Point p = new Point(startPoint);
				int direction = -1;
				for (int i = 0; i < pathLength && i < 0x26; i++)
				{
					Point next = path[i];

					if (this.mode == 1)
						this.pathCopies.addElement(new Point(next));
					if (p.x == next.x)
					{
						if (p.y < next.y)
							direction = 2;
						else if (p.y > next.y)
							direction = 1;
						else
							direction = 0;
					}
					else
					{
						if (p.x < next.x)
							direction = 8;
						else if (p.x > next.x)
							direction = 4;
						else
							direction = 0;
					}
					if (this.historyCount > 0)
						this.drawTile(directionMask(this.pathDirections[this.historyCount - 1], direction), p.x, p.y);
					this.pathDirections[this.historyCount] = (byte)direction;
					this.historyCount++;
					this.pathCost += this.board.stepCost(this, p, next);
					p.copyFrom(next);
				}
				this.destination.copyFrom(point);
				switch (direction) {
				case 2:
					this.drawTile(2048, this.destination.x, this.destination.y);
					break;
				case 1:
					this.drawTile(8192, this.destination.x, this.destination.y);
					break;
				case 8:
					this.drawTile(1024, this.destination.x, this.destination.y);
					break;
				case 4:
					this.drawTile(4096, this.destination.x, this.destination.y);
				}
			}
			this.moveClass = savedMoveClass;
		}
		else if (this.isReachableTile(point))
		{
			// Mode 0 builds a path only to a reachable tile, with the search limited to moveRange.
			// Steps start at path[1], so path[0] is skipped, and at most moveRange steps are
			// taken.
			AStarPathfinder.tieBreak = true;
			boolean foundPath = this.board.findPathWith(this.position, point, this, false, this.moveRange);
			AStarPathfinder.tieBreak = false;
			if (foundPath)
			{
				this.board.markVisible(TileMap.FLAG_REDRAW, this.position.x, this.position.y);
				this.historyCount = 0;
				this.pathCost = 0;
				Point p = new Point(this.position);
				int dir = 0;
				for (int i = 1; i < this.pathLength && i <= this.moveRange; i++)
				{
					Point next = this.path[i];
					if (p.x == next.x)
					{
						if (p.y < next.y)
							dir = 2;
						else if (p.y > next.y)
							dir = 1;
						else
							dir = 0;
					}
					else
					{
						if (p.x < next.x)
							dir = 8;
						else if (p.x > next.x)
							dir = 4;
						else
							dir = 0;
					}
					if (this.historyCount > 0)
						this.drawTile(directionMask(this.pathDirections[this.historyCount - 1], dir), p.x, p.y);
					this.pathDirections[this.historyCount] = (byte)dir;
					this.pathCost += this.board.stepCost(this, p, this.path[i]);
					this.historyCount++;
					p.copyFrom(this.path[i]);
				}
			}
		}
	}
	
	public final Unit nextUnit()
	{
		if (this.targetXs != null && this.targetXs.getSize() > 0)
		{
			// curIndex wraps into range before the cursor jumps to that target. The unit on the
			// cursor is returned, or null when the cell is empty.
			this.curIndex %= this.targetXs.getSize();
			this.board.camera.setXY(this.targetXs.get(this.curIndex), this.targetYs.get(this.curIndex));
		}
		return this.board.unitOn(this.board.camera);
	}
	
	public final int attackTypeAt(int i)
	{
		return attackTypes[i] == 0xFF ? -1 : attackTypes[i];
	}

	public final void drawDamage(Painter g, Unit other)
	{
		if (this.captured)
			return;
		
		Point p = new Point();
		Point temp = new Point();
		this.board.tileToScreenInto(this.position, p);
		temp.copyFrom(p);
		// The marker line starts near the top of the cell and bends left in the last two columns.
		// On the top row the label goes below instead.
		p.x += this.position.x >= this.board.mapSize.x - 2 ? 4 : 12;
		p.y += 4;
		Point endPoint = new Point(p);
		endPoint.x += this.position.x >= this.board.mapSize.x - 2 ? -2 : 14;
		endPoint.y += this.position.y == 0 ? this.game.titleFont.getTextHeight() + 2 : -8;
		g.setColor(0xD00000);
		g.drawLine(p.x, p.y, endPoint.x, endPoint.y);
		this.board.markVisible(TileMap.FLAG_REDRAW, this.position.x + 1, this.position.y + (this.position.y > 0 ? -1 : 1));
		this.board.markVisible(TileMap.FLAG_REDRAW, this.position.x + 2, this.position.y + (this.position.y > 0 ? -1 : 1));
		
		Point damagePos = new Point(endPoint);
		damagePos.y -= this.game.titleFont.getTextHeight();
		String prefix = new String();
		int otherHealth = other.health;
		// Preview: when the other unit is adjacent and isBetterTarget is false for it, this unit's
		// blow is simulated first. That lowers the other's health and so its answer, since
		// rateAttack scales by the attacker's health. The other's blow on this unit is simulated
		// next.
		if (this.distanceTo(other) == 1 && !other.isBetterTarget(this))
		{
			this.selectMeleeSlot();
			this.dealDamage(other, true);
		}
		int ourHealth = this.health;
		other.dealDamage(this, true);
		// The label is the loss in shown percent, and health above 0 is never shown as 0. Example:
		// 256 down to 192 shows 25.
		int shownBefore = ourHealth * 100 >> 8;
		if (shownBefore == 0) shownBefore = 1;
		int shownAfter = this.health * 100 >> 8;
		int shownLoss = shownBefore - (shownAfter == 0 && this.health > 0 ? 1 : shownAfter);
		// Flank is put in front when the other unit is not in state 3, is adjacent, and has its
		// own allies next to this unit.
		if (other.state != 3 && this.distanceTo(other) == 1 && other.threatScore(this, this.allUnits) > 0)
		{
			prefix = new StringBuilder(String.valueOf(prefix)).append("Flank ").toString();
			damagePos.x -= this.game.titleFont.measureText(prefix);
			if (damagePos.x < 5) damagePos.x = 5;
		}
		String damageStr = new StringBuilder(String.valueOf(prefix)).append(shownLoss).toString();
		g.fillRect(damagePos.x, damagePos.y, this.game.titleFont.measureText(damageStr), this.game.titleFont.getTextHeight());
		this.game.titleFont.drawText(g, damageStr, damagePos.x, damagePos.y);
		// The preview only simulates the exchange, so both health values are restored
		other.health = otherHealth;
		this.health = ourHealth;
	}

	private int computeAttackScore()
	{
		// Strength classes without a case, including 2, keep 75.
		int base = 75;
		switch (this.strengthClass) {
			case 0: base = 45; break;
			case 1: base = 60; break;
			case 3: base = 90; break;
			case 4: base = 100; break;
			case 5: base = 115; break;
		}
		
		boolean adjacentAlly = false;
		boolean adjacentEnemyGuard = false;
		for (int i = 0; i < this.allUnits.size(); i++)
		{
			Unit u = this.allUnits.elementAt(i);
			if (u.team == this.team)
			{
				if (u != this && this.kind != 8 && u.hasUnitAbility(11) && this.distanceTo(u) <= 4)
					adjacentAlly = true;
				if (u.hasUnitAbility(28) && u.fortified && this.distanceTo(u) <= 4)
					adjacentAlly = true;
			}
			if (u.team != this.team && u.hasUnitAbility(28) && this.distanceTo(u) <= 4)
				adjacentEnemyGuard = true;
		}
		
		if (adjacentAlly) base += 15;
		if (adjacentEnemyGuard) base -= 15;
		// The leading side adds 15, and at distance 1 the threatScore flanking bonus is added to
		// the percentage. Example: strengthClass 2 on the leading side gives 90, which returns 90
		// * 256 / 100 = 230.
		if (this.army.leadingSide == this.team) base += 15;
		
		if (this.target != null && this.distanceTo(target) == 1)
			base += this.threatScore(this.target, this.allUnits);
		
		return (base << 8) / 100;
	}

	public final void setDirections(int i)
	{
		if (this.areaOffsets == null)
		{
			this.areaOffsets = new Vector<>(5, 2);
			this.areaWeights = new Vector<>(5, 2);
		}
		this.areaOffsets.removeAllElements();
		this.areaWeights.removeAllElements();
		this.aimDirection = i;
		// Each direction hits three cells across the front and one cell two steps out. For 1 these
		// are the cells at y - 1 from x - 1 to x + 1, plus (0, -2). 2 does the same downward, 8
		// toward -x and 4 toward +x, all at weight 100.
		switch (i) {
		case 1:
			this.areaOffsets.addElement(new Point(1, -1));
			this.areaOffsets.addElement(new Point(0, -1));
			this.areaOffsets.addElement(new Point(-1, -1));
			this.areaOffsets.addElement(new Point(0, -2));
			break;
		case 2:
			this.areaOffsets.addElement(new Point(1, 1));
			this.areaOffsets.addElement(new Point(0, 1));
			this.areaOffsets.addElement(new Point(-1, 1));
			this.areaOffsets.addElement(new Point(0, 2));
			break;
		case 8:
			this.areaOffsets.addElement(new Point(-1, 1));
			this.areaOffsets.addElement(new Point(-1, 0));
			this.areaOffsets.addElement(new Point(-1, -1));
			this.areaOffsets.addElement(new Point(-2, 0));
			break;
		case 4:
			this.areaOffsets.addElement(new Point(1, 1));
			this.areaOffsets.addElement(new Point(1, 0));
			this.areaOffsets.addElement(new Point(1, -1));
			this.areaOffsets.addElement(new Point(2, 0));
		}
		this.areaWeights.addElement(new Integer(100));
		this.areaWeights.addElement(new Integer(100));
		this.areaWeights.addElement(new Integer(100));
		this.areaWeights.addElement(new Integer(100));
	}

	public final void randomizeDirection()
	{
		do
		{
			// Draws again until the value is not in usedDirections. If usedDirections holds every value that
			// can be drawn, this never ends.
			aimDirection = this.game.random.next() % 9;
		} while (GameController.containsInt(this.usedDirections, aimDirection));
		switch (aimDirection)
		{
			case 1: aimDirection = 0x09; break;
			case 2: aimDirection = 0x01; break;
			case 3: aimDirection = 0x05; break;
			case 4: aimDirection = 0x08; break;
			case 5: aimDirection = 0x04; break;
			case 6: aimDirection = 0x0A; break;
			case 7: aimDirection = 0x02; break;
			case 8: aimDirection = 0x06; break;
			default: aimDirection = 0x00; break;
		}
	}

	public final boolean decideAction()
	{
		Vector<Unit> units = this.allUnits;
		Point goal = new Point();
		boolean hasGoal = false;
		Unit enemyTarget = this.findBestTarget();
		int enemyDist = enemyTarget != null ? TileMap.manhattan(enemyTarget.position, this.position) : 0;
		if (this.route != null && this.route.modeTimer > 0 && (this.route.mode == 2 || this.route.turn == this.route.modeTimer - 1))
		{
			this.board.touchTile(this.position.x, this.position.y);
			if (this.canPerform(16) || this.canPerform(17))
			{
				this.setEngaged(true);
			}
			return true;
		}
		if (this.route != null && this.route.mode == 2 && (this.route.waypoints == null || this.route.modeTimer > 0))
		{
			Point dest = this.route.spotFor(this);
			int distToDest = TileMap.manhattan(this.position, dest);
			this.snapToReachable(dest);
			if (this.hasSpecialMove())
				this.chooseStep(dest, true);
			else
				this.chooseStep(dest, false);
			int costAtPos = this.board.damageRateAt(this.position);
			int costAtDest = this.board.damageRateAt(dest);
			if (costAtDest > costAtPos && distToDest < 6)
				goal.copyFrom(this.position);
			else
				goal.copyFrom(dest);
			hasGoal = true;
		}
		if (!hasGoal && enemyTarget != null)
		{
			Point enemyPos = enemyTarget.position;
			boolean shouldAttack = false;
			if (this.kind != 22)
			{
				int distToEnemy = TileMap.manhattan(enemyPos, this.position);
				// attackSlot is set to 0 and then 1 so attackTypeAt and getMaxRange can be checked for
				// both phases. It is restored after the loop.
				int savedAttackSlot = this.attackSlot;
				int factor = 1;
				boolean useDestDist = false;
				// With a flank route the distance is taken from the route spot. If that is farther
				// than movePoints/2+1 (4 when movePoints is 6), the range bonus is halved and
				// the stationary bonus is skipped.
				if (this.hasPath() && this.getRouteMode() != 0)
				{
					distToEnemy = TileMap.manhattan(enemyPos, this.route.spotFor(this));
					if (distToEnemy > this.movePoints / 2 + 1)
					{
						factor = 2;
						useDestDist = true;
					}
				}
				for (int phase = 0; phase < 2; phase++)
				{
					this.attackSlot = phase;
					int threshold = this.getMaxRange();
					if (!this.attackHasFlag(this.attackTypeAt(phase), 7) && !this.charging)
					{
						if (this.kind == 8 && this.route != null)
							threshold += this.route.groupRange / factor;
						else
							threshold += this.movePoints / factor;
					}
					if (!this.canMove && factor == 1 && !useDestDist)
					{
						if (this.kind == 8 && this.route != null)
							threshold += this.route.groupRange;
						else
							threshold += this.movePoints;
					}
					if (distToEnemy <= threshold)
						shouldAttack = true;
				}
				if (!shouldAttack)
				{
					for (int r = 0; r < this.army.pathCount && !shouldAttack; r++)
					{
						for (int p = 0; p < this.army.pathPoints[r].size(); p++)
						{
							if (TileMap.manhattan(this.army.pathPoints[r].elementAt(p), this.position) <= 5)
							{
								shouldAttack = true;
								break;
							}
						}
					}
				}
				this.attackSlot = savedAttackSlot;
			}
			boolean didAction = false;
			if (shouldAttack)
			{
				if (this.kind == 14)
				{
					Point temp = new Point();
					Point bestRetreat = new Point();
					Point bestTile = new Point();
					temp.copyFrom(this.position);
					int bestDist = 0;
					boolean nearEnemy = false;
					Unit nearEnemyTarget = this.findBestTarget();
					if (TileMap.manhattan(this.position, nearEnemyTarget.position) <= 4)
						nearEnemy = true;
					for (int t = 0; t < this.reachableCount; t++)
					{
						Point tile = this.reachableTiles[t];
						int distFromUs = TileMap.manhattan(tile, temp);
						if (distFromUs > bestDist)
						{
							this.position.copyFrom(tile);
							Unit ft = this.findBestTarget();
							int newDist = TileMap.manhattan(tile, ft.position);
							if ((nearEnemy && newDist > 5) || (!nearEnemy && newDist < 6))
							{
								bestTile.copyFrom(tile);
								bestDist = distFromUs;
							}
						}
					}
					this.position.copyFrom(temp);
					if (bestDist > 0)
					{
						bestRetreat = bestTile;
						didAction = true;
					}
					if (didAction)
					{
						this.board.camera.copyFrom(bestRetreat);
						return true;
					}
				}
				if (this.hasUnitAbility(7) || this.hasUnitAbility(8))
				{
					units = this.allUnits;
					this.attackSlot = 0;
					int minRange = this.getMinRange();
					int maxRange = this.getMaxRange();
					Point temp = new Point();
					Point bestRetreat = new Point();
					Point bestPos = new Point();
					temp.copyFrom(this.position);
					boolean foundRetreat = false;
					int bestRetreatDist = 0;
					// Picks the tile farthest from the nearest enemy within [getMinRange,
					// getMaxRange]. Ties keep the first found.
					for (int t = 0; t < this.reachableCount; t++)
					{
						Point tile = this.reachableTiles[t];
						this.position.copyFrom(tile);
						Unit ft = this.findBestTarget();
						int dist = TileMap.manhattan(tile, ft.position);
						if (dist >= bestRetreatDist && dist <= maxRange && dist >= minRange)
						{
							if (dist > bestRetreatDist || !foundRetreat)
							{
								bestPos.copyFrom(tile);
								foundRetreat = true;
								bestRetreatDist = dist;
							}
						}
					}
					this.position.copyFrom(temp);
					if (foundRetreat)
					{
						bestRetreat = bestPos;
						didAction = true;
					}
					if (didAction)
					{
						this.chooseStep(bestRetreat, false);
						this.board.camera.copyFrom(bestRetreat);
						return true;
					}
				}
			}
			else
			{
				if ((this.kind != 8 || this.movePoints == 8) && enemyDist < this.movePoints * 2 && (this.route == null || !this.route.routeActive) && this.hasUnitAbility(15))
				{
					boolean didAbility = false;
					// The ability is tried only once slowTurns has run out. hasActed records that no
					// use was made this turn.
					if (this.slowTurns <= 0)
					{
						Point savedPos = new Point();
						savedPos.copyFrom(this.position);
						Point abilityTarget = new Point();
						int bestAbilityScore = 0;
						for (int i = 0; i < this.allUnits.size(); i++)
						{
							Unit aUnit = this.allUnits.elementAt(i);
							if (aUnit.team == this.team || aUnit.dead || aUnit.captured || aUnit.hasUnitAbility(15) || aUnit.hasUnitAbility(8) || aUnit.kind == 0x15)
								continue;
							if (!this.canTarget(aUnit))
								continue;
							for (int t = 0; t < this.reachableCount; t++)
							{
								Point tile = this.reachableTiles[t];
								this.position.copyFrom(tile);
								int dist = TileMap.manhattan(tile, aUnit.position);
								if ((dist != 6 || this.kind == 9) && dist != 7)
									continue;
								int dx = aUnit.position.x - tile.x;
								int dy = aUnit.position.y - tile.y;
								boolean lineBlocked = false;
								if (dx != 0 && dy != 0 && dx != dy)
								{
									lineBlocked = false;
								}
								else
								{
									if (dx > 0) dx = 1;
									if (dx < 0) dx = -1;
									if (dy > 0) dy = 1;
									if (dy < 0) dy = -1;
									if (this.kind == 9 || this.kind == 26)
									{
										lineBlocked = true;
									}
									else
									{
										// Walk from the tile toward the target; every square in between must hold a unit
										Point probe = new Point();
										probe.copyFrom(tile);
										lineBlocked = false;
										do
										{
											probe.x += dx;
											probe.y += dy;
											if (probe.equalsPoint(aUnit.position))
											{
												lineBlocked = true;
												break;
											}
											else if (this.board.unitOn(probe) == null)
											{
												lineBlocked = false;
												break;
											}
											else if (this.board.stepCost(this, null, probe) > this.moveRange)
											{
												lineBlocked = false;
												break;
											}
										} while (true);
									}
								}
								if (lineBlocked)
								{
									int targetValue = aUnit.power;
									if (aUnit.kind == 5) targetValue = 25;
									targetValue *= aUnit.health;
									if (targetValue > bestAbilityScore)
									{
										abilityTarget.copyFrom(tile);
										bestAbilityScore = targetValue;
									}
									this.position.copyFrom(savedPos);
								}
							}
						}
						if (bestAbilityScore > 0)
						{
							this.board.camera.copyFrom(abilityTarget);
							this.position.copyFrom(savedPos);
							didAbility = true;
							this.hasActed = false;
						}
						else
						{
							this.position.copyFrom(savedPos);
							this.hasActed = true;
						}
					}
					else
					{
						this.hasActed = true;
					}
					if (didAbility)
					{
						return true;
					}
				}
			}
		}
		GameScreen gs = (GameScreen)this.gameRef.get();
		// The route spot takes priority when formationSlot is not -2, the route is active, or the screen
		// has a target.
		if (!hasGoal && this.route != null && (this.formationSlot != -2 || this.route.routeActive || gs.hasTarget))
		{
			goal.copyFrom(this.route.spotFor(this));
			hasGoal = true;
		}
		else if (!hasGoal && enemyTarget != null)
		{
			goal.copyFrom(enemyTarget.position);
			hasGoal = true;
		}
		else if (!hasGoal)
		{
			int bestTargetDist = 999;
			boolean foundTarget = false;
			for (int r = 0; r < this.army.pathCount; r++)
			{
				for (int p = 0; p < this.army.pathPoints[r].size(); p++)
				{
					Point pathPt = this.army.pathPoints[r].elementAt(p);
					int dist = TileMap.manhattan(pathPt, this.position);
					if (dist < bestTargetDist)
					{
						goal.copyFrom(pathPt);
						foundTarget = true;
						bestTargetDist = dist;
					}
				}
			}
			if (foundTarget)
			{
				hasGoal = true;
			}
			else if (!hasGoal)
			{
				this.board.touchTile(this.position.x, this.position.y);
				return true;
			}
		}
		if (!hasGoal)
		{
			int bestCasterDist = TileMap.manhattan(this.position, enemyTarget.position);
			Point escTile = null;
			for (int t = 0; t < this.reachableCount; t++)
			{
				Point escTilePos = this.reachableTiles[t];
				if (TileMap.manhattan(escTilePos, enemyTarget.position) >= bestCasterDist)
					escTilePos = escTile;
				escTile = escTilePos;
			}
			if (escTile != null)
			{
				this.board.touchTile(escTile.x, escTile.y);
				return true;
			}
		}
		else
		{
			if (this.kind == 21)
			{
				this.computeMoveRange();
				int bestTileIdx = -1;
				int bestGoalDist = TileMap.manhattan(this.position, goal);
				for (int t = 0; t < this.reachableCount; t++)
				{
					int gDist = TileMap.manhattan(this.reachableTiles[t], goal);
					if (gDist < bestGoalDist)
					{
						bestGoalDist = gDist;
						bestTileIdx = t;
					}
				}
				if (bestTileIdx != -1)
				{
					goal = new Point(this.reachableTiles[bestTileIdx]);
					this.chooseStep(goal, false);
					this.board.camera.copyFrom(goal);
					return true;
				}
				else
				{
					this.board.camera.copyFrom(this.position);
					return true;
				}
			}
			Unit goalUnit = this.board.unitOn(goal);
			if (goalUnit != null && goalUnit != this)
			{
				this.board.pathFinder.goalX = (byte)goal.x;
				this.board.pathFinder.goalY = (byte)goal.y;
				this.board.focusUnit = this;
				this.board.pathIgnoreUnits = true;
				this.board.pathFinder.nudgeGoal((byte)this.position.x, (byte)this.position.y);
				this.board.pathIgnoreUnits = false;
				goal.x = this.board.pathFinder.goalX;
				goal.y = this.board.pathFinder.goalY;
			}
			// A goal already among reachableTiles is taken directly without a path search.
			for (int t = 0; t < this.reachableCount; t++)
			{
				if (this.reachableTiles[t].equalsPoint(goal))
				{
					this.chooseStep(goal, false);
					this.board.touchTile(goal.x, goal.y);
					return true;
				}
			}
			// The search is limited to movePoints*2. It is retried without diagonals, and
			// allowDiagonal is always put back to true.
			boolean canReach = this.board.findPathWith(this.startPoint, goal, this, false, this.movePoints * 2);
			if (!canReach)
			{
				this.board.allowDiagonal = false;
				canReach = this.board.findPathWith(this.startPoint, goal, this, false, this.movePoints * 2);
				this.board.allowDiagonal = true;
			}
			if (canReach)
			{
				Point last = new Point(this.position);
				int curCost = 0;
				Point prev = this.position;
				Point cur = last;
				int stepLen = 0;
				boolean foundBest = false;
				for (int i = 1; i < this.pathLength; i++)
				{
					cur = this.path[i];
					curCost += this.board.stepCost(this, prev, cur);
					// The walk stops as soon as the summed step cost exceeds movePoints.
					if (curCost > this.movePoints) break;
					boolean specialSquare = false;
					if (enemyTarget != null)
					{
						if (this.hasUnitAbility(16) || this.hasUnitAbility(17))
						{
							int dx[] = new int[] { 0, 0, 0, 1, -1 };
							int dy[] = new int[] { 0, 1, -1, 0, 0 };
							for (int d = 0; d < 5; d++)
							{
								Point tempCur = new Point(cur);
								tempCur.x += dx[d];
								tempCur.y += dy[d];
								int extraCost = d != 0 ? curCost + this.board.stepCost(this, cur, tempCur) : curCost;
								if (!this.isSafeSpot() || extraCost > this.movePoints)
									continue;
								if (this.board.unitOn(tempCur) == null)
								{
									goal.copyFrom(tempCur);
									foundBest = true;
									specialSquare = true;
									stepLen = TileMap.manhattan(enemyTarget.position, tempCur);
								}
							}
						}
					}
					if (this.board.unitOn(cur) == null && !specialSquare)
					{
						if (stepLen == 0 || 
							(Math.abs(TileMap.manhattan(enemyTarget.position, cur) - stepLen) > 1 &&
							TileMap.manhattan(enemyTarget.position, cur) - stepLen < 0))
						{
							goal.copyFrom(cur);
							foundBest = true;
						}
					}
					prev = cur;
				}
				this.position.copyFrom(last);
				if (foundBest)
				{
					this.chooseStep(goal, false);
					this.board.touchTile(goal.x, goal.y);
					return true;
				}
				else if (this.board.findPathWith(this.startPoint, goal, this, true, this.movePoints * 2))
				{
					Point newGoal = new Point(goal);
					prev = this.position;
					foundBest = false;
					curCost = 0;
					for (int i = 1; i < this.pathLength; i++)
					{
						Point step = this.path[i];
						curCost += this.board.stepCost(this, prev, step);
						if (curCost > this.movePoints) break;
						foundBest = true;
						prev = step;
						goal.copyFrom(step);
					}
					if (foundBest)
					{
						if (TileMap.manhattan(goal, newGoal) < TileMap.manhattan(this.startPoint, newGoal))
						{
							this.chooseStep(goal, false);
							this.board.touchTile(goal.x, goal.y);
							return true;
						}
						goal.copyFrom(newGoal);
					}
				}
			}
		}
		// Final fallback: moves to the tile among reachableTiles nearest the goal, or stays if none
		// is nearer. Ties keep the earlier tile.
		int bestDist = TileMap.manhattan(this.position, goal);
		this.bestTile.copyFrom(this.position);
		for (int t = 0; t < this.reachableCount; t++)
		{
			Point altPos = this.reachableTiles[t];
			int dist = TileMap.manhattan(altPos, goal);
			if (dist < bestDist)
			{
				this.bestTile.copyFrom(altPos);
				bestDist = dist;
			}
		}
		this.chooseStep(this.bestTile, false);
		this.board.touchTile(this.bestTile.x, this.bestTile.y);
		return true;
	}

    /**
     * Picks this unit's next move for the current phase. Returns true only after setting
     * board.camera and bestTile; every other path returns false, usually leaving both untouched.
     */
    public final boolean chooseAction() {
        boolean result = true;
        Unit bestUnit = null;

        switch (phase) {
            case 2:
                if (!morphed) {
                    Unit bestTarget = findBestTarget();
                    if (bestTarget == null) {
                        return false;
                    }
                    choiceIndex = kind;
                    byte savedKind = kind;
                    // Evaluate temporarily as unit type 28
                    copyFrom(game.commanders.elementAt(28));
                    kind = 28;
                    Point enemyPos;
                    if (route != null) {
                        enemyPos = route.spotFor(this);
                    } else {
                        enemyPos = null;
                    }
                    boolean hasEnemyInRange = false;

                    if (!charging && planMoves()) {
                        Point spot = scratchPos;
                        for (int idx = 0; idx < targetXs.getSize(); idx++) {
                            // targetXs, targetYs, pendingUnits and sortedKeys are parallel lists.
                            // Index idx gives the x, the y, the unit and the sort key of one
                            // candidate.
                            spot.setXY(targetXs.get(idx), targetYs.get(idx));
                            this.curIndex = idx;
                            this.target = pendingUnits.elementAt(idx);

                            if (canTarget(this.target)) {
                                attackSlot = 0;
                                if (scoreAttack(spot, this.target) > 0) {
                                    hasEnemyInRange = true;
                                    break;
                                }
                            }
                        }
                    }

                    copyFrom(game.commanders.elementAt(savedKind));
                    kind = savedKind;
                    if (hasEnemyInRange) {
                        choiceIndex = 28;
                    } else if (distanceTo(bestTarget) <= 5) {
                        if (charging) choiceIndex = 27;
                    } else if (enemyPos != null && TileMap.manhattan(enemyPos, bestTarget.position) > 4) {
                        if (route != null && movePoints < route.groupRange) {
                            if (route.routeActive) {
                                choiceIndex = 26;
                            } else if (route.groupRange <= 8) {
                                choiceIndex = 28;
                            } else {
                                choiceIndex = 26;
                            }
                        } else if (route != null && !route.routeActive && route.groupRange == 4 && kind != 17 && kind != 20) {
                            choiceIndex = 20;
                        }
                    } else {
                        choiceIndex = 26;
                    }

                    if (choiceIndex != kind) {
                        int tile = board.tileTypeAt(position);
                        byte direction = board.getLayerValue(2, tile);
                        if (direction >= 0 && direction <= 4) {
                            board.camera.copyFrom(position);
                            bestTile.copyFrom(position);
                            return result;
                        }
                        return false;
                    }
                }
                break;

            case 3: {
                int targetRange = charging ? 1 : movePoints + 1;
                int maxMorale = 0;

                for (int i = 0; i < allUnits.size(); i++) {
                    Unit ally = allUnits.elementAt(i);
                    if (!ally.dead && ally.team == team && TileMap.manhattan(position, ally.position) <= targetRange) {
                        int wounded = (256 - ally.health) * ally.power;
                        if (wounded > maxMorale) {
                            int dist = TileMap.manhattan(position, ally.position);
                            int cost;
                            if (dist <= 1) {
                                cost = 0;
                            } else if (board.findPathWith(position, ally.position, this, true, movePoints + 3)) {
                                cost = board.pathCost(this, board.pathNodes);
                            } else {
                                // 999 marks an unreachable ally, so the cost <= movePoints check
                                // rejects it.
                                cost = 999;
                            }
                            if (cost <= movePoints) {
                                maxMorale = wounded;
                                bestUnit = ally;
                            }
                        }
                    }
                }

                if (bestUnit == this && !charging) {
                    return false;
                }
                if (bestUnit != null) {
                    executeCommand(3, 0);
                    int dist = TileMap.manhattan(position, bestUnit.position);
                    if (dist <= 1) {
                        board.camera.copyFrom(bestUnit.position);
                        bestTile.copyFrom(position);
                        targetXs.clear();
                        targetYs.clear();
                        return result;
                    }
                    if (!charging && board.findPathWith(position, bestUnit.position, this, true, movePoints + 3)) {
                        bestTile.copyFrom(path[pathLength - 1]);
                        board.camera.copyFrom(bestUnit.position);
                        return result;
                    }
                }
                break;
            }

            case 4: {
                int enemies = 0;

                for (int i = 0; i < allUnits.size(); i++) {
                    if (allUnits.elementAt(i).team != team) {
                        enemies++;
                    }
                }

                if (enemies <= 1 && phase == 4) {
                    return false;
                }
                evalScore = 0;

                for (int i = 0; i < targetXs.getSize(); i++) {
                    Unit enemy = board.unitAtXY(targetXs.get(i), targetYs.get(i));
                    if (!enemy.dead && !enemy.captured && enemy.kindBeforeMorph <= 0 && enemy.stunned <= 0
                            && enemy.power * enemy.health > evalScore) {
                        evalScore = enemy.power * enemy.health;
                        lastPos.copyFrom(enemy.position);
                    }
                }

                if (evalScore >= 25600) {
                    executeCommand(phase, 0);
                    targetXs.clear();
                    targetYs.clear();
                    board.camera.copyFrom(lastPos);
                    bestTile.copyFrom(position);
                    return result;
                }
                break;
            }

            case 5:
                evalScore = 0;

                for (int i = 0; i < targetXs.getSize(); i++) {
                    Unit enemy = board.unitAtXY(targetXs.get(i), targetYs.get(i));
                    if (!enemy.dead && !enemy.captured && enemy.kindBeforeMorph <= 0 && enemy.stunned <= 0) {
                        evalScore += enemy.health * enemy.power;
                    }
                }

                if (evalScore >= 25600) {
                    executeCommand(phase, 0);
                    targetXs.clear();
                    targetYs.clear();
                    board.camera.copyFrom(position);
                    bestTile.copyFrom(position);
                    return result;
                }
                break;

            case 6: {
                Unit nearest = findBestTarget();
                if (nearest == null) {
                    return false;
                }
                if (!charging) {
                    if (route != null && route.waypoints != null) {
                        return false;
                    }
                    Unit threat = findBestTarget();
                    int enemies = distanceTo(threat);
                    boolean valid;
                    if (enemies <= 10) {
                        new Point();
                        Point spotChoice = new Point();
                        spotChoice.copyFrom(position);
                        // The reachable tiles are computed lazily. Any tiles already in
                        // reachableTiles are reused as they are.
                        if (reachableTiles == null) {
                            Point origin = position;
                            computeMoveRange();
                        }
                        int mobility = 0;

                        for (int i = 0; i < reachableCount; i++) {
                            Point spot = reachableTiles[i];
                            boolean inZone = true;
                            if (route != null && disabled) {
                                hasUnitAbility(5);
                                int spotDist = TileMap.manhattan(spot, route.spotFor(this));
                                if ((kind == 9 && spotDist > 7) || (kind != 9 && spotDist > 4)) {
                                    inZone = false;
                                }
                            }

                            if (inZone) {
                                int nearbyAllies = 0;

                                for (int j = 0; j < allUnits.size(); j++) {
                                    Unit ally = allUnits.elementAt(j);
                                    if (!ally.dead && ally.team == team && TileMap.manhattan(spot, ally.position) <= 2
                                            && !board.isPinned(ally) && !board.isBlocked(ally)) {
                                        nearbyAllies++;
                                    }
                                }

                                int dist = TileMap.manhattan(spot, threat.position);
                                if (nearbyAllies > mobility || (nearbyAllies == mobility && dist > enemies)) {
                                    spotChoice.copyFrom(spot);
                                    mobility = nearbyAllies;
                                    enemies = dist;
                                }
                            }
                        }

                        clearPath(true);
                        chooseStep(spotChoice, false);
                        board.camera.copyFrom(spotChoice);
                        valid = true;
                    } else {
                        valid = false;
                    }

                    if (valid) {
                        Point savedTile = new Point(board.camera.x, board.camera.y);
                        executeCommand(1, 0);
                        bestTile.copyFrom(savedTile);
                        return result;
                    }
                    return false;
                }

                if (TileMap.manhattan(nearest.position, position) <= 10) {
                    int enemies = 0;
                    int mobility = 0;
                    int allies = 0;

                    for (int i = 0; i < allUnits.size(); i++) {
                        Unit other = allUnits.elementAt(i);
                        if (!other.dead && other.team == team && TileMap.manhattan(other.position, position) <= 2
                                && !board.isPinned(other) && !board.isBlocked(other)) {
                            allies++;
                        } else if (!other.dead && other.team != team && distanceTo(other) <= 10) {
                            if (other.hasSpecialMove()) {
                                enemies++;
                            } else if (distanceTo(other) <= other.moveRange + 2) {
                                mobility++;
                            }
                        }
                    }

                    if (allies >= 2 && (enemies > 1 || mobility > 1)) {
                        if (enemies > 0 && enemies + 1 > mobility) {
                            executeCommand(6, 0);
                        } else {
                            executeCommand(14, 0);
                        }
                        board.camera.copyFrom(position);
                        bestTile.copyFrom(position);
                        return result;
                    }
                }
                break;
            }

            case 9: {
                if (charging) {
                    return false;
                }
                Unit nearest = findBestTarget();
                if (nearest == null) {
                    return false;
                }
                int enemies = TileMap.manhattan(nearest.position, position);
                if (enemies <= 9) {
                    Point spotChoice = new Point();
                    spotChoice.copyFrom(position);
                    Point origin = position;
                    computeMoveRange();

                    for (int i = 0; i < reachableCount; i++) {
                        int dist = TileMap.manhattan(nearest.position, reachableTiles[i]);
                        if (dist == 5 || dist == 6) {
                            boolean valid = true;

                            for (int j = 0; j < allUnits.size(); j++) {
                                Unit other = allUnits.elementAt(j);
                                if (other.team != team && TileMap.manhattan(reachableTiles[i], other.position) < dist) {
                                    valid = false;
                                    break;
                                }
                            }

                            if (valid && (dist > enemies || enemies > 6)) {
                                spotChoice.copyFrom(reachableTiles[i]);
                                enemies = dist;
                            }
                        }
                    }

                    chooseStep(spotChoice, false);
                    executeCommand(9, 0);
                    board.camera.copyFrom(spotChoice);
                    bestTile.copyFrom(position);
                    return result;
                }
                break;
            }

            case 10: {
                Unit nearest = findBestTarget();
                if (nearest == null) {
                    return false;
                }

                // Starting at -1 lets a score of 0 still win the comparison below.
                evalScore = -1;
                int distance = TileMap.manhattan(nearest.position, position);
                int savedDirection;

                if (attackTypeAt(0) == 24 && !charging) {
                    attackSlot = 0;
                    abilityId = 24;
                    board.camera.copyFrom(position);

                    byte[] dirs = {4, 8, 1, 2};
                    int bestCount = 0;
                    byte bestDir = 0;

                    for (int d = 0; d < 4; d++) {
                        setDirections(dirs[d]);
                        // scoreArea is called again for the winning direction instead of
                        // storing the first result.
                        if (bestCount < scoreArea()) {
                            bestDir = dirs[d];
                            bestCount = scoreArea();
                        }
                    }

                    if (bestCount > 0) {
                        setDirections(bestDir);
                        aimDirection = bestDir;
                    }

                    int rangeScore = scoreArea() * 3 / 2;
                    if (rangeScore > evalScore) {
                        actionCode = 24;
                        evalScore = rangeScore;
                        lastPos.copyFrom(position);
                        savedDirection = aimDirection;

                        if (savedDirection == 8) {
                            mirrored = false;
                        } else if (savedDirection == 4) {
                            mirrored = true;
                        }
                    } else {
                        savedDirection = 0;
                    }
                } else {
                    savedDirection = 0;
                }

                if (hasUnitAbility(19) || hasUnitAbility(22)) {
                    evaluateArea((byte) 25);
                }

                if (!charging && hasUnitAbility(25) && distance >= 3 && distance <= 8) {
                    evaluateArea((byte) 20);
                }

                TileMap.manhattan(nearest.position, position);

                if (hasUnitAbility(22)) {
                    evaluateArea((byte) 26);
                }

                if (hasUnitAbility(22)) {
                    evaluateArea((byte) 27);
                }

                if (evalScore <= 0 && (evalScore != 0 || kind != 21)) {
                    break;
                }
                abilityId = actionCode;
                board.camera.copyFrom(lastPos);
                prepareArea(abilityId);
                executeCommand(10, abilityId);

                if (actionCode != 26 && actionCode == 24) {
                    setDirections(savedDirection);
                }

                bestTile.copyFrom(position);
                board.camera.copyFrom(lastPos);
                return result;
            }

            case 13:
                if (!charging && !hasActed && targetXs.getSize() > 0) {
                    Point enemyPos = scratchPos;

                    for (int j = 0; j < targetXs.getSize(); j++) {
                        enemyPos.setXY(targetXs.get(j), targetYs.get(j));
                        curIndex = j;
                        target = pendingUnits.elementAt(j);

                        if (canTarget(target)) {
                            attackSlot = 0;
                            if (scoreAttack(enemyPos, target) > 0) {
                                // Only kind 28 commits to the first target that scores. Other
                                // kinds record the last scoring target in prevUnit/targetIndex and
                                // still return false.
                                if (kind == 28) {
                                    board.camera.copyFrom(enemyPos);
                                    bestTile.copyFrom(position);
                                    prevUnit = target;
                                    targetIndex = sortedKeys.get(j);
                                    return result;
                                }

                                prevUnit = target;
                                targetIndex = sortedKeys.get(j);
                            }
                        }
                    }

                    return false;
                }
                return false;

            case 15:
                if (team == 0) {
                    if (kind == 25) {
                        attackSlot = 1;
                    } else {
                        attackSlot = 0;
                    }

                    Point bestSpot = null;

                    for (int i = 0; i < army.pointCount; i++) {
                        Point spot = (Point) army.spawnPoints.elementAt(i);
                        int damageRate = board.damageRateAt(spot);
                        Unit unit = board.unitOn(spot);

                        if (damageRate < 100 && (unit == null || unit.team != team)) {
                            int dist = TileMap.manhattan(position, spot);
                            if (dist >= getMinRange() && dist <= getMaxRange()) {
                                // A living ally of move class 1-3 must be close to the spot
                                boolean covered = false;

                                for (int j = 0; j < allUnits.size(); j++) {
                                    Unit ally = allUnits.elementAt(j);
                                    if (ally.team == team && !ally.dead && TileMap.manhattan(spot, ally.position) <= 6
                                            && (ally.moveClass == 3 || ally.moveClass == 1 || ally.moveClass == 2)) {
                                        covered = true;
                                        break;
                                    }
                                }

                                if (covered) {
                                    if (unit != null) {
                                        board.camera.copyFrom(spot);
                                        bestTile.copyFrom(position);
                                        executeCommand(10, attackTypeAt(attackSlot));
                                        return result;
                                    }
                                    bestSpot = spot;
                                }
                            }
                        }
                    }

                    if (bestSpot != null) {
                        board.camera.copyFrom(bestSpot);
                        bestTile.copyFrom(position);
                        executeCommand(10, attackTypeAt(attackSlot));
                        return result;
                    }
                }
                break;

            default:
                break;
        }

        return false;
    }

    /**
     * Resets each marked tile to mark 4 and drops the list. pathCopies is null afterwards, so a
     * second call does nothing.
     */
    public final void clearPending() {
        if (pathCopies != null) {
            for (int i = 0; i < pathCopies.size(); i++) {
                Point pos = pathCopies.elementAt(i);
                board.markVisible(TileMap.FLAG_TARGET, pos.x, pos.y);
            }
            pathCopies.removeAllElements();
            pathCopies = null;
        }
    }

    /**
     * Tells whether any of step slots 0 and 1 can reach targetPosition. attackSlot is left at the
     * last slot tried.
     */
    public final boolean canReachAttack(Point targetPosition) {
        boolean canTarget = false;

        if (board.inBounds(targetPosition)) {
            int distance = TileMap.manhattan(position, targetPosition);
            int savedMoveRange = moveRange;

            // moveRange is overridden only for this check and restored before the return below.
            // A target off the map returns false before any change.
            if (disabled && kind == 8 && route != null && route.groupRange != 0) {
                moveRange = route.groupRange;
            }

            for (byte dir = 0; dir < 2; dir++) {
                attackSlot = dir;
                if (attackTypeAt(attackSlot) > 0 && attackTypeAt(attackSlot) != 24) {
                    // Steps without flag 7 or 8 are close-range: the target must be adjacent, or
                    // reachable next to within movePoints + 1.
                    if (!attackHasFlag(attackTypeAt(attackSlot), 7) && !attackHasFlag(attackTypeAt(attackSlot), 8)) {
                        if (getOwner().currentPlayer != colorIndex || route == null || !disabled || charging || kind == 14
                                || TileMap.manhattan(route.centerSpot, targetPosition) <= 6) {
                            if (distance == 1) {
                                canTarget = true;
                                break;
                            }

                            if (distance <= movePoints + 1 && !charging) {
                                Point[] adjacentTiles = new Point[4];

                                for (int i = 0; i < 4; i++) {
                                    adjacentTiles[i] = new Point();
                                }

                                adjacentTiles[0].setXY(targetPosition.x, targetPosition.y - 1);
                                adjacentTiles[1].setXY(targetPosition.x, targetPosition.y + 1);
                                adjacentTiles[2].setXY(targetPosition.x - 1, targetPosition.y);
                                adjacentTiles[3].setXY(targetPosition.x + 1, targetPosition.y);

                                boolean[] validTiles = new boolean[4];
                                boolean hasAdjacentTile = false;

                                for (int j = 0; j < 4; j++) {
                                    Unit unitAtTile = board.unitOn(adjacentTiles[j]);
                                    if (board.inBounds(adjacentTiles[j])
                                            && (unitAtTile == null || (friendlyBlock && unitAtTile.team == team))) {
                                        hasAdjacentTile = true;
                                        validTiles[j] = true;
                                    }
                                }

                                if (hasAdjacentTile) {
                                    if (reachableTiles == null) {
                                        boolean savedDisabled = disabled;
                                        disabled = true;
                                        computeMoveRange();
                                        disabled = savedDisabled;
                                    }

                                    for (int k = 0; k < 4; k++) {
                                        if (validTiles[k] && isReachableTile(adjacentTiles[k])) {
                                            // Parsed as (!hasPath() && getRouteMode() != 2) ||
                                            // getRouteMode() == 0.
                                            if (!hasPath() && getRouteMode() != 2 || getRouteMode() == 0) {
                                                canTarget = true;
                                            } else if (TileMap.manhattan(route.spotFor(this), adjacentTiles[k]) <= moveRange / 2) {
                                                canTarget = true;
                                            }
                                        }
                                        if (canTarget) break;
                                    }
                                }

                                if (!canTarget) {
                                    continue;
                                }
                                break;
                            }
                        }
                    } else {
                        // Flagged steps are ranged: distance must fall between getMinRange()
                        // and getMaxRange(), inclusive.
                        if (distance > getMaxRange() || distance < getMinRange()) {
                            continue;
                        }
                        if (!getOwner().canCancel || getOwner().currentPlayer != colorIndex || route == null || !disabled
                                || TileMap.manhattan(route.centerSpot, targetPosition) <= 6) {
                            canTarget = true;
                            break;
                        }
                    }
                    canTarget = false;
                }
            }

            moveRange = savedMoveRange;
            return canTarget;
        }

        return false;
    }

    public final Unit pickTarget() {
        clearTargetLists();

        if (targetIndex > 0) {
            Unit previous = prevUnit;
            Point origin = position;
            // The previous pick is re-inserted with its old key so it competes with new
            // candidates. targetIndex values of 0 or -1 skip this.
            insertSorted(previous, targetIndex);
        }

        for (int i = 0; i < allUnits.size(); i++) {
            Unit candidate = allUnits.elementAt(i);
            if (candidate.team != team && !candidate.dead && !candidate.captured && candidate.kindBeforeMorph <= 0
                    && canReachAttack(candidate.position)
                    && (kind != 25 && kind != 24 || candidate.kind != 9 && candidate.kind != 26)
                    && chooseAttackTile(candidate)) {
                insertSorted(candidate, bestScore);
            }
        }

        curIndex = 0;
        Unit selected;

        if (pendingUnits.size() > 0) {
            selected = pendingUnits.elementAt(0);
            // chooseAttackTile last ran for a different candidate, so it is re-run for the head.
            // targetIndex -1 marks that no earlier pick carried over.
            if ((sortedKeys.get(0) != targetIndex) || (selected != prevUnit)) {
                chooseAttackTile(selected);
                targetIndex = -1;
            }
        } else {
            selected = null;
        }

        return selected;
    }

    // Randomly nudges the cursor to one of its eight neighbours with the given percent chance
    private void jitterCursor(int probability) {
        int shouldJitter = (probability << 8) / 100;
        int rand = game.random.next();
        if (shouldJitter > (rand & 0xFF)) {
            rand = game.random.next();
            int offset = rand % 8;
            int[] offsetX = {-1, 0, 1, -1, 1, -1, 0, 1};
            int[] offsetY = {-1, -1, -1, 0, 0, 1, 1, 1};

            board.camera.x += offsetX[offset];
            board.camera.y += offsetY[offset];
            clearTargetLists();
        }
    }

    public final boolean isPerformingAction() {
        return state != 0
                && (state == 2 || state == 13 || state == 11 || state == 10 || state >= 18 || state == 5 || state == 6)
                && (state != 11 && state != 10 && state < 18 || actionDelay <= 200)
                && state != 5 && state != 24;
    }

    // Write unit state to a stream
    public final void writeState(DataWriter out) {
        out.writeShort(kind);
        out.writeShort((short) position.x);
        out.writeShort((short) position.y);
        out.writeShort(colorIndex);
        out.writeShort((short) groupIndex);
        out.writeShort((short) unitId);
        out.writeBoolean(disabled);
        out.writeInt(health);
        out.writeBoolean(captured);
        out.writeBoolean(attacked);
        out.writeInt(savedMorale);
        out.writeBoolean(fortified);
        out.writeInt(slowTurns);
        out.writeBoolean(actionPending);
        out.writeBoolean(canMove);
        if (route != null && route.mode == 2) {
            out.writeBoolean(true);
        } else {
            out.writeBoolean(false);
        }
    }

    // Read unit state from a stream
    public final void readState(DataReader in) {
        health = in.readInt();
        captured = in.readBoolean();
        attacked = in.readBoolean();
        savedMorale = in.readInt();
        fortified = in.readBoolean();
        slowTurns = in.readInt();
        actionPending = in.readBoolean();
        canMove = in.readBoolean();
        resolved = true;

        if (in.readBoolean()) {
            route.mode = 2;
        }

        if (kind == 26 || kind == 27 || kind == 28) {
            restTimer = 20;
        }
    }

    public static boolean isCommander(Unit unit) {
        return unit.kind == 21 || unit.kind == 8 || unit.kind == 9 || unit.kind == 25;
    }

    private Animation getSprite(int spriteId) {
        return game.getGameScreen().getFrame(spriteId, mirrored);
    }

    @Override
    protected final void finalize() throws Throwable {
        instanceCount--;
        if (debugName != null) {
            MiscUtils.logVerbose("------UNIT_COUNT --=" + instanceCount + " NAME=" + debugName);
        } else {
            MiscUtils.logVerbose("------UNIT_COUNT --=" + instanceCount);
        }

        super.finalize();
    }

    private GameScreen getOwner() {
        return (GameScreen) gameRef.get();
    }
}
