/*
 * Finds a four-way grid path on a TileMap with A*, keeping open and closed lists in fixed parallel
 * arrays that setMap allocates once and every findPath call reuses. findPath first moves a goal
 * the map rejects to a nearby accepted tile with nudgeGoal. It then repeatedly takes the cheapest
 * open node, moves it to the closed list through closeNode and offers its four neighbours to
 * considerNode, which scores them as step cost plus Manhattan distance. The search ends when the
 * goal is reached, no affordable open node remains or a list fills, and the parent chain from the
 * last closed node is written into pathNodes. The static tieBreak flag changes tie handling,
 * neighbour order and whether open nodes can be re-parented.
 */
package game;

final class AStarPathfinder {
    /**
     * When true, the later of equal-cost open nodes wins, neighbours are tried in the fixed order
     * y-1, y+1, x-1, x+1, and an open node reached by a cheaper route is re-parented.
     */
    public static boolean tieBreak;
    private TileMap map;
    public byte goalX;
    public byte goalY;
    public byte startX;
    public byte startY;
    /**
     * Counts of live entries in the open and closed arrays; both are reset at the start of each
     * search.
     */
    private short openCount;
    private short closedCount;
    /**
     * Caps both a node's estimated total cost and the number of steps in the returned path.
     */
    private int maxCost;
    /**
     * Open list as parallel arrays sharing one index; openCost is gCost plus hCost, and openParent
     * is an index into the closed arrays.
     */
    byte[] openX;
    byte[] openY;
    short[] openCost;
    short[] gCost;
    short[] hCost;
    short[] openParent;
    /**
     * Closed list as parallel arrays; closedParent holds the closed index of the node this one was
     * reached from, or -1 for the start.
     */
    byte[] closedX;
    byte[] closedY;
    short[] closedGCost;
    short[] closedParent;
    /**
     * pathNodes is handed to callers and overwritten by the next search; tempPath collects the
     * parent chain from the end backwards.
     */
    public Point[] pathNodes;
    public Point[] tempPath;
    // Offsets tried around an unreachable goal, chosen by the direction from start to goal
    private static final short[] northStepX;
    private static final short[] northStepY;
	private static final short[] westStepX;
	private static final short[] westStepY;
	private static final short[] southStepX;
	private static final short[] southStepY;
	private static final short[] eastStepX;
	private static final short[] eastStepY;

	private static int abs(int i) {
		if(i < 0)
		    return -i;
		return i;
	}

	public AStarPathfinder() {
    }

    /**
     * Must run before findPath because it supplies the map; buffers are allocated only on the
     * first call, so later calls only swap the map and clear the counts.
     */
    public final void setMap(TileMap tileMap) {
        if(openX == null) {
            openX = new byte[250];
            openY = new byte[250];
            openCost = new short[250];
            gCost = new short[250];
            hCost = new short[250];
            openParent = new short[250];
            closedX = new byte[500];
            closedY = new byte[500];
            closedGCost = new short[500];
            closedParent = new short[500];
            pathNodes = new Point[50];
            tempPath = new Point[50];
			for(int i = 0; i < 50; i++) {
				pathNodes[i] = new Point();
				tempPath[i] = new Point();
			}
        }
        openCount = closedCount = 0;
        map = tileMap;
    }

    public final Point[] findPath(byte startX, byte startY, byte goalX, byte goalY, int maxCost) {
		short pathIdx = 1;
        openCount = closedCount = 0;
        this.maxCost = maxCost;
        this.goalX = goalX;
        this.goalY = goalY;
        // Runs before any node is scored, so every hCost in considerNode measures toward the moved
        // goal.
        if(!map.canMoveTo((byte)0, (byte)0, this.goalX, this.goalY))
            nudgeGoal(startX, startY);
        this.startX = startX;
        this.startY = startY;
        byte nextX = startX;
        byte nextY = startY;
        // The start enters with no parent, so no move check applies and its gCost is 0.
        considerNode(nextX, nextY, (short)-1);
        do {
			// Starting at 255 means a node whose cost reaches 255 is never picked.
			short bestCost = 255;
			int bestIndex = -1;
            // Strict less-than keeps the earliest-added node among equal costs; with tieBreak the
            // later one replaces it instead.
            for(int i = 0; i < openCount; i++)
                if(openCost[i] < bestCost) {
                    bestCost = openCost[i];
                    bestIndex = i;
                } else if(tieBreak && openCost[i] == bestCost) {
                    bestCost = openCost[i];
                    bestIndex = i;
				}
            if(bestIndex == -1)
                break;
            nextX = openX[bestIndex];
            nextY = openY[bestIndex];
			// closeNode shifts later open entries down, so bestIndex is stale afterwards; only
			// nextX and nextY, read before the call, are used.
			short nodeIndex = closeNode((short)bestIndex);
            if(nodeIndex == -1)
                break;
			// These use the goal as passed in, not a moved one, to try the neighbours on the axis
			// with the larger gap first; from (2,2) toward (6,3) the gaps are 4 and 1, so x+1 goes
			// first. The >0 guards keep neighbours from going below 0.
			int deltaX = goalX - nextX;
            int deltaY = goalY - nextY;
            // Stop as soon as a neighbour ends the search, otherwise expand the next open node
            if(tieBreak) {
                if(nextY > 0 && considerNode(nextX, ((byte) (nextY - 1)), nodeIndex))
                	break;
                if(considerNode(nextX, ((byte)(nextY + 1)), nodeIndex))
                	break;
                if(nextX > 0 && considerNode((byte)(nextX - 1), nextY, nodeIndex))
                	break;
                if(considerNode((byte)(nextX + 1), nextY, nodeIndex))
                	break;
            } else if(abs(deltaX) > abs(deltaY)) {
                if(considerNode((byte)(nextX + 1), nextY, nodeIndex))
                	break;
                if(nextX > 0 && considerNode((byte)(nextX - 1), nextY, nodeIndex))
                	break;
                if(considerNode(nextX, ((byte)(nextY + 1)), nodeIndex))
                	break;
                if(nextY > 0 && considerNode(nextX, ((byte) (nextY - 1)), nodeIndex))
                	break;
            } else {
                if(considerNode(nextX, ((byte)(nextY + 1)), nodeIndex))
                	break;
                if(nextY > 0 && considerNode(nextX, ((byte) (nextY - 1)), nodeIndex))
                	break;
                if(considerNode((byte)(nextX + 1), nextY, nodeIndex))
                	break;
                if(nextX > 0 && considerNode((byte)(nextX - 1), nextY, nodeIndex))
                	break;
            }
        } while(true);
        // A -1 in the first x marks "no path" and stays unless a chain back to the start is built.
        pathNodes[0].x = -1;
        if(closedCount != 0) {
            // This is the goal when considerNode reached it, since it closes the goal at once;
            // otherwise it is the last node expanded.
            tempPath[0].x = closedX[closedCount - 1];
            tempPath[0].y = closedY[closedCount - 1];
            short curNode = closedParent[closedCount - 1];
            // If the last closed node is the start itself, pathNodes keeps its -1 marker.
            if(curNode != -1) {
                int tempIdx;
				// Follows parents until the node whose parent is -1, the start, which is left out
				// here and written separately; closed start (2,2) p-1, (3,2) p0, (4,2) p1 gives
				// tempPath (4,2),(3,2) with tempIdx 2.
				for(tempIdx = 1; closedParent[curNode] != -1; curNode = closedParent[curNode]) {
                    tempPath[tempIdx].x = closedX[curNode];
                    tempPath[tempIdx].y = closedY[curNode];
                    tempIdx = (byte)(tempIdx + 1);
                    if(tempIdx > maxCost || tempIdx > 48)
                        break;
                }
                // pathNodes takes the start, tempIdx steps and the -1 pair, so 48 steps fill its 50.
                if(tempIdx > maxCost || tempIdx > 48) {
                    // A path that is too long returns only the -1 marker.
                    System.out.println("Warning: A* path not found...");
                    return pathNodes;
                }
                pathNodes[0].x = this.startX;
                pathNodes[0].y = this.startY;
                // tempIdx counted entries; it now indexes the last one.
                tempIdx--;
                // Copies tempPath backwards after the start, so the example becomes
                // (2,2),(3,2),(4,2) and then -1,-1.
                for(int i = (short)tempIdx; i >= 0; i--) {
                    pathNodes[pathIdx].x = tempPath[i].x;
                    pathNodes[pathIdx].y = tempPath[i].y;
                    pathIdx++;
                }

                pathNodes[pathIdx].x = -1;
                pathNodes[pathIdx].y = -1;
            }
        }
        return pathNodes;
    }

    // Moves an unreachable goal to the best reachable tile around it
    public final void nudgeGoal(byte startX, byte startY) {
        // Scores of 99 or more are never accepted, and if no offset tile is accepted the goal
        // stays where it was.
        int bestCost = 99;
        int bestDist = 99;
        int bestSearchIndex = -1;

        short xChange = (short)(goalX - startX);
        short yChange = (short)(goalY - startY);
        short[] xSearchPattern;
        short[] ySearchPattern;
        // Picks the offset table by the larger axis of travel, with x winning ties; most offsets
        // in each table point back toward the start's side of the goal.
        if(abs(xChange) >= abs(yChange))
            if(xChange > 0) {
                xSearchPattern = eastStepX;
                ySearchPattern = eastStepY;
            } else {
                xSearchPattern = westStepX;
                ySearchPattern = westStepY;
            }
		else if(yChange > 0) {
            xSearchPattern = northStepX;
            ySearchPattern = northStepY;
        } else {
            xSearchPattern = southStepX;
            ySearchPattern = southStepY;
        }
		for(int i = 0; i < 19; i++) {
            byte offsetX = (byte)(goalX + xSearchPattern[i]);
            byte offsetY = (byte)(goalY + ySearchPattern[i]);
            if(map.canMoveTo((byte)-1, (byte)-1, offsetX, offsetY)) {
                // Distance to goal plus half the distance to start, rounded down; with start (0,0)
                // and goal (5,3) on the east table, the goal tile scores 0+8/2=4 and (4,3) scores
                // 1+7/2=4.
                int totalCost = manhattanDistance(offsetX, offsetY, goalX, goalY) + manhattanDistance(offsetX, offsetY, startX, startY)/2;
                if(totalCost < bestCost) {
					bestCost = totalCost;
                    bestDist = manhattanDistance(offsetX, offsetY, goalX, goalY);
                    bestSearchIndex = i;
                } else if(totalCost == bestCost) {
					int dist = manhattanDistance(offsetX, offsetY, goalX, goalY);
                    if(dist < bestDist) {
						bestDist = dist;
                        bestSearchIndex = i;
					}
				}
			}
        }

        if(bestSearchIndex != -1) {
            // Compound assignment narrows the sum back to byte.
            goalX += xSearchPattern[bestSearchIndex];
            goalY += ySearchPattern[bestSearchIndex];
        }
    }

    private static int manhattanDistance(int x1, int y1, int x2, int y2) {
        int xChange = x1 - x2;
        int yChange = y1 - y2;
        if(xChange < 0)
            xChange = -xChange;
        if(yChange < 0)
            yChange = -yChange;
        return xChange + yChange;
    }

	// Returns true when the search has to stop (goal reached or open list full)
	private boolean considerNode(byte x, byte y, short parentIndex) {
        // The start has no parent to move from; every other tile needs the map to allow the step
        // from its parent's tile.
        if(parentIndex == -1 || map.canMoveTo(closedX[parentIndex], closedY[parentIndex], x, y)) {
            // Closed tiles are final and ignored.
            for(int i = 0; i < closedCount; i++)
                if(closedX[i] == x && closedY[i] == y)
                    return false;

            for(int i = 0; i < openCount; i++) {
				if(openX[i] != x || openY[i] != y)
					continue;
				// Without tieBreak the first route found to an open tile is kept.
				if(tieBreak) {
					short newGC = (short)(closedGCost[parentIndex] + map.moveCost(closedX[parentIndex], closedY[parentIndex], x, y));
					if(newGC < gCost[i]) {
						gCost[i] = newGC;
						hCost[i] = (short)(abs(x - goalX) + abs(y - goalY));
						openCost[i] = (short)(gCost[i] + hCost[i]);
						openParent[i] = parentIndex;
					}
				}
            	return false;
			}

            // Written into the next free slot before the cost check; if the cost is over maxCost,
            // openCount is not advanced, so the slot is reused.
            openX[openCount] = x;
            openY[openCount] = y;
            if(parentIndex != -1)
                gCost[openCount] = (short)(closedGCost[parentIndex] + map.moveCost(closedX[parentIndex], closedY[parentIndex], x, y));
            else
                gCost[openCount] = 0;
            // Manhattan distance to the current goal, so tile (3,2) with goal (6,4) gets 3+2=5.
            hCost[openCount] = (short)(abs(x - goalX) + abs(y - goalY));
            openCost[openCount] = (short)(gCost[openCount] + hCost[openCount]);
            openParent[openCount] = parentIndex;
            if(openCost[openCount] > maxCost)
                return false;
            openCount++;
            // A full open list stops the whole search, and findPath builds from the last closed
            // node.
            if(openCount >= 250) {
                System.out.println("Error: A* reached max open");
				return true;
			}
            // Closing the goal at once makes it the last closed entry, which the path is traced
            // from.
            if(x == goalX && y == goalY) {
                closeNode((short)(openCount - 1));
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the entry into the next closed slot and returns that slot's index for use as the
     * neighbours' parent, or -1 once the closed list is full, which makes findPath stop.
     */
    private short closeNode(short openIndex) {
        closedGCost[closedCount] = gCost[openIndex];
        closedParent[closedCount] = openParent[openIndex];
        closedX[closedCount] = openX[openIndex];
        closedY[closedCount] = openY[openIndex];
        closedCount++;
        if(closedCount >= 500) {
            System.out.println("Error: A* reached max closed");
            return -1;
        }
        // Shifting keeps open entries in insertion order, which the tie handling relies on.
        for(int i = 0; i < openCount - openIndex; i++) {
            openCost[openIndex + i] = openCost[openIndex + i + 1];
            gCost[openIndex + i] = gCost[openIndex + i + 1];
            hCost[openIndex + i] = hCost[openIndex + i + 1];
            openParent[openIndex + i] = openParent[openIndex + i + 1];
            openX[openIndex + i] = openX[openIndex + i + 1];
            openY[openIndex + i] = openY[openIndex + i + 1];
        }

        openCount--;
        return (short)(closedCount - 1);
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
    }

    static {
							// Each table has 19 offsets read in step with its partner table; entry
							// 0 is the goal tile itself, and earlier entries win ties.
							northStepX = new short[] {0, 0, -1, 1, 0, -1, 1, 0, -2, 2, -1, 1, -2, 2, 0, -1, 1, -2, 2};
							northStepY = new short[] {0, -1, 0, 0, 1, -1, -1, -2, 0, 0, -2, -2, -1, -1, -3, -3, -3, -2, -2};
							westStepX = new short[] {0, 1, 0, 0, -1, 1, 1, 2, 0, 0, 2, 2, 1, 1, 3, 3, 3, 2, 2};
							westStepY = new short[] {0, 0, -1, 1, -1, -1, 1, 0, -2, 2, -1, 1, -2, 2, 0, -1, 1, -2, 2};
							southStepX = new short[] {0, 0, -1, 1, 0, -1, 1, 0, -2, 2, -1, 1, -2, 2, 0, -1, 1, -2, 2};
							southStepY = new short[] {0, 1, 0, 0, 0, 1, 1, 2, 0, 0, 2, 2, 1, 1, 3, 3, 3, 2, 2};
							eastStepX = new short[] {0, -1, 0, 0, 1, -1, -1, -2, 0, 0, -2, -2, -1, -1, -3, -3, -3, -2, -2};
							eastStepY = new short[] {0, 0, -1, 1, 1, -1, 1, 0, -2, 2, -1, 1, -2, 2, 0, -1, 1, -2, 2};
	}
}
