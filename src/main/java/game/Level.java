/*
 * Holds one level's data, read from a level file, and runs its scripted steps and the AI's choice
 * of which unit acts next. The board constructor reads a fixed sequence of sections: the header,
 * sides, players, unit stats, then events and sequences for side 0 and then side 1, and finally
 * regions, paths, spawn points and exit points. runCommand, getSequence, getSequenceAt and
 * takeWaitingEvent return script steps from the sequences of currentSide. selectTarget moves phase
 * from 0 towards 3, resetUnitState sets it back to 0, and isDone reports phase 3. saveState and
 * loadState write and read the same fields in the same order, and loadState then rebuilds each
 * player's recoloured image through loadMapImage.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.framework.DataReader;
import libs.framework.DataWriter;
import libs.framework.IntList;
import libs.framework.Sprite;

public final class Level
{
	public static final short argCounts[];
	public int battlePoints;
	public int turnsPerPlayer;
	public short regionCount;
	/**
	 * Parallel to regions and regionFlags: entry idx of each describes the same region, for idx
	 * below regionCount.
	 */
	public byte regionIds[];
	public byte regionFlags[];
	public short pathCount;
	/**
	 * pathIds, pathPoints and pathStates are parallel arrays of length pathCount, and every
	 * pathStates entry starts at -1 when read.
	 */
	public short pathIds[];
	public Vector<Point> pathPoints[];
	public short pathStates[];
	public short pointCount;
	public short exitCount;
	/**
	 * Indexed by side, 0 or 1. sequences[side][i] is one script step, laid out as runCommand
	 * expects, and sequenceCounts[side] is how many steps were read for that side.
	 */
	private short sequenceCounts[];
	private short sequences[][][];
	/**
	 * lookupTable[side][id] maps an entry id from 0 to 9 to an index into sequences[side]. The
	 * board constructor fills every slot with -1 so that getSequence returns null for ids the file
	 * never set.
	 */
	private short lookupTable[][];
	/**
	 * Per side, holds {code, owner, sequence index} entries from event type 0. takeWaitingEvent
	 * removes each entry when it consumes it, so each one fires once.
	 */
	private Vector pendingEvents[];
	/**
	 * Used only by loadMapImage, which zeroes it and counts how many players of each side it has
	 * coloured so far.
	 */
	int coloredCounts[];
	/**
	 * Ten script counters. Opcode 9 increments them, readEvents zeroes them, and saveState and
	 * loadState persist them.
	 */
	public short counters[];
	public Vector spawnPoints;
	public Vector exitPoints;
	public Vector<Point> regions;
	public Vector reserved;
	public int currentId;
	public FormationPlanner units[][];
	public int unitCounts[];
	public Vector waitList;
	public Vector candidates;
	public Vector blocked;
	public int leadingSide;
	public boolean enabled;
	public int scores[];
	public short priority;
	/**
	 * Stage of selectTarget: 0 picks by kind, 1 asks the planners, 2 takes any remaining unit, 3
	 * means none is left.
	 */
	public int phase;
	public short timer;
	public int timers[];
	public int baseX;
	/**
	 * Selects which side's sequences and events the script methods use. It must be 0 or 1, because
	 * those arrays have two slots.
	 */
	public int currentSide;
	public int selectX;
	public int selectY;
	public Vector queueA;
	public Vector queueB;
	public Unit target;
	public int turn;
	public int round;
	public short type;
	public IntList rewards;
	public short rewardCount;
	public boolean randomRewards;
	public int sideCount;
	public String sideNames[];
	public int colors[];
	public int sidePlayers[];
	public int deployPoints[];
	public int extras[];
	public short objectiveIds[];
	public int playerCount;
	public int sideOf[];
	public String names[];
	public int symbolColors[];
	public int backgroundColors[];
	public int symbolTypes[];
	public int backgroundTypes[];
	public int ranks[];
	private short unitStats[][];
	public int cooldowns[];
	private String labels[];
	public Vector triggerEvents[];
	public Vector<short[]> attackEvents[];
	public Vector<short[]> effectEvents[];
	public int stats[];
	public Vector<short[]> moveEvents[];
	int scrollX;
	int scrollY;
	int viewWidth;
	int viewHeight;
	private TileMap board;
	private short entryCount;
	public int tick;
	public int step;
	public GameController game;

	/**
	 * Allocates empty containers only and reads nothing. lookupTable is left all 0 rather than -1.
	 */
	public Level()
	{
		sequenceCounts = new short[2];
		sequences = new short[2][][];
		lookupTable = new short[2][10];
		pendingEvents = new Vector[2];
		coloredCounts = new int[4];
		counters = new short[10];
		spawnPoints = new Vector();
		exitPoints = new Vector();
		reserved = new Vector();
		units = new FormationPlanner[6][];
		unitCounts = new int[6];
		waitList = new Vector();
		candidates = new Vector();
		blocked = new Vector();
		timers = new int[20];
		queueA = new Vector();
		queueB = new Vector();
		sideNames = new String[4];
		colors = new int[4];
		sidePlayers = new int[4];
		deployPoints = new int[4];
		extras = new int[4];
		objectiveIds = new short[4];
		sideOf = new int[6];
		names = new String[6];
		symbolColors = new int[6];
		backgroundColors = new int[6];
		symbolTypes = new int[6];
		backgroundTypes = new int[6];
		ranks = new int[6];
		cooldowns = new int[6];
		stats = new int[4];
		moveEvents = new Vector[2];
		attackEvents = new Vector[2];
		triggerEvents = new Vector[2];
		effectEvents = new Vector[2];
	}

	/**
	 * Reads only the level header and the side records. Its layout matches the start of the board
	 * constructor's read, and players, events and regions are left unread.
	 */
	public Level(GameController game, int levelIndex)
	{
		sequenceCounts = new short[2];
		sequences = new short[2][][];
		lookupTable = new short[2][10];
		pendingEvents = new Vector[2];
		coloredCounts = new int[4];
		counters = new short[10];
		spawnPoints = new Vector();
		exitPoints = new Vector();
		reserved = new Vector();
		units = new FormationPlanner[6][];
		unitCounts = new int[6];
		waitList = new Vector();
		candidates = new Vector();
		blocked = new Vector();
		timers = new int[20];
		queueA = new Vector();
		queueB = new Vector();
		sideNames = new String[4];
		colors = new int[4];
		sidePlayers = new int[4];
		deployPoints = new int[4];
		extras = new int[4];
		objectiveIds = new short[4];
		sideOf = new int[6];
		names = new String[6];
		symbolColors = new int[6];
		backgroundColors = new int[6];
		symbolTypes = new int[6];
		backgroundTypes = new int[6];
		ranks = new int[6];
		cooldowns = new int[6];
		stats = new int[4];
		moveEvents = new Vector[2];
		attackEvents = new Vector[2];
		triggerEvents = new Vector[2];
		effectEvents = new Vector[2];
		DataReader reader = game.fileStore.openReader(levelIndex);
		type = reader.readShort();
		turnsPerPlayer = reader.readShort();
		battlePoints = reader.readShort();
		short count = reader.readShort();
		rewards = new IntList();
		for(int idx = 0; idx < count; idx++)
		{
			short entry = reader.readShort();
			rewards.add(entry);
		}

		rewardCount = reader.readShort();
		// Any nonzero stored flag turns on random rewards.
		if(reader.readShort() == 0)
			randomRewards = false;
		else
			randomRewards = true;
		// sideCount must be at most 4, the size of the side arrays. Each name is a length byte
		// followed by that many bytes, each cast to one char.
		sideCount = reader.readByte();
		for(int idx = 0; idx < sideCount; idx++)
		{
			byte len = reader.readByte();
			sideNames[idx] = new String();
			for(int charIdx = 0; charIdx < len; charIdx++)
				sideNames[idx] = (new StringBuilder(String.valueOf(sideNames[idx]))).append((char)reader.readByte()).toString();

			sidePlayers[idx] = reader.readByte();
			deployPoints[idx] = reader.readShort();
			colors[idx] = reader.readInt();
			extras[idx] = reader.readInt();
			objectiveIds[idx] = reader.readShort();
		}

	}

	/**
	 * Builds the full level when levelIndex is above 0. For 0 or below it leaves an empty level
	 * with null regions, null lists and no sequences.
	 */
	public Level(GameController game, int levelIndex, TileMap board)
	{
		sequenceCounts = new short[2];
		sequences = new short[2][][];
		lookupTable = new short[2][10];
		pendingEvents = new Vector[2];
		coloredCounts = new int[4];
		counters = new short[10];
		spawnPoints = new Vector();
		exitPoints = new Vector();
		reserved = new Vector();
		units = new FormationPlanner[6][];
		unitCounts = new int[6];
		waitList = new Vector();
		candidates = new Vector();
		blocked = new Vector();
		timers = new int[20];
		queueA = new Vector();
		queueB = new Vector();
		sideNames = new String[4];
		colors = new int[4];
		sidePlayers = new int[4];
		deployPoints = new int[4];
		extras = new int[4];
		objectiveIds = new short[4];
		sideOf = new int[6];
		names = new String[6];
		symbolColors = new int[6];
		backgroundColors = new int[6];
		symbolTypes = new int[6];
		backgroundTypes = new int[6];
		ranks = new int[6];
		cooldowns = new int[6];
		stats = new int[4];
		moveEvents = new Vector[2];
		attackEvents = new Vector[2];
		triggerEvents = new Vector[2];
		effectEvents = new Vector[2];
		// Stays at 2 unless readPlayers replaces it from the file.
		playerCount = 2;
		type = 0;
		unitStats = null;
		labels = null;
		sequences[0] = sequences[1] = null;
		sequenceCounts[0] = sequenceCounts[1] = 0;
		regions = null;
		currentId = 0;
		reserved = null;
		this.board = board;
		// These lists are null until a level file has been read, and they are recreated after
		// reading.
		waitList = candidates = blocked = null;
		leadingSide = -1;
		enabled = true;
		scores = null;
		priority = 0;
		phase = 0;
		timer = 0;
		baseX = 0;
		currentSide = 0;
		selectX = 0;
		selectY = 0;
		turn = 0;
		round = 0;
		for(int side = 0; side < 6; side++)
		{
			units[side] = null;
			unitCounts[side] = 0;
		}

		this.game = game;
		// For both sides, every lookup slot is marked unset and each event list gets an empty
		// Vector before readEvents appends to it.
		for(int side = 0; side < 2; side++)
		{
			for(int slot = 0; slot < 10; slot++)
				lookupTable[side][slot] = -1;

			moveEvents[side] = new Vector();
			attackEvents[side] = new Vector();
			pendingEvents[side] = new Vector();
			triggerEvents[side] = new Vector();
			effectEvents[side] = new Vector();
		}

		if(levelIndex > 0)
		{
			DataReader reader = this.game.fileStore.openReader(levelIndex);
			type = reader.readShort();
			turnsPerPlayer = reader.readShort();
			battlePoints = reader.readShort();
			short count = reader.readShort();
			rewards = new IntList();
			for(int idx = 0; idx < count; idx++)
			{
				short entry = reader.readShort();
				rewards.add(entry);
			}

			rewardCount = reader.readShort();
			if(reader.readShort() == 0)
				randomRewards = false;
			else
				randomRewards = true;
			// The order of these calls must match the file layout. readSides must run before
			// readPlayers, because readPlayers indexes colors by sideOf. Each call to readEvents
			// also zeroes counters again.
			readSides(reader);
			readPlayers(reader);
			readUnitStats(reader);
			readEvents(reader, 0);
			readSequences(reader, 0);
			readEvents(reader, 1);
			readSequences(reader, 1);
			readRegions(reader);
			waitList = new Vector();
			candidates = new Vector();
			blocked = new Vector();
		}
	}

	/**
	 * Linear search over the region points, where the first equal point wins. It returns -1 when
	 * no point matches or when regionCount is 0.
	 */
	public final byte getRegionFlag(Point point)
	{
		for(int idx = 0; idx < regionCount; idx++)
			if(((Point)regions.elementAt(idx)).equalsPoint(point))
				return regionFlags[idx];

		return -1;
	}

	/**
	 * Same search as getRegionFlag, but it returns the region's id byte, widened to int.
	 */
	public final int findId(Point point)
	{
		for(int idx = 0; idx < regionCount; idx++)
			if(((Point)regions.elementAt(idx)).equalsPoint(point))
				return regionIds[idx];

		return -1;
	}

	/**
	 * Runs one script step. command[0] is the opcode and argCounts[opcode] arguments follow it.
	 * The last argument is always the index of the next step in the current side's sequences. For
	 * example, opcode 3 has argCounts 4, so slots 1 to 4 are used and command[4] chains on. A
	 * next index of -1 ends the script with null.
	 */
	public final short[] runCommand(short[] command)
	{
		boolean on = true;
		short nextIndex = -1;
		GameScreen screen = game.gameScreen;
		switch(command[0])
		{
		case 0: // '\0'
			nextIndex = command[5];
			// command[3] picks a row of unitStats, whose two read values are passed along, and a
			// label. It must be below entryCount. command[4] equal to 1 passes true, and any other
			// value passes false.
			Unit unit = screen.addUnit(command[1], command[2], command[3], unitStats[command[3]][0], unitStats[command[3]][1], command[4] != 1 ? false : on);
			// A non-empty label from the level file replaces the unit's name.
			if(unit != null && labels[command[3]].length() > 0)
			{
				unit.name = null;
				unit.name = labels[command[3]];
			}
			break;

		case 1: // '\001'
			nextIndex = command[2];
			screen.focusUnit(command[1]);
			break;

		case 2: // '\002'
			nextIndex = command[3];
			screen.focusCell(command[1], command[2]);
			break;

		case 3: // '\003'
			nextIndex = command[4];
			screen.beginAttack(command[3], command[1], command[2]);
			break;

		case 4: // '\004'
			nextIndex = command[2];
			screen.setUnitReady(command[1], false);
			break;

		case 5: // '\005'
			nextIndex = command[3];
			screen.startCombat(command[1], command[2]);
			break;

		case 6: // '\006'
			nextIndex = command[2];
			screen.setUnitReady(command[1], true);
			break;

		case 7: // '\007'
			nextIndex = command[3];
			board.markVisible(TileMap.FLAG_REACHABLE, command[1], command[2]);
			break;

		case 8: // '\b'
			nextIndex = command[2];
			screen.removeUnit(screen.findUnitById(command[1]));
			break;

		case 9: // '\t'
			nextIndex = command[2];
			// Counts one more hit on counter command[1]. Any trigger event of this side that
			// matches the counter id and the new count redirects the next step, and the last match
			// wins. Example: counters[2] is 1 and the command is {9,2,5}. The counter becomes 2,
			// and a trigger {2,2,7} makes the next step 7 instead of 5.
			counters[command[1]]++;
			short currentEvent[];
			for(int idx = 0; idx < triggerEvents[currentSide].size(); idx++)
			{
				currentEvent = (short[])triggerEvents[currentSide].elementAt(idx);
				if(currentEvent[0] == command[1] && currentEvent[1] == counters[command[1]])
					nextIndex = currentEvent[2];
			}

			break;

		case 10: // '\n'
			nextIndex = command[2];
			// Only the value 1 enables; every other value disables.
			enabled = command[1] != 1 ? false : on;
			break;

		case 11: // '\013'
			nextIndex = command[3];
			Unit routeUnit = screen.findUnitById(command[1]);
			// command[2] equal to 1 puts the route into mode 2 with its timer restarted, and
			// anything else sets mode 0. A unit that is missing or has no route is left untouched.
			if(command[2] != 1)
				on = false;
			if(routeUnit != null && routeUnit.route != null)
				if(on)
				{
					routeUnit.route.mode = 2;
					routeUnit.route.modeTimer = 0;
				} else
				{
					routeUnit.route.mode = 0;
				}
			break;
		}
		// An opcode outside 0 to 11 leaves nextIndex at -1, so the script ends.
		if(nextIndex != -1)
			return sequences[currentSide][nextIndex];
		else
			return null;
	}

	/**
	 * index is an entry id from 0 to 9, mapped through lookupTable. It returns null when the file
	 * gave that id no sequence.
	 */
	public final short[] getSequence(int index)
	{
		if(lookupTable[currentSide][index] != -1)
			return sequences[currentSide][lookupTable[currentSide][index]];
		else
			return null;
	}

	public final short[] takeWaitingEvent(int kind, int unitId)
	{
		for(int idx = 0; idx < pendingEvents[currentSide].size();)
		{
			short[] event = (short[])pendingEvents[currentSide].elementAt(idx);
			short eventCode = event[0];
			short eventOwner = event[1];
			short eventIndex = event[2];
			// An entry matches when its code equals kind and either its owner equals unitId, or
			// its owner is -1 and unitId is currentId. Example: with currentId 0, entry {3,-1,4}
			// matches takeWaitingEvent(3,0) and returns sequences[side][4], but it does not match
			// takeWaitingEvent(3,5).
			if(kind != eventCode || unitId != eventOwner && (eventOwner != -1 || unitId != currentId))
			{
				idx++;
				continue;
			}
			// The entry is removed before its step is returned, so it cannot fire again.
			pendingEvents[currentSide].removeElementAt(idx);
			return sequences[currentSide][eventIndex];
		}

		return null;
	}

	// Phase 0 picks units by kind and target, phase 1 asks the formation planners, phase 2 takes any unit left.
	public final Unit selectTarget(int side, Vector pool)
	{
		Unit chosen = null;
		Unit unit = null;
		if(phase == 0)
		{
			// This loop runs only while there is no live target. It tries five passes in priority
			// order and returns the first unit of the side that is not enabled in the earliest
			// pass that finds one. If every pass fails, phase becomes 1 and the loop ends.
			while(phase == 0 && (target == null || target.dead))
			{
				for(int counter = 0; counter < pool.size(); counter++)
				{
					unit = (Unit)pool.elementAt(counter);
					if(unit.colorIndex == side && !unit.enabled && (unit.kind == 23 || unit.kind == 25 || unit.kind == 24) && unit.pickTarget() != null)
					{
						chosen = unit;
						break;
					}
				}

				if(chosen != null)
					return chosen;
				for(int counter = 0; counter < pool.size(); counter++)
				{
					unit = (Unit)pool.elementAt(counter);
					if(unit.colorIndex == side && !unit.enabled && (unit.kind == 10 || unit.kind == 12 || unit.kind == 13) && unit.pickTarget() != null)
					{
						chosen = unit;
						break;
					}
				}

				if(chosen != null)
					return chosen;
				for(int counter = 0; counter < pool.size(); counter++)
				{
					unit = (Unit)pool.elementAt(counter);
					if(unit.colorIndex == side && !unit.enabled && (unit.kind == 21 || unit.kind == 14 || unit.kind == 11))
					{
						Unit enemy = unit.findBestTarget();
						// For these three kinds the best target must also be within a Manhattan
						// distance of 8 cells.
						if(enemy != null && TileMap.manhattan(unit.position, enemy.position) <= 8)
						{
							chosen = unit;
							break;
						}
					}
				}

				if(chosen != null)
					return chosen;
				for(int counter = 0; counter < pool.size(); counter++)
				{
					unit = (Unit)pool.elementAt(counter);
					if(unit.colorIndex == side && !unit.enabled && unit.kind != 22 && unit.kind != 9 && unit.pickTarget() != null)
					{
						chosen = unit;
						break;
					}
				}

				if(chosen != null)
					return chosen;
				for(int counter = 0; counter < pool.size(); counter++)
				{
					unit = (Unit)pool.elementAt(counter);
					if(unit.colorIndex == side && !unit.enabled && unit.kind == 9 && unit.pickTarget() != null)
					{
						chosen = unit;
						break;
					}
				}

				if(chosen != null)
					return chosen;
				phase = 1;
			}

			// Rebuilds blocked from units of this side that can reach a candidate's position, lack
			// ability 15, and whose picked target is itself a candidate.
			blocked.removeAllElements();
			for(int index = 0; index < pool.size(); index++)
			{
				unit = (Unit)pool.elementAt(index);
				if(unit.colorIndex == side && !unit.enabled && !blocked.contains(unit))
				{
					int idx = 0;
					while(idx < candidates.size()) 
					{
						Unit other = (Unit)candidates.elementAt(idx);
						if(unit.hasUnitAbility(15) || !unit.canReachAttack(other.position))
							idx++;
						else
						{
							Unit currentTarget = unit.pickTarget();
							if(currentTarget != null && candidates.contains(currentTarget))
							{
								boolean inserted = false;
								int pos = 0;
								// Keeps blocked ordered by sortedKeys.get(0), highest first, with
								// equal keys kept in arrival order. Example: with keys [5,3] in
								// blocked, a unit with key 4 goes in at position 1, giving
								// [5,4,3].
								for(pos = 0; pos < blocked.size(); pos++)
								{
									int otherPriority = ((Unit)blocked.elementAt(pos)).sortedKeys.get(0);
									int myPriority = unit.sortedKeys.get(0);
									if(myPriority <= otherPriority)
										continue;
									blocked.insertElementAt(unit, pos);
									inserted = true;
									break;
								}

								if(!inserted)
									blocked.addElement(unit);
								break;
							}
							idx++;
						}
					}

				}
			}

			// Without a live target, candidates and blocked units, all three are cleared so that
			// the next call starts fresh.
			boolean hasUsableTarget = target != null && candidates.size() > 0 && blocked.size() > 0;
			if(!hasUsableTarget)
			{
				candidates.removeAllElements();
				target = null;
				blocked.removeAllElements();
			}
			if(hasUsableTarget)
			{
				// Enabled units are dropped. A unit whose first pending unit is a candidate is
				// chosen. Others with pending units are dropped, and units with no pending units
				// stay but are not chosen. index-- keeps the loop on the element that moved into
				// the removed slot.
				for(int index = 0; index < blocked.size(); index++)
				{
					unit = (Unit)blocked.elementAt(index);
					if(unit.enabled)
					{
						blocked.removeElement(unit);
						index--;
					} else
					if(unit.pendingUnits.size() > 0)
					{
						Unit first = (Unit)unit.pendingUnits.elementAt(0);
						if(candidates.contains(first))
						{
							chosen = unit;
							break;
						}
						blocked.removeElement(unit);
						index--;
					}
				}

			}
			if(chosen == null)
				target = null;
		} else
		{
			chosen = null;
		}
		if(phase == 1)
		{
			FormationPlanner unitPlanner = null;
			// Only planners closer than 300 count. The nearest planner that still has unfinished
			// units wins, and on equal distance the earlier one is kept.
			int closestDist = 300;
			for(int index = 0; index < unitCounts[side]; index++)
			{
				FormationPlanner planner = units[side][index];
				if(planner != null && !planner.allUnitsDone() && planner.distanceToGoal < closestDist)
				{
					closestDist = planner.distanceToGoal;
					unitPlanner = planner;
				}
			}
			if(unitPlanner != null)
			{
				unit = unitPlanner.findFirstQueued();
				if(unit != null)
					chosen = unit;
			}
			if(chosen == null)
				phase = 2;
		}
		if(phase == 2)
		{
			for(int index = 0; index < pool.size(); index++)
			{
				unit = (Unit)pool.elementAt(index);
				if(!unit.enabled && unit.colorIndex == side)
				{
					chosen = unit;
					return chosen;
				}
			}
			// No unit of this side is left, so isDone now reports true.
			phase = 3;
		}
		return chosen;
	}

	public final void resetUnitState(int side)
	{
		phase = 0;
		target = null;
		// waitList must exist here, which holds only after a level file has been read.
		waitList.removeAllElements();
		GameScreen screen = game.getGameScreen();
		// Outside missionType 1 the planners replan their moves. In missionType 1 their pending paths
		// are dropped and their mode is reset to 0.
		if(screen.missionType != 1)
		{
			for(int index = 0; index < unitCounts[side]; index++)
				if(units[side][index] != null)
				{
					units[side][index].planMove();
					units[side][index].updateFormation();
				}

		} else
		{
			for(int index = 0; index < unitCounts[side]; index++)
				if(units[side][index] != null)
				{
					if(units[side][index].waypoints != null)
					{
						units[side][index].waypoints.removeAllElements();
						units[side][index].waypoints = null;
					}
					units[side][index].waypoints = null;
					units[side][index].mode = 0;
				}

		}
	}

	public final boolean isDone()
	{
		return phase == 3;
	}

	/**
	 * Narrows the player's side to a byte. index must be below 6.
	 */
	public final byte getSide(int index)
	{
		return (byte)sideOf[index];
	}

	public final int getSidePlayer(int index)
	{
		return sidePlayers[index];
	}

	/**
	 * sequenceCounts[1] holds the number of sequences read for side 1.
	 */
	public final boolean offersSideChoice()
	{
		return sequenceCounts[1] != 0;
	}

	/**
	 * Returns the point of the first region whose id equals index, or null if none does.
	 */
	public final Point findRegion(int index)
	{
		for(int idx = 0; idx < regionCount; idx++)
			if(regionIds[idx] == index)
				return (Point)regions.elementAt(idx);

		return null;
	}

	private void readSides(DataReader reader)
	{
		sideCount = reader.readByte();
		for(int idx = 0; idx < sideCount; idx++)
		{
			byte len = reader.readByte();
			sideNames[idx] = new String();
			for(int charIdx = 0; charIdx < len; charIdx++)
				sideNames[idx] = (new StringBuilder(String.valueOf(sideNames[idx]))).append((char)reader.readByte()).toString();

			sidePlayers[idx] = reader.readByte();
			deployPoints[idx] = reader.readShort();
			colors[idx] = reader.readInt();
			extras[idx] = reader.readInt();
			objectiveIds[idx] = reader.readShort();
		}

	}

	private void readPlayers(DataReader reader)
	{
		// colorCounts is local and discarded when the method returns.
		int colorCounts[] = new int[4];
		// At most 6 players fit, and sideOf must be 0 to 3 because it indexes colors. A stored -1
		// for the symbol type, background type or rank is read as 0.
		playerCount = reader.readByte();
		for(int idx = 0; idx < playerCount; idx++)
		{
			byte len = reader.readByte();
			names[idx] = new String();
			for(int charIdx = 0; charIdx < len; charIdx++)
				names[idx] = (new StringBuilder(String.valueOf(names[idx]))).append((char)reader.readByte()).toString();

			sideOf[idx] = reader.readByte();
			symbolColors[idx] = reader.readByte();
			backgroundColors[idx] = reader.readByte();
			symbolTypes[idx] = reader.readByte();
			if(symbolTypes[idx] == -1)
				symbolTypes[idx] = 0;
			backgroundTypes[idx] = reader.readByte();
			if(backgroundTypes[idx] == -1)
				backgroundTypes[idx] = 0;
			ranks[idx] = reader.readByte();
			if(ranks[idx] == -1)
				ranks[idx] = 0;
			int red = (colors[sideOf[idx]] & 0xff0000) >> 16;
			int green = (colors[sideOf[idx]] & 0xff00) >> 8;
			int blue = colors[sideOf[idx]] & 0xff;
			if(red > 0)
			{
				int sides[] = sideOf;
			}
			if(green > 0)
			{
				int sides[] = sideOf;
			}
			if(blue > 0)
			{
				int sides[] = sideOf;
			}
			// Each player slot gets a fresh BitmapFont scaled by panelMargin. loadMapImage later
			// replaces the slots with recoloured ones.
			game.buildings[idx] = null;
			game.buildings[idx] = new BitmapFont(game);
			game.buildings[idx].scale(GameController.panelMargin);
			colorCounts[sideOf[idx]] += 50 - colorCounts[sideOf[idx]] / 2;
		}

	}

	private void readUnitStats(DataReader reader)
	{
		// Each entry gets a row of four shorts, but only slots 0 and 1 are read, as signed bytes.
		// Its label uses the same length-prefixed form as the names.
		entryCount = reader.readShort();
		unitStats = new short[entryCount][];
		labels = new String[entryCount];
		for(int idx = 0; idx < entryCount; idx++)
		{
			unitStats[idx] = new short[4];
			unitStats[idx][0] = reader.readByte();
			unitStats[idx][1] = reader.readByte();
			byte len = reader.readByte();
			labels[idx] = new String();
			for(int charIdx = 0; charIdx < len; charIdx++)
				labels[idx] = (new StringBuilder(String.valueOf(labels[idx]))).append((char)reader.readByte()).toString();

		}

	}

	private void readSequences(DataReader reader, int side)
	{
		// The sequence indices stored in events, triggers and lookupTable all point into the array
		// read here for the same side.
		sequenceCounts[side] = reader.readShort();
		sequences[side] = new short[sequenceCounts[side]][];
		for(int idx = 0; idx < sequenceCounts[side]; idx++)
		{
			short kind = reader.readShort();
			// Slot 0 holds the kind and the next argCounts[kind] slots hold the arguments. kind
			// must be below 12, the length of argCounts.
			sequences[side][idx] = new short[(argCounts[kind] + 1) * 2];
			sequences[side][idx][0] = kind;
			// Example: kind 0 has 5 arguments, so the array has 12 slots and slots 1 to 5 are
			// read, while the remaining slots stay 0.
			for(int slot = 1; slot < argCounts[kind] + 1; slot++)
				sequences[side][idx][slot] = reader.readShort();

		}

	}

	private void readEvents(DataReader reader, int side)
	{
		for(int idx = 0; idx < 10; idx++)
			counters[idx] = 0;

		// Each record starts with a type. Types 0, 6, 8 and 9 carry three shorts, and type 7
		// carries two. Any other type is an id into lookupTable and must be below 10. Example:
		// type 3 followed by 12 sets lookupTable[side][3] to 12, so getSequence(3) returns
		// sequences[side][12].
		short count = reader.readShort();
		for(int idx = 0; idx < count; idx++)
		{
			short eventType = reader.readShort();
			if(eventType == 0)
			{
				short event[] = new short[3];
				event[0] = reader.readShort();
				event[1] = reader.readShort();
				event[2] = reader.readShort();
				pendingEvents[side].addElement(event);
			} else
			if(eventType == 6)
			{
				short event[] = new short[3];
				event[0] = reader.readShort();
				event[1] = reader.readShort();
				event[2] = reader.readShort();
				moveEvents[side].addElement(event);
			} else
			if(eventType == 7)
			{
				short event[] = new short[2];
				event[0] = reader.readShort();
				event[1] = reader.readShort();
				attackEvents[side].addElement(event);
			} else
			if(eventType == 8)
			{
				short event[] = new short[3];
				event[0] = reader.readShort();
				event[1] = reader.readShort();
				event[2] = reader.readShort();
				triggerEvents[side].addElement(event);
			} else
			if(eventType == 9)
			{
				short event[] = new short[3];
				event[0] = reader.readShort();
				event[1] = reader.readShort();
				event[2] = reader.readShort();
				effectEvents[side].addElement(event);
			} else
			{
				int id = eventType;
				lookupTable[side][id] = reader.readShort();
			}
		}

	}

	private void readRegions(DataReader reader)
	{
		regionCount = reader.readShort();
		if(regionCount > 0)
		{
			regions = new Vector(regionCount);
			regionIds = new byte[regionCount];
			regionFlags = new byte[regionCount];
			// The game bounds are reset, then each region adds a square one tile wide at its tile
			// position scaled by tileSize.
			game.resetBounds();
			for(int idx = 0; idx < regionCount; idx++)
			{
				regionFlags[idx] = reader.readByte();
				regionIds[idx] = reader.readByte();
				Point point = new Point();
				point.x = reader.readShort();
				point.y = reader.readShort();
				regions.addElement(point);
				game.setBounds(point.x * GameController.tileSize, point.y * GameController.tileSize, GameController.tileSize, GameController.tileSize);
			}

		} else
		{
			regions = null;
		}
		// The path section is read only when this leading short is above 0. timer starts at the
		// number of paths.
		if(reader.readShort() > 0)
		{
			pathCount = reader.readShort();
			timer = pathCount;
			pathPoints = new Vector[pathCount];
			pathIds = new short[pathCount];
			pathStates = new short[pathCount];
			for(int idx = 0; idx < pathCount; idx++)
			{
				pathIds[idx] = reader.readShort();
				pathStates[idx] = -1;
				short count = reader.readShort();
				pathPoints[idx] = new Vector(count);
				for(int slot = 0; slot < count; slot++)
				{
					// Each path, spawn and exit point is preceded by two bytes that are read and
					// discarded to stay aligned with the file.
					reader.readByte();
					reader.readByte();
					Point point = new Point();
					point.x = reader.readShort();
					point.y = reader.readShort();
					pathPoints[idx].addElement(point);
				}

			}

		} else
		{
			pathPoints = null;
		}
		pointCount = reader.readShort();
		if(pointCount > 0)
		{
			spawnPoints = new Vector(pointCount);
			for(int idx = 0; idx < pointCount; idx++)
			{
				reader.readByte();
				reader.readByte();
				Point point = new Point();
				point.x = reader.readShort();
				point.y = reader.readShort();
				spawnPoints.addElement(point);
			}

		} else
		{
			// An empty spawn or exit section leaves the matching Vector null rather than empty.
			spawnPoints = null;
		}
		exitCount = reader.readShort();
		if(exitCount > 0)
		{
			exitPoints = new Vector(exitCount);
			for(int idx = 0; idx < exitCount; idx++)
			{
				reader.readByte();
				reader.readByte();
				Point point = new Point();
				point.x = reader.readShort();
				point.y = reader.readShort();
				exitPoints.addElement(point);
			}

		} else
		{
			exitPoints = null;
		}
	}

	// Recolours the shared image once per player, picking the colour by side and by how many of that side came before.
	private void loadMapImage()
	{
		// coloredCounts counts how many players of each side have been coloured so far. Example: with
		// currentSide 0, currentId 0 and sideOf {0,0,1,1,1}, player 0 gets 65280 and player 1 gets
		// 97535. Players 2, 3 and 4 get 0xff4040, 0xff8401 and 0xffe401. A third player of side 0
		// would get 131054.
		coloredCounts[0] = coloredCounts[1] = coloredCounts[2] = coloredCounts[3] = 0;
		game.buildings[currentId] = null;
		// Every player image is recoloured from the same source bytes, so each call to
		// recolorImage starts from the unrecoloured image.
		byte imageData[] = game.fileStore.readPrimary();
		int colorTable[] = new int[1];
		int colors[] = {
			65280
		};
		Sprite sprite = GameController.recolorImage(imageData, imageData.length, colorTable, colors);
		game.buildings[currentId] = new BitmapFont(game, sprite);
		game.buildings[currentId].scale(GameController.panelMargin);
		// Counting the current player first means other players of the same side start at count 1.
		coloredCounts[currentSide]++;
		for(int idx = 0; idx < playerCount; idx++)
		{
			if(idx == currentId)
				continue;
			byte side = (byte)sideOf[idx];
			if(side == currentSide)
			{
				if(coloredCounts[side] == 1)
					colors[0] = 97535;
				else
					colors[0] = 131054;
			} else
			if(coloredCounts[side] == 0)
				colors[0] = 0xff4040;
			else
			if(coloredCounts[side] == 1)
				colors[0] = 0xff8401;
			else
				colors[0] = 0xffe401;
			sprite = GameController.recolorImage(imageData, imageData.length, colorTable, colors);
			game.buildings[idx] = new BitmapFont(game, sprite);
			game.buildings[idx].scale(GameController.panelMargin);
			coloredCounts[side]++;
		}

	}

	public final void prepareLevel()
	{
		// Copies the profile's uniform and rank into the current player's slots before applyArmy reads
		// this level.
		symbolColors[currentId] = game.uniformSymbolColor;
		backgroundColors[currentId] = game.uniformBackgroundColor;
		symbolTypes[currentId] = game.uniformSymbolType;
		backgroundTypes[currentId] = game.uniformBackgroundType;
		ranks[currentId] = game.maxRank;
		// applyArmy runs after the profile values are copied, and loadMapImage runs after that.
		game.applyArmy(this);
		loadMapImage();
	}

	public final short[] getSequenceAt(int index)
	{
		if(index == -1)
			return null;
		else
			return sequences[currentSide][index];
	}

	/**
	 * Writes the 10 counters, currentId, currentSide, the 4 stats, enabled, pathCount and then
	 * each path state. loadState reads them back in the same order.
	 */
	public final void saveState(DataWriter out)
	{
		for(int idx = 0; idx < 10; idx++)
			out.writeShort(counters[idx]);

		out.writeShort((short)currentId);
		out.writeShort((short)currentSide);
		for(int idx = 0; idx < 4; idx++)
			out.writeInt(stats[idx]);

		out.writeBoolean(enabled);
		out.writeShort(pathCount);
		for(int idx = 0; idx < pathCount; idx++)
			out.writeShort(pathStates[idx]);

	}

	public final void loadState(DataReader reader, int version)
	{
		for(int idx = 0; idx < 10; idx++)
			counters[idx] = reader.readShort();

		currentId = reader.readShort();
		currentSide = reader.readShort();
		for(int idx = 0; idx < 4; idx++)
			stats[idx] = reader.readInt();

		enabled = reader.readBoolean();
		// Only save data of version 80 carries the path section. For that version, pathStates must
		// already hold at least pathCount entries from the level file.
		if(version == 80)
		{
			pathCount = reader.readShort();
			for(int idx = 0; idx < pathCount; idx++)
				pathStates[idx] = reader.readShort();

		}
		// The restored currentId and currentSide decide which player images get which colours, so
		// the images are rebuilt here.
		loadMapImage();
	}

	protected final void finalize()
		throws Throwable
	{
		super.finalize();
	}

	/**
	 * argCounts[kind] is the argument count of script opcode kind, for opcodes 0 to 11.
	 */
	static 
	{
		argCounts = (new short[] {
			5, 2, 3, 4, 2, 3, 2, 3, 2, 2, 
			2, 3
		});
	}
}
