/*
 * A started service that shows the game's foreground notification when it is created and stores
 * itself in MainApplication's notificationService field.
 */
package com.fenbebex.kingoflands;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the game's foreground notification while it runs; MainApplication.exitGame stops it.
 */
public class ServiceForNotificationPlay extends Service {

	NotificationSystem notificationSystem;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationSystem = new NotificationSystem(this);
		notificationSystem.showForegroundNotification();
		MainApplication.getInstance().notificationService = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service runs only when it is started.
		return null;
	}
}
