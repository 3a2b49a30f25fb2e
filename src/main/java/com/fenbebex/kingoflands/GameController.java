/*
 * Holds the game-wide state behind a lazily built singleton and loads, caches and saves the data
 * the screens share. The constructor fixes landscape screen size, tile size, scale and font sizes
 * from the display, then resets progress and reads options. Tables come from the packed resource
 * file by numeric id: unit templates, terrain, strings and images whose palettes are recoloured
 * per player colour row. Sprites are cached in arrays of mirrored and unmirrored pairs. loadUnits
 * must run before createCommander, and options, progress and tutorial flags go through SaveFiles
 * under storageDir.
 */
package com.fenbebex.kingoflands;

import app.image.Palette;
import app.image.PngDecoder;
import game.Animation;
import game.BitmapFont;
import game.GameScreen;
import game.Level;
import game.MenuScreen;
import game.OptionListener;
import game.Point;
import game.ScrollList;
import game.TextPaint;
import game.TileMap;
import game.Unit;
import game.UnitSelector;
import libs.audio.LcgRandom;
import libs.audio.MiscUtils;
import libs.audio.PlaybackQueue;
import libs.framework.DataReader;
import libs.framework.DataWriter;
import libs.framework.IntList;
import libs.framework.PackedResources;
import libs.framework.Painter;
import libs.framework.SaveFiles;
import libs.framework.Sprite;
import libs.framework.xActivity;

import java.util.Vector;

public final class GameController {
	/**
	 * storageDir is the directory argument for every SaveFiles read, write, exists and delete call
	 * in this class.
	 */
	public static String rootPath, storageDir;
	/**
	 * Opened once in the constructor; unit tables, strings, fonts and most images are read from it
	 * by numeric entry id.
	 */
	public PackedResources fileStore;

	public GameController() {
		// Assigning instance first means getInstance returns this object from here on, even while
		// the constructor is still running.
		GameController.instance = this;
		random = new LcgRandom();
		// The seed is the current time in milliseconds modulo 10000, so it lies in 0..9999.
		random.setSeed((int)(System.currentTimeMillis() % 10000L));

		SaveFiles.init(MainApplication.getInstance().getApplicationContext());

		fileStore = new PackedResources("ros.dat");

		soundManager = new PlaybackQueue();
		screenWidth = xActivity.getInstance().getScreenWidth();
		screenHeight = xActivity.getInstance().getScreenHeight();
		// Swapping keeps screenWidth as the longer side whatever the device orientation, e.g. 720
		// by 1280 becomes 1280 by 720.
		if (screenWidth < screenHeight) {
			int tmp = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tmp;
		}
		
		GameController.halfWidth = GameController.screenWidth / 2;
		GameController.halfHeight = GameController.screenHeight / 2;

		// Tile size is picked by diagonal band: up to 3.2 inches a fixed 40 dip, below 5.2 a
		// eighth of the height, below 7 a ninth, otherwise a tenth. A 5.5 inch screen 1080 pixels
		// high gets 120.
		float diag = MainApplication.getInstance().getScreenDiagonalInches();
		if (diag <= 3.2) {
			GameController.tileSize = xActivity.dipToPx(40);
		} else if (diag < 5.2) {
			GameController.tileSize = GameController.screenHeight / 8;
		} else if (diag < 7F) {
			GameController.tileSize = GameController.screenHeight / 9;
		} else {
			GameController.tileSize = GameController.screenHeight / 10;
		}

		// The floor uses MainApplication's own screenWidth field, not the swapped value above; a
		// width of 1920 gives at least 120.
		int minTileSpace = MainApplication.getInstance().screenWidth / 16;
		if (GameController.tileSize < minTileSpace) {
			GameController.tileSize = minTileSpace;
		}
		// Art is drawn for 64 pixel tiles, so a tile size of 96 gives scale 1.5, which toScaled
		// and the sprite loaders then apply.
		GameController.scale = (float)GameController.tileSize / 64F;
		Animation.defaultFrameSize = 64;
		ScrollList.maxHeight = GameController.screenHeight * 2 / 3;
		// layoutSizes feeds the three font sizes in initFonts; screens up to 6 inches get 16, 14,
		// 12 and uiScale 1, larger ones 20, 18, 14 and 1.25.
		if (diag <= 6) {
			layoutSizes = new int[] { 16, 14, 12 };
			uiScale = 1;
		} else {
			layoutSizes = new int[] { 20, 18, 14 };
			uiScale = 1.25f;
		}
		
		GameController.panelMargin = 7;
		// The margin grows by every inch of diagonal above 5, so an 8 inch screen gives 7 + 3 =
		// 10; at 5 inches or less it stays 7.
		diag = MainApplication.getInstance().getScreenDiagonalInches() - 5f;
		if (diag > 0) {
			GameController.panelMargin += diag;
		}

		// resetGame puts every progress field at its new-profile default and reloads tutorial
		// flags; loadOptions then reads sound and player name.
		resetGame(null, false);
		loadOptions();
	}

	/**
	 * Returns null while no activity exists; otherwise the first call builds the controller and
	 * later calls return the same one until release clears it.
	 */
	public static GameController getInstance() {
		if (xActivity.getInstance() == null) {
			return null;
		} else {
			if (GameController.instance == null) {
				GameController.instance = new GameController();
			}
			return GameController.instance;
		}
	}

	/**
	 * The product is truncated toward zero, e.g. scale 1.5 and 10 give 15.
	 */
	public static int toScaled(float px) {
		return (int)(GameController.scale * px);
	}

	public static int toPixels(float dp) {
		return xActivity.dipToPx(dp);
	}

	public static float getScale() {
		return GameController.scale;
	}

	/**
	 * The layout is an int marker 1, the sound flag, then the name, and loadOptions reads them
	 * back in that order.
	 */
	public final void saveOptions() {

		DataWriter w = new DataWriter(1024 * 2);

		w.writeInt(1);
		w.writeBoolean(soundOn);
		w.writeString(playerName);
		SaveFiles.writeFile(w, storageDir, "data/options.dat");
	}

	private void loadOptions() {

		// The file is read in the order saveOptions writes it.
		DataReader r = SaveFiles.readFile(storageDir, "data/options.dat");
		// A missing file or a non-positive marker keeps soundOn unchanged and leaves the
		// name empty.
		int len = r != null? r.readInt() : 0;
		if (r != null && len > 0) {
			soundOn = r.readBoolean();
			playerName = r.readString();
		} else {
			playerName = "";
		}
		// A name that reads back as null or empty is normalised to the empty string.
		if (playerName == null || playerName.length() == 0) {
			playerName = "";
		}
	}

	/**
	 * Dropping instance makes the next getInstance build a fresh controller. Any Throwable here is
	 * printed and swallowed, so the steps after a failing one are skipped.
	 */
	public final void release() {
		try {
			terrain = null;
			if (commanders != null) {
				commanders.removeAllElements();
				commanders = null;
			}
			masterCommander = null;
			GameController.instance = null;
			soundManager.release(true);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Draws one frame of a horizontal strip: the whole sheet is shifted left by frameIndex frame
	 * widths and clipped to a single frame. Nothing is drawn when img is null, when frameCount
	 * lies outside 0..499 or when the sheet is null. The drawn rectangle is also merged into the
	 * singleton's bounds box via setBounds.
	 */
	public static void drawSprite(final Painter g, float x, float y, Animation img, int count, int max) {
		if (img == null) {
			return;
		}
		if (img.frameCount < 500 && img.frameCount >= 0) {
			// Animation's getFrameWidth gives the frame width and its getFrameHeight the frame height.
			float frameW = img.getFrameWidth();
			float frameH = img.getFrameHeight();
			// count is wrapped only when it is strictly greater than a positive max, e.g. max 16
			// and count 21 give 5.
			if (count > max && max > 0) {
				count %= max;
			}
			if (img.sheet != null) {

				// The frame is count scaled into frameCount, e.g. frameCount 8, max 16, count 5
				// give 5 * 8 / 16 = 2; max 0 always selects frame 0.
				int frameIndex = (max != 0 ? count * img.frameCount / max : 0);
				getInstance().setBounds(x, y, (int)(frameW), (int)(frameH));
				// Saving and restoring the painter state keeps the frame clip from limiting later
				// drawing.
				g.saveState();
				g.intersectClipRect(x, y, (int)frameW, (int)frameH);
				g.drawBitmapAligned(img.sheet, x - frameIndex * frameW, y, 0);
				g.restoreState();
			}
		}
	}
	
	/**
	 * The last argument is the height times a frame number derived with integer division: width
	 * 256, height 64, count 3 and max 4 give 4 * 3 / 4 = 3, so 192. max must not be zero, or the
	 * division throws ArithmeticException.
	 */
	public static void drawImage(Painter g, int x, int y, Sprite img, int count, int max) {
		if (img == null) {
			return;
		}
		int h = img.getScaledHeight();
		g.drawBitmapClipped(img, x, y, h, img.getScaledHeight(), h * (img.getScaledWidth() / img.getScaledHeight() * count / max));
	}

	public final void setMusicVolume(int fromVol, int toVol) {
		// Requests are dropped while soundOn is false.
		if (soundOn) {
			soundManager.queuePlay(fromVol, toVol);
		}
	}

	/**
	 * Dropped while soundOn is false, in the same way as setMusicVolume, but this goes to
	 * queueLoop.
	 */
	public final void setSoundVolume(int fromVol, int toVol) {
		if (soundOn) {
			soundManager.queueLoop(fromVol, toVol);
		}
	}

	/**
	 * Unlike the volume setters this is not gated by soundOn, so stopping works with sound off.
	 */
	public final void setSoundMode(int mode) {
		soundManager.stopByOwner(mode);
	}

	public final void stopAudio() {
		soundManager.stopActive();
	}

	/**
	 * Runs only once; a non-null commanders list means the tables are already loaded. Entry 5010
	 * is read in sequence: a short count, that many unit records, the attack types, then the
	 * terrain layers, so the read order must match the entry's layout.
	 */
	public final void loadUnits() {
		if (commanders != null) {
			return;
		}
		
		final DataReader r = fileStore.openReader(5010);

		short len = r.readShort();
		commanders = new Vector<Unit>(len);
		for (int i = 0; i < len; ++i) {
			// id 1000 is skipped
			if (1000 == ++nextId) {
				++nextId;
			}
			// Ids come from the nextId counter shared with createCommander, so ids stay unique
			// across templates and live units.
			Unit unit = new Unit(this, null, null, 0, null, nextId, null);
			unit.load(r);
			// kind is set to the record's position, which is the index createCommander uses to
			// copy a template for a given type.
			unit.kind = (byte)i;
			commanders.addElement(unit);
		}
		
		if (1000 == ++nextId) {
			++nextId;
		}
		masterCommander = new Unit(this, null, null, 0, null, nextId, null);
		masterCommander.debugName = "mMasterWeaponUnit";
		masterCommander.loadAttackTypes(r);
		// The master must be loaded before this loop, and every template then shares its attack
		// types.
		for (Unit unit : commanders) {
			unit.shareAttackTypes(masterCommander);
		}

		// The terrain table is read from the same reader after the attack types.
		terrain = new TileMap(null);
		terrain.mapName = "mTerrainTable";
		terrain.loadLayers(r);
	}

	public final void clearUnitImages() {
		
		// Only slot 0 is cleared and rebuilt, with uniformSymbolColor and uniformBackgroundColor as
		// its two colour rows. Pairs are always filled together, so only the first entry is tested.
		if (unitSpritesA[0] != null) {
			unitSpritesA[0].sheet.recycle();
			unitSpritesA[0] = null;
			unitSpritesA[1].sheet.recycle();
			unitSpritesA[1] = null;
		}
		if (unitSpritesB[0] != null) {
			unitSpritesB[0].sheet.recycle();
			unitSpritesB[0] = null;
			unitSpritesB[1].sheet.recycle();
			unitSpritesB[1] = null;
		}
		// bannerSpritesA is not cleared above, so loadUnitImages keeps the existing grey banner
		// pair.
		loadUnitImages(0, uniformSymbolColor, uniformBackgroundColor);
	}
	
	/**
	 * Empties every unit slot, then loads one slot per player using that player's colour rows;
	 * players with symbol colour -1 are skipped. With playerCount 3 and symbol colours 2, -1, 5,
	 * slots 0 and 2 are filled. The unit arrays hold six slots, so playerCount must not exceed 6.
	 */
	public final void applyArmy(Level level) {
		this.clearAllImages();
		
		for (int i = 0; i < level.playerCount; ++i) {
			if (level.symbolColors[i] == -1) {
				 continue;
			}
			this.loadUnitImages(i, level.symbolColors[i], level.backgroundColors[i]);
		}
	}
	
	/**
	 * Walks six slots of 29 building types, each owning two adjacent entries starting at slot *
	 * 58. Each bitmap is recycled before its reference is dropped, and only the first entry of a
	 * pair is tested because loaders always fill both.
	 */
	public final void clearBuildingImages() {
		
		for (int low = 0; low <= 5; ++low) {
			if (low < 0 || low > 9) {
				continue;
			}
			int index = low * 29 * 2;
			for (int i = 0; i < 29; ++i  ) {
				int at0 = i * 2 + index + 0;
				int at1 = i * 2 + index + 1;
				if (buildingSpritesA[at0] != null) {
					buildingSpritesA[at0].sheet.recycle();
					buildingSpritesA[at0] = null;
					buildingSpritesA[at1].sheet.recycle();
					buildingSpritesA[at1] = null;
				}
			}
			for (int i = 0; i < 29; ++i  ) {
				int at0 = i * 2 + index + 0;
				int at1 = i * 2 + index + 1;
				
				if (buildingSpritesB[at0] != null) {
					buildingSpritesB[at0].sheet.recycle();
					buildingSpritesB[at0] = null;
					buildingSpritesB[at1].sheet.recycle();
					buildingSpritesB[at1] = null;
				}
				if (buildingSpritesC[at0] != null) {
					buildingSpritesC[at0].sheet.recycle();
					buildingSpritesC[at0] = null;
					buildingSpritesC[at1].sheet.recycle();
					buildingSpritesC[at1] = null;
				}
			}
			
		}
		
	}

	/**
	 * Recycles both pairs of every unit slot, clears the banner references without recycling them,
	 * and always returns 0.
	 */
	public final int clearAllImages() {
		for (int i = 0; i <= 5; ++i) {

			if (unitSpritesA[i * 2] != null) {
				unitSpritesA[i * 2].sheet.recycle();
				unitSpritesA[i * 2] = null;
				unitSpritesA[i * 2 + 1].sheet.recycle();
				unitSpritesA[i * 2 + 1] = null;
			}
			if (unitSpritesB[i * 2] != null) {
				unitSpritesB[i * 2].sheet.recycle();
				unitSpritesB[i * 2] = null;
				unitSpritesB[i * 2 + 1].sheet.recycle();
				unitSpritesB[i * 2 + 1] = null;
			}
		}

		bannerSpritesA[0] = null;
		bannerSpritesA[1] = null;
		
		return 0;
	}

	/**
	 * An entry the pack cannot open gives a null reader and is skipped, so no player is registered
	 * under that id.
	 */
	private void loadAudio(int id, PackedResources audioPack) {
		DataReader r = audioPack.openReader(id);
		
		if (r != null) {
			soundManager.addPlayer(id, r);
		}
	}

	public final void loadAudioTable() {
		// GAME SOUNDS:
		PackedResources audioPack = new PackedResources("audio.dat");
		
		loadAudio(25, audioPack);
		loadAudio(734, audioPack);
		loadAudio(58, audioPack);
		loadAudio(91, audioPack);
		loadAudio(763, audioPack);
		loadAudio(114, audioPack);
		loadAudio(144, audioPack);
		loadAudio(178, audioPack);
		loadAudio(212, audioPack);
		loadAudio(245, audioPack);
		loadAudio(279, audioPack);
		loadAudio(313, audioPack);
		loadAudio(334, audioPack);
		loadAudio(356, audioPack);
		loadAudio(388, audioPack);
		loadAudio(420, audioPack);
		loadAudio(453, audioPack);
		loadAudio(480, audioPack);
		loadAudio(507, audioPack);
		loadAudio(0, audioPack);
		loadAudio(536, audioPack);
		loadAudio(593, audioPack);
		loadAudio(620, audioPack);
		loadAudio(647, audioPack);
		loadAudio(788, audioPack);
		loadAudio(566, audioPack);
		loadAudio(674, audioPack);
		loadAudio(701, audioPack);
		loadAudio(815, audioPack);
		loadAudio(878, audioPack);
		loadAudio(0, audioPack);
		loadAudio(0, audioPack);
		loadAudio(0, audioPack);
		loadAudio(0, audioPack);
	}

	public final void pauseAudio() {
		soundManager.release(false);
	}

	/**
	 * Only the first call does any work, and fonts are built only if plainFont is still null.
	 * Title, red and yellow fonts take layoutSizes[0]; brown, plain and dark take [1]; white,
	 * title highlight and label take [2]. initialized is set last, so if an earlier step throws,
	 * the next call runs the whole setup again.
	 */
	public final void initFonts() {
		if (initialized) {
			return;
		}
		if (plainFont == null) {
			int size = layoutSizes[0];
			int size2 = layoutSizes[1];
			int size3 = layoutSizes[2];
			titleFont = new TextPaint("font_title.ttf", size);
			titleFont.getPaint().setShadowLayer(4, 0, 0, 0xff000000);
			titleHighlightFont = titleFont.createPaint(0xffff8000, size3);
			brownFont = new TextPaint(0xff804000, size2, false);
			plainFont = brownFont.createPaint(0xff008000, size2);
			
			currentFont = brownFont;
			darkFont = new TextPaint(0xff404040, size2, false);
			whiteFont = new TextPaint(0xffffffff, size3, true);
			whiteFont.condense();
			redFont = new TextPaint(0xffff0000, size, true);
			yellowFont = new TextPaint(0xffffff00, size, true);
		}
		final Sprite img = Sprite.loadFrame(fileStore, 5044);
		// The cursor art is 12 pixels, so scaling by the pixel width of 12 dip over 12 makes it 12
		// dip on screen; at density 2 this is 24 / 12 = 2.
		final float scl = GameController.toPixels(12) / 12F;
		img.setScale(scl, scl);
		cursorSprite = new Animation(img, 12, 12);

		final Sprite portrait = Sprite.loadFrame(fileStore, 6526);
		// The frame width is half the sheet width, so the portrait sheet is treated as two frames
		// side by side.
		portraitWidth = portrait.getScaledWidth() / 2;
		portraitSprite = new Animation(portrait, portraitWidth, portrait.getScaledHeight());
		labelFont = titleFont.createPaint(0xff008000, layoutSizes[2]);
		
		for (int i = 0; i < imageCount; ++i) {
			imageLoaded[i] = false;
		}
		uniformSymbolType = 42;
		uniformSymbolColor = 3;
		uniformBackgroundType = 0;
		uniformBackgroundColor = 8;
		for (int i = 0; i < 8; ++i) {
			slotX[i] = -1;
			slotY[i] = -1;
		}
		
		// Progress is loaded after the uniform defaults are set, so a saved profile overrides
		// them; with no profile the same defaults remain.
		loadProgress();
		loadOptions();
		
		initialized = true;
	}

	/**
	 * Face images are cached in two parallel lists where position i of faceIndexList holds the id
	 * of faceVector's element i. A miss decodes the frame from the asset file, appends both, and
	 * returns the frame's sheet. The lookup is a linear scan.
	 */
	public final Sprite getMenuImage(int id) {
		Sprite result;
		if (animFile == null) {
			faceVector = new Vector<Sprite>();
			faceIndexList = new IntList();
			animFile = SaveFiles.openAsset("GameAnimationsFace-image.dat");
		}
		for (int i = 0; i < faceIndexList.getSize(); ++i) {
			if (faceIndexList.get(i) == id) {
				result = faceVector.elementAt(i);
				return result;
			}
		}
		MiscUtils.logVerbose("########loading menu image: " + id);
		result = readFrame(animFile, id).sheet;
		faceIndexList.add(id);
		faceVector.add(result);

		return result;
	}
	
	/**
	 * The layout is a short frame count, one int size per frame, then each frame as a short width,
	 * a short height and the image bytes, where size counts those two shorts. Earlier frames are
	 * skipped by their full size. With sizes 100 and 60, frame 1 skips 100 bytes, reads the two
	 * shorts, then 56 image bytes. It returns null for zero frames or an index at or past the
	 * count, and at most 256 frames fit frameSizes.
	 */
	private Animation readFrame(DataReader file, int frameIndex) {
		Animation anim = null;

		// Rewinding lets every call start at the header, whatever an earlier call left behind.
		file.rewind();
		short frames = file.readShort();
		if (frames == 0) {
			return anim;
		}
		int[] sizes = this.frameSizes;
		for (int i = 0; i < frames; ++i) {
			sizes[i] = file.readInt();
		}
		int len;
		// The buffer starts at 51200 bytes and is replaced by one of len + 4096 bytes when a frame
		// is larger.
		byte[] data = new byte[200 * 256];
		for (int i = 0; i < frames; ++i)
		{
			len = sizes[i] - 4;
			if (i == frameIndex)
			{
				short frameW = file.readShort();
				short frameH = file.readShort();
				
				if (data.length < len) {
					data = new byte[len + 16 * 256];
				}
				file.readBytes(data, 0, len);
				Sprite frame = Sprite.decode(data, len);
				anim = new Animation(frame, frameW, frameH);
				return anim;
			} else
			{
				len += 4;
				file.skip(len);
			}
		}
		return null;
	}

	/**
	 * Only the length of oldClr is used: the first oldClr.length palette entries, up to
	 * pal.pixelCount, are overwritten in order with clr's values, so clr must be at least that
	 * long. The image is then decoded again with the edited palette.
	 */
	public static Sprite recolorImage(byte[] imgData, int dataLen, int[] oldClr, int[] clr) {
		Sprite img;
		Palette pal = PngDecoder.decodePalette(imgData, dataLen);
		for (int i = 0; i < oldClr.length; ++i) {
			if (i < pal.pixelCount) {
				pal.setPixel(i, clr[i]);
			}
		}
		img = PngDecoder.decodeWithPalette(imgData, dataLen, pal);

		return img;
	}

	// palette filter
	private static Sprite recolorTwoFactions(byte[] imgData, int dataLen, int[] oldColorGroup, int colorRowA, int[] oldColorGroup2, int colorRowB) {
		// Each palette entry is compared with the three keys of each non-null group, and key k is
		// replaced by column k of the chosen clrs row. The comparison uses the value read before
		// any replacement, so a newly written colour is not tested again. Colour rows must lie in
		// 0..9.
		final Palette pal = PngDecoder.decodePalette(imgData, dataLen);
		for (int index = 0; index < pal.pixelCount; ++index) {
			int pix = pal.getPixel(index);
			for (int amount = 0; amount < 3; ++amount) {
				if (oldColorGroup != null) {
					if (pix == oldColorGroup[amount]) {
						pal.setPixel(index, clrs[colorRowA][amount]);
					}
				}
				if (oldColorGroup2 != null) {
					if (pix == oldColorGroup2[amount]) {
						pal.setPixel(index, clrs[colorRowB][amount]);
					}
				}
			}
		}
		final Sprite img = PngDecoder.decodeWithPalette(imgData, dataLen, pal);
		return img;
	}
	
	/**
	 * Both key sets are fixed here: themeColorKeysA maps to clrs[colorRowA] and themeColorKeysB to
	 * clrs[colorRowB]; both rows must lie in 0..9.
	 */
	private static Sprite recolorTheme(byte[] imgData, int dataLen, int colorRowA, int colorRowB) {
		final Palette pal = PngDecoder.decodePalette(imgData, dataLen);
		for (int index = 0; index < pal.pixelCount; ++index) {
			for (int amount = 0; amount < 3; ++amount) {
				// getPixel is read again after each replacement, so a colour just written from
				// clrs[colorRowA] is also tested against themeColorKeysB and may be replaced a second
				// time.
				if (pal.getPixel(index) == themeColorKeysA[amount]) {
					pal.setPixel(index, clrs[colorRowA][amount]);
				}
				if (pal.getPixel(index) == themeColorKeysB[amount]) {
					pal.setPixel(index, clrs[colorRowB][amount]);
				}
			}
		}
		final Sprite img = PngDecoder.decodeWithPalette(imgData, dataLen, pal);
		return img;
	}
	
	/**
	 * Builds slot's two unit strips from entries 5038 and 5039 and the shared grey banner. Each
	 * pair stores the mirrored copy at slot * 2 and the unmirrored image at slot * 2 + 1, and
	 * slots already filled are kept. Entry 5038 is recoloured and scaled even when its slot is
	 * filled, because its height is also used for the banner frames.
	 */
	private void loadUnitImages(int slot, int colorRowA, int colorRowB) {
		int[] entrySize = new int[1];
		byte[] imgData;
		int dataLen;
		int i, grayDataLen;
		Sprite img;
		Sprite img2;
		Palette pal;
		int clr;
		int gray;
		int width;
		int height;
		
		byte[] buff = this.dataBuffer;
		imgData = fileStore.readEntry(5038, buff, entrySize);
		dataLen = entrySize[0];
		img = recolorTheme(imgData, dataLen, colorRowA, colorRowB);
		img.setScale(scale, scale);
		
		height = img.getHeight();
		
		if (unitSpritesA[slot * 2 + 0] == null) {
			// Frames of this strip are 64 pixels wide, matching the art size that scale is based
			// on.
			unitSpritesA[slot * 2 + 0] = new Animation(img.mirroredCopy(), 64, height);
			unitSpritesA[slot * 2 + 1] = new Animation(img, 64, height);
		}
		
		// grayscale copy of the same image
		grayDataLen = entrySize[0];
		pal = PngDecoder.decodePalette(imgData, grayDataLen);
		for (i = 0; i < pal.pixelCount; ++i) {
			// The transparent palette index keeps its value, so transparency survives the grey
			// pass.
			if (i == pal.transparency) {
				continue;
			}
			clr = pal.getPixel(i);
			// Grey is the plain average of the red, green and blue bytes, e.g. 0x306090 gives (48
			// + 96 + 144) / 3 = 96, written back as 0x606060.
			gray = (((clr) & 0xff) + ((((clr) >> 16) & 0xff) + (((clr) >> 8) & 0xff))) / 3;
			pal.setPixel(i, gray | (gray << 16 | gray << 8));
		}
		img2 = PngDecoder.decodeWithPalette(imgData, grayDataLen, pal);
		img2.setScale(GameController.scale, GameController.scale);

		// The banner is one shared pair, not per slot, so only the first slot loaded while it is
		// empty creates it.
		if (bannerSpritesA[0] == null) {
			bannerSpritesA[0] = new Animation(img2.mirroredCopy(), 64, height);
			bannerSpritesA[1] = new Animation(img2, 64, height);
		}
		imgData = fileStore.readEntry(5039, buff, entrySize);
		dataLen = entrySize[0];
		if (unitSpritesB[slot * 2 + 0] == null) {
			Sprite img3 = recolorTheme(imgData, dataLen, colorRowA, colorRowB);
			img3.setScale(scale, scale);
			
			// This strip uses the image's full width and height as its frame size.
			width = img3.getWidth();
			height = img3.getHeight();

			unitSpritesB[slot * 2 + 0] = new Animation(img3.mirroredCopy(), width, height);
			unitSpritesB[slot * 2 + 1] = new Animation(img3, width, height);
		}
	}
	
	/**
	 * Loads three recoloured variants of one building type for one slot from entries 7000 + type *
	 * 3 plus 0, 1 and 2. Colour rows come from the level's arrays for that slot, and 0 is used
	 * when the slot is past an array's end. Variant A frames are 64 wide and B and C are 88 wide;
	 * type 8 uses 72 and 96. A missing entry leaves that variant null, and type must lie in 0..28
	 * and slot in 0..5.
	 */
	public final void loadBuildingImages(int slot, int type, Level level) {
		int colorRowA;
		int colorRowB;
		int[] entrySize = new int[1];
		byte[] imgData;
		int dataLen;
		int frameW;
		int frameH;
		int frameOffset;
		Sprite img;
		Sprite img3;

		if (slot < level.symbolColors.length) {
			colorRowA = level.symbolColors[slot];
		} else {
			colorRowA = 0;
		}
		if (slot < level.backgroundColors.length) {
			colorRowB = level.backgroundColors[slot];
		} else {
			colorRowB = 0;
		}
		
		byte[] buff = this.dataBuffer;
		{

			// Index layout is slot * 58 + type * 2, e.g. slot 2 and type 3 give 122. Entry ids
			// are 7000 + type * 3 plus 0, 1 or 2, so type 4 uses 7012..7014.
			frameOffset = type * 2 + slot * 29 * 2 + 0;
			if (buildingSpritesA[frameOffset] == null) {
				imgData = fileStore.readEntry(7000 + (type * 3), buff, entrySize);
				if (imgData != null) {
					dataLen = entrySize[0];
					
					img = recolorTheme(imgData, dataLen, colorRowA, colorRowB);
					img.setScale(scale, scale);

					frameW = 64;
					if (type == 8) {
						frameW = 72;
					}
					frameH = img.getHeight();

					buildingSpritesA[frameOffset] = new Animation(img.mirroredCopy(), frameW, frameH);
					buildingSpritesA[frameOffset + 1] = new Animation(img, frameW, frameH);
				}
			}

			// frameOffset is the odd index here, so frameOffset - 1 receives the mirrored copy and
			// frameOffset the unmirrored one: the same two entries variant A uses.
			frameOffset = type * 2 + slot * 29 * 2 + 1;

			if (buildingSpritesB[frameOffset] == null) {
				imgData = fileStore.readEntry(7000 + (type * 3) + 1, buff, entrySize);
				if (imgData != null) {
					dataLen = entrySize[0];
					
					img3 = recolorTheme(imgData, dataLen, colorRowA, colorRowB);
					img3.setScale(GameController.scale, GameController.scale);

					frameW = 88;
					if (type == 8) {
						frameW = 96;
					}
					frameH = img3.getHeight();

					buildingSpritesB[frameOffset - 1] = new Animation(img3.mirroredCopy(), frameW, frameH);
					buildingSpritesB[frameOffset] = new Animation(img3, frameW, frameH);
				}
			}
			
			frameOffset = type * 2 + slot * 29 * 2 + 1;
			if (buildingSpritesC[frameOffset] == null) {
				imgData = fileStore.readEntry(7000 + (type * 3) + 2, buff, entrySize);
				if (imgData != null) {
					dataLen = entrySize[0];
					
					img3 = recolorTheme(imgData, dataLen, colorRowA, colorRowB);
					img3.setScale(scale, scale);
					frameW = 88;
					if (type == 8) {
						frameW = 96;
					}
					frameH = img3.getHeight();

					buildingSpritesC[frameOffset - 1] = new Animation(img3.mirroredCopy(), frameW, frameH);
					buildingSpritesC[frameOffset] = new Animation(img3, frameW, frameH);

				}
			}
		}
	}
	
	/**
	 * Types 20, 26, 27 and 28 form a group, so creating any of them loads the images of all four
	 * for that team. The new unit gets the next shared id, skipping 1000, shares the master's
	 * attack types and copies the template at index type. loadUnits must have run first, or
	 * commanders and masterCommander are null.
	 */
	public final Unit createCommander(int type, TileMap terrain, Level level, int team, OptionListener gameScreen, Vector<Unit> blockers) {

		if (type != 20 && type != 26 && type != 27 && type != 28) {
			loadBuildingImages(team, type, level);
		} else {

			loadBuildingImages(team, 20, level);
			loadBuildingImages(team, 26, level);
			loadBuildingImages(team, 27, level);
			loadBuildingImages(team, 28, level);
		}
		if (1000 == ++nextId) {
			++nextId;
		}
		Unit com = new Unit(this, terrain, level, team, gameScreen, nextId, blockers);
		com.shareAttackTypes(masterCommander);
		com.kind = (byte) type;
		com.copyFrom(commanders.elementAt(type));

		return com;
	}

	/**
	 * Even indices hold a slot's mirrored strip and odd ones the unmirrored strip, so slot s is at
	 * 2s and 2s + 1.
	 */
	public final Animation getUnitSprite(int sub) {
		return unitSpritesA[sub];
	}

	public final Unit getCommander(int index) {
		return commanders.elementAt(index);
	}
	
	/**
	 * A null entry yields the empty string; an index outside the list throws from Vector.
	 */
	public final String getCommanderName(int index) {
		Unit u = commanders.elementAt(index);
		return u != null? u.name : "";
	}

	/**
	 * Linear scan that stops at the first match and returns false for an empty vector. Every
	 * element checked must be an Integer, or the cast throws ClassCastException.
	 */
	public static boolean containsInt(Vector vector,int value) { 
		boolean result = false;

		for(int i=0;i<vector.size();i++) { 
			if( ((Integer)vector.elementAt(i)).intValue()==value) {  
				result=true;
				break;
			} 

		}  
		return result;
	}  


	/**
	 * Version 2 layout: four uniform ints, 13 interleaved unlockedA and unlockedB pairs, rankShort
	 * as a short, 36 by 6 faction ints, then 39 flags. loadProgress reads exactly this order, so
	 * both must change together.
	 */
	public final void saveProgress() {
		int n;
		
		DataWriter w = new DataWriter();
		w.writeInt(2);
		
		
		w.writeInt(uniformBackgroundType);
		w.writeInt(uniformBackgroundColor);
		w.writeInt(uniformSymbolType);
		w.writeInt(uniformSymbolColor);
		for (n = 0; n < 13; ++n) {
			w.writeInt(unlockedA[n]);
			w.writeInt(unlockedB[n]);
		}
		w.writeShort(rankShort);
		for (n = 0; n < 36; ++n) {
			for (int i = 0; i < 6; ++i) {
				w.writeInt(factionTable[n][i]);
			}
		}
		for (n = 0; n < 39; ++n) {
			w.writeBoolean(progressFlags[n]);
		}
		
		SaveFiles.writeFile(w, storageDir, profileFileName);
	}

	/**
	 * Returns true only when a version 2 profile was read. statusShort, rankShort and the flags
	 * are reset first, and a missing profile gets new-profile defaults. Any other version returns
	 * false and leaves every other field unchanged.
	 */
	public final boolean loadProgress() {
		short n;
		int n2;

		DataReader r;
		statusShort = 12;
		rankShort = 0;
		for (n2 = 0; n2 < 39; ++n2) {
			progressFlags[n2] = false;
		}
		if (!SaveFiles.exists(storageDir, profileFileName)) {
			
			uniformSymbolType = 42;
			uniformSymbolColor = 3;
			uniformBackgroundType = 0;
			uniformBackgroundColor = 8;
			for (n = 0; n < 13; ++n) {
				this.unlockedA[n] = 0;
				this.unlockedB[n] = 0;
			}
			maxRank = 0;
			for (n = 0; n < 36; ++n) {
				for (n2 = 0; n2 < 6; ++n2) {
					factionTable[n][n2] = 0;
				}
			}

			for (n = 0; n < 39; ++n) {
				progressFlags[n] = false;
			}
			return false;
		}
		r = SaveFiles.readFile(storageDir, profileFileName);
		final int ver = r.readInt();
		boolean loadedOK = false;
		if (ver == 2) {
			uniformBackgroundType = r.readInt();
			uniformBackgroundColor = r.readInt();
			uniformSymbolType = r.readInt();
			uniformSymbolColor = r.readInt();
			for (n = 0; n < 13; ++n) {
				this.unlockedA[n] = r.readInt();
				this.unlockedB[n] = r.readInt();
			}
			rankShort = r.readShort();
			for (n = 0; n < 36; ++n) {
				for (n2 = 0; n2 < 6; ++n2) {
					factionTable[n][n2] = r.readInt();
				}
			}
			for (n = 0; n < 39; ++n) {
				progressFlags[n] = r.readBoolean();
			}
			maxRank = 0;
			// maxRank is rebuilt from the first 12 unlockedB entries, and entry n counts as 1 when
			// it is 0 but flag (n + 1) * 3 + 2 is set. Entry 0 checks flag 5, entry 1 flag 8 and
			// entry 11 flag 38, the last flag.
			for (n2 = 0; n2 < 12; ++n2) {
				if (this.unlockedB[n2] == 0 && progressFlags[(n2 + 1) * 3 + 2]) {
					this.unlockedB[n2] = 1;
				}
				if (this.unlockedB[n2] > maxRank) {
					maxRank = unlockedB[n2];
				}
			}
			if (maxRank <= 0 && (progressFlags[5] || progressFlags[8])) {
				maxRank = 1;
			}

			loadedOK = true;
		}
		
		return loadedOK;
	}

	public final GameScreen getGameScreen() {
		return gameScreen;
	}

	/**
	 * Sets the same defaults as a missing profile, clears the selector's counts when one is given,
	 * and writes the reset profile only when save is true. Tutorial flags are then reloaded from
	 * disk, not cleared.
	 */
	public final void resetGame(UnitSelector selector, boolean save) {
		
		uniformSymbolType = 42;
		uniformSymbolColor = 3;
		uniformBackgroundType = 0;
		uniformBackgroundColor = 8;
		
		for (int i = 0; i < 13; ++i) {
			this.unlockedA[i] = 0;
			this.unlockedB[i] = 0;
		}
		maxRank = 0;
		for (int i = 0; i < 36; i++) {
			for (int va = 0; va < 6; ++va) {
				factionTable[i][va] = 0;
			}

		}

		for (int i = 0; i < 39; ++i) {
			progressFlags[i] = false;
		}
		if (selector != null) {
			selector.resetCounts();
		}
		if (save) {
			saveProgress();
		}
		
		loadTutorial();
	}

	/**
	 * Id 194 returns ten spaces without touching the resource. On first use, entry 5004's index is
	 * read: a short count, then that many int offsets, with string bytes starting at 2 + count *
	 * 4. For count 3 and offsets 0, 5, 9, id 0 is 5 bytes read at 14. Texts are decoded as UTF-8
	 * and cached per id, and ids must stay below 1044.
	 */
	public final String getString(int id) {
		
		if (id == 194)
		{
			return "          ";
		}
		
		if (stringCache == null) {
			stringFile = fileStore.openReader(5004);
			
			short len = stringFile.readShort();
			stringCache = new String[1044];
			stringOffsets = new int[1044];
			for (int i = 0; i < len; ++i) {
				stringOffsets[i] = stringFile.readInt();
			}
			stringBase = 2 + (len * 4) ;
		}
		
		if (stringOffsets == null) {
			return null;
		}
		if (stringCache[id] != null) {
			return stringCache[id];
		}

		final int offset = stringOffsets[id];
		int len;
		// A string's length is the gap to the next offset; the last string listed runs to the end
		// of the file. The count listed is (stringBase - 2) / 4.
		if (id < (stringBase - 2) / 4 - 1) {
			len = stringOffsets[id + 1] - stringOffsets[id];
		} else {
			len = (stringFile.length()) - stringBase - stringOffsets[id];
		}
		
		// A zero or negative length returns an empty string that is not cached, so the length is
		// worked out again on each call.
		if (len <= 0) {
			return "";
		}
		
		// Rewinding first makes the skip count from the start of the resource.
		stringFile.rewind();
		stringFile.skip(offset + stringBase);
		
		byte [] result = new byte[len];
		stringFile.readBytes(result, 0, len);
		String str = "";
		// A decoding failure is printed and the empty string returned without caching, so the next
		// call tries again.
		try {
			str = new String(result, 0, len, "utf-8");
			stringCache[id] = str;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return str;
	}

	/**
	 * Deletes the profile, the army and username saves, raids and waiting saves for indices 0..29,
	 * and autosave and setup files for the ids 5400..5423, 5800..5803, 5600..5623 and 5204..5231.
	 * Setup names join the id and a 0 or 1 digit, e.g. setup54000.sav and setup54001.sav.
	 * options.dat, tutorial.sav and in-memory state are left as they are.
	 */
	public static void deleteSaves() {
		SaveFiles.deleteFile(storageDir, profileFileName);
		SaveFiles.deleteFile(storageDir, "army0.sav");
		SaveFiles.deleteFile(storageDir, "army1.sav");
		SaveFiles.deleteFile(storageDir, "username.dat");
		
		for (int i = 0; i < 30; ++i) {
			String fileName = "raids" + i;
			String fileName2 = fileName + "0.dat";

			SaveFiles.deleteFile(storageDir, fileName2);
			fileName = "raids" + i;
			fileName2 = fileName + "1.dat";

			SaveFiles.deleteFile(storageDir, fileName2);
			fileName = "waiting" + i;
			fileName2 = fileName + ".sav";

			SaveFiles.deleteFile(storageDir, fileName2);
		}
		
		// delete auto-saves and game setups
		for (int i = 5400; i <= 5400 + 23; ++i) {
			String fileName = "autosave" + i + ".sav";
			SaveFiles.deleteFile(storageDir, fileName);
			for (int angle = 0; angle < 2; ++angle) {
				fileName = "setup" + i + angle + ".sav";
				SaveFiles.deleteFile(storageDir, fileName);
			}
		}
		for (int i = 5800; i <= 5803; ++i) {
			String fileName = "autosave" + i + ".sav";
			SaveFiles.deleteFile(storageDir, fileName);
			for (int angle = 0; angle < 2; ++angle) {
				fileName = "setup" + i + angle + ".sav";
				SaveFiles.deleteFile(storageDir, fileName);
			}
		}
		for (int i = 5600; i <= 5600 + 23; ++i) {
			String fileName = "autosave" + i + ".sav";
			SaveFiles.deleteFile(storageDir, fileName);
			for (int angle = 0; angle < 2; ++angle) {
				fileName = "setup" + i + angle + ".sav";
				SaveFiles.deleteFile(storageDir, fileName);
			}
		}
		for (int i = 5204; i <= 5204 + 27; ++i) {
			String fileName = "autosave" + i + ".sav";
			SaveFiles.deleteFile(storageDir, fileName);
			for (int angle = 0; angle < 2; ++angle) {
				fileName = "setup" + i + angle + ".sav";
				SaveFiles.deleteFile(storageDir, fileName);
			}
		}

	}

	/**
	 * Composes a portrait from three recoloured layers read from entries 6201 + backgroundType,
	 * 6301 + symbolType and 6401 + rank. The background recolours only the B keys to
	 * backgroundColor, the symbol only the A keys to symbolColor, and the rank art both. The
	 * offset tables are scaled by s first: rank 1 at s 2 is drawn at x - 84, y - 84. The clip is
	 * reset to the whole painter before drawing.
	 */
	public final void drawPortrait(Painter g, int x, int y, int rank, int backgroundType, int backgroundColor, int symbolType, int symbolColor, float s) {
		float[] xSrc = { 9, 42, 42, 47, 47, 44, 47, 47, 47 };
		float[] ySrc = { 9, 42, 45, 33, 55, 55, 59, 58, 55 };
		for (int lz = 0; lz < xSrc.length; ++lz) {
			xSrc[lz] *= s;
			ySrc[lz] *= s;
		}
		g.setClipRect(0.0F, 0.0F, g.getWidth(), g.getHeight());

		// Rank 9 uses rank 8's art and offset, since xSrc and ySrc cover only 0..8.
		if (rank == 9) {
			rank = 8;
		}
		final int[] entrySize = new int[1];
		// The three reads all pass dataBuffer, and each image is decoded before the next read.
		final byte[] rankData = fileStore.readEntry(6401 + rank, dataBuffer, entrySize);
		
		final Sprite rankImage = recolorTwoFactions(rankData, entrySize[0], themeColorKeysA, symbolColor, themeColorKeysB, backgroundColor);
		rankImage.setScale(s, s);

		rankImage.getWidth();
		rankImage.getHeight();

		final byte[] backgroundData = fileStore.readEntry(6201 + backgroundType, dataBuffer, entrySize);
		final Sprite backgroundImage = recolorTwoFactions(backgroundData, entrySize[0], null, 0, themeColorKeysB, backgroundColor);
		backgroundImage.setScale(s, s);

		backgroundImage.getWidth();
		backgroundImage.getHeight();

		final byte[] symbolData = fileStore.readEntry(6301 + symbolType, dataBuffer, entrySize);
		final Sprite symbolImage = recolorTwoFactions(symbolData, entrySize[0], null, 0, themeColorKeysA, symbolColor);
		symbolImage.setScale(s, s);
		symbolImage.getWidth();
		symbolImage.getHeight();

		// Drawn as background, then symbol, then the rank image, so the rank image ends up on top.
		// Only the rank image is shifted by the scaled offset table.
		g.drawBitmapAligned(backgroundImage, x, y, 20);
		g.drawBitmapAligned(symbolImage, x, y, 20);
		g.drawBitmapAligned(rankImage, (int)(x - xSrc[rank]), (int)(y - ySrc[rank]), 20);
	}
	
	/**
	 * Uppercases the first character and each character after a space, and lowercases the rest,
	 * touching only ASCII letters: "hELLO wORLD" becomes "Hello World".
	 */
	public static String capitalizeWords(String str) {
		final int len = str.length();
		short nextUpper = 1;
		char curChar;
		final StringBuffer s = new StringBuffer();
		for (short i = 0; i < len; ++i) {
			curChar = str.charAt(i);
			if (nextUpper != 0) {
				if (curChar >= 'a' && curChar <= 'z') {
					curChar -= ('a' - 'A');
				}
				nextUpper = 0;
			} else {
				if (curChar >= 'A' && curChar <= 'Z') {
					curChar += ('a' - 'A');
				}
			}
			s.append(curChar);
			if (curChar == ' ') {
				nextUpper = 1;
			}
		}
		return s.toString();
	}

	/**
	 * Ranks outside 0..9 return the empty string; ranks 0 and 1 share a title, as do 2, 3 and 4.
	 */
	public static String getTitleLow(int rank) {
		String s = "";
		switch (rank) {
		case 0:
		case 1:
			s = "Sir";
			break;
		case 2:
		case 3:
		case 4:
			s = "Lord";
			break;
		case 5:
			s = "Duke";
			break;
		case 6:
			s = "Grand Duke";
			break;
		case 7:
			s = "Master";
			break;
		case 8:
			s = "King";
			break;
		case 9:
			s = "Master";
			break;
		}
		return s;
	}

	/**
	 * Ranks outside 0..9 return the empty string.
	 */
	public static String getTitleHigh(int rank) {
		String s = "";

		switch (rank) {
		case 0:
			s = "Baronet";
			break;
		case 1:
			s = "Baronet";
			break;
		case 2:
			s = "Baron";
			break;
		case 3:
			s = "Viscount";
			break;
		case 4:
			s = "Count";
			break;
		case 5:
			s = "Duke";
			break;
		case 6:
			s = "Grand Duke";
			break;
		case 7:
			s = "Heir Apparent";
			break;
		case 8:
			s = "King";
			break;
		case 9:
			s = "Master";
			break;
		}
		return s;
	}

	public static void resetState() {
	}

	public static boolean isBlinkPhase() {
		// Always false.
		return false;
	}

	public static void restoreCommander() {
	}

	public static void onCommanderIndexReset() {
	}

	public static void playAlert() {
	}

	public final void onMoveFinished() {
	}

	/**
	 * A zero boundsWidth marks the box as empty, so the next setBounds takes its own origin as the
	 * new corner.
	 */
	public final void resetBounds() {
		boundsHeight = 0;
		boundsWidth = 0;
		minY = 0;
		minX = 0;
	}

	/**
	 * Merges a rectangle into the box held by minX, minY, boundsWidth and boundsHeight. A negative
	 * origin is clipped to 0 by shrinking the size, and a negative size becomes 0 by 0. The old
	 * far edges are taken before the corner moves. Adding (5, 40, 10, 10) to a box at (10, 10)
	 * sized 20 by 20 gives (5, 10) sized 25 by 40.
	 */
	public final void setBounds(float x, float y, float w, float h) {
		if (x < 0) {
			w -= (-x);
			x = 0;
		}
		if (y < 0) {
			h -= (-y);
			y = 0;
		}
		if (w < 0 || h < 0) {
			w = h = 0;
		}

		final float[] min = this.boundsMin;
		final float[] max = this.boundsMax;

		min[0] = (this.minX + boundsWidth);
		min[1] = (this.minY + boundsHeight);
		max[0] = (w + x);
		max[1] = (h + y);

		if (this.minX > x || boundsWidth == 0) {
			this.minX = x;
		}
		if (this.minY > y || boundsWidth == 0) {
			this.minY = y;
		}
		if (min[0] < max[0]) {
			boundsWidth = max[0] - this.minX;
		} else {
			boundsWidth = min[0] - this.minX;
		}
		if (min[1] < max[1]) {
			boundsHeight = max[1] - this.minY;
		} else {
			boundsHeight = min[1] - this.minY;
		}
	}

	/**
	 * Images are cached by their asset name stored as the tag, found by linear scan. A load or
	 * decode failure is printed and returns null without caching, so the asset is tried again on
	 * the next call.
	 */
	public final Sprite getImage(String s) {
		{
			for (Sprite img : assetImages) {
				final String s1 = (String)img.getTag();
				if (s1 != null && s1.equals(s)) {
					return img;
				}
			}
		}

		final Sprite img;
		try {
			final DataReader r = SaveFiles.openAsset(s);
			img = Sprite.decode(r.getBuffer(), r.length());
			img.setTag(s);
			assetImages.add(img);
		} catch (Throwable t) {
			t.printStackTrace();
			return null;
		}
		return img;
	}

	/**
	 * Only the cache references are dropped; the bitmaps are not recycled here.
	 */
	public final void clearImages() {
		assetImages.removeAllElements();
	}

	/**
	 * True only when the current scene reports state 2; any exception, such as a null scene, is
	 * printed and gives false.
	 */
	public static boolean isFullVersion() {
		int val = 0;
		try {
			val = MainApplication.getInstance().currentScene.getState();
			if (val == 2) {
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads one boolean per tutorialDone slot, or sets all to false when no file exists. On an
	 * exception the slots already read keep their new values and the rest keep their old ones.
	 */
	public final void loadTutorial() {
		try {
			this.tutorialDirty = false;
			if (SaveFiles.exists(storageDir, "tutorial.sav")) {
				final DataReader serializer = SaveFiles.readFile(storageDir, "tutorial.sav");
				for (int i = 0; i < tutorialDone.length; ++i) {
					tutorialDone[i] = serializer.readBoolean();
				}
			} else {
				for (int i = 0; i < tutorialDone.length; ++i) {
					tutorialDone[i] = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes only when tutorialDirty is set; the old file is deleted first and the flag cleared
	 * after writing.
	 */
	public final void saveTutorial() {
		if (!tutorialDirty) {
			return;
		}
		if (SaveFiles.exists(storageDir, "tutorial.sav")) {
			SaveFiles.deleteFile(storageDir, "tutorial.sav");
		}
		
		final DataWriter s = new DataWriter();
		for (int i = 0; i < tutorialDone.length; ++i) {
			s.writeBoolean(tutorialDone[i]);
		}
		SaveFiles.writeFile(s, storageDir, "tutorial.sav");

		tutorialDirty = false;
	}

	/**
	 * Trims the stored name in place as a side effect, and turns null into the empty string before
	 * testing.
	 */
	public final boolean isNameBlank() {
		if (playerName != null) {
			playerName = playerName.trim();
		}
		if (playerName == null) {
			playerName = "";
		}
		return playerName.length() == 0;
	}

	public static int screenWidth;
	public static int screenHeight;
	public static int halfWidth;
	public static int halfHeight;

	static GameController instance;

	public static int sessionCounter = 0;
	public static boolean paused = false;
	public static int tileSize = 40;
	/**
	 * Ratio of tileSize to the 64-pixel art size; 1 until the constructor sets it.
	 */
	public static float scale = 1f;
	public static float fadeAlpha = 0.5f;

	public static String profileFileName = "profile.dat";

	/**
	 * Exact palette colours that the recolour methods search for; key k of either set is replaced
	 * by column k of a clrs row.
	 */
	public static final int[] themeColorKeysA = { 54283, 42502, 30720 };
	public static final int[] themeColorKeysB = { 5631, 3014, 140 };

	/**
	 * Ten rows of three colours, so every colour row argument must be in 0..9; new profiles use
	 * row 3 for the symbol and row 8 for the background.
	 */
	public final static int[][] clrs = {
		{ 3388740, 3114810, 2775343 },
		{ 3036326, 2508168, 1914217 },
		{ 16777044, 12500543, 8224041 },
		{ 16714257, 12129304, 7544607 },
		{ 10176719, 8141477, 6040442 },
		{ 4868168, 3815737, 2697513 },
		{ 16743718, 13853723, 10898191 },
		{ 13927864, 13593516, 13193631 },
		{ 16579836, 12305641, 8031190 },
		{ 10746623, 6275527, 1738639 },
	};

	/**
	 * Computed once when the class loads, through the activity's dip conversion.
	 */
	public static int scaledLeft = xActivity.dipToPx(407.0F);
	public static int scaledTop = xActivity.dipToPx(265.0F);
	public static int scaledRight = xActivity.dipToPx(301.0F);
	public static int scaledBottom = xActivity.dipToPx(342.0F);
	public static int scaledMid = xActivity.dipToPx(241.0F);
	public static int scaledWidth = xActivity.dipToPx(285.0F);
	public static int scaledZero = xActivity.dipToPx(0.0F);

	public static float panelMargin = 7;
	public static byte maxEntries = 100;
	public static boolean debugMode = false;
	public static float uiScale = 1;
	public static int maxLogLines = 20;

	public TextPaint redFont;
	public TextPaint yellowFont;
	public TextPaint brownFont;
	public TextPaint darkFont;
	public TextPaint titleFont;
	public TextPaint titleHighlightFont;
	public TextPaint plainFont;
	public TextPaint whiteFont;
	public TextPaint currentFont;
	public Animation cursorSprite;
	public TextPaint labelFont;

	public String playerName;
	public int uniformSymbolType;
	public int uniformSymbolColor;
	public int uniformBackgroundType;
	public int uniformBackgroundColor;
	public int selectedIndex;
	public int maxRank;

	public Animation buttonSpriteA;
	public Animation buttonSpriteB;
	public Animation buttonSpriteC;
	public Animation buttonSpriteD;
	public Animation buttonSpriteE;
	public Animation frameTopSprite;
	public Animation frameBottomSprite;
	public Sprite imageA;
	public Sprite imageB;
	public Animation frameRightSprite;

	public ScrollList viewport;
	public int drawRank;
	public short statusShort;
	public short rankShort;

	public Sprite imageC;
	public Sprite imageD;
	public Sprite imageE;
	public Sprite imageF;

	public TileMap terrain;
	public int selectedUnit;
	public int scrollX;
	public int scrollY;
	public int missionFlag;
	public int missionMapId;
	public String lastMessage;
	public boolean tutorialDirty;

	Vector<Sprite> faceVector;
	IntList faceIndexList;
	public Vector<Unit> commanders;
	public int[] stringOffsets;
	DataReader stringFile;
	public String[] stringCache;

	public boolean busy;
	public int commanderIndex;
	public boolean locked;
	public int tally;
	public int tallyLimit;
	public int progressCount;
	public int progressLimit;

	private Unit masterCommander;
	public Animation frameSelectedSprite;
	public Sprite imageG;
	public Animation frameLeftSprite;
	public boolean showSubHelp;
	public boolean profResolved;
	public boolean flagQ;
	public boolean pointsAvailable;
	public boolean tutorialPending;
	public boolean uniformChanged;
	public boolean menuActive;
	public boolean alertDisabled;
	public int speedSetting;
	public int flagChange;
	public GameScreen gameScreen;
	public MenuScreen menuScreen;

	public float minX;
	public float minY;
	public float boundsWidth;
	public float boundsHeight;
	public DataReader animFile;
	public int rowCount;
	public int columnCount;
	public Animation portraitSprite;
	public int portraitWidth;
	public Point[] troops;
	float textSize = 12;

	/**
	 * Per-unit parallel arrays with room for 250 units, indexed alike.
	 */
	public int[] unitX = new int[250];
	public int[] unitY = new int[250];
	public int[] unitState = new int[250];
	public int[] unitFlags = new int[250];
	public boolean[] unitVisible = new boolean[250];
	public short shortCounter = 0;
	public int soundCounter;
	public int voiceCounter;
	public final int vetFlag = 1;

	public short[] shortArray = new short[2];
	public Point[] pointArray = new Point[] { new Point(), new Point(), };
	public String[] nameArray = new String[] { "", "", };
	public boolean[] boolArray = new boolean[2];
	Vector<Sprite> assetImages = new Vector<Sprite>();
	public int[] rankArray = new int[14];
	public int lastSelected = -1;
	public int lastHovered = -1;

	public boolean[] progressFlags = new boolean[39];
	public int[][] factionTable = new int[36][6];
	String[] labelNames = new String[36];

	/**
	 * One grey banner pair shared by all slots: mirrored at 0, unmirrored at 1.
	 */
	public Animation[] bannerSpritesA = new Animation[2];
	/**
	 * Six slots of two entries each, the mirrored strip at 2s and the unmirrored at 2s + 1.
	 */
	public Animation[] unitSpritesA = new Animation[12];
	public Animation[] unitSpritesB = new Animation[12];
	/**
	 * 29 building types times six slots times two entries, 348 in all, with slot s starting at s *
	 * 58.
	 */
	public Animation[] buildingSpritesA = new Animation[29 * 6 * 2];
	public Animation[] buildingSpritesB = new Animation[29 * 6 * 2];
	public Animation[] buildingSpritesC = new Animation[29 * 6 * 2];
	int[] slotX = new int[8];
	int[] slotY = new int[8];
	public int[] upgradeTargets = new int[15];
	public int[] upgradeResources = new int[15];
	public int upgradeTarget;
	/**
	 * Pre-incremented before each use, so the first id handed out is 1 and 1000 is always skipped.
	 */
	public int nextId = 0;
	public BitmapFont[] buildings = new BitmapFont[9];
	public int[] unlockedA = new int[13];
	public int[] unlockedB = new int[13];
	public Sprite[] imagesA = new Sprite[6];
	public Sprite[] imagesB = new Sprite[6];
	int imageCount = 1;
	/**
	 * imageCount is declared above, so its value 1 is already set when this array is created.
	 */
	public boolean[] imageLoaded = new boolean[imageCount];
	/** The one imageLoaded slot. */
	public static final int MISSION_1024_ID = 0;
	/**
	 * maxEntries is static and already 100 when instance fields are initialised.
	 */
	public byte[] byteBuffer = new byte[maxEntries];
	Vector<String> nameList = new Vector<String>();
	public String defaultName = "Objective";
	/**
	 * Stays null until the constructor chooses sizes; initFonts reads it.
	 */
	int[] layoutSizes = null;
	/**
	 * Caps readFrame at 256 frames per file.
	 */
	int[] frameSizes = new int[256];
	/**
	 * Shared 256 KiB scratch buffer passed to readEntry by the unit, building and portrait
	 * loaders.
	 */
	public byte[] dataBuffer = new byte[262144];
	boolean initialized = false;
	public boolean[] tutorialDone = new boolean[24];
	/**
	 * Field initialisers run before the constructor body, so uniformSymbolColor and
	 * uniformBackgroundColor are still 0 here and the first row is always { 0, 0, 0 }.
	 */
	int[][] upgradeTree = { { 0, uniformSymbolColor, uniformBackgroundColor }, { 1, 2, 3 }, { 2, 4, 5 }, { 3, 6, 7 }, { 4, 8, 9 } };
	/**
	 * Byte offset of the first string, set when getString first loads the index.
	 */
	int stringBase = 0;
	/**
	 * Scratch corners reused by every setBounds call.
	 */
	float[] boundsMin = new float[] { 0, 0 };
	float[] boundsMax = new float[] { 0, 0 };
	/**
	 * true until loadOptions reads a saved value.
	 */
	public boolean soundOn = true;
	public LcgRandom random;
	public PackedResources saveMngr;
	PlaybackQueue soundManager;
}
