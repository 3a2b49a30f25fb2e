/*
 * Hosts the game as its Android activity: onReady downloads an ad config, starts the notification
 * service, sets storage paths, builds the game surface and shows the menu scene. Scenes live in a
 * screens array indexed by id; they are built lazily and swapped in through setScene, which keeps
 * currentScene and the surface view in step. Ads are picked at random among the providers the
 * config enables, and the banner stays hidden until its provider reports a load. Most view work is
 * posted through runOnUiThread or mainHandler, and most failures are caught and printed rather
 * than thrown.
 */
package com.fenbebex.kingoflands;

import game.GameScreen;
import game.MenuScreen2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.common.ResourceCache;
import app.screens.GameSurfaceView3;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Random;

import libs.framework.BaseScene;
import libs.framework.GrowableBuffer;
import libs.framework.IntList;
import libs.framework.xActivity;
import libs.audio.MiscUtils;

public class MainApplication extends xActivity {
	
	/**
	 * Narrows xActivity's shared instance to this class; the cast fails if that instance is some
	 * other xActivity subclass.
	 */
	public static MainApplication getInstance() {
		return (MainApplication) xActivity.getInstance();
	}
	
	/**
	 * These ids start as placeholders; parseAdConfig overwrites the ids of each provider the
	 * config enables, and initAds reads the StartApp and interstitial ids afterwards.
	 */
	static String startAppDeveloperId = "YOUR_STARTAPP_DEVELOPER_ID";
	static String startAppAppId = "YOUR_STARTAPP_APP_ID";
	static int smaatoPublisherId = 0;
	static int smaatoAdspaceId = 0;
	static String admobBannerId = "YOUR_ADMOB_BANNER_ID";
	static String admobInterstitialId = "YOUR_ADMOB_INTERSTITIAL_ID";
	
	
	/**
	 * Scenes by id, 20 slots; createScreen only fills ids 1 and 2, so other slots stay null and
	 * are skipped by showScreenNow and exitGame.
	 */
	BaseScene screens[] = new BaseScene[20];
	
	/**
	 * Any other id does nothing and leaves its slot null.
	 */
	private void createScreen(int screenId) {
		switch(screenId) {
		case 1:
			screens[1] = new MenuScreen2(GameController.getInstance());
			break;
		case 2:
			screens[2] = new GameScreen(GameController.getInstance());
			break;
		}
	}

	@Override
	public final void onReady() {
		MiscUtils.logVerbose("---Initialing Application");
		super.onReady();
		
		// Try to load
		new libs.net.HttpDownloader(new libs.net.HttpDownloader.DownloadCallback() {
			@Override
			public void onResult(GrowableBuffer result, String message) {
				// A non-null message or a missing buffer counts as a failed download; all three
				// providers are then enabled, on the UI thread because initAds adds views.
				if(message != null || result == null) {
					runOnUiThread(new Runnable(){
						public void run() {
							try {
								initAds(true, true, true);
							} catch(Throwable th) {}
						}
					});
				}
				else {
					// parseAdConfig posts its own initAds call to the UI thread.
					parseAdConfig(result);
				}
			}
		}, "https://config.example/kol.c").startDownload();
		
		Intent svc = new Intent(this, ServiceForNotificationPlay.class);
		startService(svc);
		
		String sdState = Environment.getExternalStorageState();
		try {
			// With external storage mounted, files go under the app's external files dir, with
			// game data in its /data subfolder; otherwise both paths are null.
			if(Environment.MEDIA_MOUNTED.equals(sdState)) {
				GameController.rootPath = getExternalFilesDir(null).getAbsolutePath();
				GameController.storageDir = GameController.rootPath + "/data";
			}
			else {
				GameController.rootPath = null;
				GameController.storageDir = null;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		
		// Created before createScreen, whose scenes are built from GameController.getInstance().
		new GameController();
		// The surface view must exist and be started before setScene, which forwards each scene to
		// it.
		gameView = new GameSurfaceView3(this);
		gameView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mainWindow.addView(gameView);
		gameView.start();
		
		createScreen(1);
		setScene(screens[1]);
	}
	
	/**
	 * currentScene is what isScene, onPause, onResume and onBackPressed act on, so it must match
	 * the scene the view draws.
	 */
	public final void setScene(BaseScene scene) {
		currentScene = scene;
		gameView.setScene(scene);
	}
	
	/**
	 * Builds the scene on first request, then switches 100 ms later via mainHandler and the UI
	 * thread; screenId must lie in 0 to 19 for the lookup here.
	 */
	public final void showScreen(final int screenId) {
		if(screens[screenId] == null)
			createScreen(screenId);
		
		mainHandler.postDelayed(new Runnable(){
			public void run() {
				try {
					showScreenNow(screenId);
				} catch(Throwable th) {
					th.printStackTrace();
				}
			}
		}, 100);
	}
	
	final void showScreenNow(final int screenId)
	{
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Checks bound and null again, since ids other than 1 and 2 are never built.
					if(screenId < 20 && screens[screenId] != null)
						setScene(screens[screenId]);
				} catch(Throwable ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Does nothing until the menu scene (id 1) exists.
	 */
	public final void showMainScene() {
		if(screens[1] != null)
			setScene(screens[1]);
	}
	
	/**
	 * Teardown order is service, surface, each scene's garbage, then the resource cache in finally
	 * so it is released even if an earlier step throws; controller and StartApp release follow,
	 * then finish().
	 */
	public final void exitGame() {
		// Exit game and release everything.
		try {
			if(notificationService != null) {
				notificationService.stopSelf();
			}
			gameView.stop();
			
			for(int i = 0; i < screens.length; ++i) {
				BaseScene s = screens[i];
				if(s != null)
					s.collectGarbage();
			}
			
		} catch(Throwable th) {
			th.printStackTrace();
		} finally {
			ResourceCache.releaseAll();
		}
		
		// Release resources
		GameController.getInstance().release();
		try {
			if(startAppAd != null)
				startAppAd.onBackPressed();
		} catch(Throwable te) {
			te.printStackTrace();
		}
		finish();
	}
	
	/**
	 * Compares the scene's own getId(), not its slot in screens.
	 */
	public final boolean isScene(int id) {
		return currentScene != null && currentScene.getId() == id;
	}
	
	/**
	 * Converts pixels to dp by density and truncates; e.g. 1080 px at density 3.0 gives 360.
	 */
	public final int getScreenWidthDp() {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		int widthPixels = dm.widthPixels;

		return (int) (widthPixels / dm.density);
	}
	
	/**
	 * Takes the dp diagonal and divides it by 145; e.g. 360 by 640 dp gives sqrt(539200), about
	 * 734.3, so about 5.06.
	 */
	public final float getScreenDiagonalInches() {
		int wDp = getScreenWidthDp();
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int hDp = (int) (dm.heightPixels / dm.density);
		
		return (float) (Math.sqrt(wDp * wDp + hDp * hDp) / 145);
	}
	
	@Override
	public void onBackPressed() {
		// Back goes to the surface view first; the game exits when no scene is set or the view
		// does not consume the key.
		if(currentScene == null || !gameView.handleBackPressed())
			exitGame();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(startAppAd != null)
			startAppAd.onPause();
		
		// paused mirrors the lifecycle, and the current scene hears of it after StartApp.
		this.paused = true;
		if(this.currentScene != null)
			currentScene.onPause();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(startAppAd != null)
			startAppAd.onResume();
		this.paused = false;
		
		if(this.currentScene != null)
			currentScene.onResume();
	}
	
	/**
	 * Window flags are changed on the UI thread, so this can be called from the game thread.
	 */
	public final void setKeepScreenOn(final boolean on) {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(on)
						getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					else
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} catch(Throwable th) {
					th.printStackTrace();
				}
			}
		});
	}
	
	public final void cancelCallback(Runnable r) {
		try {
			mainHandler.removeCallbacks(r);
		} catch(Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * Removing first keeps r queued at most once, and reposting restarts its delay; e.g. posting
	 * with 500 and then 200 ms runs r once, 200 ms after the second call.
	 */
	public final void postCallback(Runnable r, int delay) {
		try {
			mainHandler.removeCallbacks(r);
			mainHandler.postDelayed(r, delay);
		} catch(Throwable th) {
			th.printStackTrace();
		}
	}
	
	/**
	 * Builds the Toast directly, so it must be called from a thread with a looper, normally the UI
	 * thread.
	 */
	public final void showToast(final String str) {
		Toast.makeText(MainApplication.this, str, Toast.LENGTH_SHORT).show();
	}
	
	public final void hideBanner() {
		runOnUiThread(new Runnable(){
			public void run() {
				try {
					rootView.findViewById(R.id.ad_banner).setVisibility(View.INVISIBLE);
				} catch(Throwable th) {
					
				}
			}
		});
	}
	
	/**
	 * Shows nothing until adListener has set bannerReady, so an empty container is never made
	 * visible.
	 */
	public final void showBanner() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					if(bannerReady)
						rootView.findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
				} catch(Throwable th) {
					
				}
			}
		});
	}
	
	public final void showInterstitial() {
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					showInterstitialNow();
				} catch(Throwable th) {
					
				}
			}
		});
	}
	
	final void showInterstitialNow() {
		// With interstitialFromStartApp set the StartApp ad is used, and a new one is loaded after
		// each show. Otherwise the AdMob interstitial is shown, but only once it has loaded.
		if(interstitialFromStartApp && startAppAd != null) {
			if(startAppAd.isReady()) {
				startAppAd.showAd();
				startAppAd.loadAd();
			}
		}
		else if(interstitialAd != null && interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}
	
	/**
	 * Set by onPause and onResume.
	 */
	boolean paused;
	
	BaseScene currentScene;
	
	GameSurfaceView3 gameView;
	
	boolean adsEnabled = true;
	/**
	 * Decides which interstitial showInterstitialNow uses; initAds sets it when the banner came
	 * from AdMob or StartApp.
	 */
	boolean interstitialFromStartApp = false;
	StartAppAd startAppAd;
	InterstitialAd interstitialAd;
	/**
	 * Set once a banner provider reports a load; showBanner checks it.
	 */
	boolean bannerReady = false;
	
	
	/**
	 * Needs interstitialAd already built; initAds calls it once, and the close listener calls it
	 * again so a fresh ad loads after each show.
	 */
	private void setupAdmobRequest() {
		// Create an ad request.
		AdRequest adRequest = new AdRequest.Builder()
		        .addTestDevice("YOUR_DEVICE_HASH")
		        .build();

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);
	}
	
	
	/**
	 * Turns the downloaded config into three provider flags and stores the ids of each enabled
	 * provider, then runs initAds on the UI thread. Only a config containing the marker text is
	 * read; otherwise all flags stay false and initAds sets up nothing. If decoding or parsing
	 * throws, all three providers are enabled instead.
	 */
	final void parseAdConfig(GrowableBuffer bBuf) {	
		boolean startApp = false, admob = false, smaato = false;
		
		try {
			String config = new String(bBuf.toByteArray(), 0, bBuf.size(), "utf-8");
			// KCONTENT FORMAT
			// [KING ofLANDS AD CONFIG]
			// use_admob=<0|1>
			// use_startapp=<0|1>
			// use_smaato=<0|1>
			// admob_banner_id=[....]
			// admob_interstitial_id=[....]
			// startapp_developer_id=[...]
			// startapp_app_id=[...]
			// smaato_publisher_id=[....]
			// smaato_adspace_id=
			if(config.indexOf("123456") >= 0) {
				if(config.indexOf("use_admob=1") >= 0) {
					admob = true;
					// Read banner id
					final String admobBanKey = "admob_banner_id=";
					// The value starts right after the key text; e.g. the 16-character key found
					// at index 40 gives foundIndx 56, and extractConfigValue reads from there to
					// the next ']'.
					int foundIndx = config.indexOf(admobBanKey) + admobBanKey.length();
					admobBannerId = extractConfigValue(config, foundIndx);
					
					final String admobInterKey = "admob_interstitial_id=";
					foundIndx = config.indexOf(admobInterKey) + admobInterKey.length();
					admobInterstitialId = extractConfigValue(config, foundIndx);
				}
				if(config.indexOf("use_startapp=1") >= 0) {
					startApp = true;
					String startAppDevId = "startapp_developer_id=";
					int foundIndx = config.indexOf(startAppDevId) + startAppDevId.length();
					startAppDeveloperId = extractConfigValue(config, foundIndx);
					
					String startAppAppId = "startapp_app_id=";
					foundIndx = config.indexOf(startAppAppId) + startAppAppId.length();
					MainApplication.startAppAppId = extractConfigValue(config, foundIndx);
				}
				if(config.indexOf("use_smaato=1") >= 0) {
					smaato = true;
					String smaatoPid = "smaato_publisher_id=";
					int foundIndx = config.indexOf(smaatoPid) + smaatoPid.length();
					// Smaato ids are kept as ints, read through parseIntOrZero.
					MainApplication.smaatoPublisherId = MiscUtils.parseIntOrZero(extractConfigValue(config, foundIndx));
					
					String smaatoAdspaceId = "smaato_adspace_id=";
					foundIndx = config.indexOf(smaatoAdspaceId) + smaatoAdspaceId.length();
					MainApplication.smaatoAdspaceId = MiscUtils.parseIntOrZero(extractConfigValue(config, foundIndx));
				}
			}
		} catch(Throwable threw) {
			threw.printStackTrace();
			startApp = admob = smaato = true;
		}
		// Copied into finals so the Runnable can capture them; initAds needs the UI thread because
		// it adds the banner view.
		final boolean startApp_ = startApp, admob_ = admob, smaato_ = smaato;
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					initAds(admob_, startApp_, smaato_);
				} catch(Throwable th) {
					th.printStackTrace();
				}
 			}
		});
	}
	
	// Returns the text up to the next ']', or an empty string when there is none.
	private static String extractConfigValue(String in, int begin) {
		// E.g. in "id=ab]" from begin 3 the scan stops at index 5 and returns "ab".
		int indx = begin;
		while(indx < in.length()) {
			if(in.charAt(indx) == 0x5D)
				break;
			++indx;
		}
		if(indx >= in.length())
			indx = begin;
		return in.substring(begin, indx);
	}
	
	/**
	 * Collects enabled providers as codes 0 AdMob, 1 StartApp, 2 Smaato and picks one at random
	 * for the banner; e.g. AdMob and Smaato give [0, 2], and nextInt(2) picks index 0 or 1.
	 * StartApp is initialized and starts loading whenever enabled, even when another provider wins
	 * the banner. With nothing enabled it returns before any view is added.
	 */
	final void initAds(boolean useAdmob, boolean useStartApp, boolean useSmaato) {
		// Initialize advertisements
		final Random rand = new Random();
		IntList list = new IntList();		
		
		// Factor in admob
		if(useAdmob)
			list.add(0);
		
		// Startapp
		if(useStartApp) {
			list.add(1);
			StartAppSDK.init(this, startAppDeveloperId, startAppAppId, true);
			startAppAd = new StartAppAd(this);
	        startAppAd.loadAd();
		}
		// Smaato
		if(useSmaato)
			list.add(2);
		
		if(list.getSize() == 0)
			return;
		
		int selected = list.get(rand.nextInt(list.getSize()));
		if(selected == 0) {
			// An AdMob or StartApp banner sends interstitials through startAppAd, which shows only
			// when StartApp was also enabled and its ad is ready.
			interstitialFromStartApp = true;
			adProvider = new AdmobBannerProvider(this, adListener);
		}
		else if(selected == 1) {
			interstitialFromStartApp = true;
			adProvider = new StartAppBannerProvider(this, adListener);
		}
		else if(selected == 2) {
			// A Smaato banner pairs with an AdMob interstitial that reloads each time it is
			// closed.
			interstitialAd = new InterstitialAd(this);
			interstitialAd.setAdUnitId(admobInterstitialId);

			interstitialAd.setAdListener(new AdListener() {
				@Override
				public void onAdClosed() {
					setupAdmobRequest();
				}
			});
			setupAdmobRequest();
			adProvider = new SmaatoBannerProvider(this, adListener);
		}
		((FrameLayout)(rootView.findViewById(R.id.ad_banner))).addView(adProvider.getView());
		// The container stays hidden until adListener reports a loaded banner.
		rootView.findViewById(R.id.ad_banner).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Posts to the UI thread before touching views; the banner is marked ready in any case, but
	 * only shown when isFullVersion() is false.
	 */
	AdProvider.Listener adListener = new AdProvider.Listener() {
		public void onAdLoaded() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						bannerReady = true;
						if(!GameController.getInstance().isFullVersion())
							rootView.findViewById(R.id.ad_banner).setVisibility(View.VISIBLE);
					} catch(Throwable th) {
						th.printStackTrace();
					}
				}
			});
		}
	};
	
	/**
	 * Returns true only when the dialog was shown, which keeps happening until the user picks Rate
	 * or No; Remind me later only dismisses, so the dialog returns on the next call.
	 */
	public final boolean showRatingDialog() {
		boolean shown = false;
		SharedPreferences prefs = getSharedPreferences("kingoflands", Context.MODE_PRIVATE);
		boolean dontShow = prefs.getBoolean("dontshowagain", false);
		
		if(!dontShow) {
			final SharedPreferences.Editor e = prefs.edit();
			final Dialog dialog = new Dialog(this);
			dialog.setTitle("Rate King Of Lands");
			LinearLayout ll = new LinearLayout(this);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			TextView tv = new TextView(this);
			int toPixels = GameController.getInstance().toPixels(240);
			tv.setText("If you enjoy using King Of Lands, please take a moment to rate it. Thanks for your support!");
			tv.setWidth(toPixels);
			tv.setPadding(GameController.getInstance().toPixels(4), 0, GameController.getInstance().toPixels(4), GameController.getInstance().toPixels(10));

			ll.addView(tv);
			
			Button btnRate = new Button(this);
			btnRate.setText("Rate King Of Lands");
			btnRate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Rate sets dontshowagain even if no store app can open the market link; that
					// failure is caught and printed.
					e.putBoolean("dontshowagain", true);
					e.commit(); // Don't forget to commit your edits!!!

					Intent marketIntent = new Intent(Intent.ACTION_VIEW);
					marketIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
					try {
						startActivity(marketIntent);
					} catch (Throwable th) {
						th.printStackTrace();
					}
					dialog.dismiss();
				}
			});
			ll.addView(btnRate);
			
			Button btnNoRate = new Button(this);
			btnNoRate.setText("No, thanks!");
			btnNoRate.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					e.putBoolean("dontshowagain", true);
					e.commit(); // Don't forget to commit your edits!!!

					dialog.dismiss();
				}
			});
			ll.addView(btnNoRate);
			
			Button btnLater = new Button(this);
			btnLater.setText("Remind me later");
			btnLater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			
			ll.addView(btnLater);
			
			dialog.setContentView(ll);
			dialog.show();
			e.commit();
			shown = true;
		}
		return shown;
	}
	
	/**
	 * Created with the activity, so it posts to the looper of the thread that constructs it;
	 * showScreen, postCallback and cancelCallback go through it.
	 */
	Handler mainHandler = new Handler();
	/**
	 * Set by initAds to the chosen banner provider; stays null when no provider is enabled.
	 */
	AdProvider adProvider;
	
	ServiceForNotificationPlay notificationService = null;	
}
