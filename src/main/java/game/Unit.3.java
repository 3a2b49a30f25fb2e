package game;

import com.fenbebex.kingoflands.GameController;
import java.lang.ref.WeakReference;
import java.util.Vector;
import libs.framework.DataReader;
import libs.framework.Sprite;

// A unit on the battle board.
public final class Unit {

  // Variables
  ////////////////////////////////////////////////////////////////////////////

  // Linked units, with the position and the elapsed time of each link
  public Vector<Unit> enemies;
  public Vector<Unit> allies;
  public Vector<Point> childOffsets;
  public Vector<Integer> childScales;
  public boolean linkToggle;
  public int counter;
  public FormationPlanner route;
  public boolean reactive;
  public boolean captured;
  public boolean actionPending;
  public boolean disabled;
  public boolean selected;
  public boolean flagged;
  public boolean alive;
  public boolean movedAfterAct;
  public boolean waiting;
  public byte stepIndex;
  public byte stepCount;
  public boolean attacked;
  public boolean canCharge;
  public int state;
  public int actionDelay;
  public int choiceIndex;
  public byte allegiance;
  public byte kind;
  public boolean enabled;
  public int hops;
  public int moveRange;
  public int attackRange;
  public byte terrain;
  public int direction;

  private int       frameCount;
  private short[][] costTable;
  private byte[]    frameLength, frameOffsetX, frameOffsetY, frameData;
  private boolean   marked;

  public int cooldown;
  public int stunned;
  public int cooldown2;
  public int abilityId;
  public boolean canRetreat;
  public Unit lastEnemy;
  public boolean alerted;
  public int cooldown3;
  public Animation linkAnimation;
  public Animation currentAction;
  private boolean guarding;
  private Vector<Point> zoneA;
  private Vector<Integer> directionWeights;
  private boolean already;
  boolean followTarget;
  public byte type;
  public int index;
  public int ability;
  public int timer;
  public boolean canMove;
  public int selectedIndex;
  public Unit partner;
  public Unit target;
  int[][] blockGrid;
  public final short baseCost, armor, attackRange2, anchor, baseAttack2;
  public Point position2;
  public Point destination;
  public Point nextStep;
  public Point lastPos;
  public Vector abilities;
  public Point position;
  public Vector abilities2;
  public int kills;
  public int attackCount;
  private Vector<Unit> allUnits;
  public int health;
  public int startHealth;
  private GameController game;
  public Board board;
  private WeakReference<GameScreen> gameRef;
  public Sprite sprite;
  public byte team;
  public boolean dead;
  public boolean engaged;
  public boolean hidden;
  public boolean morphed;
  public boolean highlighted;
  public Vector actions;

  // Functions
  ////////////////////////////////////////////////////////////////////////////

  public final void loadFrames(DataReader reader) {
    // Each frame record holds four bytes followed by costCount shorts. Rows are indexed later by
    // ability id or step minus one, and columns by tile value.
    short costCount = reader.readShort();
    frameCount = reader.readShort();
    costTable = new short[frameCount][];
    frameLength = new byte[frameCount];
    frameOffsetX = new byte[frameCount];
    frameOffsetY = new byte[frameCount];
    frameData = new byte[frameCount];
    for (int i = 0; i < frameCount; i++) {
      frameLength[i] = reader.readByte();
      frameOffsetX[i] = reader.readByte();
      frameOffsetY[i] = reader.readByte();
      frameData[i] = reader.readByte();
      // A zero frame length is raised to 1, so no frame has zero length.
      if (frameLength[i] == 0) {
        frameLength[i] = 1;
      }
      costTable[i] = new short[costCount];
      for (int j = 0; j < costCount; j++) {
        costTable[i][j] = reader.readShort();
      }
    }
  }

  /**
   * Shares the arrays by reference, so both units use the same tables.
   */
  public final void copyFrames(Unit from) {
    frameCount = from.frameCount;
    costTable = from.costTable;
    frameLength = from.frameLength;
    frameOffsetX = from.frameOffsetX;
    frameOffsetY = from.frameOffsetY;
    frameData = from.frameData;
  }

  // Waiting, animation, and status handling
  public final void advance(int delta) {
    already = false;
    if (cooldown3 > 0) {
      cooldown3 -= delta;
    }
    if (allies != null) {
      boolean flag = false;
      // Walks backwards because expired links are removed by index from three parallel vectors
      // that must stay aligned.
      for (int i = allies.size() - 1; i >= 0; i--) {
        int elapsed = childScales.elementAt(i).intValue() + delta;
        childScales.setElementAt(new Integer(elapsed), i);
        // A link lasts until its elapsed time reaches 550. New links start at 200 (see below), so
        // each one expires after 350 more units of delta.
        if (elapsed >= 550) {
          Unit ally = allies.elementAt(i);
          ally.currentAction = null;
          ally.onEvent(8, this);
          dealDamage(ally, false);
          allies.removeElementAt(i);
          childOffsets.elementAt(i);
          childOffsets.removeElementAt(i);
          childScales.removeElementAt(i);
          flag = true;
        }
      }
      // The battle event fires only on the frame the last link expired, not on every frame with no
      // links.
      if (!disabled && allies.size() == 0 && flag && flagged) {
        NormalBattle battle = (NormalBattle) gameRef.get();
        battle.playEvent(17);
        battle.setAction(29);
      }
    }
    if (state == 2 || state == 13 || state == 14) {
      if (board.isFogged(board.camera.x, board.camera.y)) {
        board.revealTile(board.camera.x, board.camera.y);
      }
      if (state == 14) {
        // State 14 counts at half speed, so it needs 1100 units of delta to reach 550.
        actionDelay += delta / 2;
      } else {
        actionDelay += delta;
      }
      bindGame();
      board.markVisible(1, position.x - 1, position.y - 1);
      board.markVisible(1, position.x + 1, position.y - 1);
      if (actionDelay >= 550) {
        clearAttackFlag();
        if (state == 13 || state == 14) {
          cycleAttackCount();
        }
        if (state == 14) {
          if (target.kills > 0) {
            if (dead) {
              // A counter-strike deals 25 per kill, plus 25 more unless dead. Example: 2 kills
              // give 50 when dead and 75 otherwise. Kills are then spent.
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
          if (board.checkDefeated(target) && getBattle().currentPlayer == team) {
            target.onEvent(14, this);
            onEvent(0, null);
          } else if (target.health > 0
              && (target.canRetreat || distanceTo(target) == 1 || target.hasAbility2(1) && hasAbility2(1))
              && target.terrain != 4 && target.kind != 14) {
            target.onEvent(13, this);
            onEvent(0, null);
          } else {
            target.onEvent(8, this);
            onEvent(0, null);
            gameRef.get().onValueChanged(5004, 19, null);
          }
          if (kind == 11 && distanceTo(target) == 1) {
            flagged = true;
          }
        } else if (state == 14) {
          if (health <= 0 || target.health <= 0 || !target.canReach(this)
              || distanceTo(target) != 1 && !hasAbility2(1) || terrain == 4) {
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
          if (getBattle().currentPlayer == team && board.checkDefeated(target)) {
            target.onEvent(14, this);
            onEvent(0, null);
          } else {
            onEvent(0, null);
            target.onEvent(8, this);
            gameRef.get().onValueChanged(5004, 19, null);
          }
        }
        // actionPending stays set only when another side's unit, or the current side in state 13
        // or 14, hits a target on terrain 3 or of kind 9 or 26.
        if (state == 2 && getBattle().currentPlayer == team) {
          actionPending = false;
        } else if (target.terrain != 3 && target.kind != 9 && target.kind != 26) {
          actionPending = false;
        }
      }
    } else if (state == 16) {
      // The <= guard stops counting once past the threshold, so later frames do nothing.
      if (actionDelay <= 275) {
        actionDelay += delta;
        if (actionDelay >= 275) {
          board.removeUnit((Object) this);
          onEvent(17, null);
        }
      }
    } else if (state == 17) {
      if (actionDelay <= 550) {
        actionDelay += delta;
        if (actionDelay >= 550) {
          redrawUnitAt(board.camera.x, board.camera.y);
          flagged = true;
          gameRef.get().onValueChanged(5004, 19, null);
          onEvent(0, null);
        }
      }
    } else if (state == 24) {
      actionDelay += delta / 2;
      if (actionDelay >= 350) {
        onEvent(0, null);
      }
    } else if (state == 8 || state == 15 || state == 9 || state == 10 || state == 11) {
      // State 8 runs at half speed and jumps to 550 once it reaches 350, so it ends after 700
      // units of delta.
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
        if (state == 10) {
          initUnitType(abilityId);
          if (target != null) {
            board.camera.copyFrom(target.position);
          }
          onEvent(5, null);
        } else {
          if (state == 15) {
            // The cost is stored as a percentage and turned into 8.8 fixed point, then scaled by
            // health times attack score. Example: cost 150, health 128, score 256 gives 384 * 128
            // >> 8 = 192.
            int damage = (costTable[getStep(attackCount) - 1][board.tileExtra(board.camera)] << 8) / 100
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
      // One step is taken per 400 units of delta; the check is strict, so exactly 400 waits one
      // more frame.
      if (actionDelay > 400) {
        stepIndex++;
        if (board.isFogged(board.camera.x, board.camera.y)) {
          board.revealTile(board.camera.x, board.camera.y);
        }
        bindGame();
        position.copyFrom(nextStep);
        for (int i = 0; i < allUnits.size(); i++) {
          Unit other = allUnits.elementAt(i);
          // Stepping next to an engaged enemy ends the move on the current cell. It counts as
          // blocked only when that cell was not already the destination, and both units lose their
          // engagement.
          if (other.allegiance != allegiance && Board.distance(position, other.position) == 1 && other.engaged) {
            if (!destination.sameAs(position)) {
              blocked = true;
            }
            destination.copyFrom(position);
            bindGame();
            if (other.engaged && other.canStrikeAt(position)) {
              countered = true;
              counterUnit = other;
            }
            other.setEngaged(false);
            setEngaged(false);
          }
        }
        if (kind == 14 && !blocked) {
          if (enemies == null) {
            enemies = new Vector<>(5, 2);
            childOffsets = new Vector<>(5, 2);
            childScales = new Vector<>(5, 2);
          }
          if (allies == null) {
            allies = new Vector<>(5, 2);
          }
          // Links to a new enemy only on every other step
          if (linkToggle) {
            linkToggle = false;
          } else {
            linkToggle = true;
            Unit best = null;
            attackCount = 0;
            int maxRadius = attackReach() + 1;
            int bestIndex = allUnits.size();
            int radius = 1;
            // Searches rings of growing radius for the enemy that comes first in the unit list
            for (int found = 0; found == 0 && radius < maxRadius; found = best != null ? 1 : found, radius++) {
              int dx = 0;
              while (dx <= radius) {
                int dy = radius - dx;
                int cellX = position.x + dx;
                int cellY = position.y + dy;
                int candidateIndex;
                Unit candidate;
                // Both offsets are non-negative here, so only the upper map bounds need checking.
                if (cellX < board.mapSize.x && cellY < board.mapSize.y
                    && board.unitGrid[board.mapSize.x * cellY + cellX] != null) {
                  candidate = (Unit) board.unitGrid[cellX + cellY * board.mapSize.x];
                  // Short-circuiting means candidateIndex is only looked up when the earlier
                  // checks pass. Own side, engaged or already-linked units fall back to the best
                  // so far.
                  if (found != 0 || candidate.allegiance == allegiance || candidate.engaged
                      || enemies.contains(candidate)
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
                  if (found == 0 && neighbour.allegiance != allegiance && !neighbour.engaged
                      && !enemies.contains(neighbour)) {
                    int neighbourIndex = allUnits.indexOf(neighbour);
                    // Uses <=, so on an equal index the cell checked later wins.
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
                  if (found == 0 && neighbour.allegiance != allegiance && !neighbour.engaged
                      && !enemies.contains(neighbour)) {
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
                  if (found == 0 && neighbour.allegiance != allegiance && !neighbour.engaged
                      && !enemies.contains(neighbour)) {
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
              linkAnimation = createAnimation(14);
              allies.addElement(best);
              // enemies is only appended to in this code, so the contains checks keep a unit from
              // being linked twice.
              enemies.addElement(best);
              Point origin = new Point(position);
              childOffsets.addElement(origin);
              // Starting at 200 instead of 0 shortens the link's life to 350 units of delta.
              childScales.addElement(new Integer(200));
            }
          }
        }
        bindGame();
        if (!destination.sameAs(position) && stepIndex < stepCount) {
          actionDelay = 0;
          faceStep(stepIndex);
          if (state == 3) {
            // Charging into an enemy first simulates the exchange on saved health values. Whoever
            // can reach strikes first, and the other answers only if still alive.
            Unit defender = board.unitOn(nextStep);
            if (defender != null && defender.allegiance != allegiance && !defender.dead) {
              int ownHealth = health;
              int defenderHealth = defender.health;
              if (canReach(defender)) {
                dealDamage(defender, true);
                if (defender.health > 0) {
                  defender.dealDamage(this, true);
                }
              } else {
                defender.attackCount = 0;
                defender.dealDamage(this, true);
                if (health > 0) {
                  dealDamage(defender, true);
                }
              }
              // If the defender would survive, both healths are restored and the charge turns into
              // an engagement instead of a move.
              if (defender.health > 0) {
                health = ownHealth;
                defender.health = defenderHealth;
                redrawUnitAt(position.x, position.y);
                engage(defender);
                return;
              }
              // When the charger struck first, its health is restored. When the defender struck
              // first, the damage the charger took stays.
              if (canReach(defender)) {
                health = ownHealth;
              }
              // The defender is restored and then takes the real, non-simulated hit.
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
          if (engaged) {
            if (!hasStatus(16)) {
              setEngaged(false);
            }
          } else {
            lastPos.copyFrom(destination);
          }
          if (followTarget) {
            attackCount = 0;
            if (attackReach() > 1) {
              setPose(7, 1);
            } else {
              setPose(7, 0);
            }
            engage(target);
            followTarget = true;
            update();
          }
          position.copyFrom(destination);
          nextStep.copyFrom(destination);
          flagged = true;
          if (alive) {
            movedAfterAct = true;
          }
          board.refresh();
          board.moveUnit(this, destination.x, destination.y);
          for (int i = 0; i < allUnits.size(); i++) {
            Unit other = allUnits.elementAt(i);
            if (other.allegiance != allegiance && other.engaged) {
              if (Board.distance(position, other.position) == 1) {
                bindGame();
                if (other.engaged) {
                  countered = true;
                  counterUnit = other;
                }
                other.setEngaged(false);
                setEngaged(false);
              } else if (other.reactive) {
                // Let the other unit pick whichever of its two attacks reaches farther
                int savedCount = other.attackCount;
                other.attackCount = 0;
                int firstReach = other.attackReach();
                other.attackCount = 1;
                int secondReach = other.attackReach();
                other.attackCount = savedCount;
                other.attackCount = (byte) (firstReach >= secondReach ? 0 : 1);
                if (other.canStrike(this)) {
                  other.alerted = true;
                }
              }
            }
          }
          if (hasStatus(16) || hasStatus(17)) {
            setEngaged(true);
          }
          // The route is dropped once it is empty or its last waypoint is within one cell of the
          // reached destination.
          if (route != null && route.waypoints != null) {
            if (route.waypoints.size() == 0) {
              route.waypoints = null;
            } else if (Board.distance((Point) route.waypoints.lastElement(), destination) <= 1) {
              route.waypoints.removeAllElements();
              route.waypoints = null;
            }
          }
          if (countered) {
            counterUnit.onEvent(13, this);
            alive = true;
          }
          if (state == 3) {
            // An uninterrupted charge whose target moved away keeps pursuing it, and returns
            // before the move is reported finished.
            if (!countered && !blocked && target != null && !target.position.sameAs(destination) && !target.dead) {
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
          // A clean arrival reports the finished move. Being countered or blocked instead
          // refreshes the unit and reports the other value.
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
      bindGame();
    } else if (state == 7) {
      // State 7 loops its timer from 0 to 549 and never leaves on its own.
      actionDelay = (actionDelay + delta) % 550;
    } else if (state == 5) {
      if (board.isFogged(board.camera.x, board.camera.y)) {
        board.revealTile(board.camera.x, board.camera.y);
      }
      actionDelay += delta;
      if (actionDelay > 550) {
        boolean finished;
        if (abilityId != 26) {
          for (int i = 0; i < zoneA.size(); i++) {
            Point offset = zoneA.elementAt(i);
            Point cell = new Point(board.camera);
            Point.add(cell, offset, cell);
            if (board.inBounds(cell)) {
              Unit hit = board.unitOn(cell);
              if (hit != null && hit.stunned <= 0) {
                applyAbility(hit, abilityId, false, directionWeights.elementAt(i).intValue());
                hit.onEvent(8, this);
                // Ability 27 slows a unit once: the cooldown2 guard keeps repeat hits from
                // compounding. Example: a range of 8 becomes 6.
                if (abilityId == 27 && hit.cooldown2 <= 0) {
                  hit.cooldown2 = 1;
                  hit.moveRange = hit.moveRange * 3 / 4;
                  hit.attackRange = hit.attackRange * 3 / 4;
                  hit.clearAttackFlag();
                }
              }
              // Per-cell cost is the ability's row (abilityId - 1) of costTable at the cell's tile
              // value, in 8.8 fixed point.
              int cost = (costTable[abilityId - 1][board.tileExtra(cell)] << 8) / 100;
              // The direction weight is a percentage that scales the cost. Example: weight 50 and
              // cost 200 give 128 * 512 >> 8 = 256 before the health and attack-score factor.
              int damage = ((directionWeights.elementAt(i).intValue() << 8) / 100 * cost >> 8)
                  * (health * computeAttackScore() >> 8) >> 8;
              board.damageTile(cell, damage);
            }
          }
          finished = true;
        } else {
          // Ability 26 hits the neighbouring cell in the current direction, up to five times
          Point cell = new Point();
          // The ability value selects a neighbouring cell; any other value hits the camera cell
          // itself.
          switch (ability) {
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
              applyAbility(hit, abilityId, false, 100);
              hit.onEvent(8, this);
            }
            // Ability 26 uses a fixed weight of 256, so "* 256 >> 8" leaves the cost unchanged.
            int damage = ((costTable[abilityId - 1][board.tileExtra(cell)] << 8) / 100 * 256 >> 8)
                * (health * computeAttackScore() >> 8) >> 8;
            board.damageTile(cell, damage);
          }
          // Five hops end the ability. Each earlier hop restarts the timer and queues a facing in
          // abilities.
          hops++;
          if (hops == 5) {
            finished = true;
          } else {
            actionDelay = 0;
            int facing;
            switch (ability) {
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
            abilities.addElement(new Integer(facing));
            randomizeKind();
            finished = false;
          }
        }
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
        switch (state) {
          case 18: {
            int before = percentOf(target.health);
            // Heals 51 of 256, about 20 percent, capped at 256.
            target.health += 51;
            if (target.health > 256) {
              target.health = 256;
            }
            int gained = percentOf(target.health) - before;
            // Only a capped heal near full gains just 1 or 2 percentage points. Example: 252 to
            // 256 goes from 98 to 100 percent, a gain of 2.
            if (gained == 1) {
              target.onEvent(24, null);
              target.direction = 1;
              board.revealTile(target.position.x, target.position.y);
              break;
            }
            if (gained == 2) {
              target.onEvent(24, null);
              target.direction = 0;
              board.revealTile(target.position.x, target.position.y);
            }
            break;
          }
          case 20: {
            int savedHealth = health;
            byte oldKind = kind;
            // Morphing takes the chosen commander's data but keeps current health. The old kind
            // goes into cooldown, and state is set back to 20 after the copy.
            copyFrom(game.commanders.elementAt(choiceIndex));
            kind = (byte) choiceIndex;
            health = savedHealth;
            cooldown = oldKind;
            morphed = true;
            state = 20;
            gameRef.get().onValueChanged(5004, 19, null);
            if (!enabled) {
              endPhase();
              boolean wasFlagged = flagged;
              reset();
              flagged = wasFlagged;
              if (cooldown2 != 0) {
                moveRange = moveRange * 3 / 4;
                attackRange = attackRange * 3 / 4;
              }
            }
            onEvent(0, null);
            // Returns early so the common tail below does not run a second time after the morph's
            // own onEvent.
            return;
          }
          case 21:
            target.update();
            target.stunned = 1;
            break;
          case 22: {
            Point marker = new Point(position);
            board.primaryMarkers[team].addElement(marker);
            updateMarkers();
            break;
          }
          case 23: {
            Point marker = new Point(position);
            board.secondaryMarkers[team].addElement(marker);
            updateMarkers();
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
  private void cycleAttackCount() {
    // If neither attack has reach 1, attackCount is left at 1.
    for (int i = 0; i < 2; i++, i = (byte) i) {
      attackCount = i;
      if (attackReach() == 1) {
        break;
      }
    }
  }

  // Converts a 0..256 value to a percentage; a positive value never becomes 0
  private static int percentOf(int val) {
    // Maps 0..256 onto 0..100. Example: 128 gives 50 and 256 gives 100. A value of 1 would give 0,
    // so it is raised to 1.
    int percent = val * 100 >> 8;
    return val > 0 && percent == 0 ? 1 : percent;
  }

  public final void reset() {
    // Binds the game reference on first reset once a board is set.
    if (board != null && gameRef == null) {
      bindGame();
    }
    // The health at reset becomes the baseline for this turn.
    startHealth = health;
    onEvent(0, null);
    target = null;
    highlighted = false;
    selected = false;
    flagged = false;
    alive = false;
    movedAfterAct = false;
    attacked = false;
    enabled = false;
    canCharge = false;
    setStance(0);
    lastEnemy = null;
    waiting = false;
    selectedIndex = -1;
    clearPath();
    if (actions != null) {
      actions.removeAllElements();
    }
    marked = false;
    // A stunned unit is refreshed before its attack flag is cleared.
    if (stunned > 0) {
      update();
    }
    alerted = false;
    clearAttackFlag();
  }
}
