package game;

import com.fenbebex.kingoflands.GameController;
import libs.framework.IntList;
import java.lang.ref.WeakReference;
import java.util.Vector;

public final class Unit
{
	public TileMap map;                          // map the unit stands on
	private GameController game;                 // main game instance
	private WeakReference<BaseScreen> gameRef;   // screen that owns the unit

	public Level army;             // level the unit belongs to
	public Unit target;            // current target unit
	public Unit leader;
	private Vector<Unit> allUnits; // every unit on the map
	public Vector<Unit> enemies;
	public Vector<Unit> allies;
	public Vector<Integer> markedIds;
	public FormationPlanner route; // AI controller of this unit

	// position and health
	public Point position;
	public int health, lastHealth;
	public int actionCount, index, level, curIndex, targetIndex, phase;
	public byte mode;
	public boolean updated, enabled, charging, alive, dirty2, dead;
	public boolean canMove, attacked, captured, engaged, morphed, marked;
	public boolean canRetreat, actionPending, disabled;
	boolean animating;
	private boolean fortified;

	// unit actions
	public Vector actions;
	public byte terrain, baseClass;
	public boolean mirrored;

	public int cost, fatigue;
	public int moveState, moveTimer, moveMode;

	// offsets of the four neighbouring tiles
	int[][] blockGrid;

	// pathfinding data
	public Point[] blockedTiles;
	public int blockedCount;
	public byte[] pathDirections;
	public Vector<Point> pathCopies;
	public byte stepIndex, historyCount;
	public int pathCost;
	public IntList enemyPositions;
	public IntList enemyIds;
	public Point destination, nextStep;
	Point scratchPos;
	Point neighborScratch;
	Point screenPos;

	// unit attributes
	public byte team;
	public byte kind;
	public int hops;
	public int attackRange, moveRange, attackCount;
	public int baseMaxMove, facing;
	public int bonusDamage, abilityBonus, frozenCount, controlMode;
	public Vector abilities, abilities2;
	public Point aimPoint;
	public int pendingPoints;

	public final short baseAttack2, baseAttack, attackPower, attackRange2;
	public final short armor, defense, speed;

	public byte[] defenseTable;

	private Vector<Point> reachTiles;
	private Vector<Integer> reachCosts;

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
		// The loop repeats only through the continue in case 7, which runs the new phase with the
		// cursor as argument. Every other path returns, or leaves the switch and returns false.
		while (true)
		{
			switch (phase)
			{
			case 1:
				if (!map.cursor.equalsPoint(position))
				{
					// move to one of the reachable tiles
					for (int i = 0; i < blockedCount; i++)
					{
						Point tile = blockedTiles[i];
						if (map.cursor.equalsPoint(tile))
						{
							// The unit faces the side of the cursor. mirrored is true when the
							// cursor lies to the right, and an equal x keeps the current facing.
							if (map.cursor.x < position.x)
								mirrored = false;
							else if (map.cursor.x > position.x)
								mirrored = true;
							canMove = false;
							clearPath(false);
							moveState = 1;
							// Only a disabled unit plans a path and clears the cursor mark here.
							if (disabled)
							{
								planPathTo(tile);
								destination.copyFrom(tile);
								if (map.isMarked(map.cursor.x, map.cursor.y))
									map.unmark(map.cursor.x, map.cursor.y);
							}
							stepIndex = 0;
							stepAlongPath(stepIndex);
							moveTimer = 0;
							map.removeUnit(this);
							// terrain -1 maps to case 1. Cases 2 and 4 alternate between two
							// sounds by the parity of game.voiceCounter. Every branch returns.
							switch (terrain + 1)
							{
							case 1:
								game.playSound(178, fatigue);
								return handled;
							case 2:
								game.voiceCounter++;
								if (game.voiceCounter % 2 == 0)
								{
									game.playSound(388, fatigue);
									return handled;
								}
								game.playSound(420, fatigue);
								return handled;
							case 3:
								game.playSound(420, fatigue);
								return handled;
							case 4:
								game.voiceCounter++;
								if (game.voiceCounter % 2 == 0)
								{
									game.playSound(279, fatigue);
									return handled;
								}
								game.playSound(313, fatigue);
								return handled;
							case 5:
								game.playSound(878, fatigue);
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
					// enemyPositions and its y from enemyIds at the same index.
					for (int i = 0; i < enemyPositions.getSize(); i++)
					{
						tile.x = enemyPositions.get(i);
						tile.y = enemyIds.get(i);
						if (map.cursor.equalsPoint(tile))
						{
							// 99 lets the first free neighbour that is also reachable be taken. A
							// neighbour holding this unit replaces any earlier pick without
							// comparing distances.
							int best = 99;
							Point bestTile = new Point();
							boolean found = false;
							for (int dir = 0; dir < 4; dir++)
							{
								neighbor.setXY(tile.x + blockGrid[dir][0], tile.y + blockGrid[dir][1]);
								if (map.unitOn(neighbor) == null)
								{
									for (int j = 0; j < blockedCount; j++)
									{
										if (neighbor.equalsPoint(blockedTiles[j]) && TileMap.manhattan(position, neighbor) < best)
										{
											best = TileMap.manhattan(position, neighbor);
											bestTile.copyFrom(neighbor);
											found = true;
										}
									}
								}
								else if (map.unitOn(neighbor) == this)
								{
									best = TileMap.manhattan(position, neighbor);
									bestTile.copyFrom(neighbor);
									found = true;
								}
							}
							if (found)
							{
								attackCount = 0;
								if (stepCount() > 1)
									attackCount = 1;

								Unit victim = null;
								for (int j = 0; j < enemyPositions.getSize(); j++)
								{
									Point p = scratchPos;
									p.setXY(enemyPositions.get(j), enemyIds.get(j));
									if (p.x == map.cursor.x && p.y == map.cursor.y)
										victim = map.unitOn(p);
								}

								if (victim != null)
								{
									map.removeUnit(this);
									target = victim;
									Point cursor = map.cursor;
									animating = true;
									onEvent(1, Integer.valueOf(0));
									moveTimer = 0;
									stepIndex = 0;
									historyCount = 0;
									// Allocated on first use with 38 entries, the same limit
									// tryMove checks against pathCopies.
									if (pathDirections == null)
										pathDirections = new byte[38];
									Point goal = new Point(cursor);
									setMoveTarget(goal);
									if (cursor.x < position.x)
										mirrored = false;
									else if (cursor.x > position.x)
										mirrored = true;
									canMove = false;
									clearPath(false);
									moveState = 1;
									planPathTo(goal);
									destination.copyFrom(goal);
									if (map.isMarked(position.x, position.y))
										map.unmark(position.x, position.y);
									if (map.isMarked(map.cursor.x, map.cursor.y))
										map.unmark(map.cursor.x, map.cursor.y);
									stepIndex = 0;
									stepAlongPath(stepIndex);
									moveTimer = 0;
									map.removeUnit(this);
									switch (terrain + 1)
									{
									case 1:
										game.setMusicVolume(178, fatigue);
										break;
									case 2:
										game.playSound(388, fatigue);
										break;
									case 3:
										game.playSound(388, fatigue);
										break;
									case 4:
										game.playSound(279, fatigue);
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
					System.out.println("********* INVALID AI MOVE LOCATION: " + position.x + "," + position.y + " to " + map.cursor.x
							+ "," + map.cursor.y);
					// Fallback when the cursor is neither a reachable tile nor a target. A
					// disabled unit is set straight onto the cursor only while the active player's
					// controlMode is 1. Otherwise the action fails.
					if (disabled && game.getActivePlayer().controlMode == 1)
					{
						// place the unit directly on the cursor
						moveState = 0;
						if (map.isMarked(map.cursor.x, map.cursor.y))
							map.unmark(map.cursor.x, map.cursor.y);
						map.placeUnit(this, map.cursor.x, map.cursor.y);
						position.copyFrom(map.cursor);
						charging = true;
						return handled;
					}
					break;
				}
				// The cursor is on the unit's own tile, so the unit does not move.
				charging = true;
				if (map.isMarked(map.cursor.x, map.cursor.y))
					map.unmark(map.cursor.x, map.cursor.y);
				return handled;
			case 2:
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
				game.setMusicVolume(334, fatigue);
				game.setMusicVolume(144, fatigue);
				onEvent(20, null);
				return handled;
			case 3:
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
				// With no further unit, the unit targets itself so the cursor has a position to
				// copy.
				target = nextUnit();
				if (target == null)
					target = this;
				map.cursor.copyFrom(target.position);
				onEvent(18, null);
				return handled;
			case 4:
				target = nextUnit();
				if (target != null)
					onEvent(21, null);
				return handled;
			case 5:
				return cancelOrders();
			case 6:
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
				onEvent(22, null);
				game.setMusicVolume(480, fatigue);
				return handled;
			case 7:
			{
				if (kind != 25 && !matchesTarget(getStep(0), 29) && !matchesTarget(getStep(0), 26))
				{
					nextUnit();
					if (nextUnit() != null)
						return confirmAttackTarget((Unit) c);

					map.cursor.setXY(enemyPositions.get(curIndex), enemyIds.get(curIndex));
					endPhase();
					executeCommand(12, 0);
					// run the new phase with the cursor position
					c = map.cursor;
					continue;
				}
				jitterCursor(scoreTile(map.cursor));
				Unit other = map.unitOn(map.cursor);
				if (other != null)
					return confirmAttackTarget(other);
				endPhase();
				if (kind == 25)
					executeCommand(10, getStep(1));
				else
					executeCommand(10, getStep(0));
				endTurn();
				return handled;
			}
			case 9:
				if (map.cursor.equalsPoint(position))
				{
					charging = true;
				}
				else
				{
					map.removeUnit(this);
					game.setMusicVolume(507, fatigue);
					onEvent(16, null);
				}
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
				return handled;
			case 10:
			{
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
				map.tileCost(map.cursor);
				map.unitOn(map.cursor);
				if (matchesTarget(getStep(0), 25))
				{
					jitterCursor(35);
				}
				else if (!matchesTarget(getStep(0), 29) && !matchesTarget(getStep(0), 26))
				{
					if (matchesTarget(getStep(0), 13))
					{
						jitterCursor(35);
					}
					else if (abilityBonus == 26)
					{
						randomizeKind();
						hops = 0;
						abilities.removeAllElements();
					}
				}
				else
				{
					jitterCursor(scoreTile(map.cursor));
				}
				endTurn();
				return handled;
			}
			case 12:	// place unit
				// Here c must be a Point or null. Null keeps the current cursor.
				alive = true;
				if (c != null)
					map.cursor.copyFrom((Point) c);
				onEvent(15, map.cursor);
				return handled;
			case 13:
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
				beginMove();
				return handled;
			case 14:
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
				if (map.isMarked(position.x, position.y))
					map.unmark(position.x, position.y);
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
				map.resetFlags();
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
				// Phase 10 expects both reach lists to be set. They are dropped here.
				reachTiles.removeAllElements();
				reachTiles = null;
				reachTiles = null;
				reachCosts.removeAllElements();
				reachCosts = null;
				onEvent(0, null);
				break;
			case 13:
				map.resetFlags();
				break;
			default:
				break;
		}

		// Every phase ends at 0, including phases this switch does not list.
		phase = 0;
	}

	public final boolean hasAbility(int type)
	{
		return GameController.containsInt(abilities2, type);
	}

	public final void addAbility(int type)
	{
		// Duplicates are not filtered.
		abilities2.addElement(new Integer(type));
	}

	/**********************************************************************
	 *
	 * Moves the cursor to the first target tile and returns it, or null
	 * if there is none.
	 *********************************************************************/
	public final Point firstTarget()
	{
		Point p;
		if (enemyPositions != null && enemyPositions.getSize() > 0)
		{
			curIndex = 0;
			p = neighborScratch;
			p.x = enemyPositions.get(curIndex);
			p.y = enemyIds.get(curIndex);
			map.cursor.setXY(p.x, p.y);
			map.mapState = 5;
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
		if (enemyPositions != null && enemyPositions.getSize() > 0)
		{
			Point p = new Point();
			p.x = enemyPositions.get(curIndex);
			p.y = enemyIds.get(curIndex);
			int j = curIndex;
			// Targets are ordered by the key x * mapSize.y + y. With mapSize.y = 10, tile (2,3)
			// has key 23 and (3,0) has key 30. m starts one above the largest key on the map, so
			// any target with a key above n can be picked.
			int n = p.x * map.mapSize.y + p.y;
			int m = map.mapSize.x * map.mapSize.y + 1;

			for (int i = 0; i < enemyPositions.getSize(); i++)
			{
				if (i != curIndex)
				{
					int k = enemyPositions.get(i);
					int l = enemyIds.get(i);
					int order = map.mapSize.y * k + l;

					if (order > n && order < m)
					{
						p.x = k;
						p.y = l;
						m = order;
						j = i;
					}
				}
			}

			// j still equal to curIndex means no target has a later key, so the search wraps to
			// the target with the lowest key. With a single target, that target is picked again.
			if (j == curIndex)
			{
				int lowest = map.mapSize.x * map.mapSize.y + 1;
				for (; idx < enemyPositions.getSize(); idx++)
				{
					int k = enemyPositions.get(idx);
					int l = enemyIds.get(idx);
					int order = map.mapSize.y * k + l;

					if (order < lowest)
					{
						p.x = k;
						p.y = l;
						lowest = order;
						j = idx;
					}
				}
			}

			map.cursor.setXY(p.x, p.y);
			map.mapState = 5;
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
		if (enemyPositions != null && enemyPositions.getSize() > 0)
		{
			Point p = new Point();
			p.x = enemyPositions.get(curIndex);
			p.y = enemyIds.get(curIndex);
			int j = curIndex;
			int n = p.x * map.mapSize.y + p.y;
			// -1 lies below every key, so any target with a key under n can be picked. If none is
			// found, the search below wraps to the target with the highest key.
			int highest = -1;

			for (int i = 0; i < enemyPositions.getSize(); i++)
			{
				if (i != curIndex)
				{
					int k = enemyPositions.get(i);
					int l = enemyIds.get(i);
					int m = map.mapSize.y * k + l;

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
				for (; idx < enemyPositions.getSize(); idx++)
				{
					int k = enemyPositions.get(idx);
					int l = enemyIds.get(idx);
					int m = map.mapSize.y * k + l;

					if (m > next)
					{
						p.setXY(k, l);
						next = m;
						j = idx;
					}
				}
			}

			map.cursor.setXY(p.x, p.y);
			map.mapState = 5;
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
	 * array is also dropped. moveRange is reset to attackRange on every call.
	 */
	private void clearPath(boolean free)
	{
		redrawPath();

		// erase the marks of the reachable tiles
		if (blockedTiles != null && !disabled)
		{
			for (int i = 0; i < blockedCount; i++)
			{
				Point p = blockedTiles[i];
				map.clearFlag(2, p.x, p.y);
				map.clearFlag(16368, p.x, p.y);
			}
		}

		// deallocate old tiles
		if (free && blockedTiles != null)
		{
			blockedTiles = null;
			blockedCount = 0;
		}

		moveRange = attackRange;
	}

	/****************************************************************************
	 *
	 * Starts the given command if the unit may still act. Returns true if
	 * there is something to act on.
	 ***************************************************************************/
	public final boolean tryAction(int attackCount)
	{
		boolean valid = false;
		if (!alive)
		{
			this.attackCount = attackCount;
			// The command runs unless the unit is charging and step attackCount matches 7 without
			// ability 8.
			if (!charging || !matchesTarget(getStep(this.attackCount), 7) || hasAbility2(8))
			{
				executeCommand(7, attackCount);

				// Step 24 needs a best target within distance 2. Other steps need at least one
				// target tile.
				if (getStep(attackCount) != 24)
				{
					if (enemyPositions != null && enemyPositions.getSize() > 0)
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
		int power = rateAttack(c, -1);
		// The rating is capped at the target's remaining health.
		if (power > c.health)
			power = c.health;

		if (!allocate)
		{
			if (route != null) route.forceHold = true;
			if (c.route != null) c.route.canRetreat = true;

			c.setEngaged(false);
			int h = percentOf(c.health);

			getOwner();
			power = GameScreen.identity(power);
			// A negative result is moved one step toward zero before it is subtracted.
			if (power < 0) power++;

			c.health -= power;
			if (c.health <= 0)
			{
				// A kill adds the victim's cost to the attacker team's stats when army.type is 1,
				// or when it is 2 or 3 and the team is 1. The health of a killed unit is then
				// pinned at 0.
				if (army.type == 1 || (army.type == 2 && team == 1)
					|| (army.type == 3 && team == 1))
				{
					army.stats[team] += c.cost;
				}
				c.dead = true;
				gameRef.get().onValueChanged(0, 21, c);
				c.health = 0;
			}

			// facing receives the percentage lost in this hit: percentOf before the hit minus
			// percentOf after it.
			c.facing = h - percentOf(c.health);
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
		c.facing = h - percentOf(c.health);
	}

	private int dealScaledDamage(Unit c, int base, boolean allocate, int quantifier)
	{
		// quantifier is a percentage, applied in 8 bit fixed point
		int factor = (quantifier << 8) / 100;
		int power = rateAttack(c, base);
		power *= factor;
		power >>= 8;
		int h = percentOf(c.health);

		if (power > c.health)
			power = c.health;

		// With allocate set, owner scaling, kill handling, facing and the AI flags are all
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
			c.facing = h - percentOf(c.health);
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
		this.game.stopSound(fatigue);
		if (gameRef != null && !this.game.repaintLocked && this.map != null)
		{
			// Repaints a column one tile wide and three tiles tall, with its top two tiles above
			// the unit.
			this.game.setBounds((int) (position.x * GameController.scale - map.viewOrigin.x),
					position.y * GameController.tileSize - map.viewOrigin.y - GameController.tileSize * 2,
					GameController.tileSize, GameController.tileSize * 3);
		}

		if (this.map != null)
		{
			Point cursorLoc = this.screenPos;
			this.map.toScreen(this.position, cursorLoc);
			this.game.setBounds(cursorLoc.x - 15, cursorLoc.y - 15,
					GameController.tileSize + GameController.toScaled(30.0F),
					GameController.tileSize + GameController.toScaled(30.0F));
		}

		clearPath(true);
		clearHighlights();
		actions.removeAllElements();

		// restore base attributes
		terrain = baseClass;
		attackRange = baseMaxMove;

		// The reset runs only once until updated is cleared again.
		if (!updated)
		{
			clearAttackFlag();

			if (kind == 8 || kind == 16)
				notifyAllies();

			// count down a temporary change of the move range
			if (frozenCount > 0)
			{
				frozenCount--;
				if (frozenCount == 0)
				{
					moveRange = this.game.commanders.elementAt(kind).attackRange;
					attackRange = moveRange;
				}
			}

			if (map != null)
			{
				// ability 28 reacts to hostile units within 4 tiles
				k = 0;
				if (allUnits != null)
				{
					for (int i = 0; i < allUnits.size(); i++)
					{
						Unit c = allUnits.elementAt(i);
						if (!c.dead && c.team != team && TileMap.manhattan(position, c.position) <= 4)
						{
							if (hasAbility2(28))
							{
								cancelOrders();
								notifyAllies();
								k = 1;
								break;
							}

							if (c.hasAbility2(28))
							{
								c.cancelOrders();
								notifyAllies();
								k = 1;
								break;
							}
						}
					}
				}

				if (hasAbility2(28) && k == 0)
					fortified = false;

				actionPending = false;
				// attacked takes last turn's captured before captured is recomputed below.
				attacked = captured;

				if (!alive)
				{
					if (canPerform(27))
						actionPending = true;

					if (isSafeSpot() && (hasAbility2(17) || hasAbility2(16)))
					{
						setEngaged(true);
						captured = true;
					}
					else
					{
						setEngaged(false);
						captured = false;
					}

					if (disabled && hasAbility2(17))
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
			updated = true;
			charging = true;
			alive = true;
			enabled = true;
			actionCount = 0;
			canRetreat = false;
			morphed = false;
			dirty2 = false;
			pendingPoints = 0;
			targetIndex = -1;

			redrawTiles();
			// Any failure while setting the level is printed and swallowed so the turn reset
			// completes.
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

	public final void moveTo(int a, int b)
	{
		if (this.map != null)
			this.map.removeUnit(this);

		this.position.setXY(a, b);
		if (this.map != null)
			map.storeUnit(this, a, b);
	}

	/**
	 * Returns false unless the unit has the ability. Without a map the tile cost counts as 0.
	 */
	public final boolean canPerform(int action)
	{
		boolean valid = false;
		int k;
		if (this.map != null)
			k = this.map.tileCost(this.position);
		else
			k = 0;

		if (hasAbility2(action))
		{
			switch (action)
			{
				case 15:
					if (!charging && planMoves())
					{
						clearHighlights();
						clearHighlights2();
						valid = true;
					}
					break;

				case 16:
					// Abilities 16 and 17 also need a tile cost of at most 90.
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
					// Checking ability 28 changes the action and refreshes the target lists as a
					// side effect.
					setAction(3);
					if (enemyPositions.getSize() > 0)
					{
						clearHighlights2();
						valid = true;
					}
					break;

				default:
					valid = true;
					break;
			}
		}

		return valid;
	}

	/********************************************************************
	 *
	 * Sets the move destination to the tile (a, dist) and points the
	 * cursor in the direction of the last path step. Returns true if
	 * there is a path.
	 *
	 *******************************************************************/
	public final boolean tryMove(int a, int dist)
	{
		boolean valid = false;
		Point location = new Point(a, dist);
		// In moveMode 1 the tile must lie within moveRange of the destination, except for kinds 21
		// and 20.
		if (moveMode != 1 || map.pathDistance(this, destination, location) <= moveRange
			|| kind == 21 || kind == 20)
		{
			map.clearFlag(16368, destination.x, destination.y);

			// start a new path
			if (moveMode != 1)
			{
				redrawPath();
				historyCount = 0;
				pathCost = 0;
				planPathTo(location);
			}
			else
			{
				// In moveMode 1 the given tile is replaced by the current destination.
				location.copyFrom(destination);
			}

			destination.copyFrom(location);
			map.cursor.copyFrom(destination);

			// restart the path if it already passes the target
			Point cur = new Point(position);
			if (moveMode != 1)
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
						planPathTo(location);
						break;
					}
				}
			}
			position.copyFrom(cur);

			// restart the path if the tile holds a hostile unit
			if (moveMode != 1)
			{
				Unit unit = map.unitOn(location);
				if (unit != null && unit.team != team)
				{
					redrawPath();
					historyCount = 0;
					pathCost = 0;
					planPathTo(location);
				}
			}

			// The cursor shows the direction of the last step only while the path stays within
			// range (mode 0) or holds at most 38 copies (mode 1). Otherwise mapState is 5, as in
			// firstTarget.
			if (historyCount > 0 && moveMode == 0 && pathCost <= moveRange)
			{
				map.mapState = toDirection(pathDirections[historyCount - 1]);
			}
			else if (historyCount > 0 && moveMode == 1 && pathCopies.size() <= 38)
			{
				map.mapState = toDirection(pathDirections[historyCount - 1]);
			}
			else
			{
				map.mapState = 5;
			}

			if (historyCount > 0)
				valid = true;
		}

		return valid;
	}
}
