/*
 * Runs the unit deployment bar: per-type unit counts and six resource slots are held in arrays,
 * loaded from and saved to a per-player file, and packed into itemList, which the bar shows one
 * page of columns at a time. hitTest turns taps into paging, slot selection or finishing
 * deployment, and deploy and returnUnit move units between those counts and the purchases vector
 * while charging or refunding points. render draws the bar only while canSelect holds, and
 * otherwise counts down cooldown and clamps the map view. The remaining builders fill ScrollList
 * panels with unit summaries, detail rows, help-string ids and upgrade rows. The constructor must
 * run first because it computes the static layout and columns; initialize, or addUnit with a
 * non-null level, must run before deploy, which uses board.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import com.fenbebex.kingoflands.MainApplication;
import libs.audio.MiscUtils;
import libs.framework.Sprite;
import libs.framework.DataWriter;
import libs.framework.SaveFiles;
import libs.framework.Painter;
import libs.framework.IntList;
import libs.framework.DataReader;

import java.util.Vector;

public final class UnitSelector {
	/**
	 * Live-instance counter: the constructor raises it and finalize lowers it.
	 */
	static int instanceCount = 0;
	/**
	 * Column of the selected slot within the visible page; firstIndex + slotOffset is the selected
	 * itemList index.
	 */
	public int slotOffset;
	/**
	 * itemList index of the first visible column; paging and select keep it a multiple of columns.
	 */
	int firstIndex;
	/**
	 * Colour index applied to every drawn unit and passed to createCommander; initialize sets it,
	 * and addUnit resets it to 0.
	 */
	private byte player;
	private Level level;
	private TileMap board;
	/**
	 * Counted down once per render call while canSelect is false, and canSelect requires it to be
	 * at most zero.
	 */
	private int cooldown;

	@Override
	protected final void finalize() throws Throwable {
		MiscUtils.logVerbose("^^^^^^^^^^^^^ DEALLOC UnitSelector ^^^^^^^^^^^^");
		UnitSelector.instanceCount--;
		super.finalize();
	}

	public OptionListener owner;
	private StringBuffer textBuffer = new StringBuffer(32);

	/**
	 * Shared layout metrics. Each constructor call recomputes them from the screen size and
	 * tileSize, so the latest instance sets them for all.
	 */
	public static int margin;
	public static int padding;
	public static int arrowHeight;
	public static int arrowWidth;
	public static int slotHeight;
	public static int arrowRightX;
	public static int doneY;
	public static int detailX;
	public static int slotsTop;
	public static int slotsStartX;
	public static int listTop;
	public static int bottomBarHeight;
	public static int slotWidth;
	public static int scrollX;

	/**
	 * Display order of the 29 unit types. It is copied into indexOrder, which layoutUnitsFrom uses
	 * to pick and order the listed units.
	 */
	byte[] order = { 0, 1, 3, 2, 5, 6, 15, 4, 14, 7, 9, 8, 10, 12, 13, 11, 23,
			24, 25, 16, 22, 21, 20, 28, 26, 27, 17, 19, 18 };
	/**
	 * Per-slot counts for slots 0 to 5. They are shown in buildStatsRow, gate upgrade rows, and
	 * are capped at 200 when saved.
	 */
	public short slotCounts[] = new short[6];
	public short slotLevels[] = new short[6];
	public int indexOrder[] = new int[29];
	/**
	 * Available units per type 0..28. getCount reads this array for mask bit 1, and deploy takes
	 * from it first.
	 */
	public short unitCounts[] = new short[29];
	/**
	 * Reserve units per type (mask bit 2); units deployed from here are created disabled.
	 */
	public short reserveCounts[] = new short[29];
	/**
	 * Extra units per type (mask bit 4), persisted and counted in buildUnitInfo's total.
	 */
	public short extraCounts[] = new short[29];
	/**
	 * Parallel to helpTextIds and filled by showUnitDetails. The first unit-info row and the
	 * upgrade rows add no entry, so entry k matches list row k + 1 up to the upgrades.
	 */
	public IntList helpTitleIds = new IntList();
	public IntList helpTextIds = new IntList();
	/**
	 * One packed entry per type with a positive count, as built by rebuildItemList; its indices
	 * are the positions hitTest and render page over.
	 */
	IntList itemList = new IntList();
	/**
	 * Slots per page; it sets the arrow paging step and the modulus in select.
	 */
	int columns;
	/**
	 * Both flags are cleared by save.
	 */
	public boolean dirty = false;
	private boolean saving = false;
	public int points;
	/**
	 * Number of isSpecial units that may still be deployed; it starts as whole thousands of
	 * points, so 2500 points gives 2.
	 */
	public int freeCount;
	/**
	 * A unit type (0..28), not an itemList index.
	 */
	public int selectedUnitId;
	private GameController game;
	private Sprite arrowRightImage;
	private Sprite arrowLeftImage;

	/**
	 * Units created by deploy; returnUnit removes them again.
	 */
	public Vector<Unit> purchases;
	private int hoverRow;
	private boolean needsLayout;
	public Animation resourceIcons;
	private Animation merchantIcon;
	private Animation terrainIcons;
	Animation abilityIcons;
	private Animation attackIcons;

	/**
	 * Needs room for at least one slot between the arrows, because the width is then divided by
	 * columns and a zero would throw.
	 */
	public UnitSelector(GameController g, int pts) {
		UnitSelector.instanceCount++;

		margin = GameController.toPixels(20.0F);
		padding = GameController.toPixels(20.0F);
		int gap = GameController.toPixels(10.0F);
		slotHeight = GameController.tileSize;
		// With toPixels as identity and a 64 px tile, the bar is 20 + 10 + 64 + 20 = 114 px high.
		bottomBarHeight = padding + gap + slotHeight + padding;
		scrollX = 0;
		listTop = GameController.screenHeight - bottomBarHeight;
		slotWidth = GameController.tileSize + GameController.toPixels(10.0F);
		slotsTop = gap + (listTop + padding);
		game = g;
		// Loads the right arrow and scales it to a height of toPixels(31); the left arrow is a
		// mirrored copy, so both have the same size.
		DataReader data = SaveFiles.openAsset("arrow_right.png");
		Sprite image = Sprite.decode(data.getBuffer(), data.length());
		float height = image.getScaledHeight();
		image.getScaledWidth();
		float scale = GameController.toPixels(31.0F) / height;
		image.setScale(scale, scale);
		arrowRightImage = image;
		arrowLeftImage = arrowRightImage.mirroredCopy();
		arrowWidth = arrowLeftImage.getScaledWidth();
		arrowHeight = arrowLeftImage.getScaledHeight();
		detailX = margin + GameController.toPixels(70.0F);
		// Left edge of the right arrow; scrollX was just reset to 0, so it only subtracts the
		// margin and arrow width.
		int rightX = GameController.screenWidth - margin - UnitSelector.scrollX - arrowWidth;
		arrowRightX = rightX;
		int slotsLeft = detailX + arrowWidth + margin;
		// Fits as many whole slots as the space between the arrows allows, then widens slotWidth
		// to use up the leftover pixels. For example, 500 px with slotWidth 74 gives 6 columns of
		// 83 px.
		columns = (rightX - slotsLeft) / slotWidth;
		slotWidth = (rightX - slotsLeft) / columns;
		UnitSelector.slotsStartX = detailX + arrowWidth + margin;
		// Vertical position shared by both arrows, centred in the bar; hitTest uses the same value
		// for their hit boxes.
		doneY = listTop + (bottomBarHeight / 2) - (arrowHeight / 2);
		points = pts;
		game.pointsAvailable = points > 0;
		freeCount = points / 1000;
		hoverRow = 0;
		// Starts with capacity 20 and grows by 5 elements at a time.
		purchases = new Vector<>(20, 5);
		needsLayout = true;
		resourceIcons = game.buttonSpriteA;
		merchantIcon = game.buttonSpriteB;
		terrainIcons = game.buttonSpriteC;
		abilityIcons = game.buttonSpriteD;
		attackIcons = game.buttonSpriteE;
		for (int i = 0; i < 6; i++) {
			slotCounts[i] = 0;
			slotLevels[i] = 0;
		}
		for (int i = 0; i <= 28; i++) {
			indexOrder[i] = order[i];
		}
		selectedUnitId = indexOrder[0];
		// itemList is still empty here, so select only records the type and leaves firstIndex and
		// slotOffset at 0.
		select(selectedUnitId);
	}

	/**
	 * Returns -1 above the bar, 0 for the done area after finishing deployment, 3 for either arrow
	 * even if the page did not change, 1 for a slot holding a valid type, and 9 for anything else
	 * inside the bar.
	 */
	public final int hitTest(int px, int py) {
		int result = -1;
		int type = 0;
		if (py >= listTop) {
			int gap = GameController.toPixels(10.0F);
			// Done area: left of detailX, inset by the gap on both sides and below the bar's top
			// gap.
			if (px >= gap && px < detailX - gap && py > listTop + gap) {
				GameController.getInstance().getGameScreen().finishDeployment();
				result = 0;
			} else if (px >= detailX && px < detailX + arrowWidth && py >= doneY
					&& py < doneY + arrowHeight) {
				// With 6 columns, firstIndex 6 pages back to 0, while firstIndex 0 would give -6
				// and is ignored; selection moves to the new page's first slot.
				int newIdx = firstIndex - columns;
				if (newIdx >= 0) {
					firstIndex = newIdx;
					slotOffset = 0;
					selectedUnitId = getItemType(firstIndex + slotOffset);
				}
				result = 3;
			} else if (px >= arrowRightX && px < arrowRightX + arrowWidth
					&& py >= doneY && py < doneY + arrowHeight) {
				// Paging forward is allowed only if the new page starts inside the list, so a
				// partly filled last page can be reached but never an empty one.
				int newIdx = firstIndex + columns;
				if (newIdx < itemList.getSize()) {
					firstIndex = newIdx;
					slotOffset = 0;
					selectedUnitId = getItemType(firstIndex + slotOffset);
				}
				result = 3;
			} else {
				int item = -1;
				boolean bounds = (py >= UnitSelector.slotsTop & py <= UnitSelector.slotsTop
						+ UnitSelector.slotHeight);
				if (px >= UnitSelector.slotsStartX && bounds) {
					// Column under the tap; a column of columns or more lies past the last slot
					// and becomes -1.
					item = (px - UnitSelector.slotsStartX) / UnitSelector.slotWidth;
					if (item >= columns) {
						item = -1;
					}
				}
				int slot = firstIndex + item;
				type = getItemType(slot);
				// The item >= 0 test is needed because a miss gives slot = firstIndex - 1, which
				// can be a valid entry on the previous page. Empty slots on a short last page give
				// type -1 and fall through to 9.
				if (item >= 0 && type >= 0 && type <= 28) {
					slotOffset = item;
					selectedUnitId = getItemType(slot);
					result = 1;
				} else {
					result = 9;
				}
			}
		}
		return result;
	}

	/**
	 * Reads the type from bits 16 to 23, so entry 327683 (type 5, count 3) gives 5; returns -1 for
	 * an index outside the list.
	 */
	private int getItemType(int index) {
		int size = itemList.getSize();
		if (index < 0 || index >= size) {
			return -1;
		} else {
			int entry = itemList.get(index);
			return entry >> 16 & 255;
		}
	}

	/**
	 * Returns the count of the first entry of that type, or 0 when the type has no entry.
	 */
	final int countOfType(int unitType) {
		int result = 0;
		for (int i = 0; i < itemList.getSize(); i++) {
			int entry = itemList.get(i);
			if ((entry >> 16 & 255) == unitType) {
				result = (entry & 65535);
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the template unit from game.commanders for the selected entry, or null when the
	 * index is out of range or its count is zero.
	 */
	public final Unit getSelectedUnit() {
		Unit result = null;
		int slot = firstIndex + slotOffset;
		int size = itemList.getSize();
		if (slot >= 0 && slot < size) {
			int entry = itemList.get(slot);
			int type = entry >> 16 & 65535;
			if ((entry & 65535) > 0)
				result = game.commanders.elementAt(type);
		}
		return result;
	}

	/**
	 * Sums the low bytes of the arrays chosen by mask bits 1, 2 and 4; with 3 available and 2 in
	 * reserve, mask 3 gives 5 and mask 1 gives 3.
	 */
	public final int getCount(int type, int mask) {
		int total = 0;
		if ((mask & 1) != 0)
			total += unitCounts[type] & 255;
		if ((mask & 2) != 0)
			total += reserveCounts[type] & 255;
		if ((mask & 4) != 0)
			total += extraCounts[type] & 255;
		return total;
	}

	/**
	 * These four kinds each use up one freeCount when deployed.
	 */
	private static boolean isSpecial(Unit unit) {
		return unit.kind == 21 || unit.kind == 8 || unit.kind == 9
				|| unit.kind == 25;
	}

	public static void noOp() {
	}

	/**
	 * Draws the bar and returns early while canSelect holds; otherwise it only counts down
	 * cooldown and clamps the view.
	 */
	public final void render(Painter g, Sprite images[]) {
		g.setClipRect(0, 0, GameController.screenWidth, GameController.screenHeight);

		if (canSelect()) {
			GameController.toPixels(16.0F);
			ScrollList.drawFrame(g, 0, GameController.screenHeight - bottomBarHeight,
					GameController.screenWidth, bottomBarHeight, images[0].getHeight(),
					true, images);
			hoverRow = 0;
			textBuffer.delete(0, textBuffer.length());
			g.setClipRect(0, 0, GameController.screenWidth, GameController.screenHeight);
			int[] columnX = new int[4];
			float percent = GameController.screenWidth / 100.0F;
			columnX[0] = GameController.tileSize / 4;
			columnX[1] = (int) (33.0F * percent);
			columnX[2] = (int) (64.0F * percent);
			columnX[3] = (int) (percent * 83.0F);
			int currentY = padding + listTop;
			textBuffer.delete(0, textBuffer.length());
			textBuffer.append("Points: ");
			textBuffer.append(points);

			game.titleFont.drawText(g, textBuffer.toString(), slotsStartX,
					currentY - GameController.toPixels(12.0F), 0);
			int currentX = slotsStartX;
			game.plainFont.drawText(g, "DONE", detailX / 2,
					listTop + bottomBarHeight / 2, 3);
			// Clamps the page to the list end; with firstIndex 6, 6 columns and 8 entries, only
			// entries 6 and 7 are drawn.
			int end = firstIndex + columns;
			int size = itemList.getSize();
			if (end > size) {
				end = size;
			}
			for (int i = firstIndex; i < end; i++) {
				int type = getItemType(i);
				// commanders is indexed by unit type, so each slot draws the shared template unit.
				Unit unit = game.commanders.elementAt(type);
				g.setClipRect(0, 0, GameController.screenWidth, GameController.screenHeight);
				// Places the sprite so that its lower edge sits on the slot baseline at slotsTop
				// + slotHeight.
				int unitY = (slotsTop + slotHeight)
						- (int) unit.getAnimation().getFrameHeight();

				GameScreen gameData = game.getGameScreen();

				// The selected type is drawn with default paint and enabled off, unless the screen
				// is in mode 54 or 55.
				if (selectedUnitId == unit.kind && gameData != null
						&& gameData.mode != 54 && gameData.mode != 55) {
					if (unit.cost <= points && isSpecial(unit)) {
						int free = freeCount;
					}
					if (board.camera.x * GameController.tileSize
							- board.viewOrigin.x < GameController.screenWidth / 2) {
						int width = GameController.screenWidth;
					}

					unit.colorIndex = player;
					unit.mirrored = true;
					unit.enabled = false;
					g.useDefaultPaint();
					unit.drawAt(g, currentX, unitY);

				} else {
					// enabled is switched on only for this draw and set off again, so the shared
					// template is left disabled. Plain paint stays active after the draw.
					unit.enabled = true;
					unit.colorIndex = player;
					unit.mirrored = true;
					g.useDefaultPaint();
					unit.drawAt(g, currentX, unitY);
					g.usePlainPaint();
					unit.enabled = false;
				}
				int textBase = slotsTop + slotHeight;

				TextPaint font = GameController.getInstance().whiteFont;
				String costText = "><" + unit.getMaxRange();
				String moveText = "@" + unit.movePoints;
				String priceText = "$" + unit.cost;
				// Label reads count/$cost, where the count comes from unitCounts alone (mask 1).
				String[] lines = { "#" + getCount(type, 1) + "/" + priceText };
				int[] colors = new int[1];
				colors[0] = -1048576;
				int lineY = textBase - font.getLineHeight() / 3;

				for (int n = 0; n < lines.length; n++) {
					g.setColor(-16752640);
					g.drawTextAligned(game.whiteFont, lines[n], currentX
							+ GameController.tileSize / 2, lineY, 1);
					lineY += font.getLineHeight() + 0;
				}
				currentX += slotWidth;
			}

			// Drawn at the same coordinates hitTest uses for paging.
			g.drawBitmapAligned(arrowLeftImage, detailX, doneY, 0);
			g.drawBitmapAligned(arrowRightImage, arrowRightX, doneY, 0);
			return;
		}

		if (cooldown > 0) {
			cooldown--;
		}
		GameScreen data = GameController.getInstance().getGameScreen();
		// Keeps the view from scrolling past the bottom edge of the map. For example, a 20-tile
		// map at 32 px on a 480 px screen caps viewOrigin.y at 160.
		if (data.board.viewOrigin.y + GameController.screenHeight > data.board.mapSize.y
				* GameController.tileSize) {
			data.board.viewOrigin.y = data.board.mapSize.y * GameController.tileSize
					- GameController.screenHeight;
			// Moves the scroll target with the clamped origin so the view does not move back past
			// the edge.
			data.board.viewTarget.y = data.board.viewOrigin.y;
		}
	}

	/**
	 * Scans every entry, so the last entry matching the type wins. A match at index 8 with 6
	 * columns gives slotOffset 2 and firstIndex 6. With no match, both stay unchanged.
	 */
	public final void select(int type) {
		selectedUnitId = type;
		for (int i = 0; i < itemList.getSize(); i++) {
			int entry = itemList.get(i);
			if ((entry >> 16 & 65535) == type) {
				slotOffset = i % columns;
				firstIndex = i - slotOffset;
			}
		}
	}

	/**
	 * Succeeds only if the type has available units, its step cost to the camera tile is within
	 * movePoints, its cost fits points, and an isSpecial unit still has freeCount. It relies on
	 * firstIndex + slotOffset pointing at selectedUnitId's entry, which select keeps true.
	 */
	public final boolean deploy() {
		boolean result = false;
		int type = selectedUnitId;
		if (getCount(type, 1) > 0) {
			Unit initialUnit = getSelectedUnit();
			if (board.stepCost(initialUnit, null, board.camera) <= initialUnit.movePoints) {
				if (initialUnit.cost <= points
						&& (!isSpecial(initialUnit) || freeCount > 0)) {
					// Fills slot 1 of the game's shared feedback arrays with a value, a position
					// and the text "-cost".
					game.shortArray[1] = 30;
					if (game.shortArray[0] > 0)
						game.shortArray[1] = 46;
					game.pointArray[1].x = GameController.scaledRight - 10;
					game.pointArray[1].y = GameController.screenHeight - 120;
					game.nameArray[1] = String.format("-%d",
							Integer.valueOf(initialUnit.cost));
					points -= initialUnit.cost;
					if (isSpecial(initialUnit)) {
						freeCount--;
						game.boolArray[1] = true;
					}
					// The new unit is added to purchases, and its disabled flag records which pool
					// it came from so returnUnit can refund into the same array.
					Unit created = game.createCommander(selectedUnitId,
							board, level, player, owner, null);
					purchases.addElement(created);
					int count = unitCounts[selectedUnitId];

					if (count > 0) {
						count--;
						unitCounts[selectedUnitId] = (short) count;
						created.disabled = false;
					} else {
						count = reserveCounts[selectedUnitId];
						count--;
						reserveCounts[selectedUnitId] = (short) count;
						created.disabled = true;
					}
					// The count just changed, so the packed entries and the page position are
					// rebuilt; an entry reaching zero drops out of the list.
					rebuildItemList();
					result = true;
				}
			}
		}

		return result;
	}

	/**
	 * Reverses deploy: refunds the cost whether or not the unit was in purchases, adds one
	 * freeCount when Unit.isCommander is true, and returns the unit to unitCounts or reserveCounts
	 * depending on its disabled flag.
	 */
	public final void returnUnit(Unit unit) {
		if (purchases.contains(unit)) {
			purchases.removeElement(unit);
		}
		points += unit.cost;
		if (Unit.isCommander(unit)) {
			freeCount++;
		}
		int count = 0;
		if (!unit.disabled) {
			count = unitCounts[unit.kind];
			count++;
			unitCounts[unit.kind] = (short) count;
		} else {
			count = reserveCounts[unit.kind];
			count++;
			reserveCounts[unit.kind] = (short) count;
		}
		rebuildItemList();
	}

	/**
	 * level and board are replaced only when placedBy is non-null. player always resets to 0.
	 */
	public final void addUnit(int unitType, Level placedBy, TileMap context) {
		unitCounts[unitType]++;
		player = 0;
		if (placedBy != null) {
			level = placedBy;
			board = context;
		}
		rebuildItemList();
	}

	public final void removeUnit(int unitType) {
		// There is no lower bound; a count at or below zero drops the type from itemList.
		unitCounts[unitType]--;
		rebuildItemList();
	}

	/**
	 * Writes version 2, then six slot (count, level) byte pairs, then 29 (unit, reserve, extra)
	 * byte triples, in the order initialize reads them. Only slotCounts and unitCounts are capped
	 * at 200 first, and the cap also changes the values kept in memory.
	 */
	public final void save() {
		DataWriter writer = new DataWriter();
		writer.writeShort(2);
		for (int i = 0; i < 6; i++) {
			if (slotCounts[i] > 200) {
				slotCounts[i] = 200;
			}
			writer.writeByte(slotCounts[i]);
			writer.writeByte(slotLevels[i]);
		}
		for (int i = 0; i <= 28; i++) {
			if (unitCounts[i] > 200) {
				unitCounts[i] = 200;
			}
			writer.writeByte((byte) unitCounts[i]);
			writer.writeByte((byte) reserveCounts[i]);
			writer.writeByte((byte) extraCounts[i]);
		}
		String fileName = game.playerName + ".mry";
		// Any existing file is deleted before the new one is written.
		if (SaveFiles.exists(GameController.storageDir, fileName)) {
			SaveFiles.deleteFile(GameController.storageDir, fileName);
		}
		SaveFiles.writeFile(writer, GameController.storageDir, fileName);
		dirty = false;
		saving = false;
	}

	/**
	 * Clears unit counts and reads the per-player file, falling back to army0.sav. If neither file
	 * exists, save writes an all-zero per-player file. army0.sav is deleted after use, so it seeds
	 * only one player.
	 */
	public final void initialize(Level source, int turnColor, TileMap context,
			OptionListener owner) {
		String fileName = game.playerName + ".mry";

		this.owner = owner;
		level = source;
		player = (byte) turnColor;
		board = context;
		itemList.clear();

		for (int i = 0; i <= 28; i++) {
			unitCounts[i] = 0;
			reserveCounts[i] = 0;
			extraCounts[i] = 0;
		}
		if (!SaveFiles.exists(GameController.storageDir, fileName)) {
			fileName = "army0.sav";
		}
		if (SaveFiles.exists(GameController.storageDir, fileName)) {
			DataReader reader = SaveFiles.readFile(GameController.storageDir, fileName);
			// On any other version, the unit counts stay zero and slotCounts and slotLevels keep
			// their previous values, since this method does not clear them.
			if (reader.readShort() == 2) {
				for (int i = 0; i < 6; i++) {
					// readByte is signed, so stored values 128 to 255 come back negative and are
					// masked back; a byte of -56 becomes 200.
					slotCounts[i] = reader.readByte();
					if (slotCounts[i] < 0) {
						slotCounts[i] = (short) (slotCounts[i] & 255);
					}
					slotLevels[i] = reader.readByte();
					if (slotLevels[i] < 0) {
						slotLevels[i] = (short) (slotLevels[i] & 255);
					}
				}
				for (int i = 0; i <= 28; i++) {
					unitCounts[i] = reader.readByte();
					if (unitCounts[i] < 0) {
						unitCounts[i] = (short) (unitCounts[i] & 255);
					}
					reserveCounts[i] = reader.readByte();
					if (reserveCounts[i] < 0) {
						reserveCounts[i] = (short) (reserveCounts[i] & 255);
					}
					extraCounts[i] = reader.readByte();
					if (extraCounts[i] < 0) {
						extraCounts[i] = (short) (extraCounts[i] & 255);
					}
				}
			}
		} else
			save();
		if (fileName.equals("army0.sav")) {
			SaveFiles.deleteFile(GameController.storageDir, fileName);
		}
		slotOffset = 0;
		getSelectedUnit();

		needsLayout = true;

		// While GameController.paused is set, the loaded data is replaced by fixed values: every
		// slot 4, every unitCount 2, and reserve and extra 0.
		if (GameController.paused) {
			unitCounts[3] = 1;
			unitCounts[6] = 0;
			for (int i = 0; i < slotCounts.length; i++) {
				slotCounts[i] = 4;
			}
			for (int i = 0; i <= 28; i++) {
				unitCounts[i] = 2;
				reserveCounts[i] = 0;
				extraCounts[i] = 0;
			}
		}
		rebuildItemList();
	}

	/**
	 * Only types with a positive count get an entry, in ascending type order. List indices
	 * therefore shift whenever a count changes to or from zero, so firstIndex and slotOffset are
	 * moved back onto the selected type's entry; a type that dropped out leaves them as they were.
	 */
	private void rebuildItemList() {
		itemList.clear();
		// each entry packs the unit type above bit 16 and its count below
		for (int i = 0; i <= 28; i++) {
			// Counts are shorts, so any positive count fits in the low 16 bits; type 5 with count
			// 3 is stored as 327683.
			if (unitCounts[i] > 0)
				itemList.add((i << 16 | unitCounts[i]));
		}
		// Moves firstIndex and slotOffset back onto the selected type's new position.
		select(selectedUnitId);
	}

	public final void layoutUnits(ScrollList list, Vector units) {
		layoutUnitsFrom(list, units, 0);
	}

	/**
	 * Lists units.size() - 6 entries in indexOrder's order, so units needs at least that many
	 * elements and the value may not exceed 29. For example, 35 units list all 29 types.
	 */
	public final void layoutUnitsFrom(ScrollList list, Vector<Unit> units, int color) {
		short[] rowPadding = new short[4];
		rowPadding[1] = 1;
		rowPadding[2] = 40;
		rowPadding[3] = -1;
		list.clearItems();
		// Type 12 gets a taller panel and no stats row or merchant row; any other type starts with
		// the hidden stats panel and a merchant row.
		if (list.type == 12) {
			list.maxPanelHeight = GameController.screenHeight * 2 / 3;
			rowPadding[2] = 12;
		} else {
			list.setBottomPanel(buildStatsRow(list));
			list.maxPanelHeight = ScrollList.maxHeight - 10;
			TextItem merchant = new TextItem(game.brownFont, game.darkFont,
					game.plainFont);
			merchant.addFrameItem(merchantIcon, 0, 0);
			merchant.addText("Merchant", 20, list.getRowWidth());
			list.addItem(merchant);
			short[] merchantPadding = new short[4];
			merchantPadding[2] = 52;
			merchantPadding[3] = -1;
			merchant.setBinding(merchantPadding);
		}
		for (int i = 0; i < units.size() - 6; i++) {
			Unit commander = units.elementAt(indexOrder[i]);
			commander.colorIndex = (byte) color;
			commander.mirrored = true;
			TextItem item = buildUnitInfo(commander, list, false);
			item.setBinding(rowPadding);
			list.addItem(item);
		}
	}

	/**
	 * Rebuilds the list with the unit's header, cost, move, armor, attacks, abilities and, unless
	 * the list type is 13, its upgrades. Each cost, move, armor, attack and ability row pushes one
	 * entry to helpTitleIds and one to helpTextIds.
	 */
	public final void showUnitDetails(ScrollList list, Unit unit,
			Vector<Unit> units) {
		list.clearItems();
		int iconGap = GameController.toPixels(20.0F);
		int spacing = GameController.toPixels(4.0F);
		helpTitleIds.clear();
		helpTextIds.clear();
		list.addItem(buildUnitInfo(unit, list, false));
		short[] rowPadding = new short[4];
		rowPadding[2] = 61;
		rowPadding[3] = -1;
		if (MainApplication.getInstance().isScene(2) && list.type == 13) {
			rowPadding[2] = 14;
		}
		TextItem texti = new TextItem(game.titleFont, game.titleFont,
				game.titleFont, true);
		String costText = "Deployment Cost: " + unit.cost;
		// Units that pass Unit.isCommander get ",#" appended to their cost text.
		texti.addText(Unit.isCommander(unit) ? costText + ",#" : costText, 0,
				list.getRowWidth());
		list.addItem(texti);
		helpTitleIds.add(489);
		helpTextIds.add(490);

		TextItem moveItem = new TextItem(game.titleFont, game.titleFont,
				game.titleFont, true);
		String moveText = "Move: " + unit.movePoints;
		moveItem.addText(moveText, 0, list.getRowWidth());
		int moveX = game.titleFont.measureWidth(moveText) + iconGap + 0;
		int terrain = unit.moveClass;
		byte terrainFrame = unit.moveClass;
		// Kind 21 always uses terrain 5 for both the icon frame and the help id.
		if (unit.kind == 21) {
			terrain = 5;
			terrainFrame = 5;
		}
		moveItem.addFrameItem(terrainIcons, moveX, terrainFrame);
		list.addItem(moveItem);
		helpTitleIds.add(terrain + 445);
		helpTextIds.add(0);

		TextItem armorHeader = new TextItem(game.titleFont, game.titleFont,
				game.titleFont, true);
		armorHeader.addText("Armor", 0, list.getRowWidth());
		list.addItem(armorHeader);
		helpTitleIds.add(0);
		helpTextIds.add(0);

		TextItem rankItem = new TextItem(game.brownFont, game.darkFont,
				game.plainFont, true);
		rankItem.addText("" + game.getString(unit.armourClass + 457), 12,
				list.getRowWidth());
		list.addItem(rankItem);
		helpTitleIds.add(unit.armourClass + 457);
		helpTextIds.add(0);

		TextItem attackHeader = new TextItem(game.titleFont, game.titleFont,
				game.titleFont, false);
		attackHeader.addText("Attack", 0, list.getRowWidth());
		list.addItem(attackHeader);
		helpTitleIds.add(0);
		helpTextIds.add(0);

		// Only the two attack steps with a positive value get a row. attackSlot is left at the
		// index of the last such step.
		for (byte i = 0; i < 2; i++) {
			int step = unit.attackTypeAt(i);
			if (step <= 0)
				continue;
			unit.attackSlot = i;
			TextItem attackItem = new TextItem(game.brownFont, game.darkFont,
					game.plainFont, true);
			String attackName = "" + game.getString(unit.attackTypeAt(i) + 558 - 1);
			attackItem.addText(attackName, 12, list.getRowWidth());
			int iconX = game.brownFont.measureWidth(attackName) + iconGap + 12;
			// The range icon depends on min and max range; for example, min 2 and max 6 gives
			// frame 12. Range pairs not listed add no icon, and step 24 never gets the melee icon.
			if (unit.getMaxRange() == 1 && step != 24) {
				attackItem.addFrameItem(attackIcons, iconX, 0);
			} else if (unit.getMinRange() == 3) {
				if (unit.getMaxRange() == 10) {
					attackItem.addFrameItem(attackIcons, iconX, 8);
				} else if (unit.getMaxRange() == 7) {
					attackItem.addFrameItem(attackIcons, iconX, 9);
				} else if (unit.getMaxRange() == 8) {
					attackItem.addFrameItem(attackIcons, iconX, 10);
				}
			} else if (unit.getMinRange() == 4) {
				attackItem.addFrameItem(attackIcons, iconX, 11);
			} else if (unit.getMinRange() == 2) {
				if (unit.getMaxRange() == 6) {
					attackItem.addFrameItem(attackIcons, iconX, 12);
				} else if (unit.getMaxRange() == 7) {
					attackItem.addFrameItem(attackIcons, iconX, 13);
				} else if (unit.getMaxRange() == 5) {
					attackItem.addFrameItem(attackIcons, iconX, 14);
				}
			}
			// Unless the step is 24, x moves past the range icon slot even when no range icon was
			// added.
			if (step != 24) {
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			if (unit.attackHasFlag(unit.attackTypeAt(i), 1)) {
				attackItem.addFrameItem(attackIcons, iconX, 1);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			if (unit.attackHasFlag(unit.attackTypeAt(i), 2)) {
				attackItem.addFrameItem(attackIcons, iconX, 2);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			if (unit.attackHasFlag(unit.attackTypeAt(i), 8)) {
				attackItem.addFrameItem(attackIcons, iconX, 3);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			if (unit.attackHasFlag(unit.attackTypeAt(i), 7)) {
				attackItem.addFrameItem(attackIcons, iconX, 4);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			// Flag 25 adds two icons side by side, frames 6 and 7.
			if (unit.attackHasFlag(unit.attackTypeAt(i), 25)) {
				attackItem.addFrameItem(attackIcons, iconX, 6);
				int nextX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
				attackItem.addFrameItem(attackIcons, nextX, 7);
				iconX = (int) (nextX + (attackIcons.getFrameWidth() + spacing));
			}
			if (unit.attackHasFlag(unit.attackTypeAt(i), 13)) {
				attackItem.addFrameItem(attackIcons, iconX, 6);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			// Step 24 takes frame 16 here instead of the flag 3 icon.
			if (step == 24) {
				attackItem.addFrameItem(attackIcons, iconX, 16);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			} else if (unit.attackHasFlag(unit.attackTypeAt(i), 3)) {
				attackItem.addFrameItem(attackIcons, iconX, 6);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			if (unit.attackHasFlag(unit.attackTypeAt(i), 29)) {
				attackItem.addFrameItem(attackIcons, iconX, 7);
				iconX = (int) (iconX + (attackIcons.getFrameWidth() + spacing));
			}
			if (unit.attackHasFlag(unit.attackTypeAt(i), 26)) {
				attackItem.addFrameItem(attackIcons, iconX, 7);
				attackIcons.getFrameWidth();
			}
			list.addItem(attackItem);
			helpTitleIds.add(unit.attackTypeAt(i) + 558 - 1);
			helpTextIds.add(0);
		}

		boolean abilityHeader = false;
		int abilityX = 0;
		// Ability codes 1 to 29, except 5, are shown when either innateAbilities entry matches. Codes
		// 22 and 23 each expand to three rows.
		for (int i = 1; i < 30; i++) {
			if (i == 5)
				continue;
			if (unit.innateAbilities[0] != i && unit.innateAbilities[1] != i)
				continue;

			if (!abilityHeader) {
				TextItem header = new TextItem(game.titleFont, game.titleFont,
						game.titleFont, false);
				header.addText("Ability", abilityX, list.getRowWidth());
				list.addItem(header);
				helpTitleIds.add(0);
				helpTextIds.add(0);
				abilityHeader = true;
			}

			TextItem abilityRow = new TextItem(game.brownFont, game.darkFont,
					game.plainFont, true);
			if (i == 22) {
				String magicText = "Magic: " + game.getString(637);
				abilityRow.addText(magicText, 12, list.getRowWidth());
				list.addItem(abilityRow);
				helpTitleIds.add(637);
				helpTextIds.add(0);
				int iconX = game.brownFont.measureWidth(magicText) + iconGap + 12;
				abilityRow.addFrameItem(attackIcons, iconX, 6);

				TextItem secondRow = new TextItem(game.brownFont, game.darkFont,
						game.plainFont, true);
				String secondText = "Magic: " + game.getString(639);
				secondRow.addText(secondText, 12, list.getRowWidth());
				list.addItem(secondRow);
				helpTitleIds.add(639);
				helpTextIds.add(0);
				int secondX = game.brownFont.measureWidth(secondText) + iconGap + 12;
				secondRow.addFrameItem(attackIcons, secondX, 15);
				int abilityIconX = (int) (secondX + (attackIcons.getFrameWidth() + 3.0F));
				secondRow.addFrameItem(game.buttonSpriteD, abilityIconX, 5);

				TextItem thirdRow = new TextItem(game.brownFont, game.darkFont,
						game.plainFont, true);
				String thirdText = "Magic: " + game.getString(583);
				thirdRow.addText(thirdText, 12, list.getRowWidth());
				list.addItem(thirdRow);
				helpTitleIds.add(583);
				helpTextIds.add(0);
				int thirdX = game.brownFont.measureWidth(thirdText) + iconGap + 12;
				thirdRow.addFrameItem(attackIcons, thirdX, 5);
				abilityX = (int) (thirdX + (attackIcons.getFrameWidth() + 3.0F));
			} else if (i == 23) {
				abilityRow.addText("Prayer: " + game.getString(640), 12,
						list.getRowWidth());
				list.addItem(abilityRow);
				helpTitleIds.add(640);
				helpTextIds.add(0);

				TextItem secondRow = new TextItem(game.brownFont, game.darkFont,
						game.plainFont, true);
				String secondText = "Prayer: " + game.getString(641);
				secondRow.addText(secondText, 12, list.getRowWidth());
				list.addItem(secondRow);
				helpTitleIds.add(641);
				helpTextIds.add(0);
				int secondX = game.brownFont.measureWidth(secondText) + iconGap + 12;
				secondRow.addFrameItem(game.buttonSpriteD, secondX, 9);

				TextItem thirdRow = new TextItem(game.brownFont, game.darkFont,
						game.plainFont, true);
				String thirdText = "Prayer: " + game.getString(642);
				thirdRow.addText(thirdText, 12, list.getRowWidth());
				list.addItem(thirdRow);
				helpTitleIds.add(642);
				helpTextIds.add(0);
				abilityX = game.brownFont.measureWidth(thirdText) + iconGap + 12;
				thirdRow.addFrameItem(game.buttonSpriteD, abilityX, 12);
			} else {
				String abilityText = "" + game.getString(i + 494 - 1);
				abilityRow.addText(abilityText, 12, list.getRowWidth());
				list.addItem(abilityRow);
				helpTitleIds.add(i + 494 - 1);
				helpTextIds.add(0);
				abilityX = game.brownFont.measureWidth(abilityText) + iconGap + 12;
				if (i == 11) {
					abilityRow.addFrameItem(game.buttonSpriteD, abilityX, 4);
				} else if (i == 28) {
					abilityRow.addFrameItem(game.buttonSpriteD, abilityX, 3);
					abilityRow.addFrameItem(game.buttonSpriteD, abilityX + 16, 2);
				} else if (i == 27) {
					abilityRow.addFrameItem(game.buttonSpriteD, abilityX, 0);
				} else if (i == 16) {
					abilityRow.addFrameItem(game.buttonSpriteD, abilityX, 6);
				}
			}
		}

		if (list.type != 13) {
			boolean upgradesHeader = false;

			// visits slots 1..5 first and slot 0 last
			for (int i = 1; i <= 6; i++) {
				// Slot 0 is handled last; the break below ends the loop after it.
				if (i == 6) {
					i = 0;
				}

				if (unit.upgradeTypes[i] != 0) {
					if (!upgradesHeader) {
						texti = new TextItem(game.titleFont, game.titleFont,
								game.titleFont, false);
						texti.addText("Upgrades", 0, list.getRowWidth());
						list.addItem(texti);
						upgradesHeader = true;
					}

					Unit upgrade = units.elementAt(unit.upgradeTypes[i]);
					byte upgradeType = unit.upgradeTypes[i];
					TextItem upgradeRow = new TextItem(game.brownFont,
							game.darkFont, game.plainFont, true);

					// A row gets binding value 0 instead of 1 only when its slot has a positive
					// count and the unit type has available units.
					if (slotCounts[i] > 0 && getCount(unit.kind, 1) > 0) {
						rowPadding[1] = 0;
						rowPadding[2] = 54;
						upgradeRow.setBinding(rowPadding);
					} else {
						rowPadding[1] = 1;
						rowPadding[2] = 54;
						upgradeRow.setBinding(rowPadding);
					}
					Animation unitSprite = game.getUnitSprite(1);
					float spriteHeight = unitSprite.getFrameWidth();
					upgradeRow.addFrameItem(unitSprite, 12, upgradeType);
					// Text starts after the sprite's frame width plus spacing, 12 px from the left
					// edge.
					int textX = (int) (12.0F + spriteHeight) + spacing;

					String upgradeName = upgrade.name;
					upgradeRow.addText(upgradeName, textX, list.getRowWidth());

					int slotX = game.titleFont.measureWidth(upgradeName)
							+ GameController.toPixels(10.0F) + textX;
					upgradeRow.addFrameItem(resourceIcons, slotX, i);
					int row = list.addItem(upgradeRow);
					// Records, for the row index addItem returns, the upgrade target type and its
					// slot index.
					game.upgradeTargets[row] = unit.upgradeTypes[i];
					game.upgradeResources[row] = i;
				}

				if (i == 0)
					break;
			}

		}
		// Replaces any panel height set earlier with four fifths of ScrollList.maxHeight.
		list.maxPanelHeight = ScrollList.maxHeight * 4 / 5;
	}

	public final void decrementSlot(int slotIndex) {
		// There is no lower bound, so a slot count can go below zero.
		slotCounts[slotIndex]--;
	}

	public final int getSlotCount(int slotIndex) {
		return slotCounts[slotIndex];
	}

	public final void resetCounts() {
		for (int i = 0; i <= 28; i++) {
			unitCounts[i] = 0;
			reserveCounts[i] = 0;
			extraCounts[i] = 0;
		}
		for (int i = 0; i < 6; i++) {
			slotCounts[i] = 0;
			slotLevels[i] = 0;
		}
	}

	public final int getPoints() {
		return points;
	}

	/**
	 * The first pass adds up icon and text widths to centre the row (for example, a 400 px list
	 * with 250 px of content starts at 75). The second pass places slots 1 to 5, then slot 0 last.
	 * The returned panel starts hidden.
	 */
	public final ScrollList buildStatsRow(ScrollList list) {
		TextPaint listFont = game.brownFont;
		list.getWidth();
		ScrollList result = new ScrollList(-1, null, listFont, false, false, 65535,
				(byte) -1, (byte) -1, (byte) -1, (byte) -1);
		result.setListener(game.gameScreen);
		TextItem row = new TextItem(game.titleFont, game.darkFont, game.plainFont, false);
		int totalWidth = 0;
		for (int i = 0; i < 6; i++) {
			String countText = "" + slotCounts[i];
			int iconEnd = (int) (totalWidth + (resourceIcons.getFrameHeight() - 1.0F));
			int textWidth = game.titleFont.measureWidth(countText);
			// While measuring, text 18 px or wider counts as 16 px. While placing, it counts as 17
			// px and moves 1 px left.
			if (textWidth >= 18) {
				textWidth = 16;
			}
			totalWidth = iconEnd + textWidth;
		}
		int start = (list.getWidth() - totalWidth) / 2;
		int x = start;
		for (int i = 1; i < 6; i++) {
			row.addFrameItem(resourceIcons, x, i);
			int textX = (int) (x + (resourceIcons.getFrameHeight() - 1.0F));
			String countText = "" + slotCounts[i];
			int textWidth = game.titleFont.measureWidth(countText);
			if (textWidth >= 18) {
				textWidth = 17;
				textX--;
			}
			row.addText(countText, textX, list.getRowWidth() + start + 999);
			x = textX + textWidth;
		}
		row.addFrameItem(resourceIcons, x, 0);
		int textX = (int) (x + (resourceIcons.getFrameHeight() - 1.0F));
		String countText = "" + slotCounts[0];
		row.addText(countText,
				game.titleFont.measureWidth(countText) >= 18 ? textX - 1 : textX,
				list.getRowWidth() + start + 999);
		result.addItem(row);
		result.visible = false;
		return result;
	}

	/**
	 * When name is false, adds an available/total counts column and calls update on units that
	 * have no units of their type in any of the three arrays. The column x comes from a
	 * fixed-string width, so it lines up across rows.
	 */
	public final TextItem buildUnitInfo(Unit unit, ScrollList list,
			boolean name) {
		TextItem item = new TextItem(game.brownFont, game.brownFont,
				game.brownFont, true);
		int nameWidth = game.plainFont.measureText("Greatswordsmen");
		if (!name && getCount(unit.kind, 7) <= 0) {
			unit.update();
		}
		item.addFrameItem(new Animation(unit.getAnimation().sheet), 0,
				unit.getFrameIndex());
		int currentX = (int) (0.0F + (unit.getAnimation().getFrameWidth()
				+ GameController.toPixels(2.0F)));
		item.addText("" + unit.name, currentX, list.getRowWidth());
		int countsX = currentX + (nameWidth + GameController.toPixels(16.0F));
		if (!name) {
			int reserve = getCount(unit.kind, 2);
			int available = getCount(unit.kind, 1);
			String label = available + "/";
			int total = reserve + getCount(unit.kind, 4);
			// Adds a space when both numbers are wide; 120 available and 15 total gives "120/ 15".
			if (available >= 100 && total >= 10) {
				label = label + " ";
			}
			item.addText(label + total, countsX, list.getRowWidth() + 20);
		}
		return item;
	}

	/**
	 * Icon frame and string id are both derived from the slot index, the string id being offset by
	 * 439.
	 */
	public final TextItem buildTitleRow(int type, ScrollList list) {
		TextItem row = new TextItem(game.brownFont, game.darkFont,
				game.plainFont, true);
		row.addFrameItem(resourceIcons, 0, type);
		int x = (int) (0.0F + (resourceIcons.getFrameHeight() + 2.0F));
		row.addText(game.getString(type + 439), x, list.getRowWidth());
		return row;
	}

	/**
	 * Selection needs no busy menu, no input lock, no pending move buffer, and cooldown at zero or
	 * below.
	 */
	public final boolean canSelect() {
		GameScreen screen = game.getGameScreen();
		return !screen.menuBusy && !screen.inputLocked && cooldown <= 0
				&& screen.moveBuffer == null;
	}

	public static int getBottomBarHeight() {
		return bottomBarHeight;
	}
}
