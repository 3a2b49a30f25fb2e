/*
 * Base activity that sets up a full-screen landscape window, records the screen size and publishes
 * itself through a static instance, then calls onReady about half a second after creation.
 * BaseScene reads this instance when a scene is constructed, so scenes must be created after
 * onCreate has run; dipToPx and dipToPxF need it too.
 */
package libs.framework;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.fenbebex.kingoflands.R;
import libs.audio.MiscUtils;

/** Android activity **/
public class xActivity extends Activity {

	static xActivity instance;

	protected ViewGroup rootView;
	protected ViewGroup mainWindow;

	public int screenWidth;
	public int screenHeight;

	public boolean started = false;
	protected Handler handler = new Handler();

	@Override public void onCreate(Bundle savedInstanceState) {
		MiscUtils.logVerbose("=============onCREATE");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		setContentView(R.layout.main);

		rootView = findViewById(R.id.root);
		mainWindow = findViewById(R.id.main_window);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// do some screen metrics inits
		WindowManager windowManager = getWindowManager();
		screenWidth = windowManager.getDefaultDisplay().getWidth();
		screenHeight = windowManager.getDefaultDisplay().getHeight();

		instance = this;

		handler.postDelayed(new Runnable() {
			@Override public void run() {
				// onReady runs only while started is still false, and started stays true
				// afterward.
				if (!started) {
					started = true;
					onReady();
				}
			}
		}, 500);
	}

	protected void onReady() {
	}

	public static xActivity getInstance() {
		return instance;
	}

	public final int getScreenWidth() {
		return screenWidth;
	}

	public final int getScreenHeight() {
		return screenHeight;
	}

	@Override public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only a landscape change updates the stored size; portrait only logs, so screenWidth and
		// screenHeight keep their previous values.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {

			WindowManager wm = getWindowManager();
			screenWidth = wm.getDefaultDisplay().getWidth();
			screenHeight = wm.getDefaultDisplay().getHeight();

			MiscUtils.logVerbose("ORIENTATION_LANDSCAPE");
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			MiscUtils.logVerbose("ORIENTATION_PORTRAIT ");

		}

		// forceLayout only marks the views; they are measured and laid out again on the next
		// layout pass.
		rootView.forceLayout();
		mainWindow.forceLayout();
	}

	public static int dipToPx(float dipValue) {
		// Truncates toward zero: 10 dip at density 1.5 gives 15, and 3 dip at 1.5 gives 4 from
		// 4.5.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				instance.getResources().getDisplayMetrics());
	}

	public static float dipToPxF(float dipValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue,
				instance.getResources().getDisplayMetrics());
	}

}
