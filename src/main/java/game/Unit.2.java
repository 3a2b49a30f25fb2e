package game;

import com.fenbebex.kingoflands.GameController;
import java.lang.ref.WeakReference;
import java.util.Vector;
import libs.framework.DataReader;
import libs.framework.IntList;

public final class Unit {
	public boolean selected;
	public Point[] blockPts;
	public int blockCount;
	public FormationPlanner planner;
	public short[][] actionLists;
	public boolean hidden;
	public boolean isIdle;
	public boolean actionDone;
	public byte[] modifiers;
	public Point[] movePath;
	public int movePathLength;
	public int state;
	public int stateTimer;
	public byte team;
	public byte baseClass;
	public int markCount;
	public int maxMoves;
	public int baseMoves;
	public byte movementType;
	public byte weaponType;
	public int attackPower;
	public int defensePower;
	public int cost;
	public int power;
	public byte currentMovementType;
	public int moves;
	public int evolvesTo;
	public int evolveLevel;
	public boolean hasWeapon;
	public Animation castSprite;
	private byte[] scratch;
	private boolean isTemplate;
	private boolean dead;
	private boolean hitFlag;
	public int bonus;
	public int inactiveTurns;
	public int cooldown;
	public int abilityId;
	public Unit lastEnemy;
	public byte bestDir;
	public int bestScore;
	public Animation effectSprite;
	public Animation currentSprite;
	public Animation attackSprite;
	public Animation hitSprite;
	public WeakReference<Animation> statusSpriteRef;
	private Vector<Point> areaOffsets;
	private Vector<Integer> areaWeights;
	boolean marked;
	public byte chosenAbility;
	public int bestAreaScore;
	public int targetIndex;
	public Unit target;
	int[][] traversable;
	public final short baseDamage;
	public final short baseMove;
	public final short baseDefense;
	public final short baseRange;
	public final short baseSight;
	public Point attackTarget;
	public Point stancePos;
	public Vector markedTiles;
	public byte[] attackRanges;
	public byte[] attackBonus;
	public Point position;
	public Point bestPos;
	private Point tempPos;
	public boolean ready;
	private final byte[] offsetX;
	private final byte[] offsetY;
	private boolean attackFlag;
	private byte attackDelay;
	public boolean usingAbility;
	public int weaponSlot;
	private Vector<Unit> units;
	public int unitId;
	public String name;
	public int health;
	private GameController game;
	public TileMap map;
	public Level level;
	private WeakReference<OptionListener> listenerRef;
	public IntList nearbyX;
	public IntList nearbyY;
	public boolean removed;
	public boolean frozen;
	public Vector<Unit> targets;
	public IntList targetScores;
	public boolean mirrored;

	private boolean evaluateArea(byte ability) {
		int maxDistance;
		int minDistance;
		// Casting range by ability: 25 reaches 2 to 7 tiles, 26 and 27 reach 3 to 7, and every
		// other ability reaches 3 to 8.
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
		prepareArea(ability);
		Point tempPos = this.tempPos;
		boolean found = false;
		for (int i = 0; i < units.size(); i++) {
			Unit other = units.elementAt(i);
			if (other.team != team && !other.removed && !other.frozen) {
				int distance = distanceTo(other);
				if (distance <= maxDistance && distance >= minDistance) {
					Point otherPos = other.position;
					// The first seven entries of offsetX/offsetY are tried as blast centres around
					// each enemy. Both arrays must hold at least seven entries.
					for (int k = 0; k < 7; k++) {
						tempPos.setXY(otherPos.x + offsetX[k], otherPos.y + offsetY[k]);
						int reach = TileMap.manhattan(this.position, tempPos);
						if (reach >= minDistance && reach <= maxDistance) {
							map.camera.copyFrom(tempPos);
							// scoreArea reads the blast centre from map.camera, so the candidate
							// tile has to be copied there before scoring.
							int score = scoreArea();
							// bestAreaScore is not reset here, so the caller must seed it. With a
							// strict comparison, the first centre found keeps a tie.
							if (score > bestAreaScore) {
								this.chosenAbility = ability;
								bestAreaScore = score;
								attackTarget.copyFrom(tempPos);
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
		for (int i = 0; i < areaOffsets.size(); i++) {
			Point offset = areaOffsets.elementAt(i);
			Point tile = new Point(map.camera);
			Point.add(tile, offset, tile);
			Unit other = map.getUnitAt(tile);
			if (other != null && !other.removed && !other.frozen && other.inactiveTurns <= 0) {
				int weight = areaWeights.elementAt(i).intValue();
				// the simulated damage may change the unit's health, it is restored below
				int savedHealth = other.health;
				// The simulated hit can lower the target's health. The loop restores it below, so
				// the later checks of other.health see the simulated value and the map state is
				// left unchanged.
				int damage = dealScaledDamage(other, abilityId, true, weight);
				int score;
				if (other.team == team) {
					// Damage to the own team counts three times as heavily as the same damage to
					// an enemy, and it is scaled by unit power and remaining health.
					score = -damage * other.power * 3 * savedHealth;
					if (abilityId == 27 && other.baseMoves > 4 && other.cooldown == 0) {
						score -= other.power * 80 * savedHealth;
					}
					if (other.health <= 0 && abilityId == 25) {
						score -= other.power * 80 * savedHealth;
					}
				} else {
					enemiesHit++;
					score = damage * other.power * savedHealth;
					if (abilityId == 27 && other.baseMoves > 4 && other.cooldown == 0) {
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
		// Zero enemies in the area, or ability 26 catching two or fewer, scores a flat -50. This
		// keeps such spots below any blast that lands on several enemies.
		return enemiesHit == 0 || abilityId == 26 && enemiesHit <= 2 ? -50 : total;
	}

	private boolean findAttackSpot(Unit enemy) {
		Point enemyPos = enemy.position;
		// A frozen enemy is approached at its stancePos instead of its current position.
		if (enemy.frozen) {
			enemyPos = enemy.stancePos;
		}
		Point[] neighbours = new Point[4];
		for (int i = 0; i < 4; i++) {
			neighbours[i] = new Point();
		}
		neighbours[0].setXY(enemyPos.x, enemyPos.y - 1);
		neighbours[1].setXY(enemyPos.x, enemyPos.y + 1);
		neighbours[2].setXY(enemyPos.x - 1, enemyPos.y);
		neighbours[3].setXY(enemyPos.x + 1, enemyPos.y);
		boolean found = false;
		// Candidate checks can touch this.position, so it is saved here and restored before
		// returning.
		Point savedPos = new Point(this.position);
		this.bestScore = -3000;
		bestDir = 0;
		bestPos.copyFrom(this.position);
		int distance = TileMap.manhattan(this.position, enemyPos);
		for (byte slot = 0; slot < 2; slot++) {
			weaponSlot = slot;
			int previousBest = this.bestScore;
			if (!matchesTarget(getStep(weaponSlot), 7) && !isIdle && !matchesTarget(getStep(weaponSlot), 8)) {
				if (getMaxRange() == 1) {
					Point spot = planner != null ? planner.spotFor(this) : null;
					for (int i = 0; i < 4; i++) {
						if ((this.map.getUnitAt(neighbours[i]) == null || this.position.equalsPoint(neighbours[i]))
								&& (planner == null || planner.pendingPaths == null || TileMap.manhattan(neighbours[i], spot) <= maxMoves / 2) && (this.position.equalsPoint(neighbours[i])
								|| TileMap.manhattan(this.position, neighbours[i]) <= maxMoves && this.map.findPathWith(this.position, neighbours[i], this, true, maxMoves + 2))) {
							int pathCost;
							if (this.position.equalsPoint(neighbours[i])) {
								pathCost = 1;
							} else {
								pathCost = this.map.pathCostFor(this, this.map.currentPath);
								// A planned movePath that ends somewhere else rules this tile out,
								// because a cost of 999 exceeds maxMoves.
								if (movePath != null && !movePath[movePathLength - 1].equalsPoint(neighbours[i])) {
									pathCost = 999;
								}
							}
							if (pathCost != 1) {
								if (pathCost > maxMoves) {
									continue;
								}
								if (!TileMap.isOnPath(this.map.currentPath, neighbours[i])) {
									continue;
								}
							}
							int score = scoreAttack(neighbours[i], enemy);
							if (score > this.bestScore) {
								bestPos.copyFrom(neighbours[i]);
								this.bestScore = score;
								bestDir = slot;
								found = true;
							} else if (score == this.bestScore && pathCost == 1) {
								bestPos.copyFrom(neighbours[i]);
								this.bestScore = score;
								bestDir = slot;
								found = true;
							}
						}
					}
				}
			} else if ((!isIdle || !matchesTarget(getStep(weaponSlot), 7) || hasAbility(8)) && (getMinRange() <= 1 || !enemy.frozen) && getMaxRange() >= distance && getMinRange() <= distance) {
				int score = scoreAttack(this.position, enemy);
				if (score > this.bestScore) {
					bestPos.copyFrom(this.position);
					this.bestScore = score;
					bestDir = slot;
					found = true;
				}
			}
		}
		this.position.copyFrom(savedPos);
		return found;
	}

	/**
	 * Keeps targets sorted by descending score, and a tie goes to the unit with more health.
	 * targetScores, targets, nearbyX and nearbyY are parallel lists, and every insert must touch
	 * all four at the same index. If score and health are both equal, the new unit goes after the
	 * existing one.
	 */
	private void insertTarget(Unit unit, int score) {
		int i = 0;
		boolean inserted = false;
		while (i < targetScores.getSize()) {
			int existing = targetScores.get(i);
			if (score > existing) {
				inserted = true;
			} else if (score == existing) {
				Unit other = targets.elementAt(i);
				if (other != null && unit.health > other.health) {
					inserted = true;
				}
			}
			if (!inserted) {
				i++;
				continue;
			}
			targetScores.insert(score, i);
			targets.insertElementAt(unit, i);
			nearbyX.insert(unit.position.x, i);
			nearbyY.insert(unit.position.y, i);
			break;
		}
		if (!inserted) {
			targetScores.add(new Integer(score).intValue());
			targets.addElement(unit);
			nearbyX.add(unit.position.x);
			nearbyY.add(unit.position.y);
		}
	}

	/**
	 * A null opponent always yields false.
	 */
	private boolean hasAdvantageOver(Unit other) {
		boolean advantage = true;
		boolean result = false;
		if (other != null) {
			if (baseClass == 5 && (other.movementType == 3 || other.baseClass == 9) && other.baseClass != 8) {
				result = true;
			} else if (movementType != 3 && other.baseClass != 9 || baseClass == 8 || other.baseClass != 5) {
				boolean firstCheck = !hasAbility(1) && other.hasAbility(1) ? false : advantage;
				result = hasAbility(2) && !other.hasAbility(2) ? false : firstCheck;
			}
		}
		return result;
	}

	/**
	 * Idempotent: the death state is entered only once. The result is always true.
	 */
	private boolean markDead() {
		if (!dead) {
			if (map != null) {
				map.camera.copyFrom(position);
			}
			setState(19, null);
			dead = true;
		}
		return true;
	}

	/**
	 * Builds parallel lists where areaOffsets[i] is a tile offset from the blast centre and
	 * areaWeights[i] is its damage weight in percent. Both lists must stay the same length. The
	 * method also clears any current target and ends in state 7.
	 */
	private void prepareArea(int abilityId) {
		int i1 = 0;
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
				applyAbility(1);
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
				if (abilityId == 26) {
					markCount = 0;
					markedTiles.removeAllElements();
				}
			}
		} else {
			usingAbility = true;
			currentSprite = getSprite(19);
			attackSprite = getSprite(25);
			areaWeights.addElement(new Integer(100));
			areaOffsets.addElement(new Point(0, 0));
		}
		setState(7, null);
	}

	/**
	 * Direction 1 and 2 are swapped, and so are 4 and 8. The result is ORed with mask to pick a
	 * sprite flag. For example, direction 2 with mask 4 gives bit 1, 1|4 = 5, which returns 256.
	 * Direction 4 with mask 1 gives 8|1 = 9, which returns 512. Combinations not listed return 0.
	 */
	private static int directionMask(int direction, int mask) {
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

	/**
	 * Only single-bit masks map to a direction, and any other mask, including 0 or combined bits,
	 * yields 5.
	 */
	private static int toDirection(int mask) {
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

	/**
	 * This runs for every unit in the list whatever its team. Each one gets attackFlag set and
	 * attackDelay reset to 0.
	 */
	private void notifyAllies() {
		if (units != null && units.size() > 0) {
			int size = units.size();
			for (int i = 0; i < size; i++) {
				units.elementAt(i).clearAttackFlag();
			}
			return;
		}
	}

	private void clearAttackFlag() {
		attackFlag = true;
		attackDelay = 0;
	}

	public final void revealArea() {
		if (map != null) {
			map.markVisible(1, position.x, position.y);
			map.markVisible(1, position.x, position.y - 1);
			map.markVisible(1, position.x - 1, position.y);
			map.markVisible(1, position.x + 1, position.y);
		}
	}

	private boolean hasSpecialAbility() {
		return hasAbility(7) || hasAbility(8) || hasAbility(22);
	}

	public final void markAllies(boolean silent) {
		if (nearbyX == null) {
			nearbyX = new IntList((byte) 0);
			nearbyY = new IntList((byte) 0);
		}
		nearbyX.clear();
		nearbyY.clear();
		for (int i = 0; i < units.size(); i++) {
			Unit other = units.elementAt(i);
			// A distance of at most 1 includes this unit itself. Units with health of 256 or more
			// are left out.
			if (other.team == team && other.health < 256 && TileMap.manhattan(position, other.position) <= 1) {
				nearbyX.add(other.position.x);
				nearbyY.add(other.position.y);
				if (!silent) {
					markTile(4, other.position.x, other.position.y);
				}
			}
		}
		firstTarget();
	}

	private void markNearbyAllies() {
		if (nearbyX == null) {
			nearbyX = new IntList((byte) 0);
			nearbyY = new IntList((byte) 0);
		}
		nearbyX.clear();
		nearbyY.clear();
		for (int i = 0; i < units.size(); i++) {
			Unit other = units.elementAt(i);
			if (other.team == team && TileMap.manhattan(position, other.position) <= 3) {
				nearbyX.add(other.position.x);
				nearbyY.add(other.position.y);
				markTile(4, other.position.x, other.position.y);
			}
		}
		firstTarget();
	}

	private boolean isBlocked(Point point) {
		boolean blocked = false;
		if (blockPts != null) {
			// Only the first blockCount entries of blockPts are live.
			for (int i = 0; i < blockCount; i++) {
				if (point.equalsPoint(blockPts[i])) {
					return true;
				}
			}
			return blocked;
		}
		return blocked;
	}

	/**
	 * Exit actions for the old state run before the new state is entered. Leaving state 11 applies
	 * the damage, so target and listenerRef must be set by then. Some entry actions call setState
	 * again, and the nested call's state wins.
	 */
	public final void setState(int newState, Object arg) {
		// finish the state being left
		switch (this.state) {
			case 3:
			case 4:
				if (newState != 3 && newState != 4 && newState != 2) {
					hitFlag = false;
				}
				break;
			case 10:
				actionDone = true;
				if (target != null) {
					if (map.hasUnit(target.position.x, target.position.y)) {
						map.clearUnit(target.position.x, target.position.y);
					}
					target.hitSprite = getSprite(21);
				}
				break;
			case 11:
				{
					actionDone = true;
					target.hitSprite = null;
					target.setState(8, this);
					if (map.hasUnit(target.position.x, target.position.y)) {
						map.clearUnit(target.position.x, target.position.y);
					}
					dealDamage(target, false);
					listenerRef.get().onValueChanged(5004, 19, null);
					break;
				}
			default:
				break;
		}
		this.state = newState;
		stateTimer = 0;
		switch (newState) {
			case 0:
				ready = true;
				if (listenerRef != null) {
					boolean paused = game.paused;
				}
				if (map != null) {
					game.focusAt(position.x * GameController.tileSize - map.scroll.x - GameController.tileSize,
							position.y * GameController.tileSize - map.scroll.y - GameController.tileSize,
							100.0F, GameController.tileSize * 3);
				}
				break;
			case 2:
			case 13:
			case 14:
				// this.state already holds newState here, so this checks for entry into state 2.
				if (this.state == 2) {
					stateTimer = 200;
				}
				usingAbility = false;
				target = (Unit) arg;
				lastEnemy = target;
				if (newState == 13) {
					weaponSlot = 0;
					if (getMinRange() != 1) {
						weaponSlot = 1;
					}
				}
				if (target.position.x < position.x) {
					mirrored = false;
				} else if (target.position.x > position.x) {
					mirrored = true;
				}
				if (newState != 14) {
					switch (getStep(weaponSlot)) {
						case 3:
						case 12:
						case 14:
							target.hitSprite = getSprite(22);
							effectSprite = getSprite(13);
							game.soundCounter++;
							// soundCounter cycles the hit sound through three variants.
							if (game.soundCounter % 3 == 0) {
								game.playSound(593, unitId);
								break;
							}
							if (game.soundCounter % 3 == 1) {
								game.playSound(620, unitId);
								break;
							}
							game.playSound(647, unitId);
							break;
						case 16:
						case 17:
						case 19:
							if (hasAbility(9) && target != null && target.hasAbility(10)) {
								currentSprite = getSprite(15);
							} else {
								currentSprite = getSprite(14);
							}
							attackSprite = null;
							setState(11, null);
							game.playSound(815, unitId);
							break;
						case 18:
							currentSprite = getSprite(16);
							attackSprite = null;
							setState(11, null);
							game.playSound(453, unitId);
							break;
						case 20:
						case 22:
							usingAbility = true;
							abilityId = getStep(weaponSlot);
							currentSprite = getSprite(19);
							setState(10, null);
							attackSprite = getSprite(25);
							game.playSound(763, unitId);
							break;
						case 21:
							usingAbility = true;
							abilityId = getStep(weaponSlot);
							currentSprite = getSprite(19);
							setState(10, null);
							attackSprite = getSprite(25);
							game.playSound(763, unitId);
							break;
						case 23:
							usingAbility = true;
							abilityId = getStep(weaponSlot);
							currentSprite = getSprite(20);
							setState(10, null);
							attackSprite = getSprite(26);
							game.playSound(453, unitId);
							break;
						default:
							target.hitSprite = getSprite(21);
							effectSprite = getSprite(12);
							game.soundCounter++;
							if (game.soundCounter % 2 == 0) {
								game.playSound(674, unitId);
								break;
							}
							game.playSound(701, unitId);
							break;
					}
				}
				break;
			case 3:
			case 4:
				hitFlag = true;
				weaponSlot = 0;
				effectSprite = getSprite(13);
				break;
			case 6:
				if (map.camera.x < position.x) {
					mirrored = false;
				} else if (map.camera.x > position.x) {
					mirrored = true;
				}
				// A pending ability goes on to state 10. A plain attack goes to state 5.
				if (usingAbility) {
					usingAbility = false;
					setState(10, null);
					if (currentSprite == getSprite(20)) {
						game.playSound(58, unitId);
						break;
					}
					if (baseClass == 21) {
						if (currentSprite == getSprite(18)) {
							game.playSound(245, unitId);
							break;
						}
						game.playSound(566, unitId);
						break;
					}
					game.playSound(763, unitId);
					break;
				}
				setState(5, null);
				if (baseClass == 25) {
					game.playSound(91, unitId);
					break;
				}
				if (27 == abilityId) {
					game.playSound(356, unitId);
					break;
				}
				if (26 == abilityId) {
					game.playSound(566, unitId);
				}
				break;
			case 7:
				castSprite = getSprite(27);
				break;
			case 8:
				stateTimer = 0;
				target = (Unit) arg;
				break;
			case 9:
				statusSpriteRef = new WeakReference<>(getSprite(2));
				break;
			case 10:
			case 11:
				if (map.hasUnit(position.x, position.y)) {
					map.clearUnit(position.x, position.y);
				}
				break;
			case 12:
				target = (Unit) arg;
				// The target is put into state 9 and this unit returns to idle state 0.
				target.setState(9, this);
				setState(0, null);
				break;
			case 15:
				map.camera.copyFrom((Point) arg);
				if (hasAbility(9)) {
					currentSprite = getSprite(15);
					attackSprite = null;
					break;
				}
				attackSprite = getSprite(25);
				break;
			case 16:
				statusSpriteRef = new WeakReference<>(getSprite(1));
				break;
			case 17:
				stateTimer = 225;
				break;
			case 18:
				statusSpriteRef = new WeakReference<>(getSprite(3));
				break;
			case 19:
				statusSpriteRef = new WeakReference<>(getSprite(4));
				break;
			case 20:
				statusSpriteRef = new WeakReference<>(getSprite(0));
				break;
			case 21:
				statusSpriteRef = new WeakReference<>(getSprite(0));
				break;
			case 22:
				statusSpriteRef = new WeakReference<>(getSprite(6));
				game.playSound(480, unitId);
				break;
			case 23:
				statusSpriteRef = new WeakReference<>(getSprite(11));
				break;
			default:
				break;
		}
		revealArea();
	}

	public final short getUnitId() {
		return (short) unitId;
	}

	/**
	 * Fields are read in a fixed order and must match the data layout. The name is one byte per
	 * character, with its length given by a leading byte. attackRanges and attackBonus must
	 * already hold two entries.
	 */
	public final void load(DataReader reader) {
		int i1 = 0;
		isTemplate = true;
		actionLists = new short[3][];
		byte nameLength = reader.readByte();
		StringBuffer buffer = new StringBuffer(nameLength);
		for (int i2 = 0; i2 < nameLength; i2++) {
			buffer.append((char) reader.readByte());
		}
		name = buffer.toString();
		state = 0;
		baseMoves = reader.readByte();
		movementType = reader.readByte();
		moves = baseMoves;
		currentMovementType = movementType;
		weaponType = reader.readByte();
		attackRanges[0] = reader.readByte();
		attackRanges[1] = reader.readByte();
		attackBonus[0] = reader.readByte();
		attackBonus[1] = reader.readByte();
		attackPower = reader.readByte();
		defensePower = reader.readByte();
		evolvesTo = reader.readByte();
		evolveLevel = reader.readByte();
		hasWeapon = reader.readByte() == 1;
		reader.readByte();
		reader.readByte();
		reader.readByte();
		cost = reader.readShort();
		// Integer scaling of cost onto power. Cost 50 gives 50, cost 275 gives 225*50/450+50 = 75,
		// and cost 500 gives 100.
		power = (cost - 50) * 50 / 450 + 50;
		moves = baseMoves;
		// 255 is the marker for no evolution and is stored as -1.
		if (evolvesTo == 255) {
			evolvesTo = -1;
		}
		// three lists of shorts, each terminated by -1
		short[] values = new short[30];
		// values holds at most 30 shorts, including the -1, so a longer list throws. Each stored
		// list keeps its trailing -1. A list that is only the terminator is stored as null.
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
		modifiers = new byte[6];
		for (; i1 < 6; i1++) {
			modifiers[i1] = reader.readByte();
		}
	}

	/**
	 * actionLists is shared with the template as the same array rather than copied. modifiers is
	 * not taken over. maxMoves and moves restart from baseMoves.
	 */
	public final void copyFrom(Unit other) {
		isTemplate = false;
		name = other.name;
		baseMoves = other.baseMoves;
		moves = other.baseMoves;
		maxMoves = other.baseMoves;
		movementType = other.movementType;
		currentMovementType = other.movementType;
		weaponType = other.weaponType;
		attackRanges[0] = other.attackRanges[0];
		attackRanges[1] = other.attackRanges[1];
		attackBonus[0] = other.attackBonus[0];
		attackBonus[1] = other.attackBonus[1];
		attackPower = other.attackPower;
		defensePower = other.defensePower;
		evolvesTo = other.evolvesTo;
		evolveLevel = other.evolveLevel;
		hasWeapon = other.hasWeapon;
		cost = other.cost;
		power = other.power;
		state = 0;
		actionLists = other.actionLists;
	}
}
