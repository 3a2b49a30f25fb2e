package game;

import com.fenbebex.kingoflands.GameController;
import java.lang.ref.WeakReference;
import java.util.Vector;
import libs.framework.IntList;
import libs.framework.Painter;

/**
 * A unit on the map: position, team, path planning, targeting,
 * battle resolution and drawing of its sprite on the {@link TileMap}.
 */
public final class Unit {

    /* Path step directions, as stored in pathFlow. */
    public static final byte
            FLOW_U = (byte) 1,
            FLOW_D = (byte) 2,
            FLOW_L = (byte) 4,
            FLOW_R = (byte) 8;

    /**
     * Incremented once per constructor call.
     */
    public static int instanceCount = 0;
    public Vector<Unit> linkedUnits;
    public Vector<Unit> nearbyUnits;
    public Vector<Point> pathPoints;
    public Vector<Integer> pathCosts;
    public boolean selected;
    public Point[] reachableCells;
    public int reachableCount;
    public Engagement engagePath;
    public short[][] bonusTable;
    public boolean highlighted;
    public boolean waiting;
    public boolean actionPending;
    public boolean actorLock;
    public boolean resting;
    public boolean engageAdjacent;
    public boolean hidden;
    public boolean boosted;
    public boolean locked;
    public byte[] statusData;
    public int statusCount;
    public byte pathPos;
    public byte[] pathFlow;
    public byte pathLength;
    public int scoreValue;
    public Point[] attackCells;
    public int attackCellCount;
    public Vector<Point> visitedPoints;
    public boolean moveDone;
    public boolean summoned;
    public int state;
    public int actionDelay;
    public Unit leader;
    public int levelValue;
    public byte team;
    public byte kind;
    public boolean promoted;
    public int experience;
    public int moveRange;
    public int attackRange;
    public byte terrain;
    public byte rank;
    public int powerValue;
    public int movementClass;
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
    public boolean finished;
    public String displayName;
    int lastX;
    int lastY;
    private int idleCounter;
    private short[][] costTable;
    private byte[] saveBuffer;
    private byte[] loadBuffer;
    private byte[] effectBuffer;
    private byte[] statusBuffer;
    private boolean dirty;
    private boolean auraActive;
    private boolean friendlyBlock;
    public int attackBonus;
    public int defenseBonus;
    public int moveBonus;
    public int rangeBonus;
    public int healAmount;
    public int cooldownTimer;
    public int poisonTimer;
    public int shieldTimer;
    public int slowTimer;
    public int stunTimer;
    public int boostTimer;
    public int regenTimer;
    public boolean canRetreat;
    public Unit partner;
    public byte tier;
    public int killCount;
    public boolean boss;
    public int bonusTurns;
    public Animation idleAnimation;
    public Animation walkAnimation;
    public Animation attackAnimation;
    public Animation hitAnimation;
    public WeakReference<Animation> effectRef;
    private boolean guarding;
    private Vector<Point> storedPoints;
    private Vector<Integer> storedValues;
    private boolean initialized;
    boolean pendingUpdate;
    public byte moveType;
    public int unitIndex;
    public int count;
    public int idleIndex;
    public boolean isPlanning;
    public int visionRange;
    public Unit attacker;
    public Unit target;
    /**
     * Order is up, down, left, right, matching FLOW_U, FLOW_D, FLOW_L, FLOW_R.
     */
    int[][] directions = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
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
    public Point startPoint = new Point();
    Point idlePoint = new Point();
    Point targetPoint = new Point();
    public Point pathStartPos = new Point();
    public Point pathEndPos = new Point();
    public Point cursorPos = new Point();
    public Point lastPos = new Point();
    public Vector actions = new Vector(5, 2);
    public byte[] weaponSlots = new byte[2];
    public byte[] armorSlots = new byte[2];
    public Point pos = new Point();
    public Point homePos = new Point();
    public Point spawnPos = new Point();
    private Point scratchPoint = new Point();
    private Point workPoint = new Point();
    private Point probePoint = new Point();

	/**
	 * Order is left, right, up, down, paired with dirY by index.
	 */
	private final byte[] dirX = {-1, 1, 0, 0};

	private final byte[] dirY = {0, 0, -1, 1};

	private StringBuffer nameBuffer = new StringBuffer(32);

    public boolean bonusApplied = false;
    Point effectPos = new Point();

	/**
	 * Seven offsets paired with dyTable: none, down, up, right, left, then the diagonals (1,1) and
	 * (-1,-1).
	 */
	private final byte[] dxTable = {0, 0, 0, 1, -1, 1, -1};

	private final byte[] dyTable = {0, 1, -1, 0, 0, 1, -1};

    public byte[] statBytes = new byte[6];
    private boolean needsRefresh = true;
    private byte refreshTimer = 0;
    public byte lastDirection = -1;
    public Vector effects = new Vector(5, 2);
    Point neighborScratch = new Point();
    public int revealed;
    public boolean ready;
    public int MPCount;
    public int weaponIndex;
    private Vector<Unit> allUnits;
    public int fatigue;
    public String label;
    /**
     * 256 is full health and acts as 1.0 in the 8-bit fixed-point damage math.
     */
    public int health;
    public int maxHealth;
    private GameController app;
    public TileMap board;
    public Level army;
    private WeakReference<OptionListener> listener;
    public int pendingPoints;
    /**
     * moveList holds the x and canAttackList the y of the same entry, so index i in both names one
     * cell.
     */
    public IntList moveList;
    public IntList canAttackList;
    public byte unitType;
    public boolean dead;
    public boolean captured;
    public boolean hasMoved;
    public boolean turnEnded;
    public Vector<Unit> endItems;
    public IntList targetCosts;
    public boolean hasAtk;
    public Vector items;
    public boolean mirrored;

    /**
     * A null tiles, resources or receiver leaves board, army or listener unset. The receiver is
     * held through a WeakReference, so this unit does not keep it alive.
     */
    public Unit(GameController controller, TileMap tiles, Level resources, int unitType, OptionListener receiver, int fatigue, Vector registry) {
        instanceCount++;
        revealed = 0;
        ready = false;
        MPCount = 0;
        weaponIndex = 0;

        /* Store required properties. */
        this.allUnits = registry;
        this.fatigue = fatigue;
        label = null;
        health = 256;
        maxHealth = 256;

        app = controller;
        if (tiles != null) {
            board = tiles;
        }
        if (resources != null) {
            army = resources;
        }
        if (receiver != null) {
            listener = new WeakReference<>(receiver);
        }

        /* Initialize attributes with basic values. */
        pendingPoints = 0;
        pos = new Point();
        pos.x = 5;
        pos.y = 6;
        moveList = new IntList((byte) 0);
        canAttackList = new IntList((byte) 0);
        this.unitType = (byte) unitType;
        dead = false;
        captured = false;
        hasMoved = false;
        turnEnded = false;
        endItems = new Vector<>(12, 5);
        targetCosts = new IntList();
        hasAtk = false;
        items = new Vector(12, 5);
        mirrored = true;

        reset();
    }

    private void redrawPath() {

        /* Ensure tile was created. */
        if (board == null) {
            return;
        }

        /* Walk the stored path from its start, clearing each cell. */
        Point tmpPos = new Point(pathStartPos);
        // A path of pathLength steps visits pathLength + 1 cells, so the end cell is cleared after
        // the loop. For example, pathLength 2 clears the start, middle and end cells. tmpPos is a
        // separate Point, so pathStartPos is left as it was. When pathFlow is null, only the start
        // cell is cleared.
        for (int k = 0; k < pathLength && pathFlow != null; k++) {
            board.clearVisible(16368, tmpPos.x, tmpPos.y);
            applyFlow(tmpPos, pathFlow[k]);
        }

        /* Finally the cell where the path ends. */
        board.clearVisible(16368, tmpPos.x, tmpPos.y);
    }

    /**
     * Moves the given cell to an adjacent walkable cell, preferring a
     * marked one, else the one with the lowest damage rate.
     */
    public final void findBestCell(Point cell, boolean useDefense) {
        // A cell of tile type 16, or one already marked, is left as it is.
        if (board.tileTypeAt(cell) != 16 && board.markerAt(cell) <= 0) {
            // Neighbours are tried left, up, down, right. The first walkable, marked neighbour is
            // taken at once.
            int[] offsetX = new int[4];
            offsetX[0] = -1;
            offsetX[3] = 1;
            int[] offsetY = new int[4];
            offsetY[1] = -1;
            offsetY[2] = 1;
            Point neighbor = new Point();
            int bestRate = board.damageRateAt(cell);
            // Each adjacent teammate that also has effect 5 lowers the rate by 10. For example,
            // rate 100 with two such allies counts as 80.
            if (useDefense && hasEffect(5)) {
                for (int i = 0; i < allUnits.size(); i++) {
                    Unit ally = allUnits.elementAt(i);
                    if (this != ally && ally.team == team && TileMap.manhattan(cell, ally.pos) == 1 && ally.hasEffect(5)) {
                        bestRate -= 10;
                    }
                }
            }
            Point best = new Point(cell);
            int dir = 0;
            while (dir < 4) {
                neighbor.setXY(cell.x + offsetX[dir], cell.y + offsetY[dir]);
                int rate;
                if (isWalkable(neighbor)) {
                    if (board.markerAt(neighbor) > 0) {
                        cell.copyFrom(neighbor);
                        return;
                    }
                    if (useDefense) {
                        rate = board.damageRateAt(neighbor);
                        if (hasEffect(5)) {
                            for (int k = 0; k < allUnits.size(); k++) {
                                Unit ally = allUnits.elementAt(k);
                                if (this != ally && ally.team == team && TileMap.manhattan(neighbor, ally.pos) == 1 && ally.hasEffect(5)) {
                                    rate -= 10;
                                }
                            }
                        }
                        // Only a strictly lower rate wins, so on ties the current cell or the
                        // earlier neighbour stays. Without useDefense, only a marked neighbour can
                        // move the cell.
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
                bestRate = rate;
            }
            cell.copyFrom(best);
        }
    }

    private int rateTerrain(Point cell) {
        int score = 25;
        int rate = board.damageRateAt(cell);
        Unit occupant = board.unitAt(cell);
        if (matchesTarget(getStep(0), 29)) {
            if (rate <= 80) {
                score = 15;
            } else if (occupant != null && occupant.terrain == 0) {
                score = 100;
            } else if (occupant != null && (occupant.terrain == 3 || occupant.kind == 21)) {
                score = 65;
            } else if (occupant == null || occupant.terrain != 4) {
                score = 45;
            }
        } else {
            score = kind != 25 && !matchesTarget(getStep(0), 26) ? 0
                    : rate <= 80 ? 10
                    : occupant != null && occupant.terrain == 0 ? 100
                    : occupant != null && (occupant.terrain == 3 || occupant.kind == 21) ? 50 : occupant != null && occupant.terrain == 4 ? 20 : 35;
        }
        return score;
    }

    /** Replaces the given point by the nearest reachable cell. */
    private void snapToReachable(Point point) {
        new Point();
        Point best = new Point();
        best.copyFrom(this.pos);
        int bestDistance = TileMap.manhattan(point, this.pos);
        // Reachable cells are computed on first use.
        if (reachableCells == null) {
            Point current = this.pos;
            computeReachableCells();
        }
        int i = 0;
        while (i < reachableCount) {
            Point cell = reachableCells[i];
            int distance = TileMap.manhattan(point, cell);
            // Only a strictly closer cell replaces the best. The unit's own position is kept when
            // nothing is closer, and the earlier cell wins ties.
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
        boolean inReach = true;

        /* While engaged, only targets near the engagement point count. */
        if (engagePath != null && actorLock && (!engageAdjacent || TileMap.manhattan(pos, enemy.pos) != 1)) {
            if (engagePath.moveMode == 2) {
                if (TileMap.manhattan(engagePath.moveDest, enemy.pos) > 8) {
                    inReach = false;
                }
            } else if (TileMap.manhattan(engagePath.attackDest, enemy.pos) > 8) {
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
        switch (flow) {
            case FLOW_U:
                --point.y;
                break;
            case FLOW_D:
                ++point.y;
                break;
            case FLOW_L:
                --point.x;
                break;
            case FLOW_R:
                ++point.x;
                break;
            default:
                break;
        }
    }

    /**
     * Estimates how much damage this unit deals to the defender with
     * the given attack type (current weapon if negative). Never
     * negative.
     **/
    private int rateAttack(Unit defender, int value) {
        int score = 0;
        int current = getStep(weaponIndex);
        // A negative value selects the current weapon's step, and 0 yields no damage. Values are
        // 1-based rows of costTable, so value 1 reads row 0.
        if (value < 0) {
            value = current;
        }

        int result;
        if (value > 0) {
            // Defenders of terrain 0 take nothing from attack types 23 and 21.
            if (defender.terrain == 0 && (value == 23 || value == 21)) {
                return score;
            }

            /* Base value from the table. */
            int base = costTable[value - 1][defender.rank];
            if ((matchesTarget(value, 9) || matchesTarget(value, 13) || value == 25) && defender.hasEffect(10)) {
                base <<= 1;
            }
            if (isPlanning) {
                base += 30;
            }
            if (hasEffect(27) && actionPending && (defender.state == 3 || defender.state == 4)) {
                base += 30;
            }

            /* Adjacent allies of the defender sharing effect 5 lower the damage. */
            int count;
            if (defender.hasEffect(5) && value != 23 && value != 21) {
                count = 0;
                for (int k = 0; k < allUnits.size(); k++) {
                    Unit neighbor = allUnits.elementAt(k);
                    if (neighbor != defender && this != neighbor && neighbor.team == defender.team && defender.distanceTo(neighbor) == 1 && neighbor.hasEffect(5)) {
                        count -= 10;
                    }
                }
            } else {
                count = 0;
            }

            int factor = (base << 8) / 100;
            int rate = board.damageRateAt(defender.pos) + count;
            // Attack types 23 and 21 on a tile rated 80 or less raise the rate by half its gap to
            // 100. For example, rate 60 becomes 80, plus the ally reduction.
            int roots = (((value == 23 || value == 21) && board.damageRateAt(defender.pos) <= 80 ? rate + (100 - board.damageRateAt(defender.pos)) / 2 : rate) << 8) / 100;
            // target points at the defender only while computeMaxMove runs; the previous target is
            // restored on the next line.
            Unit swap = target;
            target = defender;
            // Damage math runs in 256ths. Base and terrain rate become percentages of 256, then
            // health and computeMaxMove scale the result, both over 256. Example: base 50, rate
            // 100, health 256 and computeMaxMove 256 give factor 128, roots 256 and result 128,
            // which is half of a full 256 health.
            result = (roots * factor >> 8) * (health * computeMaxMove() >> 8) >> 8;
            target = swap;
        } else {
            result = 0;
        }

        // Damage is halved when the defender stands in an ally zone and is not adjacent.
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

    private boolean canAttack(Unit t) {
        boolean noDecision = false;

        // A hidden unit takes no action and returns false.
        if (!hidden) {
            actionPending = false;
            if (t != null) {
                target = t;
            } else {
                target = nextUnit();
            }

            if (target != null) {
                if (target.hasEffect(14) && !hasEffect(4) && !hasEffect(14)) {

                    /* Chance to slip away from the target. */
                    int chance = (app.random.nextInt() % 1000 << 8) / 1000;
                    int standTime;
                    // Base standTime per movementClass; class 2 and any unlisted class use 65.
                    switch (movementClass) {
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
                            if (a != this && a.hasEffect(11) && distanceTo(a) <= 4) {
                                allyInRadius = true;
                            }
                            if (a.hasEffect(28) && a.auraActive && distanceTo(a) <= 4) {
                                allyInRadius = true;
                            }
                        }
                        if (a.team != team && a.hasEffect(28) && distanceTo(a) <= 4) {
                            enemyInRadius = true;
                        }
                    }
                    // Each adjustment applies once, however many units qualify. +15 comes from an
                    // ally with effect 11, or an active effect-28 aura, within 4 cells. -15 comes
                    // from any enemy with effect 28 within 4 cells.
                    if (allyInRadius) {
                        standTime += 15;
                    }
                    if (enemyInRadius) {
                        standTime -= 15;
                    }

                    if (chance > ((army.currentTeam == team ? standTime + 15 : standTime) << 8) / 100) {

                        /* Only when no other unit shares this cell. */
                        boolean occupied = false;
                        // Hiding is refused while another unit shares this cell.
                        for (int k = 0; k < allUnits.size(); k++) {
                            Unit other = allUnits.elementAt(k);
                            occupied = other != this && other.pos.x == pos.x && other.pos.y == pos.y ? true : occupied;
                        }

                        if (!occupied) {
                            boolean dynamicSound = state == 3;
                            hidden = true;
                            update();
                            target.onEvent(12, this);
                            if (dynamicSound) {
                                listener.get().onValueChanged(5004, 19, null);
                            }
                            return noDecision;
                        }
                    }
                }

                // The target counters when it can reach this unit, or always while planning
                // through friendlyBlock. It must not be kind 25. Either this unit must not be the
                // better match, or this unit must have effect 2 while the target lacks it.
                if (target.kind != 25 && (target.canReach(pos) || friendlyBlock) && (!isBetterTarget(target) || hasEffect(2) && !target.hasEffect(2))) {
                    canRetreat = true;
                    target.chooseFacing();
                    target.guarding = true;
                    target.onEvent(2, this);
                    onEvent(0, null);
                } else {
                    // Weapons matching 13 also hit any unit on the four orthogonal neighbours of
                    // the target, whatever its team. The target itself is handled through
                    // onEvent(2).
                    if (matchesTarget(getStep(weaponIndex), 13)) {

                        /* Damage units in cross position. */
                        Point tmp = new Point(target.pos);
                        tmp.copyFrom(target.pos);
                        tmp.setXY(tmp.x, tmp.y - 1);
                        Unit above = board.unitAt(tmp);
                        if (above != null) {
                            dealDamage(above, false);
                            above.onEvent(8, this);
                        }

                        tmp.copyFrom(target.pos);
                        tmp.setXY(tmp.x, tmp.y + 1);
                        Unit below = board.unitAt(tmp);
                        if (below != null) {
                            dealDamage(below, false);
                            below.onEvent(8, this);
                        }

                        tmp.copyFrom(target.pos);
                        tmp.setXY(tmp.x + 1, tmp.y);
                        Unit right = board.unitAt(tmp);
                        if (right != null) {
                            dealDamage(right, false);
                            right.onEvent(8, this);
                        }

                        tmp.copyFrom(target.pos);
                        tmp.setXY(tmp.x - 1, tmp.y);
                        Unit left = board.unitAt(tmp);
                        if (left != null) {
                            dealDamage(left, false);
                            left.onEvent(8, this);
                        }
                    }

                    target.guarding = false;
                    onEvent(2, target);
                }

                // True whenever a target was found and this unit did not hide.
                noDecision = true;
            }
        }
        return noDecision;
    }

    private void clearHighlights() {
        Point coord = new Point();
        for (int p = 0; p < moveList.getSize(); p++) {
            int x = moveList.get(p);
            int y = canAttackList.get(p);
            coord.x = x;
            coord.y = y;
            board.clearVisible(4, coord.x, coord.y);
        }

        /* Reset context. */
        moveList.clear();
        canAttackList.clear();
    }

    private void drawUnit(Painter painter, Point tile, Animation renderer) {
        // Action 20 (0x14) sets neither bit 0x20 nor bit 1, so no offset is applied.
        drawUnitFrame(painter, tile, renderer, 20);
    }

    private void drawUnitFrame(Painter painter, Point tile, Animation renderer, int action) {
        int timer = actionDelay;

        // Nothing is drawn once actionDelay exceeds 550.
        if (renderer != null && actionDelay <= 550) {

            /* Find the origin of current unit cell. */
            Point point = new Point();
            board.toScreen(tile, point);

            // The clip is reset to the whole screen before the viewport is set.
            painter.setClipRect(0.0F, 0.0F, GameController.screenWidth, GameController.screenHeight);

            /* Bit 0x20 aligns the sprite to the cell bottom, bit 1 centers it horizontally. */
            int oy;
            if ((action & 0x20) == 32) {
                oy = GameController.tileSize - (int) renderer.getFrameHeight();
            } else {
                oy = 0;
            }
            int ox;
            if ((action & 1) == 1) {
                ox = (GameController.tileSize - (int) renderer.getFrameHeight()) / 2;
            } else {
                ox = 0;
            }
            painter.setViewport(point.x + ox, point.y + oy + TileMap.tileSize, renderer.getFrameHeight(),
                    renderer.getWidth(),
                    true);
            app.setBounds(point.x + ox, point.y + oy + TileMap.tileSize, renderer.getFrameHeight(),
                    renderer.getWidth());

            // actionDelay from 0 to 550 maps linearly onto the frame rows. For example, 4 rows at
            // 275 gives frame 2.
            int frame = renderer.rows * timer / 550;
            renderer.drawFrame(painter, (float) (point.x + ox), (float) (point.y + oy), frame);
        }
    }

    /**
     * Simulates straight charges towards enemies in range and records
     * the reachable targets. Restores the unit's state afterwards.
     **/
    private boolean planMoves() {

        /* Save current state. */
        int prevWeapon = weaponIndex;
        int prevHealth = health;
        weaponIndex = 0;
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
        tmpDest.copyFrom(pos);
        prepareTurn();

        if (cooldownTimer > 0 || engagePath != null && engagePath.route != null) {
            weaponIndex = prevWeapon;
            friendlyBlock = false;
            isPlanning = false;
            state = prevState;
            pos.copyFrom(tmpDest);
        }

        for (int i = 0; i < allUnits.size(); i++) {

            /* Record the previously found enemy. */
            if (bestHost != null) {
                insertIdle(bestHost, move);
                bestHost = null;
            }

            Unit p = allUnits.elementAt(i);
            // Only living, uncaptured enemies between 3 and moveRange cells away that canTarget
            // accepts are tried.
            if (p.team != team && !p.captured && !p.dead && distanceTo(p) >= 3 && distanceTo(p) <= moveRange && canTarget(p)) {
                health = prevHealth;

                /* Test direct alignment. */
                Point offset = new Point();
                Point destPos = new Point(p.pos);
                Point.sub(pos, destPos, offset);
                int dx, dy;
                if (pos.y == destPos.y) {
                    dx = pos.x < destPos.x ? 1 : -1;
                    dy = 0;
                } else if (pos.x == destPos.x) {
                    dy = pos.y < destPos.y ? 1 : -1;
                    dx = 0;
                } else {
                    // Only enemies on the same row, the same column or an exact diagonal (|dx| ==
                    // |dy|) are tried.
                    if (offset.x != offset.y && offset.x != -offset.y) {
                        continue;
                    }
                    dx = pos.x < destPos.x ? 1 : -1;
                    dy = pos.y < destPos.y ? 1 : -1;
                }

                isPlanning = true;
                begin.copyFrom(pos);
                choice.setXY(pos.x + dx, pos.y + dy);

                /* While path is not blocked. */
                move = 0;
                int cost = 0;
                while (board.inBounds(choice)) {
                    cost = board.costAt(this, begin, choice) + cost;
                    // Diagonal steps cost twice. The charge stops once the accumulated cost
                    // exceeds attackRange.
                    if (dx != 0 && dy != 0) {
                        cost += board.costAt(this, begin, choice);
                    }
                    if (cost > attackRange) {
                        break;
                    }

                    Unit block = board.unitAt(choice);
                    if (block != null && block.team != team && !block.captured) {
                        // The charge stops at an enemy within 3 cells of the start, or, while
                        // isPlanning, at any enemy other than the one aimed at.
                        if (TileMap.manhattan(tmpDest, block.pos) < 3 || isPlanning && block != p) {
                            break;
                        }

                        /* Battle this host, if attacking. */
                        boolean killed = false;
                        if (block.getStep(block.weaponIndex) <= 0) {
                            // The blocker switches to its other weapon slot (0 or 1) when the
                            // current one has no step.
                            block.weaponIndex = (byte) (1 - block.weaponIndex);
                        }
                        if (!isBetterTarget(block)) {
                            block.chooseFacing();
                            block.target = this;
                            block.dealDamage(this, true);
                        }
                        if (health > 0) {
                            int result = rateAttack(block, getStep(0));
                            if (result < block.health && isBetterTarget(block) && dx != 0 && dy != 0) {
                                block.chooseFacing();
                                block.dealDamage(this, true);
                            }
                            if (result >= block.health) {
                                killed = true;
                            }
                        }

                        /* Restore original attributes. */
                        health = prevHealth;

                        if ((!killed || block.terrain == 3 || block.terrain == 4 || block.terrain == 0) && board.unitAt(begin) != null) {
                            if (bestHost == board.unitAt(begin) && bestHost.team != team) {
                                isPlanning = false;
                                bestHost = block;
                            }
                            break;
                        }
                        if (isPlanning) {
                            isPlanning = false;
                        }
                        move += scoreAttack(begin, block);
                        if (!killed || block.terrain == 3 || block.terrain == 4 || block.terrain == 0) {
                            end.copyFrom(begin);
                            bestHost = block;
                            break;
                        }
                        end.copyFrom(block.pos);
                    } else {
                        block = bestHost;
                    }

                    /* Step one cell further along the line. */
                    begin.copyFrom(choice);
                    pos.setXY(pos.x + dx, pos.y + dy);
                    choice.x += dx;
                    choice.y += dy;
                    bestHost = block;
                }
            }
            weaponIndex = 0;
            friendlyBlock = true;
            isPlanning = true;
            state = 3;
            pos.copyFrom(tmpDest);
        }

        if (bestHost != null) {
            insertIdle(bestHost, move);
        }

        /* Reset this host. */
        weaponIndex = prevWeapon;
        friendlyBlock = false;
        isPlanning = false;
        state = prevState;
        pos.copyFrom(tmpDest);

        // Returns whether moveList holds any entry.
        return moveList.getSize() > 0;
    }

    private void beginMove() {
        // The unit leaves the board before moving. The same idleIndex selects the target in
        // endItems and the destination in moveList and canAttackList, so these three must stay
        // aligned.
        board.removeUnit(this);
        target = endItems.elementAt(idleIndex);
        Point dest = idlePoint;
        dest.x = moveList.get(idleIndex);
        dest.y = canAttackList.get(idleIndex);
        onEvent(3, null);

        actionDelay = 0;
        pathPos = 0;
        pathLength = 0;
        isPlanning = true;

        if (pathFlow != null) {
            pathFlow = null;
        }

        /* Build a straight path to the destination, one step per entry. */
        pathFlow = new byte[moveRange + 4];
        Point tmp = new Point(pos);
        Point previous = new Point(pos);

        // Each entry moves one cell on x and one on y together where both differ. A diagonal step
        // therefore stores two bits, for example FLOW_R | FLOW_D = 10, and the path has max(|dx|,
        // |dy|) entries. Being a do-while, the loop always writes at least one entry: a single 0
        // when the destination equals pos.
        do {
            previous.copyFrom(tmp);
            pathFlow[pathLength] = 0;
            if (tmp.x < dest.x) {
                pathFlow[pathLength] |= FLOW_R;
                tmp.x++;
            }
            if (tmp.x > dest.x) {
                pathFlow[pathLength] |= FLOW_L;
                tmp.x--;
            }
            if (tmp.y < dest.y) {
                pathFlow[pathLength] |= FLOW_D;
                tmp.y++;
            }
            if (tmp.y > dest.y) {
                pathFlow[pathLength] |= FLOW_U;
                tmp.y--;
            }

            pathLength++;
        } while (!tmp.equalsPoint(dest));

        pathPos = 0;
        pathEndPos.copyFrom(dest);
        pathStartPos.copyFrom(pos);
        stepAlongPath(pathPos);

        /* Now find whether we take right or left images. */
        if (pathEndPos.x > pathStartPos.x) {
            mirrored = true;
        } else if (pathEndPos.x < pathStartPos.x) {
            mirrored = false;
        }

        if (kind == 9) {
            app.playMusic(178, fatigue);
        } else {
            app.playSound(279, fatigue);
        }
    }

    private void drawHighlights() {
        for (int i = 0; i < moveList.getSize(); i++) {
            // idlePoint serves as scratch here, so afterwards it holds the last listed cell.
            Point coord = idlePoint;
            coord.x = moveList.get(i);
            coord.y = canAttackList.get(i);
            drawTile(4, coord.x, coord.y);
        }
    }

    /** Marks the enemies within the given radius as attack targets. */
    private void markTargets(int radius) {
        moveList.clear();
        canAttackList.clear();

        boolean set = false;
        for (int i = 0; i < allUnits.size(); i++) {
            Unit q = allUnits.elementAt(i);
            // Distance 0 is excluded. Units of kind 25 or 24 skip targets of kind 9 or 26.
            if (!q.dead && !q.captured && q.team != team && TileMap.manhattan(pos, q.pos) <= radius && TileMap.manhattan(pos, q.pos) > 0
                    && (kind != 25 && kind != 24 || q.kind != 9 && q.kind != 26)) {
                moveList.add(q.pos.x);
                canAttackList.add(q.pos.y);
                drawTile(4, q.pos.x, q.pos.y);
                // The camera focuses on the first target found only.
                if (!set) {
                    board.camera.focusOn(q.pos);
                    set = true;
                }
            }
        }
    }

    private void endTurn() {
        onEvent(6, null);
    }
}
