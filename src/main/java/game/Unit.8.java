package game;

import com.fenbebex.kingoflands.GameController;
import libs.audio.MiscUtils;
import libs.framework.DataReader;
import libs.framework.DataWriter;
import libs.framework.IntList;
import java.lang.ref.WeakReference;
import java.util.Vector;

public final class Unit {
    public static int instanceCount = 0;
    public Vector<Unit> followers;
    public boolean selected;
    public Point[] blockedTiles;
    public int blockedCount;
    public Route route;
    public short[][] moveCosts;
    public boolean canMove;
    public boolean attacked;
    public boolean actionPending;
    public boolean disabled;
    public boolean resolved;
    public boolean charging;
    public boolean hasActed;
    public Point[] path;
    public int pathLength;
    public Vector<Point> markedTiles;
    public int state;
    public int actionDelay;
    public int choiceIndex;
    public byte team;
    public byte kind;
    public int attackRange;
    public int moveRange;
    public byte armor;
    public int power;
    public String name2;
    private boolean fortified;
    private boolean friendlyBlock;
    public int restTimer;
    public int cooldown;
    public int stunned;
    public int bestScore;
    public int savedMorale;
    public int abilityId;
    public int savedRange;
    public int attackScore;
    public boolean veteran;
    public byte actionCode;
    public int evalScore;
    public int ability;
    public int targetIndex;
    public int curIndex;
    public Unit prevUnit;
    public Unit target;
    int[][] costGrid;
    public final short baseAttack;
    public final short baseDefense;
    public final short baseMove;
    public final short baseHealth;
    public final short baseMinRange;
    public final short baseMaxRange;
    public Point lastPos;
    Point scratchPos;
    public Point position;
    public Point bestTile;
    public Vector extras;
    public int level;
    public int phase;
    public int attackCount;
    private Vector<Unit> allUnits;
    public int fatigue;
    public int health;
    private GameController game;
    public Board board;
    public Level army;
    private WeakReference<Screen> gameRef;
    public IntList enemyPositions;
    public IntList enemyIds;
    public byte colorIndex;
    public boolean dead;
    public boolean captured;
    public boolean promoted;
    public boolean morphedFlag;
    public Vector<Unit> allies;
    public IntList sortedKeys;
    public boolean mirrored;

    /**
     * Picks this unit's next move for the current phase. Returns true only after setting
     * board.cursor and bestTile; every other path returns false, usually leaving both untouched.
     */
    public final boolean chooseAction() {
        boolean result = true;
        Unit bestUnit = null;

        switch (phase) {
            case 2:
                if (!morphedFlag) {
                    Unit bestTarget = findBestTarget();
                    if (bestTarget == null) {
                        return false;
                    }
                    choiceIndex = kind;
                    byte savedKind = kind;
                    // Evaluate temporarily as unit type 28
                    performAction(game.commanders.elementAt(28));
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
                        for (int idx = 0; idx < enemyPositions.getSize(); idx++) {
                            // enemyPositions, enemyIds, allies and sortedKeys are parallel lists.
                            // Index idx gives the x, the y, the unit and the sort key of one
                            // candidate.
                            spot.setXY(enemyPositions.get(idx), enemyIds.get(idx));
                            this.targetIndex = idx;
                            this.target = allies.elementAt(idx);

                            if (canTarget(this.target)) {
                                attackCount = 0;
                                if (scoreAttack(spot, this.target) > 0) {
                                    hasEnemyInRange = true;
                                    break;
                                }
                            }
                        }
                    }

                    performAction(game.commanders.elementAt(savedKind));
                    kind = savedKind;
                    if (hasEnemyInRange) {
                        choiceIndex = 28;
                    } else if (distanceTo(bestTarget) <= 5) {
                        if (charging) choiceIndex = 27;
                    } else if (enemyPos != null && Board.manhattan(enemyPos, bestTarget.position) > 4) {
                        if (route != null && moveRange < route.radius) {
                            if (route.fixed) {
                                choiceIndex = 26;
                            } else if (route.radius <= 8) {
                                choiceIndex = 28;
                            } else {
                                choiceIndex = 26;
                            }
                        } else if (route != null && !route.fixed && route.radius == 4 && kind != 17 && kind != 20) {
                            choiceIndex = 20;
                        }
                    } else {
                        choiceIndex = 26;
                    }

                    // A change of choice is accepted only when layer 2 of the board holds a value
                    // from 0 to 4 inclusive at the unit's tile. Otherwise the phase reports no
                    // decision.
                    if (choiceIndex != kind) {
                        int tile = board.tileIndex(position);
                        byte direction = board.tileAt(2, tile);
                        if (direction >= 0 && direction <= 4) {
                            board.cursor.copyFrom(position);
                            bestTile.copyFrom(position);
                            return result;
                        }
                        return false;
                    }
                }
                break;

            case 3: {
                int targetRange = charging ? 1 : moveRange + 1;
                int maxMorale = 0;

                for (int i = 0; i < allUnits.size(); i++) {
                    Unit ally = allUnits.elementAt(i);
                    if (!ally.dead && ally.team == team && Board.manhattan(position, ally.position) <= targetRange) {
                        // Lower health gives a larger score, scaled by power. Example: health 200
                        // and power 3 gives (256-200)*3 = 168. A unit at health 256 scores 0 and
                        // is never picked, since the score must beat a starting value of 0.
                        int wounded = (256 - ally.health) * ally.power;
                        if (wounded > maxMorale) {
                            int dist = Board.manhattan(position, ally.position);
                            int cost;
                            if (dist <= 1) {
                                cost = 0;
                            } else if (board.findPath(position, ally.position, this, true, moveRange + 3)) {
                                cost = board.pathCost(this, board.pathNodes);
                            } else {
                                // 999 marks an unreachable ally, so the cost <= moveRange check
                                // rejects it.
                                cost = 999;
                            }
                            if (cost <= moveRange) {
                                maxMorale = wounded;
                                bestUnit = ally;
                            }
                        }
                    }
                }

                // The search includes this unit itself at distance 0, so it can win. Healing
                // itself is allowed only while charging.
                if (bestUnit == this && !charging) {
                    return false;
                }
                if (bestUnit != null) {
                    executeCommand(3, 0);
                    int dist = Board.manhattan(position, bestUnit.position);
                    if (dist <= 1) {
                        board.cursor.copyFrom(bestUnit.position);
                        bestTile.copyFrom(position);
                        enemyPositions.clear();
                        enemyIds.clear();
                        return result;
                    }
                    if (!charging && board.findPath(position, bestUnit.position, this, true, moveRange + 3)) {
                        // After a successful findPath, the last path node is the tile to stop on.
                        // This needs pathLength >= 1.
                        bestTile.copyFrom(path[pathLength - 1]);
                        board.cursor.copyFrom(bestUnit.position);
                        return result;
                    }
                }
                break;
            }

            case 4: {
                int enemies = 0;

                for (int i = 0; i < allUnits.size(); i++) {
                    // Counts every unit on another team, dead ones included.
                    if (allUnits.elementAt(i).team != team) {
                        enemies++;
                    }
                }

                if (enemies <= 1 && phase == 4) {
                    return false;
                }
                evalScore = 0;

                for (int i = 0; i < enemyPositions.getSize(); i++) {
                    Unit enemy = board.unitAtXY(enemyPositions.get(i), enemyIds.get(i));
                    if (!enemy.dead && !enemy.captured && enemy.cooldown <= 0 && enemy.stunned <= 0
                            && enemy.power * enemy.health > evalScore) {
                        evalScore = enemy.power * enemy.health;
                        lastPos.copyFrom(enemy.position);
                    }
                }

                // Only the single strongest ready enemy counts. The threshold 25600 is met, for
                // example, by power 100 at health 256.
                if (evalScore >= 25600) {
                    executeCommand(phase, 0);
                    enemyPositions.clear();
                    enemyIds.clear();
                    board.cursor.copyFrom(lastPos);
                    bestTile.copyFrom(position);
                    return result;
                }
                break;
            }

            case 5:
                evalScore = 0;

                for (int i = 0; i < enemyPositions.getSize(); i++) {
                    Unit enemy = board.unitAtXY(enemyPositions.get(i), enemyIds.get(i));
                    if (!enemy.dead && !enemy.captured && enemy.cooldown <= 0 && enemy.stunned <= 0) {
                        // Unlike phase 4, this sums over all ready enemies. Two enemies each with
                        // health 128 and power 100 give exactly 25600.
                        evalScore += enemy.health * enemy.power;
                    }
                }

                if (evalScore >= 25600) {
                    executeCommand(phase, 0);
                    enemyPositions.clear();
                    enemyIds.clear();
                    board.cursor.copyFrom(position);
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
                    if (route != null && route.orders != null) {
                        // A route that carries orders keeps the unit from repositioning in this
                        // phase.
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
                        // blockedTiles are reused as they are.
                        if (blockedTiles == null) {
                            Point origin = position;
                            computeMoveRange();
                        }
                        int mobility = 0;

                        for (int i = 0; i < blockedCount; i++) {
                            Point spot = blockedTiles[i];
                            boolean inZone = true;
                            if (route != null && disabled) {
                                hasAbility2(5);
                                int spotDist = Board.manhattan(spot, route.spotFor(this));
                                // With a route and disabled set, candidate tiles must stay near
                                // the route spot: within 7 for kind 9, within 4 otherwise.
                                if ((kind == 9 && spotDist > 7) || (kind != 9 && spotDist > 4)) {
                                    inZone = false;
                                }
                            }

                            if (inZone) {
                                int nearbyAllies = 0;

                                for (int j = 0; j < allUnits.size(); j++) {
                                    Unit ally = allUnits.elementAt(j);
                                    if (!ally.dead && ally.team == team && Board.manhattan(spot, ally.position) <= 2
                                            && !board.isPinned(ally) && !board.isBlocked(ally)) {
                                        nearbyAllies++;
                                    }
                                }

                                int dist = Board.manhattan(spot, threat.position);
                                // Prefer the tile with the most free allies within 2. On a tie,
                                // prefer the one farther from the threat. enemies starts at the
                                // current distance, so a tile with no allies wins only if it is
                                // farther away than the unit is now.
                                if (nearbyAllies > mobility || (nearbyAllies == mobility && dist > enemies)) {
                                    spotChoice.copyFrom(spot);
                                    mobility = nearbyAllies;
                                    enemies = dist;
                                }
                            }
                        }

                        clearPath(true);
                        chooseStep(spotChoice, false);
                        board.cursor.copyFrom(spotChoice);
                        valid = true;
                    } else {
                        valid = false;
                    }

                    if (valid) {
                        // The cursor is copied before executeCommand so bestTile gets the chosen
                        // spot even if the command moves the cursor.
                        Point savedTile = new Point(board.cursor.x, board.cursor.y);
                        executeCommand(1, 0);
                        bestTile.copyFrom(savedTile);
                        return result;
                    }
                    return false;
                }

                if (Board.manhattan(nearest.position, position) <= 10) {
                    int enemies = 0;
                    int mobility = 0;
                    int allies = 0;

                    for (int i = 0; i < allUnits.size(); i++) {
                        Unit other = allUnits.elementAt(i);
                        if (!other.dead && other.team == team && Board.manhattan(other.position, position) <= 2
                                && !board.isPinned(other) && !board.isBlocked(other)) {
                            // Allies within 2 include this unit itself.
                            allies++;
                        } else if (!other.dead && other.team != team && distanceTo(other) <= 10) {
                            if (other.hasSpecialMove()) {
                                enemies++;
                            } else if (distanceTo(other) <= other.attackRange + 2) {
                                mobility++;
                            }
                        }
                    }

                    if (allies >= 2 && (enemies > 1 || mobility > 1)) {
                        // Command 6 is used when enemies with a special move are present and not
                        // outnumbered by in-range enemies; otherwise command 14 is used.
                        if (enemies > 0 && enemies + 1 > mobility) {
                            executeCommand(6, 0);
                        } else {
                            executeCommand(14, 0);
                        }
                        board.cursor.copyFrom(position);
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
                int enemies = Board.manhattan(nearest.position, position);
                if (enemies <= 9) {
                    Point spotChoice = new Point();
                    spotChoice.copyFrom(position);
                    Point origin = position;
                    computeMoveRange();

                    for (int i = 0; i < blockedCount; i++) {
                        int dist = Board.manhattan(nearest.position, blockedTiles[i]);
                        // Only tiles 5 or 6 away from the nearest enemy are considered. A tile is
                        // rejected if any other-team unit is closer to it than that.
                        if (dist == 5 || dist == 6) {
                            boolean valid = true;

                            for (int j = 0; j < allUnits.size(); j++) {
                                Unit other = allUnits.elementAt(j);
                                if (other.team != team && Board.manhattan(blockedTiles[i], other.position) < dist) {
                                    valid = false;
                                    break;
                                }
                            }

                            // If the unit starts more than 6 away, the first valid tile is taken.
                            // After that, only a farther tile (6 over 5) replaces it.
                            if (valid && (dist > enemies || enemies > 6)) {
                                spotChoice.copyFrom(blockedTiles[i]);
                                enemies = dist;
                            }
                        }
                    }

                    // Runs even when no tile qualified; spotChoice then still equals the current
                    // position.
                    chooseStep(spotChoice, false);
                    executeCommand(9, 0);
                    board.cursor.copyFrom(spotChoice);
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

                // Starting at -1 lets a score of 0 still win the comparison at 449.
                evalScore = -1;
                int distance = Board.manhattan(nearest.position, position);
                int savedAbility;

                if (getStep(0) == 24 && !charging) {
                    attackCount = 0;
                    abilityId = 24;
                    board.cursor.copyFrom(position);

                    byte[] dirs = {4, 8, 1, 2};
                    int bestCount = 0;
                    byte bestDir = 0;

                    for (int d = 0; d < 4; d++) {
                        setDirections(dirs[d]);
                        // evaluateMoves is called again for the winning direction instead of
                        // storing the first result.
                        if (bestCount < evaluateMoves()) {
                            bestDir = dirs[d];
                            bestCount = evaluateMoves();
                        }
                    }

                    if (bestCount > 0) {
                        setDirections(bestDir);
                        ability = bestDir;
                    }

                    // Integer division applies. Example: 5 moves scores 5*3/2 = 7.
                    int rangeScore = evaluateMoves() * 3 / 2;
                    if (rangeScore > evalScore) {
                        actionCode = 24;
                        evalScore = rangeScore;
                        lastPos.copyFrom(position);
                        savedAbility = ability;

                        // Direction 8 clears mirrored and direction 4 sets it; directions 1 and 2
                        // leave it unchanged.
                        if (savedAbility == 8) {
                            mirrored = false;
                        } else if (savedAbility == 4) {
                            mirrored = true;
                        }
                    } else {
                        savedAbility = 0;
                    }
                } else {
                    savedAbility = 0;
                }

                if (hasAbility2(19) || hasAbility2(22)) {
                    isAdjacentDir((byte) 25);
                }

                if (!charging && hasAbility2(25) && distance >= 3 && distance <= 8) {
                    isAdjacentDir((byte) 20);
                }

                Board.manhattan(nearest.position, position);

                if (hasAbility2(22)) {
                    isAdjacentDir((byte) 26);
                }

                if (hasAbility2(22)) {
                    isAdjacentDir((byte) 27);
                }

                // Proceeds when evalScore is positive, or when it is exactly 0 and kind is 21.
                if (evalScore <= 0 && (evalScore != 0 || kind != 21)) {
                    break;
                }
                abilityId = actionCode;
                board.cursor.copyFrom(lastPos);
                initUnitType(abilityId);
                executeCommand(10, abilityId);

                // Applies only when actionCode is 24; the winning direction is reapplied after the
                // command runs.
                if (actionCode != 26 && actionCode == 24) {
                    setDirections(savedAbility);
                }

                bestTile.copyFrom(position);
                board.cursor.copyFrom(lastPos);
                return result;
            }

            case 13:
                if (!charging && !hasActed && enemyPositions.getSize() > 0) {
                    Point enemyPos = scratchPos;

                    for (int j = 0; j < enemyPositions.getSize(); j++) {
                        enemyPos.setXY(enemyPositions.get(j), enemyIds.get(j));
                        targetIndex = j;
                        target = allies.elementAt(j);

                        if (canTarget(target)) {
                            attackCount = 0;
                            if (scoreAttack(enemyPos, target) > 0) {
                                // Only kind 28 commits to the first target that scores. Other
                                // kinds record the last scoring target in prevUnit/curIndex and
                                // still return false.
                                if (kind == 28) {
                                    board.cursor.copyFrom(enemyPos);
                                    bestTile.copyFrom(position);
                                    prevUnit = target;
                                    curIndex = sortedKeys.get(j);
                                    return result;
                                }

                                prevUnit = target;
                                curIndex = sortedKeys.get(j);
                            }
                        }
                    }

                    return false;
                }
                return false;

            case 15:
                // Only team 0 uses this phase. Kind 25 uses step slot 1; all other kinds use slot
                // 0.
                if (team == 0) {
                    if (kind == 25) {
                        attackCount = 1;
                    } else {
                        attackCount = 0;
                    }

                    Point bestSpot = null;

                    for (int i = 0; i < army.spotCount; i++) {
                        Point spot = (Point) army.spots.elementAt(i);
                        int terrain = board.tileCost(spot);
                        Unit unit = board.unitAt(spot);

                        // A spot qualifies when its tile cost is under 100 and it is empty or held
                        // by another team.
                        if (terrain < 100 && (unit == null || unit.team != team)) {
                            int dist = Board.manhattan(position, spot);
                            if (dist >= getAttackRange() && dist <= getMaxCost()) {
                                // A living ally of armor class 1-3 must be close to the spot
                                boolean covered = false;

                                for (int j = 0; j < allUnits.size(); j++) {
                                    Unit ally = allUnits.elementAt(j);
                                    if (ally.team == team && !ally.dead && Board.manhattan(spot, ally.position) <= 6
                                            && (ally.armor == 3 || ally.armor == 1 || ally.armor == 2)) {
                                        covered = true;
                                        break;
                                    }
                                }

                                if (covered) {
                                    // An occupied spot is acted on at once. Empty spots are only
                                    // remembered, and the last one found is used.
                                    if (unit != null) {
                                        board.cursor.copyFrom(spot);
                                        bestTile.copyFrom(position);
                                        executeCommand(10, getStep(attackCount));
                                        return result;
                                    }
                                    bestSpot = spot;
                                }
                            }
                        }
                    }

                    if (bestSpot != null) {
                        board.cursor.copyFrom(bestSpot);
                        bestTile.copyFrom(position);
                        executeCommand(10, getStep(attackCount));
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
     * Resets each marked tile to mark 4 and drops the list. markedTiles is null afterwards, so a
     * second call does nothing.
     */
    public final void clearPending() {
        if (markedTiles != null) {
            for (int i = 0; i < markedTiles.size(); i++) {
                Point pos = markedTiles.elementAt(i);
                board.markTile(4, pos.x, pos.y);
            }
            markedTiles.removeAllElements();
            markedTiles = null;
        }
    }

    /**
     * Tells whether any of step slots 0 and 1 can reach targetPosition. attackCount is left at the
     * last slot tried.
     */
    public final boolean canReachAttack(Point targetPosition) {
        boolean canTarget = false;

        if (board.isValidTile(targetPosition)) {
            int distance = Board.manhattan(position, targetPosition);
            int savedAttackRange = attackRange;
            int actualAttackRange = attackRange;

            // attackRange is overridden only for this check and restored at 690. The invalid-tile
            // return at 694 happens before any change.
            if (disabled && kind == 8 && route != null && route.radius != 0) {
                attackRange = route.radius;
            }

            for (byte dir = 0; dir < 2; dir++) {
                attackCount = dir;
                if (getStep(attackCount) > 0 && getStep(attackCount) != 24) {
                    // Steps without flag 7 or 8 are close-range: the target must be adjacent, or
                    // reachable next to within moveRange + 1.
                    if (!stepHasFlag(getStep(attackCount), 7) && !stepHasFlag(getStep(attackCount), 8)) {
                        if (getOwner().activeColor != colorIndex || route == null || !disabled || charging || kind == 14
                                || Board.manhattan(route.center, targetPosition) <= 6) {
                            if (distance == 1) {
                                canTarget = true;
                                break;
                            }

                            if (distance <= moveRange + 1 && !charging) {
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
                                    Unit unitAtTile = board.unitAt(adjacentTiles[j]);
                                    // A neighbour counts if it is on the board and empty. It also
                                    // counts if friendlyBlock is set and it holds a unit of the
                                    // same team.
                                    if (board.isValidTile(adjacentTiles[j])
                                            && (unitAtTile == null || (friendlyBlock && unitAtTile.team == team))) {
                                        hasAdjacentTile = true;
                                        validTiles[j] = true;
                                    }
                                }

                                if (hasAdjacentTile) {
                                    if (blockedTiles == null) {
                                        boolean savedDisabled = disabled;
                                        // disabled is forced true while the move range is built,
                                        // then restored.
                                        disabled = true;
                                        Point savedPosition = position;
                                        computeMoveRange();
                                        disabled = savedDisabled;
                                    }

                                    for (int k = 0; k < 4; k++) {
                                        if (validTiles[k] && isInZone(adjacentTiles[k])) {
                                            // Parsed as (!hasPath() && getMoveState() != 2) ||
                                            // getMoveState() == 0.
                                            if (!hasPath() && getMoveState() != 2 || getMoveState() == 0) {
                                                canTarget = true;
                                            } else if (Board.manhattan(route.spotFor(this), adjacentTiles[k]) <= attackRange / 2) {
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
                        // Flagged steps are ranged: distance must fall between getAttackRange()
                        // and getMaxCost(), inclusive.
                        if (distance > getMaxCost() || distance < getAttackRange()) {
                            continue;
                        }
                        if (!getOwner().canCharge || getOwner().activeColor != colorIndex || route == null || !disabled
                                || Board.manhattan(route.center, targetPosition) <= 6) {
                            canTarget = true;
                            break;
                        }
                    }
                    canTarget = false;
                }
            }

            attackRange = actualAttackRange;
            return canTarget;
        }

        return false;
    }

    /**
     * Rebuilds the sorted candidate lists and returns their head, or null if none remain.
     */
    public final Unit pickTarget() {
        clearHighlights2();

        if (curIndex > 0) {
            Unit previous = prevUnit;
            Point origin = position;
            // The previous pick is re-inserted with its old key so it competes with new
            // candidates. curIndex values of 0 or -1 skip this.
            insertSorted(previous, curIndex);
        }

        for (int i = 0; i < allUnits.size(); i++) {
            Unit candidate = allUnits.elementAt(i);
            if (candidate.team != team && !candidate.dead && !candidate.captured && candidate.cooldown <= 0
                    && canReachAttack(candidate.position)
                    && (kind != 25 && kind != 24 || candidate.kind != 9 && candidate.kind != 26)
                    && chooseAttackTile(candidate)) {
                Point lastBest = bestTile;
                insertSorted(candidate, attackScore);
            }
        }

        targetIndex = 0;
        Unit selected;

        if (allies.size() > 0) {
            selected = allies.elementAt(0);
            // chooseAttackTile last ran for a different candidate, so it is re-run for the head.
            // curIndex -1 marks that no earlier pick carried over.
            if ((sortedKeys.get(0) != curIndex) || (selected != prevUnit)) {
                chooseAttackTile(selected);
                curIndex = -1;
            }
        } else {
            selected = null;
        }

        return selected;
    }

    // Randomly nudges the cursor to one of its eight neighbours with the given percent chance
    private void jitterCursor(int probability) {
        // Scales the percent to 0..256 to compare with a random byte. Example: 25 gives 6400/100 =
        // 64, so 64 of 256 byte values jitter. 100 gives 256 and always jitters.
        int shouldJitter = (probability << 8) / 100;
        int rand = game.audioManager.nextRandom();
        if (shouldJitter > (rand & 0xFF)) {
            rand = game.audioManager.nextRandom();
            int offset = rand % 8;
            int[] offsetX = {-1, 0, 1, -1, 1, -1, 0, 1};
            int[] offsetY = {-1, -1, -1, 0, 0, 1, 1, 1};

            board.cursor.x += offsetX[offset];
            board.cursor.y += offsetY[offset];
            clearHighlights2();
        }
    }

    /**
     * True for states 2, 6 and 13. States 10, 11 and 18 and above (except 24) count only while
     * actionDelay <= 200. State 5 never counts.
     */
    public final boolean isSiege() {
        return state != 0
                && (state == 2 || state == 13 || state == 11 || state == 10 || state >= 18 || state == 5 || state == 6)
                && (state != 11 && state != 10 && state < 18 || actionDelay <= 200)
                && state != 5 && state != 24;
    }

    // Write unit state to a stream
    public final void writeState(DataWriter out) {
        out.write(kind);
        out.write((short) position.x);
        out.write((short) position.y);
        out.write(colorIndex);
        out.write((short) savedRange);
        out.write((short) fatigue);
        out.writeBoolean(disabled);
        out.writeInt(health);
        out.writeBoolean(captured);
        out.writeBoolean(attacked);
        out.writeInt(savedMorale);
        out.writeBoolean(fortified);
        out.writeInt(bestScore);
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
        bestScore = in.readInt();
        actionPending = in.readBoolean();
        canMove = in.readBoolean();
        resolved = true;

        if (in.readBoolean()) {
            route.mode = 2;
        }

        // Kinds 26 to 28 restart with a rest timer of 20 after loading.
        if (kind == 26 || kind == 27 || kind == 28) {
            restTimer = 20;
        }
    }

    public static boolean isCommander(Unit unit) {
        return unit.kind == 21 || unit.kind == 8 || unit.kind == 9 || unit.kind == 25;
    }

    private Animation getSprite(int spriteId) {
        return game.getResources().getAnimation(spriteId, mirrored);
    }

    @Override
    protected final void finalize() throws Throwable {
        // Runs when the collector finalizes the unit and logs the remaining count.
        instanceCount--;
        if (name2 != null) {
            MiscUtils.logVerbose("------UNIT_COUNT --=" + instanceCount + " NAME=" + name2);
        } else {
            MiscUtils.logVerbose("------UNIT_COUNT --=" + instanceCount);
        }

        super.finalize();
    }

    private GameScreen getOwner() {
        // The screen is weakly held. This returns null once it has been collected, and callers
        // dereference the result directly.
        return (GameScreen) gameRef.get();
    }
}
