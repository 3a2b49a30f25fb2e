/*
 * Keeps one team's group of units moving as a formation. Each update averages the members'
 * positions into a center and picks a target. It then paths from the center toward that target and
 * gives each member a numbered slot, whose offset from a reserve point comes from a set of
 * direction tables. spotFor reads the reserveSpot, goalSpot, centerSpot and linesFilled that
 * updateFormation leaves behind, so it belongs after that call. planMove chooses targetSpot
 * separately, from the waypoint route, the home spot in mode 2, or the closest target any member
 * finds. Mode, cooldown, modeTimer and the retreat flags carry across turns, while canRetreat and
 * forceHold are cleared at the end of every update.
 */
package game;

import java.util.Vector;

/**
 * Team-level formation planner. Groups compatible units into a
 * marching column/line and computes a single target position each turn.
 */
public final class FormationPlanner {

    // ------ Enumerated offsets for up to 20 formation slots ------
    // Slot layout: row 0 is the lead unit, rows fan out backward.
    // Each offset is relative to the formation's reserve spot.

    static byte[] northDx  = new byte[21];
    /**
     * Each table has 21 entries so slots 1 to 20 can be indexed directly; fillOffset rejects
     * anything outside 0 to 20.
     */
    static byte[] northDy  = new byte[21];
    static byte[] northEastDx = new byte[21];
    static byte[] northEastDy = new byte[21];
    static byte[] eastDx   = new byte[21];
    static byte[] eastDy   = new byte[21];
    static byte[] southEastDx = new byte[21];
    static byte[] southEastDy = new byte[21];
    static byte[] southDx  = new byte[21];
    static byte[] southDy  = new byte[21];
    static byte[] southWestDx = new byte[21];
    static byte[] southWestDy = new byte[21];
    static byte[] westDx   = new byte[21];
    static byte[] westDy   = new byte[21];
    static byte[] northWestDx = new byte[21];
    static byte[] northWestDy = new byte[21];

    /** True while a route is pending. */
    public boolean routeActive;
    /**
     * Recomputed by every updateFormation: it stays true only when every member's kind is 21, 9,
     * 26 or 20, and while true the pathfinding step there is skipped.
     */
    public boolean onlyMinorUnits;
    /** Set true once a target has been assigned. */
    public boolean moved;
    /**
     * Manhattan distance from centerSpot to targetSpot, refreshed on every updateFormation after
     * the target is settled.
     */
    public int distanceToGoal;
    /**
     * planMove sets this to 1000 when the target comes from the waypoint route and to 0 for every
     * other target it chooses.
     */
    public int waitTicks;
    /**
     * A one-update request: it is read by the mode-2 retreat logic and the stall sweep, then
     * cleared at the end of updateFormation, so it must be set again before each call.
     */
    public boolean canRetreat;
    /**
     * Also lasts one update: while set it blocks the stall sweep and clears inRetreat instead of
     * letting a retreat finish.
     */
    public boolean forceHold;
    /**
     * Set in one mode-2 update when canRetreat is requested; on the next such update without
     * forceHold it drops mode to 0.
     */
    public boolean inRetreat;
    /** Turn of the last auto-merge sweep. */
    public int lastSweepTurn;
    /** Number of formation lines filled during slot assignment. */
    public int linesFilled;
    /** Shortest movePoints among group members. */
    public int groupRange;
    /**
     * Written by planMove and by updateFormation (home, threat or center), and used as the
     * pathfinding goal.
     */
    public Point targetSpot = new Point();
    /**
     * For teams 0 and 1, captured from the first center computed while it is still (0,0) and there
     * is no route; (0,0) therefore means "not yet set".
     */
    public Point homeSpot = new Point();
    /**
     * Integer average of member positions; Java division truncates toward zero, so members at
     * (3,4) and (4,4) sum to (7,8) and give (3,4).
     */
    public Point centerSpot = new Point();
    /**
     * Center from the previous update; shifted into previousSpot before centerSpot is recomputed.
     */
    public Point prevCenterSpot = new Point();
    /**
     * Center from two updates back, which the stall sweep compares against the current center.
     */
    public Point previousSpot = new Point();
    /**
     * Anchor that every formation slot offset is added to.
     */
    public Point reserveSpot = new Point();
    /**
     * Only its difference from centerSpot is used, to pick which offset tables fillOffset applies.
     */
    public Point goalSpot = new Point();
    /** Owning team id. */
    public int team;
    /** Remaining waypoints on the current route. */
    public Vector waypoints;
    public byte stance;
    /**
     * The shown code tests the values 0 and 2. In mode 2 the group heads for homeSpot, and
     * updateFormation returns mode to 0 when the cooldown reaches zero, a retreat completes, or
     * the timer turn is reached.
     */
    public byte mode;
    /**
     * In mode 2 a positive timer makes planMove hold at home and updateFormation target the
     * current center; updateFormation also ends mode 2 on the turn equal to this value minus one.
     */
    public byte modeTimer;
    /** Units in this group. */
    public Vector<Unit> units;
    /**
     * A negative value means no countdown: only 0 resets mode and only positive values are
     * decremented.
     */
    public int cooldown;
    /**
     * Advanced only by updateFormation on a non-empty group, so with the initial -1 the first
     * update runs as turn 0.
     */
    public int turn;

    static {
        // Entries not assigned here stay 0, as Java zero-fills new arrays; index 0 is never set in
        // any table, so slot 0 yields only the base offset.
        northDx[2] = -1; northDx[3] = 1;  northDx[4] = -2; northDx[5] = 2;
        northDx[7] = -1; northDx[8] = 1;  northDx[9] = -2; northDx[10] = 2;
        northDx[12] = -1; northDx[13] = 1; northDx[14] = -2; northDx[15] = 2;
        northDx[17] = -1; northDx[18] = 1; northDx[19] = -2; northDx[20] = 2;
        northDy[1] = 1; northDy[2] = 1; northDy[3] = 1; northDy[4] = 1; northDy[5] = 1;
        northDy[6] = 2; northDy[7] = 2; northDy[8] = 2; northDy[9] = 2; northDy[10] = 2;
        northDy[11] = 3; northDy[12] = 3; northDy[13] = 3; northDy[14] = 3; northDy[15] = 3;
        northDy[16] = 4; northDy[17] = 4; northDy[18] = 4; northDy[19] = 4; northDy[20] = 4;

        northEastDx[2] = -1; northEastDx[3] = 1; northEastDx[4] = -2; northEastDx[5] = 2;
        northEastDx[6] = -1; northEastDx[7] = -2; northEastDx[9] = -3; northEastDx[10] = 1;
        northEastDx[11] = -1; northEastDx[12] = -2; northEastDx[14] = -3; northEastDx[15] = 1;
        northEastDx[16] = -2; northEastDx[17] = -3; northEastDx[18] = -1; northEastDx[19] = -4;
        northEastDy[1] = 1; northEastDy[3] = 2; northEastDy[4] = -1; northEastDy[5] = 3;
        northEastDy[6] = 1; northEastDy[8] = 2; northEastDy[9] = -1; northEastDy[10] = 3;
        northEastDy[11] = 2; northEastDy[12] = 1; northEastDy[13] = 3; northEastDy[15] = 4;
        northEastDy[16] = 2; northEastDy[17] = 1; northEastDy[18] = 3; northEastDy[20] = 4;

        eastDx[1] = -1; eastDx[2] = -1; eastDx[3] = -1; eastDx[4] = -1; eastDx[5] = -1;
        eastDx[6] = -2; eastDx[7] = -2; eastDx[8] = -2; eastDx[9] = -2; eastDx[10] = -2;
        eastDx[11] = -3; eastDx[12] = -3; eastDx[13] = -3; eastDx[14] = -3; eastDx[15] = -3;
        eastDx[16] = -4; eastDx[17] = -4; eastDx[18] = -4; eastDx[19] = -4; eastDx[20] = -4;
        eastDy[2] = -1; eastDy[3] = 1; eastDy[4] = -2; eastDy[5] = 2;
        eastDy[7] = -1; eastDy[8] = 1; eastDy[9] = -2; eastDy[10] = 2;
        eastDy[12] = -1; eastDy[13] = 1; eastDy[14] = -2; eastDy[15] = 2;
        eastDy[17] = -1; eastDy[18] = 1; eastDy[19] = -2; eastDy[20] = 2;

        southEastDx[1] = -1; southEastDx[3] = -2; southEastDx[4] = 1; southEastDx[5] = -2;
        southEastDx[6] = -1; southEastDx[8] = -2; southEastDx[9] = 1; southEastDx[10] = -3;
        southEastDx[11] = -2; southEastDx[12] = -1; southEastDx[13] = -3; southEastDx[15] = -4;
        southEastDx[16] = -2; southEastDx[17] = -3; southEastDx[18] = -1; southEastDx[19] = -4;
        southEastDy[2] = -1; southEastDy[3] = 1; southEastDy[4] = -2; southEastDy[5] = 2;
        southEastDy[6] = -1; southEastDy[7] = -2; southEastDy[9] = -3; southEastDy[10] = 1;
        southEastDy[11] = -1; southEastDy[12] = -2; southEastDy[14] = -3; southEastDy[15] = 1;
        southEastDy[16] = -2; southEastDy[17] = -1; southEastDy[18] = -3; southEastDy[20] = -4;

        southDx[2] = 1; southDx[3] = -1; southDx[4] = 2; southDx[5] = -2;
        southDx[7] = 1; southDx[8] = -1; southDx[9] = 2; southDx[10] = -2;
        southDx[12] = 1; southDx[13] = -1; southDx[14] = 2; southDx[15] = -2;
        southDx[17] = 1; southDx[18] = -1; southDx[19] = 2; southDx[20] = -2;
        southDy[1] = -1; southDy[2] = -1; southDy[3] = -1; southDy[4] = -1; southDy[5] = -1;
        southDy[6] = -2; southDy[7] = -2; southDy[8] = -2; southDy[9] = -2; southDy[10] = -2;
        southDy[11] = -3; southDy[12] = -3; southDy[13] = -3; southDy[14] = -3; southDy[15] = -3;
        southDy[16] = -4; southDy[17] = -4; southDy[18] = -4; southDy[19] = -4; southDy[20] = -4;

        southWestDx[2] = 1; southWestDx[3] = -1; southWestDx[4] = 2; southWestDx[5] = -2;
        southWestDx[6] = 1; southWestDx[7] = 2; southWestDx[9] = 3; southWestDx[10] = -1;
        southWestDx[11] = 2; southWestDx[12] = 3; southWestDx[13] = 1; southWestDx[14] = 4;
        southWestDx[16] = 2; southWestDx[17] = 3; southWestDx[18] = 1; southWestDx[19] = 4;
        southWestDy[1] = -1; southWestDy[3] = -2; southWestDy[4] = 1; southWestDy[5] = -3;
        southWestDy[6] = -1; southWestDy[8] = -2; southWestDy[9] = 1; southWestDy[10] = -3;
        southWestDy[11] = -1; southWestDy[13] = -2; southWestDy[14] = 1; southWestDy[15] = -3;
        southWestDy[16] = -2; southWestDy[17] = -1; southWestDy[18] = -3; southWestDy[20] = -4;

        westDx[1] = 1; westDx[2] = 1; westDx[3] = 1; westDx[4] = 1; westDx[5] = 1;
        westDx[6] = 2; westDx[7] = 2; westDx[8] = 2; westDx[9] = 2; westDx[10] = 2;
        westDx[11] = 3; westDx[12] = 3; westDx[13] = 3; westDx[14] = 3; westDx[15] = 3;
        westDx[16] = 4; westDx[17] = 4; westDx[18] = 4; westDx[19] = 4; westDx[20] = 4;
        westDy[2] = 1; westDy[3] = -1; westDy[4] = 2; westDy[5] = -2;
        westDy[7] = 1; westDy[8] = -1; westDy[9] = 2; westDy[10] = -2;
        westDy[12] = 1; westDy[13] = -1; westDy[14] = 2; westDy[15] = -2;
        westDy[17] = 1; westDy[18] = -1; westDy[19] = 2; westDy[20] = -2;

        northWestDx[1] = 1; northWestDx[3] = 2; northWestDx[4] = -1; northWestDx[5] = 3;
        northWestDx[6] = 1; northWestDx[8] = 2; northWestDx[9] = -1; northWestDx[10] = 3;
        northWestDx[11] = 2; northWestDx[12] = 1; northWestDx[13] = 3; northWestDx[15] = 4;
        northWestDx[16] = 2; northWestDx[17] = 1; northWestDx[18] = 3; northWestDx[20] = 4;
        northWestDy[2] = 1; northWestDy[3] = -1; northWestDy[4] = 2; northWestDy[5] = -2;
        northWestDy[6] = 1; northWestDy[7] = 2; northWestDy[9] = 3; northWestDy[10] = -1;
        northWestDy[11] = 1; northWestDy[12] = 2; northWestDy[14] = 3; northWestDy[15] = -1;
        northWestDy[16] = 2; northWestDy[17] = 3; northWestDy[18] = 1; northWestDy[19] = 4;
    }

    /**
     * cooldown and turn start at -1 so that no countdown runs and the first update becomes turn 0.
     */
    public FormationPlanner(int team) {
        this.team = team;
        waypoints = null;
        stance = 0;
        mode = 0;
        modeTimer = 0;
        this.units = new Vector<Unit>();
        cooldown = -1;
        turn = -1;
    }

    /** Compute targetSpot for this turn. Sets moved/waitTicks. */
    public final void planMove() {
        // Cleared first so callers can tell whether any branch below chose a target; if none does,
        // targetSpot keeps its old value.
        moved = false;
        // A positive mode timer in mode 2 overrides the route entirely.
        if (mode == 2 && modeTimer > 0) {
            targetSpot.copyFrom(homeSpot);
            waitTicks = 0;
            moved = true;
        } else {
            // Needs at least one member, since the first unit's board is used to flag each
            // waypoint as a target.
            if (waypoints != null) {
                for (int i = 0; i < waypoints.size(); i++) {
                    Point p = (Point)waypoints.elementAt(i);
                    Unit first = units.elementAt(0);
                    first.board.markVisible(TileMap.FLAG_TARGET, p.x, p.y);
                    // If we are adjacent to the waypoint, drop it and all
                    // earlier waypoints.
                    for (int j = 0; j < units.size(); j++) {
                        Unit u = units.elementAt(j);
                        if (TileMap.manhattan(p, u.position) <= 1) {
                            // Removing from i down to 0 drops the reached waypoint and every
                            // earlier one: with [A,B,C] and a unit next to B, i is 1, the list
                            // becomes [C], and scanning restarts at C.
                            for (; i >= 0; i--) {
                                waypoints.removeElementAt(i);
                            }
                            // The outer loop's i++ then checks the new first waypoint.
                            i = -1;
                            break;
                        }
                    }
                }
                // A fully consumed route becomes null, so the fallback below picks home or the
                // nearest target this same call.
                if (waypoints.size() <= 0) {
                    waypoints = null;
                } else {
                    // Find the farthest waypoint we can physically reach
                    // this turn and move toward it.
                    Unit reachable = null;
                    int farthest = -1;
                    // Recomputed here as the smallest member range, overwriting the value
                    // updateFormation left, because the reachability boost and fallback index
                    // below depend on it.
                    groupRange = 999;
                    for (int i = 0; i < units.size(); i++) {
                        Unit u = units.elementAt(i);
                        int range = u.movePoints;
                        if (u.kind == 20) {
                            // Kind 20 counts as range 10 for formation purposes.
                            range = 10;
                        }
                        if (range < groupRange) {
                            groupRange = range;
                        }
                    }
                    for (int i = 0; i < units.size(); i++) {
                        Unit u = units.elementAt(i);
                        // Only members whose enabled flag is false are tested for reachability.
                        if (!u.enabled) {
                            int saved = u.movePoints;
                            byte savedMoveClass = u.moveClass;
                            if (u.kind == 20 && u.movePoints < groupRange) {
                                // Temporarily raise range/move class for the reachability test.
                                if (groupRange <= 8) {
                                    u.movePoints = 8;
                                    u.moveClass = 3;
                                } else {
                                    u.movePoints = 10;
                                    u.moveClass = 0;
                                }
                            }
                            // A waypoint found among a unit's reachableTiles counts as reachable.
                            // The highest such index across members not yet done wins.
                            u.executeCommand(1, 0);
                            for (int j = 0; j < u.reachableCount; j++) {
                                Point bp = u.reachableTiles[j];
                                for (int k = 0; k < waypoints.size(); k++) {
                                    Point wp = (Point)waypoints.elementAt(k);
                                    if (bp.equalsPoint(wp) && k > farthest) {
                                        farthest = k;
                                        reachable = u;
                                    }
                                }
                            }
                            u.endPhase();
                            // moveRange is also set to the saved movePoints value, not to the
                            // moveRange the unit had before.
                            u.movePoints = saved;
                            u.moveRange = saved;
                            u.moveClass = savedMoveClass;
                        }
                    }
                    // Fallback when no member reaches any waypoint: use the waypoint at index
                    // groupRange, clamped to the last one; with range 4 and three waypoints that
                    // is index 2.
                    if (reachable == null) {
                        farthest = groupRange;
                        if (farthest >= waypoints.size()) {
                            farthest = waypoints.size() - 1;
                        }
                    }
                    targetSpot.copyFrom((Point)waypoints.elementAt(farthest));
                    waitTicks = 1000;
                    moved = true;
                }
            }
            // Reached with no route left, or when the route was empty; mode 2 goes home, otherwise
            // the group heads for the closest target any member reports.
            if (!moved) {
                if (mode == 2) {
                    // Return to the home spot.
                    targetSpot.copyFrom(homeSpot);
                    waitTicks = 0;
                    moved = true;
                } else {
                    Unit nearest = findNearestTarget();
                    if (nearest != null) {
                        Point spot = nearest.position;
                        targetSpot.copyFrom(spot);
                        waitTicks = 0;
                        moved = true;
                    }
                }
            }
        }
    }

    /**
     * Asks each member for its best target and keeps the one closest to the member that found it.
     * Only distances under 100 count, a tie keeps the earlier member's target, and null means no
     * member found one.
     */
    private Unit findNearestTarget() {
        int bestDist = 100;
        Unit best = null;
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.elementAt(i);
            Unit target = u.findBestTarget();
            if (target != null && u.distanceTo(target) < bestDist) {
                bestDist = u.distanceTo(target);
                best = target;
            }
        }
        return best;
    }

    /**
     * True when no member has enabled set to false; an empty group also returns true.
     */
    public final boolean allUnitsDone() {
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.elementAt(i);
            if (!u.enabled) {
                return false;
            }
        }
        return true;
    }

    /** Recomputes the formation and target for this turn. */
    public final void updateFormation() {
        // An empty group returns before turn advances, so its turn count stands still.
        if (units.size() == 0) {
            return;
        }
        turn++;

        // Count down the mode-2 cooldown and update the retreat flags.
        if (mode == 2 && (waypoints == null || modeTimer > 0)) {
            if (cooldown == 0) {
                mode = 0;
            } else if (cooldown > 0) {
                cooldown--;
            }
            // A retreat takes two updates: the first sets inRetreat from canRetreat, the next
            // drops to mode 0 unless forceHold is set, which cancels it instead.
            if (inRetreat && !forceHold) {
                mode = 0;
                canRetreat = false;
            } else if (forceHold) {
                inRetreat = false;
            } else if (canRetreat) {
                inRetreat = true;
            }
        }

        // Save previous center and compute new center.
        previousSpot.copyFrom(prevCenterSpot);
        prevCenterSpot.copyFrom(centerSpot);
        centerSpot.setXY(0, 0);
        // 100 is a sentinel that the check after the first pass detects when no member lowered it.
        groupRange = 100;

        // Role table: kind index -> formation role (0-8, -1 = ignore).
        int[] slotGroup = new int[30];
        slotGroup[8] = 0;
        slotGroup[0] = 1;
        slotGroup[5] = 2;
        slotGroup[6] = 2;
        slotGroup[1] = 3;
        slotGroup[3] = 3;
        slotGroup[2] = 3;
        slotGroup[22] = 4;
        slotGroup[16] = 4;
        slotGroup[10] = 5;
        slotGroup[12] = 5;
        slotGroup[13] = 5;
        slotGroup[15] = 6;
        slotGroup[4] = 6;
        slotGroup[7] = 6;
        slotGroup[20] = 6;
        slotGroup[21] = 7;
        slotGroup[23] = 7;
        slotGroup[25] = 8;
        slotGroup[24] = 8;
        slotGroup[11] = -1;
        slotGroup[14] = -1;
        slotGroup[9] = -1;
        slotGroup[27] = -1;
        slotGroup[26] = -1;
        slotGroup[28] = -1;

        // Role -> count group (0-3).
        int[] groupOfRole = new int[9];
        groupOfRole[3] = 1;
        groupOfRole[4] = 1;
        groupOfRole[5] = 2;
        groupOfRole[6] = 2;
        groupOfRole[7] = 3;
        groupOfRole[8] = 3;

        // Counts per group (index 0-3).
        int[] roleCount = new int[4];
        onlyMinorUnits = true;

        // First pass: compute center and count units per group.
        int totalCount = 0;
        boolean hasKing = false;
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.elementAt(i);
            // Every member starts unplaced (-1) and is either marked -2 below or given a slot
            // during assignment.
            u.formationSlot = -1;
            Unit attackTarget = u.findBestTarget();
            Point.add(centerSpot, u.position, centerSpot);
            totalCount++;
            // A unit with no target, or with nearTileType16 true (except in mode 2 without a
            // route), is marked -2. It then takes no slot and does not lower the group range.
            if (attackTarget != null && (!u.nearTileType16() || mode == 2 && waypoints == null)) {
                int range = u.movePoints;
                if (u.kind == 20) {
                    // Kind 20 counts as range 10 for formation purposes.
                    range = 10;
                }
                if (range < groupRange) {
                    groupRange = range;
                }
            } else {
                u.formationSlot = -2;
            }
            if (u.kind == 8) {
                hasKing = true;
            }
            // Role -1 kinds are left out of the group counts, so they do not widen any line.
            if (slotGroup[u.kind] >= 0) {
                roleCount[groupOfRole[slotGroup[u.kind]]]++;
            }
            // Determine if only minor units.
            if (onlyMinorUnits && u.kind != 21 && u.kind != 9 && u.kind != 26 && u.kind != 20) {
                onlyMinorUnits = false;
            }
        }
        // If every member was marked -2, the first member's movePoints becomes the group range.
        if (groupRange == 100 && units.size() > 0) {
            Unit first = units.elementAt(0);
            groupRange = first.movePoints;
        }
        // A lone group-0 unit is counted with the next populated group.
        if (hasKing && roleCount[0] == 1) {
            roleCount[0] = 0;
            if (roleCount[1] > 0) {
                roleCount[1]++;
            } else if (roleCount[2] > 0) {
                roleCount[2]++;
            } else if (roleCount[3] > 0) {
                roleCount[3]++;
            } else {
                roleCount[0]++;
            }
        }
        if (totalCount == 0) {
            Unit lead = units.elementAt(0);
            if (lead != null) {
                centerSpot.copyFrom(lead.position);
                totalCount = 1;
                groupRange = lead.movePoints;
            } else {
                centerSpot.setXY(0, 0);
                totalCount = 1;
                groupRange = 4;
            }
        }
        Point center = centerSpot;
        center.x /= totalCount;
        center.y /= totalCount;

        // Drop the route once a target is close to the center.
        if (mode == 0 && waypoints != null) {
            Unit nearest = findNearestTarget();
            int threshold = groupRange;
            if (threshold > 4) {
                threshold = 4;
            }
            if (nearest != null) {
                if (TileMap.manhattan(nearest.position, centerSpot) < threshold) {
                    waypoints.removeAllElements();
                    waypoints = null;
                }
            }
        }

        // Determine the line width (minimum is 2).
        int lineWidth = 2;
        // Each count group proposes a width and lineWidth keeps the largest, starting from 2. For
        // a count of 9, a=2 leaves remainder 1 and a=3 leaves 0, giving 3; a count of 3 allows no
        // divisor and proposes 3 itself, so the result always stays between 2 and 5.
        for (int lane = 0; lane < 4; lane++) {
            int best = roleCount[lane];
            if (roleCount[lane] == 5) {
                if (units.size() < 8) {
                    best = 3;
                } else {
                    best = 5;
                }
            } else {
                int secondBestCount = 5;
                for (int a = 2; a <= 5; a++) {
                    if (roleCount[lane] >= a * 2) {
                        int remainder = roleCount[lane] % a;
                        // Using <= lets a later, larger divisor win ties: a count of 6 divides
                        // evenly by 2 and by 3 and proposes 3.
                        if (remainder <= secondBestCount) {
                            best = a;
                            secondBestCount = remainder;
                        }
                    }
                }
            }
            if (best <= lineWidth) {
                best = lineWidth;
            }
            lineWidth = best;
        }
        // Disabled kind-8 units take the group's range.
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.elementAt(i);
            // Disabled kind-8 units are given the group's range as their movePoints.
            if (u.kind == 8 && u.disabled) {
                u.movePoints = groupRange;
            }
        }
        boolean isMoving = waypoints != null;
        Unit first = units.elementAt(0);
        // Only teams 0 and 1 get a home spot and an automatic target: the nearest unit position of
        // the other team, found from the center.
        if (team < 2) {
            if (homeSpot.x == 0 && homeSpot.y == 0 && (waypoints == null || waypoints.size() == 0)) {
                homeSpot.copyFrom(centerSpot);
            }
            Point threatSpot = first.board.nearestUnitPosition(centerSpot, 1 - team);
            if (!isMoving) {
                if (mode == 2) {
                    targetSpot.copyFrom(homeSpot);
                    waitTicks = 0;
                    moved = true;
                } else {
                    targetSpot.copyFrom(threatSpot);
                }
                if (isMoving) {
                    waypoints.removeAllElements();
                    waypoints = null;
                }
            }
            // Applied after the branch above, so in mode 2 a positive timer replaces even the home
            // target with the current center.
            if (mode == 2 && modeTimer > 0) {
                targetSpot.copyFrom(centerSpot);
                waitTicks = 0;
                moved = true;
            }
        }
        distanceToGoal = TileMap.manhattan(centerSpot, targetSpot);
        if (!onlyMinorUnits) {
            // Diagonals are switched off only for this search and restored right after; first.path
            // and first.pathLength are read below as its result, and they are not refreshed when
            // onlyMinorUnits skips the search.
            first.board.allowDiagonal = false;
            first.board.focusUnit = first;
            first.board.findPath(centerSpot, targetSpot, first);
            first.board.allowDiagonal = true;
        }

        // Locate the reserve/goal collection points for this formation.
        if (mode == 2) {
            // Within 3 tiles of the target, the formation gathers on the target itself and faces
            // the first member's best target; if that is null, goalSpot keeps its previous value.
            if (TileMap.manhattan(centerSpot, targetSpot) < 3) {
                reserveSpot.copyFrom(targetSpot);
                Unit bestTarget = first.findBestTarget();
                if (bestTarget != null) {
                    goalSpot.copyFrom(bestTarget.position);
                }
            } else if (first.path != null) {
                // This leaves reserveSpot at path[min(groupRange, pathLength-1)] and goalSpot
                // at path[min(2*groupRange+1, pathLength-1)]. With range 3 and 10 steps these
                // are path[3] and path[7]. An empty path changes neither. goalSpot minus
                // centerSpot sets the facing used by fillOffset.
                for (int i = 0; i < (groupRange + 1) * 2 && i < first.pathLength; i++) {
                    if (i < groupRange + 1) {
                        reserveSpot.copyFrom(first.path[i]);
                    }
                    goalSpot.copyFrom(first.path[i]);
                }
            } else {
                reserveSpot.copyFrom(targetSpot);
            }
        } else if (first.path != null) {
            // The same path walk as the mode-2 case above, placing reserveSpot about one range
            // along the path and goalSpot about twice as far.
            for (int i = 0; i < (groupRange + 1) * 2 && i < first.pathLength; i++) {
                if (i < groupRange + 1) {
                    reserveSpot.copyFrom(first.path[i]);
                }
                goalSpot.copyFrom(first.path[i]);
            }
        } else {
            reserveSpot.copyFrom(targetSpot);
        }
        // Assign slots by scanning for the nearest unplaced unit of each role.
        int placedInSlot = 1;
        int placedCount = 0;
        int inCurrentLine = 0;
        int nearestDist = 999;
        Unit nearestUnit = null;
        Point porigin = new Point();
        fillOffset(1, porigin);
        Point.add(porigin, reserveSpot, porigin);
        // fillOffset reads this field, not the local lineWidth above. During assignment, each slot's
        // base offset therefore uses the number of lines completed so far, and spotFor later uses
        // the final count.
        this.linesFilled = 0;
        for (int passes = 0; placedCount < units.size();) {
            // Only roles 0-7 are scanned, so units of role 8 or -1 keep formationSlot -1 and stand on
            // reserveSpot. Units marked -2 are skipped too. The scan stops after three passes even
            // if some units stay unplaced.
            for (int role = 0; role < 8; role++) {
                for (int i = 0; i < units.size(); i++) {
                    Unit u = units.elementAt(i);
                    if (u.formationSlot != -1 || slotGroup[u.kind] != role) {
                        continue;
                    }
                    int d = TileMap.manhattan(u.position, porigin);
                    if (d < nearestDist) {
                        nearestUnit = u;
                        nearestDist = d;
                    }
                }
                if (nearestUnit != null) {
                    nearestUnit.formationSlot = placedInSlot;
                    placedCount++;
                    placedInSlot++;
                    inCurrentLine++;
                    nearestUnit = null;
                    nearestDist = 999;
                    // Stepping role back makes the loop scan the same role again until it has no
                    // unplaced units left. A line can therefore hold units of several roles,
                    // because inCurrentLine is not reset per role.
                    role--;
                    if (inCurrentLine >= lineWidth) {
                        // Narrow lines skip to the next block of five slot numbers: with width 3,
                        // after slots 1 to 3 placedInSlot is 4, cycles is 3, and the next line
                        // starts at slot 6; width 4 after slots 6 to 9 jumps to 11.
                        if (lineWidth < 5) {
                            int cycles = placedInSlot - 1;
                            placedInSlot = cycles / 5 * 5 + 6;
                        }
                        inCurrentLine = 0;
                        this.linesFilled++;
                    }
                    // Recomputed after every placement because linesFilled may have just grown and
                    // moved the base offset.
                    fillOffset(placedInSlot, porigin);
                    Point.add(porigin, reserveSpot, porigin);
                }
            }
            passes++;
            if (passes >= 3) {
                break;
            }
        }
        // Mirrors whether a route survived this update, including the near-target drop above.
        if (waypoints != null) {
            routeActive = true;
        } else {
            routeActive = false;
        }

        // When the group has barely moved, release stalled units from it.
        if (turn - lastSweepTurn > 2 && !forceHold && (mode != 2 || waypoints != null)) {
            // Moving less than 3 tiles over two updates counts as stalled. Units of move class 4
            // are released first. Only if none were released and a retreat was requested are units
            // whose moveRange equals the group range released. The group can be left empty here.
            if (TileMap.manhattan(centerSpot, previousSpot) < 3) {
                boolean released = false;
                for (int i = 0; i < units.size(); i++) {
                    Unit u = units.elementAt(i);
                    if (u.moveClass == 4) {
                        u.route = null;
                        // Stepping i back after removeElementAt keeps the scan from skipping the
                        // element that shifts into index i.
                        units.removeElementAt(i);
                        i--;
                        released = true;
                    }
                }
                if (!released && canRetreat) {
                    for (int i = 0; i < units.size(); i++) {
                        Unit u = units.elementAt(i);
                        if (u.moveRange == groupRange) {
                            u.route = null;
                            units.removeElementAt(i);
                            i--;
                            released = true;
                        }
                    }
                }
                // Stamped only when someone was released, so a sweep can fire at most once every
                // three turns; since lastSweepTurn starts at 0, the first possible sweep is at
                // turn 3.
                if (released) {
                    lastSweepTurn = turn;
                }
            }
        }
        // Requires an exact match, so with modeTimer 5 mode 2 ends at turn 4; a turn count already
        // past that point never ends it here.
        if (mode == 2 && modeTimer > 0 && turn == modeTimer - 1) {
            mode = 0;
        }
        // Both requests last one update, whatever branches ran above.
        canRetreat = false;
        forceHold = false;
    }

    /** Return the formation slot position for the given unit. */
    public final Point spotFor(Unit unit) {
        // Returns a fresh Point on each call and depends on the reserveSpot, goalSpot, centerSpot
        // and linesFilled left by the last updateFormation.
        Point pt = new Point();
        // formationSlot -1 stands on reserveSpot. -2 and slots above 20 land there as well, because
        // fillOffset gives (0,0).
        if (unit.formationSlot == -1) {
            pt.copyFrom(reserveSpot);
        } else {
            fillOffset(unit.formationSlot, pt);
            pt.x += reserveSpot.x;
            pt.y += reserveSpot.y;
        }
        return pt;
    }

    /** Compute the (dx, dy) offset for the given slot number. */
    private void fillOffset(int slot, Point out) {
        if (slot < 0 || slot > 20) {
            out.setXY(0, 0);
            return;
        }
        // Only the direction from center to goal matters here, not its length.
        int dirX = goalSpot.x - centerSpot.x;
        int dirY = goalSpot.y - centerSpot.y;
        byte[] dxTable;
        byte[] dyTable;
        int baseX = 0;
        int baseY = 0;
        // The diagonal tables are chosen when the two components differ by at most 2 and at least
        // one exceeds 2: (3,-4) differs by 1 and selects northeast, while (1,-1) is too short and
        // falls to the axis tests below.
        if (Math.abs(Math.abs(dirX) - Math.abs(dirY)) <= 2 && (Math.abs(dirX) > 2 || Math.abs(dirY) > 2)) {
            if (dirX <= 0) {
                if (dirY <= 0) {
                    dxTable = northWestDx;
                    dyTable = northWestDy;
                    baseX = -1 - (linesFilled - 1) / 3;
                    baseY = -linesFilled / 3;
                } else {
                    dxTable = southWestDx;
                    dyTable = southWestDy;
                    baseX = -linesFilled / 3;
                    baseY = 1 + (linesFilled - 1) / 3;
                }
            } else if (dirY <= 0) {
                dxTable = northEastDx;
                dyTable = northEastDy;
                baseX = linesFilled / 3;
                baseY = -1 - (linesFilled - 1) / 3;
            } else {
                dxTable = southEastDx;
                dyTable = southEastDy;
                baseX = 1 + (linesFilled - 1) / 3;
                baseY = linesFilled / 3;
            }
        } else if (Math.abs(dirX) >= Math.abs(dirY)) {
            if (dirX > 0) {
                dxTable = eastDx;
                dyTable = eastDy;
                baseX = 1 + (linesFilled - 1) / 2;
            } else {
                dxTable = westDx;
                dyTable = westDy;
                baseX = -1 - (linesFilled - 1) / 2;
            }
        } else if (dirY > 0) {
            dxTable = southDx;
            dyTable = southDy;
            baseY = 1 + (linesFilled - 1) / 2;
        } else {
            dxTable = northDx;
            dyTable = northDy;
            baseY = -1 - (linesFilled - 1) / 2;
        }
        // The base pushes the grid ahead of reserveSpot as lines fill. Going east with linesFilled 0,
        // baseX is 1 because (0-1)/2 truncates to 0; with linesFilled 4 it is 1 + 3/2 = 2.
        out.x = baseX + dxTable[slot];
        out.y = baseY + dyTable[slot];
    }

    /** Find the queued unit with the lowest formation slot. */
    public final Unit findFirstQueued() {
        // Starting at 100 means only members with a slot below 100 can be chosen.
        Unit best = null;
        int bestSlot = 100;
        for (int i = 0; i < units.size(); i++) {
            Unit u = units.elementAt(i);
            // Only members with enabled false qualify, and unslotted members (-1 or -2) sort ahead
            // of any numbered slot; null means every member is enabled.
            if (!u.enabled && u.formationSlot < bestSlot) {
                bestSlot = u.formationSlot;
                best = u;
            }
        }
        return best;
    }

    @Override
    protected final void finalize() throws Throwable {
        // Adds nothing beyond the superclass finalizer.
        super.finalize();
    }
}
