package com.fenbebex.kingoflands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;

import app.ui.Dialog2;
import game.MenuScreen2;
import game.ScrollList;
import game.TextItem;
import libs.framework.DataReader;
import libs.framework.DataWriter;
import libs.framework.SaveFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the map screen (scene 1) does, each part driven by taps on the game view as a user would.
 * Tap positions are in the game's 800 x 480 pixels, read off the start command's shots.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJobsTest {

	static final int[] CARRONE = {290, 190}, MEROVIN = {130, 237}, MARSUR = {260, 320}, MILITIA = {555, 80};
	static final int[] OPTIONS = {730, 462}, HELP = {580, 462}, SHIELD = {470, 60};

	/**
	 * Starts the game for a returning player named Tester who has won Carrone's campaign (title
	 * rank 3 there) and owns 5 Militia, 2 Archers and 3 of each collectible except none of type 3.
	 */
	static GameDriver returningPlayer() {
		SaveFiles.init(RuntimeEnvironment.getApplication());
		String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/data";
		DataWriter w = new DataWriter();
		w.writeInt(1);
		w.writeBoolean(true);
		w.writeString("Tester");
		SaveFiles.writeFile(w, dir, "data/options.dat");
		w = new DataWriter();
		w.writeShort(2);
		for (int i = 0; i < 6; i++) {
			w.writeByte(i == 3 ? 0 : 3);
			w.writeByte(0);
		}
		for (int kind = 0; kind <= 28; kind++) {
			w.writeByte(kind == 0 ? 5 : kind == 3 ? 2 : 0);
			w.writeByte(0);
			w.writeByte(0);
		}
		SaveFiles.writeFile(w, dir, "Tester.mry");
		w = new DataWriter();
		w.writeInt(2);
		for (int v : new int[] {0, 8, 42, 3}) {
			w.writeInt(v);
		}
		for (int region = 0; region < 13; region++) {
			w.writeInt(0);
			w.writeInt(region == 0 ? 3 : 0);
		}
		w.writeShort(0);
		for (int i = 0; i < 36 * 6; i++) {
			w.writeInt(0);
		}
		for (int flag = 0; flag < 39; flag++) {
			w.writeBoolean(flag < 3);
		}
		SaveFiles.writeFile(w, dir, "profile.dat");
		return new GameDriver();
	}

	static MenuScreen2 menu(GameDriver g) {
		return (MenuScreen2) g.scene();
	}

	static GameController game() {
		return GameController.getInstance();
	}

	static void tap(GameDriver g, int[] at) {
		g.tap(at[0], at[1]);
	}

	static int type(ScrollList list) {
		return list == null ? -1 : list.getType();
	}

	/** How many pixels of exactly this colour the rectangle shows. */
	static int count(GameDriver g, int x0, int y0, int x1, int y1, int rgb) {
		int n = 0;
		for (int x = x0; x < x1; x++) {
			for (int y = y0; y < y1; y++) {
				if ((g.pixel(x, y) & 0xFFFFFF) == rgb) {
					n++;
				}
			}
		}
		return n;
	}

	/** The text of a list row, its wrapped lines joined with spaces. */
	static String text(TextItem row) {
		StringBuilder s = new StringBuilder();
		for (java.util.Vector<String> column : row.lines) {
			for (String line : column) {
				s.append(s.length() > 0 ? " " : "").append(line);
			}
		}
		return s.toString();
	}

	/** The player's saved army: the six collectible counts, then the count of each unit kind. */
	static int[] savedArmy() {
		DataReader r = SaveFiles.readFile(GameController.storageDir, game().playerName + ".mry");
		assertEquals(2, r.readShort());
		int[] army = new int[6 + 29];
		for (int i = 0; i < 6; i++) {
			army[i] = r.readByte() & 255;
			r.readByte();
		}
		for (int kind = 0; kind <= 28; kind++) {
			army[6 + kind] = r.readByte() & 255;
			r.readByte();
			r.readByte();
		}
		return army;
	}

	@Test
	public void campaignMapDrawsRegionsByLockStateAndOpensUnlockedOnes() {
		GameDriver g = returningPlayer();
		// Carrone's campaign is won: Merovin (needs Carrone) is drawn unlocked, Marsur (needs
		// Merovin) locked, and Carrone carries the flag of a won region.
		assertTrue(count(g, 104, 225, 228, 250, 0x802020) > 20);
		assertEquals(0, count(g, 151, 280, 300, 305, 0x802020));
		assertTrue(count(g, 151, 280, 300, 305, 0x404040) > 20);
		assertTrue(count(g, 280, 135, 310, 170, 0xFFC107) > 100);

		tap(g, MARSUR);
		assertEquals("Please complete campains of Merovin", ShadowToast.getTextOfLatestToast());
		assertNull(menu(g).currentItem);

		tap(g, MEROVIN);
		assertEquals(1, game().selectedIndex);
		assertEquals(46, type(menu(g).currentItem));
		// Merovin's list: the campaign heading and its three missions, only the first one open.
		assertEquals(4, menu(g).currentItem.getItemCount());
		assertFalse(menu(g).currentItem.getItem(1).isLocked());
		assertTrue(menu(g).currentItem.getItem(2).isLocked());
	}

	@Test
	public void missionListLeadsThroughTheBriefingToTheBattle() {
		GameDriver g = returningPlayer();
		tap(g, CARRONE);
		g.back(); // the region hint
		// campaign heading, three won missions, bonus heading, the one bonus mission
		assertEquals(6, menu(g).currentItem.getItemCount());

		g.tap(350, 327); // Carrone Bonus 1
		assertEquals(73, type(menu(g).currentItem));
		assertEquals(5600, game().missionMapId);
		assertEquals(3, game().scrollY);
		// a bonus briefing lists its rewards (Commander, Archers)
		int bonusRows = menu(g).currentItem.getItemCount();

		g.back();
		assertEquals(46, type(menu(g).currentItem));
		g.tap(350, 177); // Carrone 1
		assertEquals(73, type(menu(g).currentItem));
		assertEquals(bonusRows - 3, menu(g).currentItem.getItemCount());
		assertEquals(0, game().missionFlag);
		assertEquals(5400, game().missionMapId);

		g.tap(350, 160); // Start Mission
		g.advance(500);
		assertEquals(2, g.scene().getId());
		assertEquals(5400, game().missionMapId);
	}

	@Test
	public void armyUpgradeTradesAUnitAndACollectibleAndSavesTheArmy() {
		GameDriver g = returningPlayer();
		tap(g, MILITIA);
		assertEquals(51, type(menu(g).currentItem));
		g.drag(400, 350, 400, 100);
		g.drag(400, 350, 400, 100);

		g.tap(380, 322); // Light Cavalry: needs collectible 3, of which there is none
		assertEquals(56, type(menu(g).overlayItem));
		g.back();
		assertNull(menu(g).overlayItem);

		g.tap(380, 265); // Swordsmen, for collectible 2
		assertNull(menu(g).currentItem); // the confirm dialog has put the list aside
		g.tap(335, 276); // OK
		assertEquals(51, type(menu(g).currentItem));
		int[] army = savedArmy();
		assertEquals(4, army[6 + 0]);
		assertEquals(1, army[6 + 2]);
		assertEquals(2, army[2]);
		assertEquals(0, army[6 + 4]);
		assertEquals(3, army[1]);
	}

	@Test
	public void resourceBarShowsTheSixCountsAndItsMessage() {
		GameDriver g = returningPlayer();
		// count badges, white digits: five show 3, the one of collectible 3 shows 0
		int[] digits = new int[6];
		for (int i = 0; i < 6; i++) {
			digits[i] = count(g, 548 + 46 * i, 28, 568 + 46 * i, 46, 0xFFFFFF);
		}
		assertTrue(digits[0] > 10);
		assertArrayEquals(new int[] {digits[0], digits[0], digits[0], digits[3], digits[0], digits[0]}, digits);
		assertNotEquals(digits[0], digits[3]);
		g.tap(600, 25);
		assertEquals(57, type(menu(g).overlayItem));
		g.back();
		assertNull(menu(g).overlayItem);
	}

	@Test
	public void shieldOpensTheHeraldryEditorWhoseChoiceIsSavedAndShown() {
		GameDriver g = returningPlayer();
		tap(g, OPTIONS);
		g.tap(399, 171); // Sound OFF
		assertFalse(game().soundOn);
		int shieldBefore = g.pixel(455, 45);

		tap(g, SHIELD);
		g.tap(530, 193); // background type +1, twice
		g.tap(530, 193);
		g.tap(530, 233); // background colour +1
		g.tap(530, 273); // symbol type +1
		g.tap(369, 313); // symbol colour -1
		assertEquals(2, game().uniformBackgroundType);
		assertEquals(9, game().uniformBackgroundColor);
		assertEquals(43, game().uniformSymbolType);
		assertEquals(2, game().uniformSymbolColor);
		assertFalse(game().soundOn);

		g.back();
		DataReader r = SaveFiles.readFile(GameController.storageDir, GameController.profileFileName);
		assertEquals(2, r.readInt());
		assertEquals(2, r.readInt());
		assertEquals(9, r.readInt());
		assertEquals(43, r.readInt());
		assertEquals(2, r.readInt());
		assertNotEquals(shieldBefore, g.pixel(455, 45));
	}

	@Test
	public void optionsSetTheTitleAndTheSoundAndKeepThemAcrossRestarts() {
		GameDriver g = new GameDriver();
		// first run: the title dialog asks for a name
		AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(title.isShowing());
		((EditText) title.findViewById(1000)).setText("Tester");
		title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		g.advance(100);
		assertEquals("Tester", game().playerName);

		tap(g, OPTIONS);
		g.tap(399, 171); // Sound OFF
		assertFalse(game().soundOn);
		tap(g, OPTIONS);
		g.tap(399, 217); // Your Title
		assertNotEquals(title, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Tester", ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(1000)).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		g.back(); // closes the options
		g.back(); // asks to exit
		g.rated();
		g.tap(334, 287); // Exit
		assertTrue(g.app.isFinishing());

		ShadowAlertDialog.reset();
		g = new GameDriver();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Tester", game().playerName);
		assertFalse(game().soundOn);
	}

	@Test
	public void helpTopicsHintsOnceAndResetUserDataShowsThemAgain() {
		GameDriver g = returningPlayer();
		tap(g, HELP);
		assertEquals(78, type(menu(g).currentItem));
		assertEquals(23, menu(g).currentItem.getItemCount()); // strings 660-682, all "Topic: text"
		g.tap(350, 145); // Regions
		assertEquals(79, type(menu(g).overlayItem));
		g.back();
		g.back();
		assertNull(menu(g).currentItem);

		tap(g, CARRONE);
		assertEquals(57, type(menu(g).overlayItem)); // the region hint, shown once
		g.back();
		g.back();
		tap(g, CARRONE);
		assertNull(menu(g).overlayItem);
		g.back();

		tap(g, OPTIONS);
		g.tap(399, 263); // Reset User Data
		g.advance(300);
		assertArrayEquals(new int[6 + 29], savedArmy());
		tap(g, MEROVIN);
		assertEquals("Please complete campains of Carrone", ShadowToast.getTextOfLatestToast());
		tap(g, CARRONE);
		assertEquals(57, type(menu(g).overlayItem));
		// the tutorials are back: their heading and three, then the campaign heading and three
		assertEquals(8, menu(g).currentItem.getItemCount());
	}

	@Test
	public void profileAndArmyListsStayClosedWithoutTheFullVersion() {
		GameDriver g = returningPlayer();
		assertFalse(GameController.isFullVersion());
		// Back from a unit's details opens the army list (40), which would also hold the way to
		// the shop (its Merchant row opens list 52); Pikemen have no upgrade row to select.
		g.tap(625, 150);
		assertEquals(51, type(menu(g).currentItem));
		g.back();
		assertNull(menu(g).currentItem);
		// No tap reaches the profile (37); this is the call the kingdom list's row makes.
		tap(g, MILITIA);
		menu(g).onSelect(70, 1, 0);
		assertNull(menu(g).currentItem);
		assertNull(menu(g).overlayItem);
	}

	@Test
	public void backClosesPopupOverlayAndListThenAsksToExit() {
		GameDriver g = returningPlayer();
		tap(g, MILITIA);
		g.drag(400, 350, 400, 100);
		g.drag(400, 350, 400, 100);
		g.tap(380, 265); // the upgrade dialog
		assertNull(menu(g).currentItem);
		g.back();
		assertEquals(51, type(menu(g).currentItem));
		g.tap(380, 322); // the message overlay
		g.back();
		assertNull(menu(g).overlayItem);
		assertEquals(51, type(menu(g).currentItem));
		g.back();
		assertNull(menu(g).currentItem);

		g.back(); // Exit Confirmation
		g.tap(465, 287); // Back
		assertFalse(g.app.isFinishing());
		tap(g, MILITIA); // the dialog is gone, the map takes taps again
		assertEquals(51, type(menu(g).currentItem));
		g.back();
		g.back();
		g.rated();
		g.tap(334, 287); // Exit
		assertTrue(g.app.isFinishing());
	}

	@Test
	public void profileListsTheTitleOfEachFinishedRegion() {
		GameDriver g = returningPlayer();
		// the list the kingdom list's row opens in the full version (see the test above)
		menu(g).onItemChanged(37);
		ScrollList profile = menu(g).getList(37);
		assertEquals(GameController.getTitleHigh(3) + " of " + game().getString(264),
				text(profile.getItem(profile.getItemCount() - 1)));
	}

	@Test
	public void anOverflowingListKeepsItsTextLeftOfTheScrollBar() {
		GameDriver g = returningPlayer();
		tap(g, HELP); // 23 topics, more than the list's height
		ScrollList list = menu(g).currentItem;
		assertEquals(78, type(list));
		int scrollBar = list.getWidth() - ScrollList.arrowInset - (list.getFrameThickness() >> 1);
		assertTrue(list.getLeftOffset() + list.getRowWidth() < scrollBar);
	}

	@Test
	public void aSecondPopupKeepsTheListTheFirstOneParked() {
		GameDriver g = returningPlayer();
		tap(g, MILITIA);
		menu(g).pushPopup(new Dialog2(menu(g), "Upgrade Unit", "Do you want to upgrade?", "OK", "Cancel"));
		menu(g).pushPopup(new Dialog2(menu(g), "Exit Confirmation", "Do you really want to quit game?", "Exit", "Back"));
		assertNull(menu(g).currentItem);
		g.back();
		g.back();
		assertEquals(51, type(menu(g).currentItem));
	}

	@Test
	public void aListStartsItsTimedActionOnlyFromARowWithATimer() {
		GameDriver g = returningPlayer();
		tap(g, HELP);
		// Key 28's record on the map screen: a type 28 list whose one row has no timer. A select
		// row without a timer answers a tap and starts nothing by itself.
		ScrollList help = menu(g).currentItem, list = menu(g).getList(28);
		list.setImages(help.buttonImage, help.frameImages, help.topImage, help.thumbImage);
		list.addRow(new short[] {0, 0, 7, -1});
		menu(g).currentItem = list;
		g.advance(1500);
		assertEquals(28, type(menu(g).currentItem));

		// A timed select row under a newer row without a timer: its own target (list 7) opens.
		list.addRow(new short[] {0, 0, 7, 0});
		list.addRow(new short[] {1, 0, 0, -1});
		g.advance(1500);
		assertEquals(7, type(menu(g).currentItem));
	}
}
