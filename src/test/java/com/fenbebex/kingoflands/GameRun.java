package com.fenbebex.kingoflands;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game and plays the actions in the file named by -Dactions (one a line: tap X Y,
 * drag X1 Y1 X2 Y2, key NAME (an Android KEYCODE_ name without the prefix), back, wait MS,
 * shot FILE.png), printing what happens. Not part of the default test run; see the README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = GameRun.SCREEN, instrumentedPackages = "game.")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRun {

	static final String SCREEN = "w800dp-h480dp-land-mdpi";

	@Test
	public void run() throws Exception {
		GameDriver g = new GameDriver();
		report(g, "started");
		List<String> lines = Files.readAllLines(new File(System.getProperty("actions")).toPath());
		for (String line : lines) {
			String[] words = line.trim().split("\\s+");
			switch (words[0]) {
			case "tap":
				g.tap(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
				break;
			case "drag":
				g.drag(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
				break;
			case "key":
				g.key(KeyEvent.keyCodeFromString("KEYCODE_" + words[1]));
				break;
			case "back":
				g.back();
				break;
			case "wait":
				g.advance(Integer.parseInt(words[1]));
				break;
			case "shot":
				g.shot(new File(words[1]));
				break;
			default:
				continue;
			}
			report(g, line.trim());
		}
	}

	private void report(GameDriver g, String action) {
		StringBuilder s = new StringBuilder(action + " -> scene " + (g.scene() != null ? g.scene().getId() : 0));
		if (ShadowToast.getTextOfLatestToast() != null) {
			s.append(", toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
		}
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
			s.append(", dialog shown");
		}
		if (g.app.isFinishing()) {
			s.append(", game ended");
		}
		System.out.println(s);
	}
}
