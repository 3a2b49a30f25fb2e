/*
 * Lets a service run in the foreground with a notification that reopens MainApplication. The
 * constructor registers this receiver with the service and with LocalBroadcastManager, using a
 * filter with no actions, and onReceive does nothing. showForegroundNotification uses
 * MainApplication's instance as its context, so the activity must exist first.
 */
package com.fenbebex.kingoflands;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

public class NotificationSystem extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
	
	public NotificationSystem(Service service) {
		IntentFilter intentFilters = new IntentFilter();
		service.registerReceiver(this, intentFilters);

		LocalBroadcastManager.getInstance(service).registerReceiver(this, intentFilters);
		owner = service;
	}
	
	public final void showForegroundNotification() {
		// Show notification here
		Context ctx = MainApplication.getInstance();
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 1,
		        new Intent(ctx, MainApplication.class), PendingIntent.FLAG_CANCEL_CURRENT);
		
		Notification.Builder builder = new Notification.Builder(ctx)
				.setSmallIcon(R.drawable.ic_launcher)
				.setAutoCancel(true)
				.setTicker("atime")
				.setContentIntent(pendingIntent);
		Notification notification = null;
		
		// API 16 and up uses build() with maximum priority; older versions fall back to
		// getNotification().
		if(Build.VERSION.SDK_INT >= 16) {
			notification = builder.build();
			notification.priority = Notification.PRIORITY_MAX;
		}
		else {
			notification = builder.getNotification();
		}
		
		// FLAG_NO_CLEAR keeps clear-all from removing it; it is then posted as id 1 by the owning
		// service.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		
		Service s = (Service) owner;
		if(s != null)
			s.startForeground(1, notification);

		this.notification = notification;
	}
	
	Notification notification;
	
	Context owner;
}
