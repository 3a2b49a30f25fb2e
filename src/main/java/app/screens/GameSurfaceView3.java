package app.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.common.ResourceCache;

import com.fenbebex.kingoflands.GameController;

import libs.framework.BaseScene;
import libs.framework.Painter;
import libs.framework.WorkerLooper;

/**
 * Runs the game: a loop on its own thread ticks the current scene and draws it into a frame
 * bitmap that is kept between frames (scenes may repaint only what changed), and the view shows
 * that bitmap. Touch and key events reach the scene's hooks under the same lock as the loop.
 */
public class GameSurfaceView3 extends View {

	private final Object lock = new Object();
	private BaseScene scene;
	private WorkerLooper looper;
	private boolean running;
	private Painter painter;
	private Bitmap frame;
	private Canvas frameCanvas;

	public GameSurfaceView3(Context context) {
		super(context);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			int delay = 50;
			synchronized (lock) {
				if (!running) {
					return;
				}
				if (scene != null) {
					if (!scene.isPaused()) {
						scene.onTick();
					}
					// the scene may have switched itself while ticking
					scene.renderContent(painter);
					delay = scene.getFrameDelay();
				}
			}
			postInvalidate();
			looper.postDelayed(this, delay);
		}
	};

	public final void start() {
		synchronized (lock) {
			frame = Bitmap.createBitmap(GameController.screenWidth, GameController.screenHeight, Bitmap.Config.ARGB_8888);
			ResourceCache.add(frame);
			frameCanvas = new Canvas(frame);
			painter = new Painter();
			painter.setCanvas(frameCanvas);
			running = true;
			looper = new WorkerLooper();
			looper.postDelayed(tick, 0);
		}
	}

	/**
	 * No frame runs after this returns.
	 */
	public final void stop() {
		synchronized (lock) {
			running = false;
			looper.cancel(tick);
			looper.release();
		}
	}

	public final void setScene(BaseScene next) {
		synchronized (lock) {
			if (scene != null) {
				scene.collectGarbage();
			}
			scene = next;
			painter.setViewportInt(0, 0, frame.getWidth(), frame.getHeight());
			next.setSceneSize(frame.getWidth(), frame.getHeight());
			next.onEnter();
		}
	}

	public final boolean handleBackPressed() {
		synchronized (lock) {
			return scene != null && scene.onBackKey();
		}
	}

	/**
	 * The frame shown last, in the scene's pixels.
	 */
	public final Bitmap getFrame() {
		return frame;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		synchronized (lock) {
			if (frame != null && !frame.isRecycled()) {
				canvas.save();
				canvas.scale((float) getWidth() / frame.getWidth(), (float) getHeight() / frame.getHeight());
				canvas.drawBitmap(frame, 0, 0, null);
				canvas.restore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// view pixels to scene pixels
		int x = getWidth() > 0 ? (int) (e.getX() * frame.getWidth() / getWidth()) : (int) e.getX();
		int y = getHeight() > 0 ? (int) (e.getY() * frame.getHeight() / getHeight()) : (int) e.getY();
		synchronized (lock) {
			if (scene == null) {
				return false;
			}
			switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				scene.onPointerPressed(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				scene.onPointerDragged(x, y);
				break;
			case MotionEvent.ACTION_UP:
				scene.onPointerReleased(x, y);
				break;
			}
		}
		return true;
	}

	/**
	 * Game key codes: 1-4 up, down, left, right; 10-18 the digits 1 to 9; 19 confirm.
	 */
	private static int gameKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			return 1;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return 2;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return 3;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return 4;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			return 19;
		}
		if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
			return 10 + keyCode - KeyEvent.KEYCODE_1;
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		int key = gameKey(keyCode);
		if (key == 0) {
			return super.onKeyDown(keyCode, event);
		}
		synchronized (lock) {
			if (scene != null) {
				scene.onKeyPressed(key);
			}
		}
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (gameKey(keyCode) == 0) {
			return super.onKeyUp(keyCode, event);
		}
		synchronized (lock) {
			if (scene != null) {
				scene.onKeyReleased();
			}
		}
		return true;
	}
}
