package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;
import libs.framework.DataReader;
import libs.framework.DataWriter;
import libs.framework.Painter;
import libs.framework.Sprite;

/**
 * The battle map: a grid of cells, each with a terrain type, a tile frame, the unit standing on
 * it and a set of display flags. It also holds the cursor (camera), the scrolled view and the A*
 * search the units use. One TileMap built with a null owner holds only the terrain table; every
 * battle map shares that table through setTerrain.
 *
 * All numbers are little-endian, as DataReader and DataWriter read and write them. byte is one
 * signed byte, short two bytes, int four bytes.
 *
 * Terrain table (loadLayers, the last block of resource 5010):
 *   short tileSetId     resource id of the tile strip: a PNG of square frames side by side,
 *                       frame n drawn for a cell whose tile frame is n. 0 or less: no strip, every
 *                       cell is filled with the colour of its terrain type instead
 *   short frameWidth    width (= height) of one frame of the strip, in pixels
 *   short typeCount     T, number of terrain types
 *   short layerCount    L, at least 6
 *   L x T bytes         value[layer][type], layer by layer:
 *                         0  damage taken on this terrain, percent (100 = normal)  damageRateAt
 *                         1  health regained per turn, percent (0 = none)          healRateAt
 *                         2  kind a unit may turn into here, 0..4; -1 none         getLayerValue(2, t)
 *                         3  column of the weapon cost table when the cell is hit  armourColumnAt
 *                         4  terrain type the cell turns into when destroyed;
 *                            -1 = cannot be destroyed                              damageTile
 *                         5+m  move cost for movement class m (Unit.moveClass), 1..10;
 *                            -1 = impassable                                       stepCost
 *   T x int             colour of each terrain type, 0xRRGGBB, used when there is no strip
 *
 * Map (loadMap(id), resource id read through GameController.fileStore.openReader):
 *   short width; short height
 *   width*height bytes  terrain type of each cell, row by row: cell (x, y) at y*width + x
 *   width*height bytes  tile frame of each cell (0..255), same order
 *
 * Saved state (writeState / readState, inside the autosave):
 *   short cameraX; short cameraY; byte mapState; boolean fogHidden
 *   width*height x { byte terrain type; short tile health }
 *   6 x { short n; n x { short x; short y } }   zoneA of colours 0..5
 *   6 x { short n; n x { short x; short y } }   zoneB of colours 0..5
 */
public final class TileMap {

	/** Cell flags. The bits of 16368 (16..8192) draw the planned path. */
	public static final int FLAG_REDRAW = 1;
	public static final int FLAG_REACHABLE = 2;
	public static final int FLAG_TARGET = 4;
	public static final int FLAG_ROUTE = 8;
	public static final int PATH_BITS = 16368;
	public static final int MARK_OWN = 16384;
	public static final int MARK_ENEMY = 32768;
	public static final int MARK_FREE = 65536;
	public static final int FLAG_HOVER = 131072;

	/** Step cost of a cell no unit can enter; callers treat anything above 10 as unreachable. */
	public static final byte IMPASSABLE = 99;

	static final int LAYER_DAMAGE = 0;
	static final int LAYER_HEAL = 1;
	static final int LAYER_KIND = 2;
	static final int LAYER_ARMOUR = 3;
	static final int LAYER_RUIN = 4;
	static final int LAYER_MOVE = 5;

	/** Colour slots (player slots) that own zone markers. */
	static final int COLOURS = 6;
	static final int FULL_HEALTH = 256;

	/** Edges touched by path bit 16 << i: 1 top, 2 bottom, 4 left, 8 right. Bits 1024.. end in an arrow. */
	private static final byte[] PATH_EDGES = {3, 12, 6, 10, 5, 9, 4, 1, 8, 2};

	public String mapName;
	/** x = width, y = height, in cells. */
	public Point mapSize = new Point();
	/** Terrain type and tile frame of each cell, index cellIndex(x, y). */
	public byte[] terrain;
	public byte[] tileIndex;
	/** The Unit on each cell, or null. */
	public Object[] unitGrid;
	private int[] flags;
	private short[] tileHealth;

	/** The map cursor: the cell the player or the AI points at. */
	public Point camera = new Point();
	/** Cursor shape: 5 plain, 1..4 direction of the last path step, 7 placing, 8 free view. */
	public int mapState = 5;
	/** Pixel position of the view's top left corner, and where tick scrolls it to. */
	public Point viewOrigin = new Point();
	public Point viewTarget = new Point();
	public int frameStep;
	public int tileDimension;
	/** While the fog is shown the cursor and the move marks are not drawn. */
	public boolean fogHidden;
	/** Side whose turn the map shows. */
	public int shownSide;

	/** Markers units put down, per colour slot. */
	public Vector<Point>[] zoneA;
	public Vector<Point>[] zoneB;

	/** The unit being placed or moved, and the unit the path search runs for. */
	public Unit focusUnit;
	public AStarPathfinder pathFinder;
	/** Result of the last search; an x of -1 ends it. */
	public Point[] pathNodes;
	/** While set, units do not block the search. */
	public boolean pathIgnoreUnits;
	/** The search only steps orthogonally, so it never tries a diagonal step either way. */
	public boolean allowDiagonal = true;

	private GameScreen owner;
	private Vector<Unit> units;
	private TileMap table;
	private int touchX;
	private int touchY;
	private int touchTime;

	// Terrain table, filled by loadLayers on the table object only.
	private int tileSetId;
	private int frameWidth;
	private int typeCount;
	private int layerCount;
	private byte[][] layers;
	private int[] colours;
	private Animation tileSet;

	@SuppressWarnings("unchecked")
	public TileMap(GameScreen owner) {
		this.owner = owner;
		table = this;
		frameStep = GameController.tileSize;
		tileDimension = GameController.tileSize;
		zoneA = (Vector<Point>[]) new Vector[COLOURS];
		zoneB = (Vector<Point>[]) new Vector[COLOURS];
		for (int i = 0; i < COLOURS; i++) {
			zoneA[i] = new Vector<Point>();
			zoneB[i] = new Vector<Point>();
		}
		pathFinder = new AStarPathfinder();
		pathFinder.setMap(this);
		pathNodes = pathFinder.pathNodes;
	}

	// ---------------------------------------------------------------- terrain table

	public final void loadLayers(DataReader r) {
		tileSetId = r.readShort();
		frameWidth = r.readShort();
		typeCount = r.readShort();
		layerCount = r.readShort();
		layers = new byte[layerCount][typeCount];
		for (int layer = 0; layer < layerCount; layer++) {
			for (int type = 0; type < typeCount; type++) {
				layers[layer][type] = r.readByte();
			}
		}
		colours = new int[typeCount];
		for (int type = 0; type < typeCount; type++) {
			colours[type] = r.readInt();
		}
	}

	/** Loads the tile strip of the terrain table. */
	public final void activate() {
		if (tileSet == null && tileSetId > 0) {
			Sprite sheet = Sprite.loadFrame(GameController.getInstance().fileStore, tileSetId);
			if (sheet != null) {
				float scale = (float) GameController.tileSize / frameWidth;
				sheet.setScale(scale, scale);
				tileSet = new Animation(sheet, frameWidth, frameWidth);
			}
		}
	}

	public final void deactivate() {
		if (tileSet != null) {
			tileSet.sheet.recycle();
			tileSet = null;
		}
	}

	/** The map reads every terrain property from this table. */
	public final void setTerrain(TileMap terrainTable) {
		table = terrainTable;
	}

	/** A value of the terrain table; -1 for a layer or type the table does not hold. */
	public final byte getLayerValue(int layer, int type) {
		if (table.layers == null || layer < 0 || layer >= table.layerCount || type < 0 || type >= table.typeCount) {
			return -1;
		}
		return table.layers[layer][type];
	}

	/** Terrain type of the cell, -1 outside the map. */
	public final int tileTypeAt(Point p) {
		return inBounds(p) ? terrain[cellIndex(p.x, p.y)] : -1;
	}

	/** Damage taken on this cell, percent. */
	public final int damageRateAt(Point p) {
		return getLayerValue(LAYER_DAMAGE, tileTypeAt(p));
	}

	/** Health regained per turn on this cell, percent. */
	public final int healRateAt(Point p) {
		return getLayerValue(LAYER_HEAL, tileTypeAt(p));
	}

	/** Column of the weapon cost table used when this cell is hit. */
	public final int armourColumnAt(Point p) {
		int column = getLayerValue(LAYER_ARMOUR, tileTypeAt(p));
		return column < 0 ? 0 : column;
	}

	/** Move cost of the cell for movement class 0, -1 when it cannot be entered. */
	public final int tileMovement(Point p) {
		int cost = cellCost(null, p.x, p.y);
		return cost == IMPASSABLE ? -1 : cost;
	}

	/** Cost for the unit to step onto cell to; from may be null. IMPASSABLE when it cannot. */
	public final byte stepCost(Unit unit, Point from, Point to) {
		return (byte) cellCost(unit, to.x, to.y);
	}

	private int cellCost(Unit unit, int x, int y) {
		if (x < 0 || y < 0 || x >= mapSize.x || y >= mapSize.y) {
			return IMPASSABLE;
		}
		int moveClass = unit != null ? unit.moveClass : 0;
		if (moveClass < 0 || LAYER_MOVE + moveClass >= table.layerCount) {
			moveClass = 0;
		}
		int cost = getLayerValue(LAYER_MOVE + moveClass, terrain[cellIndex(x, y)]);
		return cost < 0 ? IMPASSABLE : cost;
	}

	/** Hits the cell; when its health runs out it turns into the terrain of table layer 4. */
	public final void damageTile(Point p, int damage) {
		if (!inBounds(p)) {
			return;
		}
		int index = cellIndex(p.x, p.y);
		int ruin = getLayerValue(LAYER_RUIN, terrain[index]);
		if (ruin < 0) {
			return;
		}
		tileHealth[index] -= damage;
		if (tileHealth[index] <= 0) {
			terrain[index] = (byte) ruin;
			tileHealth[index] = FULL_HEALTH;
		}
		flags[index] |= FLAG_REDRAW;
	}

	// ---------------------------------------------------------------- map and cells

	public final void loadMap(int id) {
		DataReader r = GameController.getInstance().fileStore.openReader(id);
		int width = r.readShort();
		int height = r.readShort();
		setMapSize(width, height);
		for (int i = 0; i < width * height; i++) {
			terrain[i] = r.readByte();
		}
		for (int i = 0; i < width * height; i++) {
			tileIndex[i] = r.readByte();
		}
	}

	/** Sets the size; the cells are reallocated only when the size changes. */
	public final void setMapSize(int width, int height) {
		if (terrain == null || width != mapSize.x || height != mapSize.y) {
			int cells = width * height;
			terrain = new byte[cells];
			tileIndex = new byte[cells];
			unitGrid = new Object[cells];
			flags = new int[cells];
			tileHealth = new short[cells];
			for (int i = 0; i < cells; i++) {
				tileHealth[i] = FULL_HEALTH;
			}
		}
		mapSize.setXY(width, height);
		clampView(viewOrigin);
		clampView(viewTarget);
		markAll();
	}

	public final void setUnits(Vector<Unit> units) {
		this.units = units;
	}

	/** Starts a battle on the loaded map: no flags, no markers, the units of setUnits on their cells. */
	public final void prepare() {
		for (int i = 0; i < unitGrid.length; i++) {
			unitGrid[i] = null;
			flags[i] = FLAG_REDRAW;
		}
		for (int i = 0; i < COLOURS; i++) {
			zoneA[i].removeAllElements();
			zoneB[i].removeAllElements();
		}
		if (units != null) {
			for (int i = 0; i < units.size(); i++) {
				Unit unit = units.elementAt(i);
				if (!unit.dead && inBounds(unit.position)) {
					unitGrid[cellIndex(unit.position.x, unit.position.y)] = unit;
				}
			}
		}
		if (!inBounds(camera)) {
			camera.setXY(0, 0);
		}
		viewOrigin.setXY(0, 0);
		viewTarget.setXY(0, 0);
	}

	public final int cellIndex(int x, int y) {
		return y * mapSize.x + x;
	}

	public final boolean inBounds(Point p) {
		return p.x >= 0 && p.y >= 0 && p.x < mapSize.x && p.y < mapSize.y;
	}

	// ---------------------------------------------------------------- units on cells

	public final Unit unitOn(Point p) {
		return inBounds(p) ? (Unit) unitGrid[cellIndex(p.x, p.y)] : null;
	}

	public final Unit unitAtXY(int x, int y) {
		if (x < 0 || y < 0 || x >= mapSize.x || y >= mapSize.y) {
			return null;
		}
		return (Unit) unitGrid[cellIndex(x, y)];
	}

	/** Puts the unit on cell (x, y), taking it off any other cell first. */
	public final void placeUnit(Unit unit, int x, int y) {
		removeUnit(unit);
		if (x >= 0 && y >= 0 && x < mapSize.x && y < mapSize.y) {
			unitGrid[cellIndex(x, y)] = unit;
			flags[cellIndex(x, y)] |= FLAG_REDRAW;
		}
	}

	/** Takes the unit off every cell it is on. */
	public final void removeUnit(Object unit) {
		for (int i = 0; i < unitGrid.length; i++) {
			if (unitGrid[i] == unit) {
				unitGrid[i] = null;
				flags[i] |= FLAG_REDRAW;
			}
		}
	}

	public final boolean checkDefeated(Unit unit) {
		return unit.health <= 0;
	}

	/** True when an orthogonal neighbour holds a living unit of another team. */
	public final boolean isPinned(Unit unit) {
		for (int i = 0; i < 4; i++) {
			Unit other = unitAtXY(unit.position.x + stepX(i), unit.position.y + stepY(i));
			if (other != null && !other.dead && other.team != unit.team) {
				return true;
			}
		}
		return false;
	}

	/** True when the unit has no free orthogonal neighbour it could step onto. */
	public final boolean isBlocked(Unit unit) {
		for (int i = 0; i < 4; i++) {
			int x = unit.position.x + stepX(i);
			int y = unit.position.y + stepY(i);
			if (cellCost(unit, x, y) != IMPASSABLE && unitAtXY(x, y) == null) {
				return false;
			}
		}
		return true;
	}

	private static int stepX(int direction) {
		return direction == 2 ? -1 : direction == 3 ? 1 : 0;
	}

	private static int stepY(int direction) {
		return direction == 0 ? -1 : direction == 1 ? 1 : 0;
	}

	/** Position of the living unit of that team nearest to center; center itself when there is none. */
	public final Point nearestUnitPosition(Point center, int team) {
		Point best = new Point(center);
		int bestDistance = Integer.MAX_VALUE;
		if (units != null) {
			for (int i = 0; i < units.size(); i++) {
				Unit unit = units.elementAt(i);
				if (!unit.dead && unit.team == team && manhattan(center, unit.position) < bestDistance) {
					bestDistance = manhattan(center, unit.position);
					best.copyFrom(unit.position);
				}
			}
		}
		return best;
	}

	// ---------------------------------------------------------------- zones

	/** Number of zone markers of any colour on the cell. */
	public final int markerAt(Point p) {
		int count = 0;
		for (int c = 0; c < COLOURS; c++) {
			count += countAt(zoneA[c], p, 0) + countAt(zoneB[c], p, 0);
		}
		return count;
	}

	/** True when the unit stands on or next to a marker of its own side. */
	public final boolean nearAllyZone(Unit unit) {
		return nearZone(unit, true);
	}

	/** True when the unit stands on or next to a marker of another side. */
	public final boolean nearEnemyZone(Unit unit) {
		return nearZone(unit, false);
	}

	private boolean nearZone(Unit unit, boolean ally) {
		for (int c = 0; c < COLOURS; c++) {
			if ((sideOf(c) == unit.team) == ally
					&& countAt(zoneA[c], unit.position, 1) + countAt(zoneB[c], unit.position, 1) > 0) {
				return true;
			}
		}
		return false;
	}

	private int sideOf(int colour) {
		if (owner != null && owner.level != null && colour < owner.level.playerCount) {
			return owner.level.getSide(colour);
		}
		return colour;
	}

	private static int countAt(Vector<Point> zone, Point p, int range) {
		int count = 0;
		for (int i = 0; i < zone.size(); i++) {
			if (manhattan(zone.elementAt(i), p) <= range) {
				count++;
			}
		}
		return count;
	}

	// ---------------------------------------------------------------- cell flags

	public final void markVisible(int flag, int x, int y) {
		if (x >= 0 && y >= 0 && x < mapSize.x && y < mapSize.y) {
			flags[cellIndex(x, y)] |= flag | FLAG_REDRAW;
		}
	}

	public final void clearVisible(int flag, int x, int y) {
		if (x >= 0 && y >= 0 && x < mapSize.x && y < mapSize.y) {
			flags[cellIndex(x, y)] = (flags[cellIndex(x, y)] & ~flag) | FLAG_REDRAW;
		}
	}

	/** Clears the flag bits on every cell. */
	public final void clearFlagBits(int flag) {
		for (int i = 0; i < flags.length; i++) {
			flags[i] = (flags[i] & ~flag) | FLAG_REDRAW;
		}
	}

	/** Clears the move marks of every cell: reachable, target, path and hover. */
	public final void resetFlags() {
		clearFlagBits(FLAG_REACHABLE | FLAG_TARGET | PATH_BITS | FLAG_HOVER);
	}

	public final void clearDirty() {
		for (int i = 0; i < flags.length; i++) {
			flags[i] &= ~FLAG_REDRAW;
		}
	}

	/** Marks every cell under the pixel rectangle for redrawing. */
	public final void markRect(int x1, int y1, int x2, int y2) {
		for (int y = tileRowAt(y1); y <= tileRowAt(y2); y++) {
			for (int x = tileColumnAt(x1); x <= tileColumnAt(x2); x++) {
				markVisible(FLAG_REDRAW, x, y);
			}
		}
	}

	/** The target mark of a cell. */
	public final boolean isMarked(int x, int y) {
		return x >= 0 && y >= 0 && x < mapSize.x && y < mapSize.y && (flags[cellIndex(x, y)] & FLAG_TARGET) != 0;
	}

	public final void unmark(int x, int y) {
		clearVisible(FLAG_TARGET, x, y);
	}

	/** Marks the cells of the level's regions that belong to the side as reachable. */
	public final void markReachable(int side, Level level) {
		for (int i = 0; i < level.regionCount; i++) {
			if (level.getSide(level.regionIds[i]) == side) {
				Point region = (Point) level.regions.elementAt(i);
				markVisible(FLAG_REACHABLE, region.x, region.y);
			}
		}
	}

	public final void clearSelection() {
		focusUnit = null;
		markAll();
	}

	private void markAll() {
		for (int i = 0; i < flags.length; i++) {
			flags[i] |= FLAG_REDRAW;
		}
	}

	// ---------------------------------------------------------------- fog

	public final void hideFog() {
		fogHidden = true;
		markAll();
	}

	public final void showFog() {
		fogHidden = false;
		markAll();
	}

	/** True when the cell lies outside the part of the map the view shows (or is scrolling to). */
	public final boolean isOffScreen(int x, int y) {
		int size = GameController.tileSize;
		int screenX = x * size - viewTarget.x;
		int screenY = y * size - viewTarget.y;
		return screenX < 0 || screenY < 0 || screenX + size > GameController.screenWidth
				|| screenY + size > GameController.screenHeight;
	}

	/** Redraws the cell and scrolls the view, with a cell to spare, until the cell is shown. */
	public final void revealTile(int x, int y) {
		markVisible(FLAG_REDRAW, x, y);
		if (isOffScreen(x, y)) {
			int size = GameController.tileSize;
			if (x * size < viewTarget.x) {
				viewTarget.x = (x - 1) * size;
			} else if ((x + 1) * size > viewTarget.x + GameController.screenWidth) {
				viewTarget.x = (x + 2) * size - GameController.screenWidth;
			}
			if (y * size < viewTarget.y) {
				viewTarget.y = (y - 1) * size;
			} else if ((y + 1) * size > viewTarget.y + GameController.screenHeight) {
				viewTarget.y = (y + 2) * size - GameController.screenHeight;
			}
			clampView(viewTarget);
		}
	}

	// ---------------------------------------------------------------- cursor and view

	/** Moves the cursor to the cell, kept inside the map. */
	public final void touchTile(int x, int y) {
		x = Math.max(0, Math.min(x, mapSize.x - 1));
		y = Math.max(0, Math.min(y, mapSize.y - 1));
		markVisible(FLAG_REDRAW, camera.x, camera.y);
		camera.setXY(x, y);
		markVisible(FLAG_REDRAW, x, y);
	}

	/** Scrolls the view so that the cell is in the middle of the screen, as far as the map allows. */
	public final void centerOn(int x, int y) {
		int size = GameController.tileSize;
		viewTarget.setXY(x * size + size / 2 - GameController.screenWidth / 2,
				y * size + size / 2 - GameController.screenHeight / 2);
		clampView(viewTarget);
	}

	public final void centerOn(Point p) {
		centerOn(p.x, p.y);
	}

	private void clampView(Point view) {
		int size = GameController.tileSize;
		int maxX = mapSize.x * size - GameController.screenWidth;
		int maxY = mapSize.y * size - GameController.screenHeight;
		view.x = Math.max(0, Math.min(view.x, maxX));
		view.y = Math.max(0, Math.min(view.y, maxY));
	}

	/** Moves the view toward viewTarget, about 25 cells a second. */
	public final void tick(int dt) {
		if (isScrolling()) {
			int step = Math.max(1, GameController.tileSize * dt / 40);
			viewOrigin.x += Math.max(-step, Math.min(step, viewTarget.x - viewOrigin.x));
			viewOrigin.y += Math.max(-step, Math.min(step, viewTarget.y - viewOrigin.y));
			markAll();
		}
	}

	public final boolean isScrolling() {
		return !viewOrigin.equalsPoint(viewTarget);
	}

	/** Starts a drag at this screen point. */
	public final void setTouchOrigin(int x, int y) {
		touchX = x;
		touchY = y;
		touchTime = 0;
	}

	/** Counts the time since the drag started. */
	public final void updateTouchTimes(int dt) {
		touchTime += dt;
	}

	/** Drags the map with the finger, from the last touch point to this one. */
	public final void dragMap(int x, int y) {
		viewOrigin.x += touchX - x;
		viewOrigin.y += touchY - y;
		clampView(viewOrigin);
		viewTarget.copyFrom(viewOrigin);
		touchX = x;
		touchY = y;
		markAll();
	}

	public final int tileColumnAt(int screenX) {
		int x = screenX + viewOrigin.x;
		return x < 0 ? (x + 1) / GameController.tileSize - 1 : x / GameController.tileSize;
	}

	public final int tileRowAt(int screenY) {
		int y = screenY + viewOrigin.y;
		return y < 0 ? (y + 1) / GameController.tileSize - 1 : y / GameController.tileSize;
	}

	/** Screen position of the top left corner of the cell. */
	public final void tileToScreenInto(Point tile, Point screen) {
		screen.setXY(tile.x * GameController.tileSize - viewOrigin.x, tile.y * GameController.tileSize - viewOrigin.y);
	}

	public final void screenToTile(Point screen, Point tile) {
		tile.setXY(tileColumnAt(screen.x), tileRowAt(screen.y));
	}

	// ---------------------------------------------------------------- paths

	/** Searches a path for the unit, with no cost limit short of the search's own. */
	public final boolean findPath(Point from, Point to, Unit unit) {
		return findPathWith(from, to, unit, true, 250);
	}

	/**
	 * Searches a path from from to to for the unit, costing at most maxCost, and copies it into
	 * unit.path and unit.pathLength, start first. An occupied goal is moved to a free cell nearby.
	 * Without allowPartial only a path that reaches that goal counts; with it the path toward the
	 * goal counts too. Returns false, with pathLength 0, when no path counts.
	 */
	public final boolean findPathWith(Point from, Point to, Unit unit, boolean allowPartial, int maxCost) {
		focusUnit = unit;
		pathNodes = pathFinder.findPath((byte) from.x, (byte) from.y, (byte) to.x, (byte) to.y, maxCost);
		int length = 0;
		while (length < pathNodes.length && pathNodes[length].x != -1) {
			length++;
		}
		boolean reached = length > 0 && pathNodes[length - 1].x == pathFinder.goalX
				&& pathNodes[length - 1].y == pathFinder.goalY;
		if (length == 0 || !reached && !allowPartial) {
			unit.pathLength = 0;
			return false;
		}
		if (unit.path == null || unit.path.length < length) {
			unit.path = new Point[pathNodes.length];
			for (int i = 0; i < unit.path.length; i++) {
				unit.path[i] = new Point();
			}
		}
		for (int i = 0; i < length; i++) {
			unit.path[i].copyFrom(pathNodes[i]);
		}
		unit.pathLength = length;
		return true;
	}

	/** Sum of the step costs along the path nodes, up to the first x of -1. */
	public final int pathCost(Unit unit, Point[] nodes) {
		int cost = 0;
		for (int i = 1; i < nodes.length && nodes[i].x != -1; i++) {
			cost += stepCost(unit, nodes[i - 1], nodes[i]);
		}
		return cost;
	}

	/** A* callback: may focusUnit enter cell (toX, toY)? */
	public final boolean canMoveTo(byte fromX, byte fromY, byte toX, byte toY) {
		if (moveCost(fromX, fromY, toX, toY) == IMPASSABLE) {
			return false;
		}
		Object unit = unitGrid[cellIndex(toX, toY)];
		return pathIgnoreUnits || unit == null || unit == focusUnit;
	}

	/** A* callback: cost of the step for focusUnit. */
	public final int moveCost(byte fromX, byte fromY, byte toX, byte toY) {
		return cellCost(focusUnit, toX, toY);
	}

	// ---------------------------------------------------------------- static helpers

	public static int manhattan(Point a, Point b) {
		return Math.abs(a.x - b.x) + Math.abs(a.y - b.y);
	}

	public static boolean isOnPath(Point[] path, Point p) {
		for (int i = 0; i < path.length && path[i].x != -1; i++) {
			if (path[i].equalsPoint(p)) {
				return true;
			}
		}
		return false;
	}

	/** Direction bits from one cell toward another: 1 up, 2 down, 4 right, 8 left; 0 for the same cell. */
	public static int directionBetween(Point from, Point to) {
		int direction = 0;
		if (to.y < from.y) {
			direction |= 1;
		} else if (to.y > from.y) {
			direction |= 2;
		}
		if (to.x > from.x) {
			direction |= 4;
		} else if (to.x < from.x) {
			direction |= 8;
		}
		return direction;
	}

	/** Next direction clockwise (up, right, down, left), or the previous one; up for any other value. */
	public static int cycleDirection(int direction, boolean forward) {
		switch (direction) {
			case 1:
				return forward ? 4 : 8;
			case 4:
				return forward ? 2 : 1;
			case 2:
				return forward ? 8 : 4;
			case 8:
				return forward ? 1 : 2;
			default:
				return 1;
		}
	}

	// ---------------------------------------------------------------- drawing

	/** Draws the cells on screen; all of them when full, otherwise only those marked for redrawing. */
	public final void drawTiles(Painter g, boolean full) {
		int size = GameController.tileSize;
		if (full && (mapSize.x * size < GameController.screenWidth || mapSize.y * size < GameController.screenHeight)) {
			g.setColor(0xFF000000);
			g.fillRect(0, 0, GameController.screenWidth, GameController.screenHeight);
		}
		int firstX = Math.max(0, tileColumnAt(0));
		int lastX = Math.min(mapSize.x - 1, tileColumnAt(GameController.screenWidth - 1));
		int firstY = Math.max(0, tileRowAt(0));
		int lastY = Math.min(mapSize.y - 1, tileRowAt(GameController.screenHeight - 1));
		for (int y = firstY; y <= lastY; y++) {
			for (int x = firstX; x <= lastX; x++) {
				int index = cellIndex(x, y);
				if (full || (flags[index] & FLAG_REDRAW) != 0) {
					drawCell(g, index, x * size - viewOrigin.x, y * size - viewOrigin.y, size);
					flags[index] &= ~FLAG_REDRAW;
				}
			}
		}
	}

	private void drawCell(Painter g, int index, int x, int y, int size) {
		if (table.tileSet != null) {
			table.tileSet.drawCell(g, x, y, tileIndex[index] & 0xFF);
		} else {
			int type = terrain[index];
			g.setColor(0xFF000000 | (type >= 0 && type < table.typeCount ? table.colours[type] : 0));
			g.fillRect(x, y, size, size);
		}
		int flag = flags[index];
		if ((flag & FLAG_ROUTE) != 0) {
			g.setColor(0x50FFFF00);
			g.fillRect(x, y, size, size);
		}
		if ((flag & (MARK_OWN | MARK_ENEMY | MARK_FREE)) != 0) {
			g.setColor((flag & MARK_OWN) != 0 ? 0xFF00C000 : (flag & MARK_ENEMY) != 0 ? 0xFFFF0000 : 0xFFC0C0C0);
			g.drawRectOutline(x + 2, y + 2, size - 5, size - 5);
		}
		if (!fogHidden) {
			return;
		}
		if ((flag & FLAG_REACHABLE) != 0) {
			g.setColor(0x500060FF);
			g.fillRect(x, y, size, size);
		}
		if ((flag & FLAG_TARGET) != 0) {
			g.setColor(0x60FF2020);
			g.fillRect(x, y, size, size);
		}
		if ((flag & FLAG_HOVER) != 0) {
			g.setColor(0x40FFFFFF);
			g.fillRect(x, y, size, size);
		}
		if ((flag & PATH_BITS) != 0) {
			drawPath(g, flag, x + size / 2, y + size / 2, size / 2);
		}
	}

	/** Draws the path bits of a cell as lines from its centre to the edges it joins. */
	private void drawPath(Painter g, int flag, int centerX, int centerY, int half) {
		g.setColor(0xFFFFFF00);
		float width = Math.max(2, half / 4);
		for (int i = 0; i < PATH_EDGES.length; i++) {
			if ((flag & (16 << i)) == 0) {
				continue;
			}
			int edges = PATH_EDGES[i];
			for (int edge = 1; edge <= 8; edge <<= 1) {
				if ((edges & edge) != 0) {
					g.drawLineWidth(centerX, centerY, centerX + edgeX(edge) * half, centerY + edgeY(edge) * half, width);
				}
			}
			if (i >= 6) {
				// The arrow points away from the edge the path comes in by.
				int dx = -edgeX(edges);
				int dy = -edgeY(edges);
				int head = half / 2;
				g.drawLineWidth(centerX, centerY, centerX - dx * head - dy * head, centerY - dy * head + dx * head, width);
				g.drawLineWidth(centerX, centerY, centerX - dx * head + dy * head, centerY - dy * head - dx * head, width);
			}
		}
	}

	private static int edgeX(int edge) {
		return edge == 4 ? -1 : edge == 8 ? 1 : 0;
	}

	private static int edgeY(int edge) {
		return edge == 1 ? -1 : edge == 2 ? 1 : 0;
	}

	/**
	 * Draws the cursor on the camera cell: the corners of GameController.cursorSprite, frames
	 * 4 * mapState to 4 * mapState + 3 (top left, top right, bottom left, bottom right) when the
	 * strip holds them, else frames 0 to 3.
	 */
	public final void drawCursor(Painter g) {
		if (!fogHidden || !inBounds(camera)) {
			return;
		}
		int size = GameController.tileSize;
		Point screen = new Point();
		tileToScreenInto(camera, screen);
		Animation cursor = GameController.getInstance().cursorSprite;
		if (cursor == null || cursor.sheet == null) {
			g.setColor(0xFFFFFFFF);
			g.drawRectOutline(screen.x, screen.y, size - 1, size - 1);
			return;
		}
		int width = (int) cursor.getFrameWidth();
		int height = (int) cursor.getFrameHeight();
		int first = mapState * 4 + 3 < cursor.frameCount ? mapState * 4 : 0;
		for (int corner = 0; corner < 4; corner++) {
			int frame = first + corner < cursor.frameCount ? first + corner : 0;
			cursor.drawCell(g, screen.x + (corner % 2 == 0 ? 0 : size - width),
					screen.y + (corner < 2 ? 0 : size - height), frame);
		}
	}

	// ---------------------------------------------------------------- autosave

	public final void writeState(DataWriter w) {
		w.writeShort(camera.x);
		w.writeShort(camera.y);
		w.writeByte(mapState);
		w.writeBoolean(fogHidden);
		for (int i = 0; i < terrain.length; i++) {
			w.writeByte(terrain[i]);
			w.writeShort(tileHealth[i]);
		}
		writeZones(w, zoneA);
		writeZones(w, zoneB);
	}

	private static void writeZones(DataWriter w, Vector<Point>[] zones) {
		for (int c = 0; c < COLOURS; c++) {
			w.writeShort(zones[c].size());
			for (int i = 0; i < zones[c].size(); i++) {
				w.writeShort(zones[c].elementAt(i).x);
				w.writeShort(zones[c].elementAt(i).y);
			}
		}
	}

	public final void readState(DataReader r) {
		camera.x = r.readShort();
		camera.y = r.readShort();
		mapState = r.readByte();
		fogHidden = r.readBoolean();
		for (int i = 0; i < terrain.length; i++) {
			terrain[i] = r.readByte();
			tileHealth[i] = r.readShort();
		}
		readZones(r, zoneA);
		readZones(r, zoneB);
		markAll();
	}

	private static void readZones(DataReader r, Vector<Point>[] zones) {
		for (int c = 0; c < COLOURS; c++) {
			zones[c].removeAllElements();
			int count = r.readShort();
			for (int i = 0; i < count; i++) {
				int x = r.readShort();
				int y = r.readShort();
				zones[c].addElement(new Point(x, y));
			}
		}
	}
}
