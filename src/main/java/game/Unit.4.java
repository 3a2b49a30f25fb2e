package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.framework.IntList;

/**
 * A board unit: position, movement path, per-weapon range tables, highlight lists and the AI
 * scoring of attacks. Several routines write into arrays owned by the controller, so results from
 * one unit are overwritten by the next.
 */
public final class Unit {
    public Vector<Unit> allies;
    public Vector<Unit> linkedUnits;
    public Vector<Point> waypoints;
    public boolean hasMoved;
    /**
     * Points to the controller's shared troops array once filled, so only the first reachableCount
     * entries belong to this unit.
     */
    public Point[] reachableTiles;
    public int reachableCount;
    public FormationPlanner route;
    public boolean selected;
    public boolean highlighted;
    public boolean disabled;
    public boolean charging;
    public boolean frozen;
    public byte pathStep;
    public byte[] pathDirections;
    public byte historyCount;
    public int pathCost;
    public Vector<Point> pathCopies;
    public int state;
    public int actionDelay;
    public int choiceIndex;
    public byte team;
    public byte kind;
    public boolean turnUsed;
    public int moveRange;
    public int attackRange;
    public byte terrain;
    public int power;
    public int baseMaxMove;
    public int mode;
    int walkFrame;
    private byte[] minRanges;
    private byte[] maxRanges;
    private byte[] weaponTypes;
    private byte[] weaponSubTypes;
    public int cooldown2;
    boolean locked;
    public byte level;
    public int score;
    public int tag;
    public int curIndex;
    public boolean paused;
    public final short typeId;
    public final short maxHealth;
    public final short attackStat;
    public final short defenseStat;
    public final short speedStat;
    public final short costStat;
    public Point homeTile;
    Point neighborScratch;
    public Point startPoint;
    public Point destination;
    public Point nextStep;
    public Point attackTarget;
    public Point position;
    private Point tempPoint;
    private Point checkPoint;
    private final byte[] dirDeltaX;
    private final byte[] dirDeltaY;
    Point lastPosition;
    public int index;
    public int phase;
    public int attackCount;
    private Vector<Unit> allUnits;
    public int health;
    private GameController game;
    public TileMap board;
    public UnitInfo info;
    /**
     * Parallel lists: enemyPositions holds x and enemyIds holds y of the same highlighted tile at
     * the same index.
     */
    public IntList enemyPositions;
    public IntList enemyIds;
    public byte faction;
    public boolean dead;
    public boolean captured;
    public Vector<Unit> pendingUnits;
    public IntList sortedKeys;
    public boolean mirrored;

    public final Animation getAnimation() {
        // Each faction owns 58 animation slots, two per kind (plain, mirrored). Example: faction
        // 1, kind 3, mirrored gives 58 + 3*2 + 1 = 65.
        int factionBase = faction * 58;
        int mirror = 0;
        if (mirrored) {
            mirror = 1;
        }
        int frameOffset = kind * 2 + mirror;
        Player player = this.game.currentPlayer();
        // A unit that has used its turn and is idle is drawn faded. For the current player's
        // faction, or action type 55, this is constant; for others it alternates with the blink
        // phase.
        if (turnUsed && !isPerformingAction()) {
            if (player != null && (player.actionType == 55 || faction == player.faction)) {
                return this.game.fadedAnims[mirror];
            }
            if (turnUsed) {
                GameController game = this.game;
                if (!GameController.isBlinkPhase()) {
                    return this.game.fadedAnims[mirror];
                }
            }
        }
        // States 1 and 3 are walking and use moveAnims. Acting kind 8, and acting states 2, 13 and
        // 14, use actionAnims. Other acting states prefer specialAnims when the slot is non-null.
        // Idle units use the per-faction icon.
        return kind == 8 ? state != 1 && state != 3 ? isPerformingAction() ? this.game.actionAnims[factionBase + frameOffset] : this.game.iconAnims[mirror + faction * 2] : this.game.moveAnims[factionBase + frameOffset]
                : state != 1 && state != 3
                ? isPerformingAction()
                ? state != 2 && state != 13 && state != 14
                ? this.game.specialAnims[factionBase + frameOffset] != null ? this.game.specialAnims[factionBase + frameOffset] : this.game.actionAnims[factionBase + frameOffset] : this.game.actionAnims[factionBase + frameOffset]
                : this.game.iconAnims[mirror + faction * 2] : this.game.moveAnims[factionBase + frameOffset];
    }

    // Flood fill of the reachable tiles, using the controller's shared scratch arrays
    private void computeMoveRange() {
        int drawIndex = 0;
        int moveRange = this.moveRange;
        // The 222 points are allocated once and then shared by every unit, so this list must be
        // consumed before another unit recomputes it.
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
        // Kind 21 skips path costs. It takes every empty in-bounds tile within attackRange by
        // Manhattan distance whose single step cost also fits in attackRange.
        if (kind == 21) {
            Point cell = new Point();
            for (int y = position.y - attackRange; y <= position.y + attackRange; y++) {
                for (int x = position.x - attackRange; x <= position.x + attackRange; x++) {
                    cell.setXY(x, y);
                    if (board.inBounds(cell)) {
                        Unit occupant = board.unitOn(cell);
                        byte cost = board.stepCost(this, null, cell);
                        if (occupant == null && attackRange >= cost && TileMap.manhattan(cell, position) <= attackRange) {
                            reachableTiles[reachableCount++].copyFrom(cell);
                        }
                    }
                }
            }
            return;
        }
        // Seed the open list with the start tile at cost 0. unitVisible marks an entry as settled.
        game.shortCounter = 1;
        game.unitX[0] = position.x;
        game.unitY[0] = position.y;
        game.unitState[0] = 0;
        game.unitVisible[0] = false;
        Point neighbor = this.tempPoint;
        Point current = this.checkPoint;
        int best = 0;
        while (true) {
            // 100 is the "nothing open" sentinel, so path costs must stay below 100. The cheapest
            // unsettled entry is found by a linear scan.
            int lowest = 100;
            for (int entry = 0; entry < game.shortCounter; entry++) {
                if (!game.unitVisible[entry] && game.unitState[entry] < lowest) {
                    lowest = game.unitState[entry];
                    best = entry;
                }
            }
            // All entries are settled. Occupied tiles, including tiles holding allies passed
            // through, are reachable but not listed as destinations.
            if (lowest == 100) {
                reachableCount = 0;
                markZone(position);
                for (int entry = 0; entry < game.shortCounter; entry++) {
                    current.setXY(game.unitX[entry], game.unitY[entry]);
                    if (board.unitOn(current) == null) {
                        reachableTiles[reachableCount].x = current.x;
                        reachableTiles[reachableCount].y = current.y;
                        reachableCount++;
                        markZone(current);
                    }
                }
                if (!disabled) {
                    for (; drawIndex < reachableCount; drawIndex++) {
                        drawTile(2, reachableTiles[drawIndex].x, reachableTiles[drawIndex].y);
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
                    // A captured enemy does not block movement. Its tile is highlighted and then
                    // treated as empty.
                    if (occupant != null && occupant.team != team && occupant.captured) {
                        drawTile(4, neighbor.x, neighbor.y);
                        occupant = null;
                    }
                    // Allies can be walked through; enemies cannot.
                    if (occupant == null || occupant.team == team) {
                        if (neighbor.x == 12) {
                            int row = neighbor.y;
                        }
                        if (neighbor.x == 12) {
                            int row = neighbor.y;
                        }
                        int cost = game.unitState[best] + board.stepCost(this, current, neighbor);
                        if (cost <= this.moveRange) {
                            int entry = 0;
                            int known;
                            // Look for an existing entry for this tile. An entry with equal or
                            // lower cost wins. A costlier entry falls through with entry still
                            // pointing at it, so it is overwritten in place and reopened.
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
                                // Tile not seen yet: append a new entry.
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

    private void markZone(Point tile) {
        Unit occupant = board.tileAt(tile.x, tile.y);
        // Only tiles not held by another unit can start an attack. Kind 14, terrain 4, disabled
        // and frozen units mark no adjacent enemies.
        if ((occupant == this ? null : occupant) == null && kind != 14 && terrain != 4 && !disabled && !frozen) {
            for (int dir = 0; dir < 4; dir++) {
                Point adjacent = neighborScratch;
                adjacent.x = tile.x + dirDeltaX[dir];
                adjacent.y = tile.y + dirDeltaY[dir];
                if (board.inBounds(adjacent)) {
                    Unit other = board.unitOn(adjacent);
                    if (other != null && other.team != team) {
                        int entry = 0;
                        while (true) {
                            int found;
                            if (entry >= enemyPositions.getSize()) {
                                found = 0;
                            } else {
                                // Deduplicate by the (x, y) pair, so an enemy reachable from
                                // several tiles is drawn and listed once.
                                if (enemyPositions.get(entry) != adjacent.x || enemyIds.get(entry) != adjacent.y) {
                                    entry++;
                                    continue;
                                }
                                found = 1;
                            }
                            if (found == 0) {
                                drawTile(4, adjacent.x, adjacent.y);
                                enemyPositions.add(adjacent.x);
                                enemyIds.add(adjacent.y);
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
        clearHighlights2();
        for (int k = 0; k < allUnits.size(); k++) {
            Unit other = allUnits.elementAt(k);
            if (canAttackUnit(other)) {
                drawTile(4, other.position.x, other.position.y);
                enemyPositions.add(other.position.x);
                enemyIds.add(other.position.y);
            }
        }
        Point cell = new Point();
        // Weapons matching 29, 26, 25 or 13 can also target every movable tile they reach. These
        // tiles are listed but not drawn.
        if (!disabled && (matchesTarget(getStep(attackCount), 29) || matchesTarget(getStep(attackCount), 26) || matchesTarget(getStep(attackCount), 25) || matchesTarget(getStep(attackCount), 13))) {
            cell.x = 0;
            while (cell.x < board.mapSize.x) {
                cell.y = 0;
                while (cell.y < board.mapSize.y) {
                    if (board.tileMovement(cell) != -1 && canReach(cell)) {
                        enemyPositions.add(cell.x);
                        enemyIds.add(cell.y);
                    }
                    cell.y++;
                }
                cell.x++;
            }
            return;
        }
    }

    public final void clearHighlights2() {
        // Only enemyPositions is null-checked. sortedKeys and pendingUnits are assumed to exist
        // whenever it does.
        if (enemyPositions != null) {
            sortedKeys.clear();
            pendingUnits.removeAllElements();
            enemyPositions.clear();
            enemyIds.clear();
        }
    }

    // Direction codes: 1 up, 2 down, 4 left, 8 right
    public final void buildPath() {
        historyCount = 0;
        pathCost = 0;
        // Capacity 38 matches the moveRange set for path mode in executeCommand(1, 1). Longer
        // paths are cut at 38 steps.
        pathDirections = new byte[38];
        int direction = -1;
        Point from = new Point(position);
        for (int k = 0; k < pathCopies.size() && k < 38; k++) {
            Point to = pathCopies.elementAt(k);
            // A repeated point yields direction 0 and adds its step cost without moving.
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
                // Each tile after the first is drawn with a joint shape built from the incoming
                // and outgoing directions.
                drawTile(getDirectAmount(pathDirections[historyCount - 1], direction), from.x, from.y);
            }
            pathDirections[historyCount] = (byte) direction;
            historyCount++;
            pathCost += board.stepCost(this, from, to);
            from.copyFrom(to);
        }
        destination.copyFrom(from);
        // The end tile gets an arrow for the last direction. An empty path leaves direction at -1,
        // so no arrow is drawn and destination equals position.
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
        int bestDistance = 100;
        Unit best = null;
        int attackCount = this.attackCount;
        int k = 0;
        while (k < allUnits.size()) {
            Unit other = allUnits.elementAt(k);
            int distance;
            if (other.team != team && !other.dead) {
                distance = distanceTo(other);
                // Captured units and the listed kind pairings get a distance of 50. They are
                // chosen only when no ordinary enemy is nearer than 50.
                if (other.captured) {
                    distance = 50;
                }
                if (kind == 24 && (other.kind == 9 || other.kind == 26)) {
                    distance = 50;
                }
                if (kind == 25 && distance >= 3 && (other.kind == 9 || other.kind == 26)) {
                    distance = 50;
                }
                // Strict comparison: on equal distance the earlier unit in allUnits is kept.
                // Enemies at 100 or more are never chosen.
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
        this.attackCount = attackCount;
        return best;
    }

    public final int distanceTo(Unit other) {
        // A captured unit is measured from its attackTarget instead of its own tile.
        return other.captured ? TileMap.manhattan(position, other.attackTarget) : TileMap.manhattan(position, other.position);
    }

    public final int getAttackRange() {
        // Weapon steps are 1-based. A step of 0 or less means no weapon and yields 0.
        return getStep(attackCount) > 0 ? (int) maxRanges[getStep(attackCount) - 1] : 0;
    }

    public final int getMaxCost() {
        // Reads minRanges. scoreAttack treats a target closer than this value as out of reach,
        // except at distance 0.
        return getStep(attackCount) > 0 ? (int) minRanges[getStep(attackCount) - 1] : 0;
    }

    private int scoreAttack(Point from, Unit target) {
        Point targetPos = new Point(target.position);
        int targetHealth = target.health;
        int ownHealth = this.health;
        int distance = TileMap.manhattan(from, targetPos);
        int step = getStep(attackCount);
        target.getStep(0);
        // Kinds 24 and 25 score an area centred on board.camera, not on the target.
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
            int tileScore = scoreTile(board.camera);
            // Centre weight is 100 - tileScore and each neighbour gets tileScore / 8. Example:
            // tileScore 40 gives 60 and eight times 5. Allies in the area add nothing.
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
                    } else {
                        int allyPower = occupant.power;
                    }
                }
            }
            area.removeAllElements();
            return total >> 8;
        }
        int counterDamage;
        int canCounter;
        // A counter is simulated only when the target is not rated as a better target. The
        // target's slot 0 is tried first, then slot 1, and the weapon must match 1 and be in
        // range.
        if ((isBetterTarget(target) ? 0 : 1) != 0) {
            target.attackCount = 0;
            int firstStep = target.getStep(0);
            int firstInRange = distance != 0 && (target.getAttackRange() < distance || target.getMaxCost() > distance) ? 0 : 1;
            if (firstStep != -1 && target.matchesTarget(firstStep, 1) && firstInRange != 0) {
                counterDamage = target.rateAttack(this, firstStep);
                canCounter = 1;
            } else {
                target.attackCount = 1;
                int secondStep = target.getStep(1);
                int secondInRange = distance != 0 && (target.getAttackRange() < distance || target.getMaxCost() > distance) ? 0 : 1;
                if (secondStep != -1 && target.matchesTarget(secondStep, 1) && secondInRange != 0) {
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
        // This unit strikes only if it survives the counter. Health is changed here only for the
        // simulation and is restored afterwards.
        if (this.health > counterDamage && step >= 0) {
            this.health -= counterDamage;
            damage = rateAttack(target, step);
        } else {
            damage = 0;
        }
        if (target.health > damage) {
            target.health -= damage;
            if (canCounter == 0) {
                target.getStep(0);
                // Without a first-strike counter, a target not on terrain 4 may answer with any
                // weapon whose minimum range is at most 1. A usable slot 1 overrides slot 0.
                if (target.terrain != 4) {
                    target.attackCount = 0;
                    int firstStep = target.getStep(0);
                    int firstInRange = distance != 0 && (target.getAttackRange() < distance || target.getMaxCost() > distance) ? 0 : 1;
                    if (firstStep != -1 && target.getMaxCost() <= 1 && firstInRange != 0) {
                        counterDamage = target.rateAttack(this, firstStep);
                    }
                    target.attackCount = 1;
                    int secondStep = target.getStep(1);
                    int secondInRange = distance != 0 && (target.getAttackRange() < distance || target.getMaxCost() > distance) ? 0 : 1;
                    if (secondStep != -1 && target.getMaxCost() <= 1 && secondInRange != 0) {
                        counterDamage = target.rateAttack(this, secondStep);
                    }
                }
            }
        }
        target.health = targetHealth;
        this.health = ownHealth;
        // Kill bonus, checked against the restored target health.
        if (target.health <= damage) {
            damage += 16;
        }
        int result;
        // -10000 rules out moves where kind 8 would die to the counter, or where a fatal counter
        // meets zero damage.
        if (kind == 8 && counterDamage >= this.health) {
            result = -10000;
        } else if (counterDamage >= this.health && damage == 0) {
            result = -10000;
        } else {
            if (damage > 0 && counterDamage == 0 && kind != 11) {
                damage += 16;
            }
            // A charging kind 11 at distance 0 or 1 doubles its damage and takes no counter.
            if (kind == 11 && (distance == 1 || distance == 0) && damage > 0 && charging) {
                damage *= 2;
                counterDamage = 0;
            }
            // Example: target power 256, damage 30, counter 10, own power 128 gives (7680 - 1280)
            // >> 8 = 25.
            result = target.power * damage - counterDamage * this.power >> 8;
        }
        return result;
    }

    public final boolean matchesTarget(int weaponIndex, int value) {
        // weaponIndex is 1-based. A match on either the type or the subtype table counts.
        return weaponIndex > 0 && (weaponTypes[weaponIndex - 1] == value || weaponSubTypes[weaponIndex - 1] == value);
    }

    public final int getEffectiveStrength() {
        int health = this.health;
        // Kind 22 always counts as full health (256). Example: health 128, power 200 gives 100.
        return (kind == 22 ? 256 : health) * power >> 8;
    }

    public final boolean hasNearbyEnemy() {
        Point cell = new Point();
        for (int y = position.y - attackRange; y <= position.y + attackRange; y++) {
            for (int x = position.x - attackRange; x <= position.x + attackRange; x++) {
                cell.setXY(x, y);
                if (board.inBounds(cell) && TileMap.manhattan(position, cell) <= attackRange && board.tileBlocked(cell) == 16) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void computeMoveVector(Point out) {
        // Movement offset is non-zero only in walking states 1 and 3 and before reaching
        // destination.
        if (state != 1 && state != 3 || position.equalsPoint(destination)) {
            out.x = 0;
            out.y = 0;
        } else {
            // 400 delay ticks make one tile, in 1/256 steps. Example: actionDelay 200 gives 128;
            // with tileSize 16 the offset is 8 pixels per tile of delta.
            int progress = (actionDelay << 8) / 400;
            Point.subtract(nextStep, position, out);
            out.x *= GameController.tileSize * progress >> 8;
            int dy = out.y;
            out.y = (progress * GameController.tileSize >> 8) * dy;
        }
    }

    private void stepAlongPath(int step) {
        pathStep = (byte) step;
        if (pathDirections == null) {
            System.out.println("mCurrentPath is null here!");
        } else {
            // Direction codes are bit sums (1 up, 2 down, 4 left, 8 right), so 5, 6, 9 and 10 are
            // diagonals. Other codes leave nextStep unchanged.
            switch (pathDirections[pathStep]) {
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
        int progress = actionDelay - 200;
        int frameCount;
        if (state != 1 && state != 3) {
            if (isPerformingAction()) {
                Animation animation = getAnimation();
                frameCount = (animation == null ? getAnimation() : animation).frameCount;
                int duration;
                // Most actions play over 350 ticks after a 200-tick lead. States 10, 11 and 18 or
                // higher play over the first 200 ticks. Out-of-range values show frame 0.
                if (state != 11 && state != 10 && state < 18) {
                    duration = 350;
                } else {
                    progress = actionDelay;
                    duration = 200;
                }
                int scaled = progress * frameCount / duration;
                frame = scaled < frameCount && scaled >= 0 ? scaled : frame;
            } else {
                // Idle units pick their frame by kind from a 29-frame strip.
                frame = kind;
                frameCount = 29;
            }
        } else {
            if (position.equalsPoint(lastPosition)) {
                walkFrame = 0;
            } else {
                Player owner = getOwner();
                // The walk cycle advances once per call, and only while the owner is not busy or
                // animating.
                if (owner.pendingAction == null && !owner.busy && !owner.isAnimating()) {
                    walkFrame++;
                    frame = walkFrame % 4;
                }
            }
            frameCount = 4;
        }
        // Frames run backwards unless mirrored. Example: 4 frames, frame 1 gives 2.
        return !mirrored ? frameCount - frame - 1 : frame;
    }

    public final boolean isSafeSpot() {
        boolean safe = false;
        // Safe means tile cost at most 90 and no enemy orthogonally adjacent. A null board is
        // never safe.
        if (board != null && board.tileCost(position) <= 90) {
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
        // The previous phase is always closed before a new command. phase ends up as the command
        // actually in effect.
        if (this.phase != 0) {
            endPhase();
        }
        switch (command) {
            case 1:
                paused = false;
                if (allies != null) {
                    allies.removeAllElements();
                    hasMoved = false;
                }
                this.mode = arg;
                // Mode 1 is free path drawing with the 38-step limit used by buildPath.
                if (arg == 1) {
                    moveRange = 38;
                    pathCopies = new Vector<>(15, 5);
                } else {
                    moveRange = attackRange;
                    if (!getOwner().hasTarget && disabled && kind == 8 && route != null) {
                        moveRange = route.lowestPriority;
                        if (moveRange == 0) {
                            if (cooldown2 > 0) {
                                // A cooling-down kind 8 gets three quarters of its base move.
                                // Example: baseMaxMove 8 gives 6.
                                moveRange = baseMaxMove * 3 / 4;
                            } else {
                                moveRange = baseMaxMove;
                            }
                        }
                    }
                }
                // The 4 extra slots leave room beyond the step budget.
                pathDirections = new byte[moveRange + 4];
                historyCount = 0;
                pathCost = 0;
                startPoint.copyFrom(position);
                destination.copyFrom(position);
                board.camera.setXY(position.x, position.y);
                board.mapState = 5;
                // Only mode 0 runs the flood fill.
                if (arg == 0) {
                    Point start = startPoint;
                    computeMoveRange();
                }
                break;
            case 2:
                choiceIndex = arg;
                break;
            case 3:
                setDirty(true);
                break;
            case 4:
                markTargets(2);
                break;
            case 5:
                markTargets(2);
                break;
            case 7:
                attackCount = arg;
                // Weapon step 24 switches the unit type via command 10, so the recorded phase
                // becomes 10.
                if (getStep(attackCount) == 24) {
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
                    // Toggles between weapon slots 0 and 1 unless the current weapon matches 9.
                    if (!matchesTarget(attackCount, 9)) {
                        attackCount = (byte) (1 - attackCount);
                    }
                    curIndex = 0;
                    Point cell = new Point();
                    if (!charging || hasAbility2(8)) {
                        cell.x = 0;
                        while (cell.x < board.mapSize.x) {
                            cell.y = 0;
                            while (cell.y < board.mapSize.y) {
                                if (board.tileMovement(cell) != -1 && canReach(cell)) {
                                    drawTile(4, cell.x, cell.y);
                                    enemyPositions.add(cell.x);
                                    enemyIds.add(cell.y);
                                }
                                cell.y++;
                            }
                            cell.x++;
                        }
                    }
                    firstTarget();
                    // Recorded as phase 7 so later commands treat it like weapon targeting.
                    command = 7;
                    break;
                }
            case 10:
                initUnitType((byte) arg);
                break;
            case 13:
                {
                    planMoves();
                    drawHighlights();
                    firstTarget();
                    break;
                }
            case 14:
                resumePlan();
                break;
            default:
                break;
        }
        this.phase = command;
    }
}
