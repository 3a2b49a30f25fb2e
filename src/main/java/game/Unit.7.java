package game;

import com.fenbebex.kingoflands.GameController;
import java.lang.ref.WeakReference;
import java.util.Vector;
import libs.framework.IntList;
import libs.framework.Painter;

// A unit on the battle map: path building, AI turn decisions and the attack preview label.
public final class Unit {

	public Point[] blockedTiles;
	public int blockedCount;
	public Route route;
	public short[][] valueTable;
	public boolean active;
	public boolean hasMoved;
	public boolean hasAttacked;
	public boolean highlighted;
	public boolean visible;
	public boolean charging;
	public boolean dirty2;
	public byte[] pathDirections;
	public byte historyCount;
	public int pathCost;
	public Point[] path;
	public int pathLength;
	public Vector<Point> pathCopies;
	public int state;
	public byte team;
	public byte kind;
	public int moveRange;
	public int attackRange;
	public byte terrain;
	public int defense;
	public int power;
	public boolean canMove;
	public int mode;
	private boolean fortified;
	public int cooldown2;
	public int mode2;
	public boolean ready;
	private Vector<Point> directionOffsets;
	private Vector<Integer> directionWeights;
	public int number;
	public int actionCode;
	public int curIndex;
	public int level;
	public Unit partner;
	public Unit target;
	int[][] cells;
	public final short baseAttack;
	public final short baseDefense;
	public final short baseMove;
	public final short baseRange;
	public final short baseHealth;
	public final short baseCost;
	public Point home;
	public Point startPoint;
	public Point destination;
	public Vector abilities;
	public byte[] moveCost;
	public Point position;
	public Point bestPos;
	public int score;
	public boolean waiting;
	public int attackCount;
	private Vector<Unit> allUnits;
	public int health;
	private GameController game;
	public Board board;
	public Army army;
	private WeakReference<Screen> gameRef;
	public IntList offsetsX;
	public IntList offsetsY;
	public boolean dead;
	public boolean captured;

	public final void moveTo(Point point)
	{
		this.historyCount = 0;
		this.pathCost = 0;
		if (this.mode == 1)
		{
			// terrain is swapped out for kind 21 only during the search. It must be restored at
			// the end even when no path is found.
			byte b = this.terrain;
			if (this.kind == 21)
			{
				this.terrain = 0;
			}
			// tieBreak is a static flag, so it must be cleared right after the search or later
			// searches inherit it.
			AStarPathfinder.tieBreak = true;
			boolean ret = this.mode == 1 ? this.board.findPath(position, point, this) : this.board.findPathWith(position, point, this, false, this.moveRange + 1);
			AStarPathfinder.tieBreak = false;
			if (ret)
			{
				if (this.mode == 1)
					this.pathCopies.removeAllElements();
				Point p = new Point(startPoint);
				int direction = -1;
				// Stops after 0x26 steps, so pathDirections must hold at least that many entries.
				// Direction codes: 2 means y grows, 1 means y shrinks, 8 means x grows, 4 means x
				// shrinks, 0 means the same tile.
				for (int i = 0; i < pathLength && i < 0x26; i++)
				{
					Point point2 = path[i];

					if (this.mode == 1)
						this.pathCopies.addElement(new Point(point2));
					if (p.x == point2.x)
					{
						if (p.y < point2.y)
							direction = 2;
						else if (p.y > point2.y)
							direction = 1;
						else
							direction = 0;
					}
					else
					{
						if (p.x < point2.x)
							direction = 8;
						else if (p.x > point2.x)
							direction = 4;
						else
							direction = 0;
					}
					// A tile is drawn only once both its incoming and outgoing directions are
					// known, so the first tile is skipped.
					if (this.historyCount > 0)
						this.drawTile(damageBonus(this.pathDirections[this.historyCount - 1], direction), p.x, p.y);
					this.pathDirections[this.historyCount] = (byte)direction;
					this.historyCount++;
					this.pathCost += this.board.stepCost(this, p, point2);
					p.copyFrom(point2);
				}
				this.destination.copyFrom(point);
				// The end tile is drawn from the last direction. With an empty path (direction -1)
				// or a final direction of 0, no end tile is drawn.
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
			this.terrain = b;
		}
		else if (this.isInZone(point))
		{
			AStarPathfinder.tieBreak = true;
			boolean foundPath = this.board.findPathWith(this.position, point, this, false, this.moveRange);
			AStarPathfinder.tieBreak = false;
			if (foundPath)
			{
				this.board.markVisible(1, this.position.x, this.position.y);
				this.historyCount = 0;
				this.pathCost = 0;
				Point p = new Point(this.position);
				int dir = 0;
				// Starts at 1 because path[0] is the current position, and stops once moveRange
				// steps are taken.
				for (int i = 1; i < this.pathLength && i <= this.moveRange; i++)
				{
					Point point4 = this.path[i];
					if (p.x == point4.x)
					{
						if (p.y < point4.y)
							dir = 2;
						else if (p.y > point4.y)
							dir = 1;
						else
							dir = 0;
					}
					else
					{
						if (p.x < point4.x)
							dir = 8;
						else if (p.x > point4.x)
							dir = 4;
						else
							dir = 0;
					}
					if (this.historyCount > 0)
						this.drawTile(damageBonus(this.pathDirections[this.historyCount - 1], dir), p.x, p.y);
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
		if (this.offsetsX != null && this.offsetsX.getSize() > 0)
		{
			// Wraps curIndex so it may run past the list size.
			this.curIndex %= this.offsetsX.getSize();
			this.board.camera.setXY(this.offsetsX.get(this.curIndex), this.offsetsY.get(this.curIndex));
		}
		return this.board.unitOn(this.board.camera);
	}
	
	public final int getStep(int i)
	{
		return moveCost[i] == 0xFF ? -1 : moveCost[i];
	}

	public final void drawDamage(Painter g, Unit other)
	{
		if (this.captured)
			return;
		
		Point p = new Point();
		Point temp = new Point();
		this.board.tileToScreen(this.position, p);
		temp.copyFrom(p);
		// Near the right edge (within 2 columns) the leader line points left so the label stays on
		// the map.
		p.x += this.position.x >= this.board.mapSize.x - 2 ? 4 : 12;
		p.y += 4;
		Point endPoint = new Point(p);
		endPoint.x += this.position.x >= this.board.mapSize.x - 2 ? -2 : 14;
		// On the top row the label hangs below the unit instead of above it.
		endPoint.y += this.position.y == 0 ? this.game.titleFont.getTextHeight() + 2 : -8;
		g.setColor2(0xD00000);
		g.drawLine(p.x, p.y, endPoint.x, endPoint.y);
		// The two tiles the label covers are passed to markVisible, in the row above, or below on
		// the top row.
		this.board.markVisible(1, this.position.x + 1, this.position.y + (this.position.y > 0 ? -1 : 1));
		this.board.markVisible(1, this.position.x + 2, this.position.y + (this.position.y > 0 ? -1 : 1));
		
		Point damagePos = new Point(endPoint);
		damagePos.y -= this.game.titleFont.getTextHeight();
		String prefix = new String();
		int otherHealth = other.health;
		// The attacker strikes first only when adjacent and the target does not prefer this unit.
		// The counter-hit below then lands on the reduced target.
		if (this.distanceTo(other) == 1 && !other.isBetterTarget(this))
		{
			this.chooseFacing();
			this.dealDamage(other, true);
		}
		int ourHealth = this.health;
		other.dealDamage(this, true);
		// Health is on a 0..256 scale and shown as 0..100: health 200 gives 200*100>>8 = 78. A
		// value that rounds to 0 is raised to 1.
		int ourDamage = ourHealth * 100 >> 8;
		if (ourDamage == 0) ourDamage = 1;
		int ourHealth2 = this.health * 100 >> 8;
		// The shown loss is the scaled health before minus after. A unit that survives keeps at
		// least 1, so it never shows its whole health lost. Example: 200 down to 100 gives 78 - 39
		// = 39.
		int ourDamage2 = ourDamage - (ourHealth2 == 0 && this.health > 0 ? 1 : ourHealth2);
		// The "Flank " prefix widens the label leftward, clamped at x=5.
		if (other.state != 3 && this.distanceTo(other) == 1 && other.threatScore(this, this.allUnits) > 0)
		{
			prefix = new StringBuilder(String.valueOf(prefix)).append("Flank ").toString();
			damagePos.x -= this.game.titleFont.measureText(prefix);
			if (damagePos.x < 5) damagePos.x = 5;
		}
		String damageStr = new StringBuilder(String.valueOf(prefix)).append(ourDamage2).toString();
		g.fillRect(damagePos.x, damagePos.y, this.game.titleFont.measureText(damageStr), this.game.titleFont.getTextHeight());
		this.game.titleFont.drawText(g, damageStr, damagePos.x, damagePos.y);
		// The preview only simulates the exchange, so both health values are restored
		other.health = otherHealth;
		this.health = ourHealth;
	}

	private int computeAttackScore()
	{
		// Defense values without a case, including 2, keep 75.
		int base = 75;
		switch (this.defense) {
			case 0: base = 45; break;
			case 1: base = 60; break;
			case 3: base = 90; break;
			case 4: base = 100; break;
			case 5: base = 115; break;
		}
		
		boolean adjacentAlly = false;
		boolean adjacentEnemyGuard = false;
		// Each bonus is applied at most once, however many units qualify within 4 tiles.
		for (int i = 0; i < this.allUnits.size(); i++)
		{
			Unit u = this.allUnits.elementAt(i);
			if (u.team == this.team)
			{
				if (u != this && this.kind != 8 && u.hasAbility2(11) && this.distanceTo(u) <= 4)
					adjacentAlly = true;
				if (u.hasAbility2(28) && u.fortified && this.distanceTo(u) <= 4)
					adjacentAlly = true;
			}
			if (u.team != this.team && u.hasAbility2(28) && this.distanceTo(u) <= 4)
				adjacentEnemyGuard = true;
		}
		
		if (adjacentAlly) base += 15;
		if (adjacentEnemyGuard) base -= 15;
		if (this.army.selectedIndex == this.team) base += 15;
		
		if (this.target != null && this.distanceTo(target) == 1)
			base += this.threatScore(this.target, this.allUnits);
		
		// Turns the percentage into a 256-based factor: 100 gives 256, 75 gives 192, and 120 gives
		// 307.
		return (base << 8) / 100;
	}

	public final void setDirections(int i)
	{
		if (this.directionOffsets == null)
		{
			this.directionOffsets = new Vector<>(5, 2);
			this.directionWeights = new Vector<>(5, 2);
		}
		this.directionOffsets.removeAllElements();
		this.directionWeights.removeAllElements();
		this.actionCode = i;
		switch (i) {
		case 1:
			this.directionOffsets.addElement(new Point(1, -1));
			this.directionOffsets.addElement(new Point(0, -1));
			this.directionOffsets.addElement(new Point(-1, -1));
			this.directionOffsets.addElement(new Point(0, -2));
			break;
		case 2:
			this.directionOffsets.addElement(new Point(1, 1));
			this.directionOffsets.addElement(new Point(0, 1));
			this.directionOffsets.addElement(new Point(-1, 1));
			this.directionOffsets.addElement(new Point(0, 2));
			break;
		case 8:
			this.directionOffsets.addElement(new Point(-1, 1));
			this.directionOffsets.addElement(new Point(-1, 0));
			this.directionOffsets.addElement(new Point(-1, -1));
			this.directionOffsets.addElement(new Point(-2, 0));
			break;
		case 4:
			this.directionOffsets.addElement(new Point(1, 1));
			this.directionOffsets.addElement(new Point(1, 0));
			this.directionOffsets.addElement(new Point(1, -1));
			this.directionOffsets.addElement(new Point(2, 0));
		}
		// The four weights pair by index with the four offsets added above.
		this.directionWeights.addElement(new Integer(100));
		this.directionWeights.addElement(new Integer(100));
		this.directionWeights.addElement(new Integer(100));
		this.directionWeights.addElement(new Integer(100));
	}

	public final void randomizeKind()
	{
		int ability;
		do
		{
			// Draws again until the value is not in abilities. If abilities holds every value that
			// can be drawn, this never ends.
			ability = this.game.audioManager.nextInt() % 9;
		} while (GameController.containsInt(this.abilities, ability));
		switch (ability)
		{
			case 1: actionCode = 0x09; break;
			case 2: actionCode = 0x01; break;
			case 3: actionCode = 0x05; break;
			case 4: actionCode = 0x08; break;
			case 5: actionCode = 0x04; break;
			case 6: actionCode = 0x0A; break;
			case 7: actionCode = 0x02; break;
			case 8: actionCode = 0x06; break;
			default: actionCode = 0x00; break;
		}
	}

	public final boolean decideAction()
	{
		Vector<Unit> units = this.allUnits;
		Point goal = new Point();
		boolean hasGoal = false;
		Unit enemyTarget = this.findBestTarget();
		int enemyDist = enemyTarget != null ? Board.manhattan(enemyTarget.position, this.position) : 0;
		// While a route timer runs, either in mode 2 or on its last turn, the unit stays on its
		// tile and may engage.
		if (this.route != null && this.route.modeTimer > 0 && (this.route.mode == 2 || this.route.turn == this.route.modeTimer - 1))
		{
			this.board.setSelected(this.position.x, this.position.y, false);
			if (this.canPerform(16) || this.canPerform(17))
			{
				this.setEngaged(true);
			}
			return true;
		}
		if (this.route != null && this.route.mode == 2 && (this.route.pendingPaths == null || this.route.modeTimer > 0))
		{
			Point dest = this.route.spotFor(this);
			int distToDest = Board.manhattan(this.position, dest);
			this.nearestTarget(dest);
			if (this.hasSpecialMove())
				this.chooseStep(dest, true);
			else
				this.chooseStep(dest, false);
			int costAtPos = this.board.tileCost(this.position);
			int costAtDest = this.board.tileCost(dest);
			// The unit holds its tile when the spot costs more and is under 6 away. Example: cost
			// 3 against 2 at distance 4 means it stays.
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
				int distToEnemy = Board.manhattan(enemyPos, this.position);
				// attackCount is set to 0 and then 1 so getStep and getMaxCost can be checked for
				// both phases. It is restored after the loop.
				int savedAttackCount = this.attackCount;
				int factor = 1;
				boolean useDestDist = false;
				// With a flank route the distance is taken from the route spot. If that is farther
				// than attackRange/2+1 (4 when attackRange is 6), the range bonus is halved and
				// the stationary bonus is skipped.
				if (this.hasPath() && this.getFlankCount() != 0)
				{
					distToEnemy = Board.manhattan(enemyPos, this.route.spotFor(this));
					if (distToEnemy > this.attackRange / 2 + 1)
					{
						factor = 2;
						useDestDist = true;
					}
				}
				for (int phase = 0; phase < 2; phase++)
				{
					this.attackCount = phase;
					int threshold = this.getMaxCost();
					// Range is added unless phase step matches 7 or the unit is charging.
					if (!this.matchesTarget(this.getStep(phase), 7) && !this.charging)
					{
						if (this.kind == 8 && this.route != null)
							threshold += this.route.range / factor;
						else
							threshold += this.attackRange / factor;
					}
					if (!this.canMove && factor == 1 && !useDestDist)
					{
						if (this.kind == 8 && this.route != null)
							threshold += this.route.range;
						else
							threshold += this.attackRange;
					}
					if (distToEnemy <= threshold)
						shouldAttack = true;
				}
				// Fallback: attack anyway when any army path point lies within 5 tiles.
				if (!shouldAttack)
				{
					for (int r = 0; r < this.army.pathCount && !shouldAttack; r++)
					{
						for (int p = 0; p < this.army.pathPoints[r].size(); p++)
						{
							if (Board.manhattan((Point)this.army.pathPoints[r].elementAt(p), this.position) <= 5)
							{
								shouldAttack = true;
								break;
							}
						}
					}
				}
				this.attackCount = savedAttackCount;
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
					if (Board.manhattan(this.position, nearEnemyTarget.position) <= 4)
						nearEnemy = true;
					// position is moved onto each tile so findBestTarget is evaluated from there,
					// and it is restored afterwards. When close (4 or less), the farthest tile
					// ending more than 5 from the enemy is chosen. Otherwise the farthest tile
					// staying under 6 is chosen.
					for (int t = 0; t < this.blockedCount; t++)
					{
						Point tile = this.blockedTiles[t];
						int distFromUs = Board.manhattan(tile, this.position);
						if (distFromUs > bestDist)
						{
							this.position.copyFrom(tile);
							Unit ft = this.findBestTarget();
							int newDist = Board.manhattan(tile, ft.position);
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
				if (this.hasAbility2(7) || this.hasAbility2(8))
				{
					units = this.allUnits;
					this.attackCount = 0;
					int minRange = this.getAttackRange();
					int maxRange = this.getMaxCost();
					Point temp = new Point();
					Point bestRetreat = new Point();
					Point bestPos = new Point();
					temp.copyFrom(this.position);
					boolean foundRetreat = false;
					int bestRetreatDist = 0;
					// Picks the tile farthest from the nearest enemy within [getAttackRange,
					// getMaxCost]. Ties keep the first found.
					for (int t = 0; t < this.blockedCount; t++)
					{
						Point tile = this.blockedTiles[t];
						this.position.copyFrom(tile);
						Unit ft = this.findBestTarget();
						int dist = Board.manhattan(tile, ft.position);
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
				if ((this.kind != 8 || this.attackRange == 8) && enemyDist < this.attackRange * 2 && (this.route == null || !this.route.routeActive) && this.hasAbility2(15))
				{
					boolean didAbility = false;
					// The ability is tried only once cooldown2 has run out. dirty2 records that no
					// use was made this turn.
					if (this.cooldown2 <= 0)
					{
						Point savedPos = new Point();
						savedPos.copyFrom(this.position);
						Point abilityTarget = new Point();
						int bestAbilityScore = 0;
						for (int i = 0; i < this.allUnits.size(); i++)
						{
							Unit aUnit = (Unit)this.allUnits.elementAt(i);
							if (aUnit.team == this.team || aUnit.dead || aUnit.captured || aUnit.hasAbility2(15) || aUnit.hasAbility2(8) || aUnit.kind == 0x15)
								continue;
							if (!this.canTarget(aUnit))
								continue;
							for (int t = 0; t < this.blockedCount; t++)
							{
								Point tile = this.blockedTiles[t];
								this.position.copyFrom(tile);
								int dist = Board.manhattan(tile, aUnit.position);
								// Only tiles exactly 7 away count, or exactly 6 away unless kind
								// is 9.
								if ((dist != 6 || this.kind == 9) && dist != 7)
									continue;
								int dx = aUnit.position.x - tile.x;
								int dy = aUnit.position.y - tile.y;
								boolean lineBlocked = false;
								// Only straight lines and diagonals with equal dx and dy are
								// traced. Other offsets never qualify.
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
									// The target's worth is power times health, with kind 5
									// counted as power 25. The highest product wins, and ties keep
									// the first tile found.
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
							this.dirty2 = false;
						}
						else
						{
							this.position.copyFrom(savedPos);
							this.dirty2 = true;
						}
					}
					else
					{
						this.dirty2 = true;
					}
					if (didAbility)
					{
						return true;
					}
				}
			}
		}
		GameScreen gs = (GameScreen)this.gameRef.get();
		// The route spot takes priority when mode2 is not -2, the route is active, or the screen
		// has a target.
		if (!hasGoal && this.route != null && (this.mode2 != -2 || this.route.routeActive || gs.hasTarget))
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
			// 999 is a sentinel larger than any map distance.
			int bestTargetDist = 999;
			boolean foundTarget = false;
			for (int r = 0; r < this.army.pathCount; r++)
			{
				for (int p = 0; p < this.army.pathPoints[r].size(); p++)
				{
					Point pathPt = (Point)this.army.pathPoints[r].elementAt(p);
					int dist = Board.manhattan(pathPt, this.position);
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
				this.board.setSelected(this.position.x, this.position.y, false);
				return true;
			}
		}
		if (!hasGoal)
		{
			int bestCasterDist = Board.manhattan(this.position, enemyTarget.position);
			Point escTile = null;
			for (int t = 0; t < this.blockedCount; t++)
			{
				Point escTilePos = this.blockedTiles[t];
				if (Board.manhattan(escTilePos, enemyTarget.position) >= bestCasterDist)
					escTilePos = escTile;
				escTile = escTilePos;
			}
			if (escTile != null)
			{
				this.board.setSelected(escTile.x, escTile.y, false);
				return true;
			}
		}
		else
		{
			if (this.kind == 21)
			{
				Point savedPos = this.position;
				this.computeMoveRange();
				int bestTileIdx = -1;
				int bestGoalDist = Board.manhattan(this.position, goal);
				for (int t = 0; t < this.blockedCount; t++)
				{
					int gDist = Board.manhattan(this.blockedTiles[t], goal);
					if (gDist < bestGoalDist)
					{
						bestGoalDist = gDist;
						bestTileIdx = t;
					}
				}
				if (bestTileIdx != -1)
				{
					goal = new Point(this.blockedTiles[bestTileIdx]);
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
			// An occupied goal is shifted by nudgeGoal. Units are ignored only for that call, and
			// the flag is reset.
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
			// A goal already among blockedTiles is taken directly without a path search.
			for (int t = 0; t < this.blockedCount; t++)
			{
				if (this.blockedTiles[t].equalsPoint(goal))
				{
					this.chooseStep(goal, false);
					this.board.setSelected(goal.x, goal.y, false);
					return true;
				}
			}
			// The search is limited to attackRange*2. It is retried without diagonals, and
			// allowDiagonal is always put back to true.
			boolean canReach = this.board.findPathWith(this.startPoint, goal, this, false, this.attackRange * 2);
			if (!canReach)
			{
				this.board.allowDiagonal = false;
				canReach = this.board.findPathWith(this.startPoint, goal, this, false, this.attackRange * 2);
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
					// The walk stops as soon as the summed step cost exceeds attackRange.
					if (curCost > this.attackRange) break;
					boolean specialSquare = false;
					if (enemyTarget != null)
					{
						if (this.hasAbility2(16) || this.hasAbility2(17))
						{
							int dx[] = new int[] { 0, 0, 0, 1, -1 };
							int dy[] = new int[] { 0, 1, -1, 0, 0 };
							// Checks the path tile itself (d = 0) and its four neighbours.
							for (int d = 0; d < 5; d++)
							{
								Point tempCur = new Point(cur);
								tempCur.x += dx[d];
								tempCur.y += dy[d];
								int extraCost = d != 0 ? curCost + this.board.stepCost(this, cur, tempCur) : curCost;
								if (!this.isSafeSpot() || extraCost > this.attackRange)
									continue;
								if (this.board.unitOn(tempCur) == null)
								{
									goal.copyFrom(tempCur);
									foundBest = true;
									specialSquare = true;
									stepLen = Board.manhattan(enemyTarget.position, tempCur);
								}
							}
						}
					}
					if (this.board.unitOn(cur) == null && !specialSquare)
					{
						// After a special square is chosen, a later tile replaces it only if it is
						// more than 1 tile nearer the enemy.
						if (stepLen == 0 || 
							(Math.abs(Board.manhattan(enemyTarget.position, cur) - stepLen) > 1 &&
							Board.manhattan(enemyTarget.position, cur) - stepLen < 0))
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
					this.board.setSelected(goal.x, goal.y, false);
					return true;
				}
				else if (this.board.findPathWith(this.startPoint, goal, this, true, this.attackRange * 2))
				{
					Point newGoal = new Point(goal);
					prev = this.position;
					foundBest = false;
					for (int i = 1; i < this.pathLength; i++)
					{
						Point step = this.path[i];
						this.board.stepCost(this, prev, step);
						if (this.attackRange < 0) break;
						foundBest = true;
						prev = step;
						goal.copyFrom(cur);
					}
					if (foundBest)
					{
						if (Board.manhattan(goal, newGoal) < Board.manhattan(this.startPoint, newGoal))
						{
							this.chooseStep(goal, false);
							this.board.setSelected(goal.x, goal.y, false);
							return true;
						}
						goal.copyFrom(newGoal);
					}
				}
			}
		}
		// Final fallback: moves to the tile among blockedTiles nearest the goal, or stays if none
		// is nearer. Ties keep the earlier tile.
		int bestDist = Board.manhattan(this.position, goal);
		this.bestPos.copyFrom(this.position);
		for (int t = 0; t < this.blockedCount; t++)
		{
			Point altPos = this.blockedTiles[t];
			int dist = Board.manhattan(altPos, goal);
			if (dist < bestDist)
			{
				this.bestPos.copyFrom(altPos);
				bestDist = dist;
			}
		}
		this.chooseStep(this.bestPos, false);
		this.board.setSelected(this.bestPos.x, this.bestPos.y, false);
		return true;
	}
}
