package com.fenbebex.kingoflands;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import libs.framework.BaseScene;

/**
 * Starts the game as its host does (MainApplication created, its posted start-up run) and drives
 * it the way a user does: taps, drags and keys on the game view, back, and time passing.
 */
public class GameDriver {

	public final ActivityController<MainApplication> controller;
	public final MainApplication app;

	public GameDriver() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MainApplication.class).setup();
		app = controller.get();
		advance(600);
	}

	/** Lets ms of game time pass in 10 ms steps, each followed by the frames that fall due. */
	public void advance(int ms) {
		for (int t = 0; t < ms; t += 10) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			for (Looper l : ShadowLooper.getAllLoopers()) {
				if (l != Looper.getMainLooper() && l.getThread().isAlive()) {
					shadowOf(l).idle();
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
		app.gameView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Coordinates are in the game's pixels (the frame's), which the view shows 1:1 here. */
	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		advance(100);
		touch(MotionEvent.ACTION_UP, x, y);
		advance(300);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int i = 1; i <= 5; i++) {
			advance(30);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		advance(300);
	}

	public void key(int keyCode) {
		app.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		advance(100);
		app.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		advance(300);
	}

	public void back() {
		app.onBackPressed();
		advance(300);
	}

	public BaseScene scene() {
		return app.currentScene;
	}

	public int pixel(int x, int y) {
		return app.gameView.getFrame().getPixel(x, y);
	}

	/** From the map screen: the region Carrone, the one-time hint over its missions closed, "Tutorial 1: First Steps". */
	public void startFirstTutorial() {
		tap(290, 195);
		tap(400, 240);
		tap(345, 160);
		advance(2000);
	}

	/** Battle: a tap on the middle of the board's cell (x, y). */
	public void tapCell(int x, int y) {
		game.Point at = new game.Point();
		((game.GameScreen) scene()).board.tileToScreenInto(new game.Point(x, y), at);
		tap(at.x + GameController.tileSize / 2, at.y + GameController.tileSize / 2);
	}

	public void shot(File png) throws IOException {
		png.getAbsoluteFile().getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			app.gameView.getFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** A press held for ms before it is let go (a long press). */
	public void hold(int x, int y, int ms) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		advance(ms);
		touch(MotionEvent.ACTION_UP, x, y);
		advance(300);
	}

	/** As a player who has answered the rating dialog: Exit in the Exit Confirmation then ends the game. */
	public void rated() {
		app.getSharedPreferences("kingoflands", Context.MODE_PRIVATE).edit().putBoolean("dontshowagain", true).commit();
	}
}
