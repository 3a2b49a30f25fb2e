package com.fenbebex.kingoflands;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import game.GameScreen;
import game.UnitSelector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import libs.framework.SaveFiles;
import libs.net.HttpDownloader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * What the activity itself does, driven through the running game: ads, the notification service,
 * sound, pause, exit, the rating dialog and the state kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityJobsTest {

	GameDriver g;

	@After
	public void exitLeftGame() {
		if (g != null && !g.app.isFinishing()) {
			g.app.exitGame();
		}
	}

	/** Menu: the first region (its hint the first time), then its first tutorial. */
	void startTutorial(boolean hint) {
		g.tap(290, 200);
		if (hint) {
			g.tap(400, 240);
		}
		g.tap(340, 160);
		g.advance(1000);
	}

	/** Battle: select the first unit, past its hint. */
	void selectUnit() {
		g.tap(80, 140);
		g.tap(240, 140);
	}

	/** Battle: move the selected unit three cells right. */
	void moveUnit() {
		g.tap(240, 140);
		g.tap(240, 140);
	}

	void tapCell(int x, int y) {
		g.tapCell(x, y);
		closeHints();
	}

	void closeHints() {
		GameScreen battle = (GameScreen) g.scene();
		while (battle.overlayItem != null && battle.overlayItem.type == 45) {
			g.tap(400, 240);
		}
	}

	/** Battle, after a move: back, then End Batter. */
	void leaveBattle() {
		g.back();
		g.tap(334, 287);
	}

	/** Menu: back, then Exit in the Exit Confirmation, the rating dialog answered before. */
	void exitThroughMenu() {
		g.rated();
		g.back();
		g.tap(334, 287);
	}

	void options(int row) {
		g.tap(730, 460);
		g.tap(400, 171 + 46 * row);
	}

	boolean screenKeptOn() {
		return (g.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/**
	 * Stands in for the sound hardware: counts what each track is given, and holds the first
	 * write as a device holds a track while it plays.
	 */
	static final class Speaker implements ShadowAudioTrack.OnAudioDataWrittenListener {
		final CountDownLatch playing = new CountDownLatch(1);
		final CountDownLatch played = new CountDownLatch(1);
		final AtomicInteger total = new AtomicInteger();
		final AtomicInteger first = new AtomicInteger();
		volatile AudioTrack firstTrack;

		Speaker() {
			ShadowAudioTrack.addAudioDataListener(this);
		}

		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			total.addAndGet(data.length);
			if (firstTrack == null) {
				firstTrack = track;
			}
			if (track == firstTrack) {
				first.addAndGet(data.length);
				playing.countDown();
				try {
					played.await(5, SECONDS);
				} catch (InterruptedException e) {
				}
			}
		}

		/** Lets the held track go on and gives the sound thread time to finish it. */
		int release() throws InterruptedException {
			played.countDown();
			Thread.sleep(300);
			return first.get();
		}
	}

	@Test
	public void failedConfigShowsOneBannerAndTheMenuAsksForTheInterstitialFromItsThirdShowing() throws Exception {
		g = new GameDriver();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof HttpDownloader) {
				t.join(10000);
			}
		}
		g.advance(100);
		// the config host can't be reached: all three networks, one picked for the banner
		FrameLayout banner = g.app.findViewById(R.id.ad_banner);
		assertEquals(1, banner.getChildCount());
		assertSame(g.app.adProvider.getView(), banner.getChildAt(0));
		assertEquals(View.VISIBLE, banner.getVisibility());
		assertNotNull(g.app.startAppAd);

		options(2); // Reset User Data shows the menu again: its second showing
		assertEquals(0, g.app.startAppAd.shown + (g.app.interstitialAd != null ? g.app.interstitialAd.shown : 0));
		options(2);
		assertEquals(1, g.app.startAppAd.shown + (g.app.interstitialAd != null ? g.app.interstitialAd.shown : 0));
	}

	@Test
	public void notificationServiceStartsWithTheGameAndStopsWithIt() {
		g = new GameDriver();
		Intent started = shadowOf(g.app).getNextStartedService();
		assertEquals(ServiceForNotificationPlay.class.getName(), started.getComponent().getClassName());
		ServiceForNotificationPlay service = Robolectric.buildService(ServiceForNotificationPlay.class, started).create().get();
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertNotNull(n);
		assertEquals(MainApplication.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertSame(service, g.app.notificationService);

		exitThroughMenu();
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void battleSoundsReachTheSpeakerStopWhenTheBattleIsLeftAndStaySilentWithSoundOff() throws Exception {
		g = new GameDriver();
		startTutorial(true);
		selectUnit();
		Speaker speaker = new Speaker();
		moveUnit();
		assertTrue(speaker.playing.await(5, SECONDS));
		leaveBattle();
		assertEquals(1, g.scene().getId());
		assertEquals(512, speaker.release());

		options(0); // Sound OFF
		startTutorial(false);
		g.tap(400, 244); // Start again, not the battle saved on leaving
		g.advance(1000);
		Speaker silent = new Speaker();
		g.tap(80, 140);
		moveUnit();
		Thread.sleep(300);
		assertEquals(0, silent.total.get());
	}

	@Test
	public void aUnitsMarchSoundStopsWhenItsMarchEnds() throws Exception {
		g = new GameDriver();
		startTutorial(true);
		g.advance(1000);
		closeHints();
		// Tutorial 1's unit at (2,3): its sounds carry its number 1 (a 0 would stop every sound)
		tapCell(2, 3);
		game.Unit unit = ((GameScreen) g.scene()).selectedUnit;
		Thread.sleep(1000); // the selection's sound ends
		Speaker speaker = new Speaker();
		tapCell(6, 3);
		tapCell(6, 3);
		assertTrue(speaker.playing.await(5, SECONDS));
		g.advance(5000);
		assertSame(unit, ((GameScreen) g.scene()).board.unitAtXY(6, 3));
		assertEquals(512, speaker.release());
	}

	@Test
	public void pauseStopsSoundAndKeysAndLetsTheScreenSleepUntilResume() throws Exception {
		g = new GameDriver();
		assertFalse(screenKeptOn());
		startTutorial(true);
		assertTrue(screenKeptOn());
		selectUnit();
		GameScreen battle = (GameScreen) g.scene();
		int x = battle.board.camera.x;

		g.controller.pause();
		g.advance(100);
		assertFalse(screenKeptOn());
		g.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(x, battle.board.camera.x);
		g.controller.resume();
		g.advance(100);
		assertTrue(screenKeptOn());
		g.key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(x - 1, battle.board.camera.x);

		Speaker speaker = new Speaker();
		moveUnit();
		assertTrue(speaker.playing.await(5, SECONDS));
		g.controller.pause();
		assertEquals(512, speaker.release());
		g.controller.resume();
		leaveBattle();
		assertEquals(1, g.scene().getId());
		assertFalse(screenKeptOn());
	}

	@Test
	public void exitReleasesEverythingAndFinishes() throws Exception {
		List<Thread> before = loopThreads();
		g = new GameDriver();
		List<Thread> loops = loopThreads();
		loops.removeAll(before);
		assertFalse(loops.isEmpty());

		exitThroughMenu();
		assertTrue(g.app.isFinishing());
		assertNull(GameController.instance);
		assertTrue(g.app.gameView.getFrame().isRecycled());
		for (Thread t : loops) {
			t.join(2000);
			assertFalse(t.isAlive());
		}

		// back before any scene is shown takes nothing, so it exits
		MainApplication early = Robolectric.buildActivity(MainApplication.class).setup().get();
		early.onBackPressed();
		assertTrue(early.isFinishing());
	}

	private static List<Thread> loopThreads() {
		List<Thread> threads = new ArrayList<Thread>();
		for (Looper l : ShadowLooper.getAllLoopers()) {
			if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
				threads.add(l.getThread());
			}
		}
		return threads;
	}

	private static void click(Dialog d, String text) {
		List<View> views = new ArrayList<View>();
		views.add(d.getWindow().getDecorView());
		for (int i = 0; i < views.size(); i++) {
			View v = views.get(i);
			if (v instanceof Button && ((Button) v).getText().toString().startsWith(text)) {
				v.performClick();
				return;
			}
			if (v instanceof ViewGroup) {
				for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
					views.add(((ViewGroup) v).getChildAt(c));
				}
			}
		}
		throw new AssertionError("no " + text);
	}

	@Test
	public void exitAsksForARatingUntilRatedOrDeclined() {
		g = new GameDriver();
		g.back();
		g.tap(334, 287); // Exit
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(g.app.isFinishing());
		click(ShadowDialog.getLatestDialog(), "Remind me later");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		g.back();
		g.tap(334, 287);
		click(ShadowDialog.getLatestDialog(), "Rate");
		assertEquals("market://details?id=" + g.app.getPackageName(), shadowOf(g.app).getNextStartedActivity().getDataString());
		assertFalse(g.app.isFinishing());
		g.back();
		g.tap(334, 287);
		assertTrue(g.app.isFinishing());

		g.app.getSharedPreferences("kingoflands", Context.MODE_PRIVATE).edit().clear().commit();
		g = new GameDriver();
		g.back();
		g.tap(334, 287);
		click(ShadowDialog.getLatestDialog(), "No, thanks!");
		assertFalse(g.app.isFinishing());
		g.back();
		g.tap(334, 287);
		assertTrue(g.app.isFinishing());
	}

	@Test
	public void aConfigurationChangeKeepsTheBattleAndItsOneGameLoop() {
		g = new GameDriver();
		startTutorial(true);
		List<Thread> loops = loopThreads();
		Configuration c = new Configuration(g.app.getResources().getConfiguration());
		c.keyboard = Configuration.KEYBOARD_QWERTY;
		c.screenWidthDp += 100;
		g.controller.configurationChange(c);
		g.advance(100);
		assertSame(g.app, g.controller.get());
		assertEquals(2, g.scene().getId());
		assertEquals(loops, loopThreads());
	}

	@Test
	public void deletingTheSavesDeletesTheProgressFile() {
		g = new GameDriver();
		GameController game = GameController.getInstance();
		game.progressFlags[0] = true;
		game.saveProgress();
		assertTrue(SaveFiles.exists(GameController.storageDir, GameController.profileFileName));
		GameController.deleteSaves();
		assertFalse(SaveFiles.exists(GameController.storageDir, GameController.profileFileName));
	}

	@Test
	public void optionsProgressTutorialFlagsAndArmyOutliveARestart() {
		g = new GameDriver();
		AlertDialog title = ShadowAlertDialog.getLatestAlertDialog(); // asked on the first run
		((EditText) title.findViewById(1000)).setText("Roland");
		title.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		options(0); // Sound OFF
		startTutorial(true);
		g.tap(80, 140); // the battle's hint for a selected unit
		// what winning a campaign battle leaves: its progress flag and a reward unit
		GameController game = GameController.getInstance();
		game.progressFlags[0] = true;
		game.saveProgress();
		UnitSelector army = new UnitSelector(game, 0);
		army.initialize(null, 0, null, null);
		army.addUnit(3, null, null);
		army.save();
		boolean[] seen = game.tutorialDone.clone();
		g.app.exitGame(); // the first run ends

		g = new GameDriver();
		game = GameController.getInstance();
		assertEquals("Roland", game.playerName);
		assertFalse(game.soundOn);
		assertTrue(game.progressFlags[0]);
		assertTrue(seen[2]);
		assertArrayEquals(seen, game.tutorialDone);
		army = new UnitSelector(game, 0);
		army.initialize(null, 0, null, null);
		assertEquals(1, army.unitCounts[3]);
	}
}
