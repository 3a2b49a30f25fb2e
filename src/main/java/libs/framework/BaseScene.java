package libs.framework;

import android.content.Context;

public class BaseScene {

	protected int id;
	protected int sceneWidth;
	protected int sceneHeight;

	boolean active = false;

	/**
	 * The context is read at construction, so an xActivity must already exist when any scene is
	 * created.
	 */
	Context context = xActivity.getInstance().getApplicationContext();

	public BaseScene(int _id) {
		id = _id;
	}

	public final int getId() {
		return id;
	}

	public int getContentHeight() {
		return sceneHeight;
	}

	/**
	 * The hooks below do nothing by default; subclasses override the ones they need.
	 */
	public void onTick() {
	}

	public boolean onKeyReleased() {
		return false;
	}

	public void onEnter() {
	}

	public void onKeyPressed(int key) {
	}

	public void renderContent(Painter painter) {
	}

	public void collectGarbage() {
		System.gc();
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/**
	 * GameController.isFullVersion takes 2 as the full version. No scene holds that state.
	 */
	public int getState() {
		return 0;
	}

	public boolean isPaused() {
		return false;
	}

	public boolean onPointerPressed(int x, int y) {
		return false;
	}

	public boolean onPointerDragged(int x, int y) {
		return false;
	}

	public boolean onPointerReleased(int x, int y) {
		return false;
	}

	public boolean onBackKey() {
		return false;
	}

	public int getFrameDelay() {
		// The default wait between frames, in milliseconds.
		return 50;
	}

	public final void setSceneSize(int w, int h) {
		// This only stores the size. The view sets it before it calls onEnter.
		sceneWidth = w;
		sceneHeight = h;
	}

	public final int getSceneWidth() {
		return sceneWidth;
	}

	public final int getSceneHeight() {
		return sceneHeight;
	}

	public int getContentWidth() {
		return sceneWidth;
	}
}
