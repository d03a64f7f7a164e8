/*
 * Turns a due alarm from GameCommon's local push schedule into a shown notification. onReceive
 * makes sure the channel exists, builds a notification titled with the app's label and holding the
 * intent's message, and posts it.
 */
package com.game.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Posts a local notification when its alarm is due: the app's name as title, the message as text. */
public class LocalPushReceiver extends BroadcastReceiver
{
	public static final String EXTRA_ID = "localPushId";
	public static final String EXTRA_MESSAGE = "localPushMessage";
	private static final String CHANNEL_ID = "localPush";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));

		Notification notification = new Notification.Builder(context, CHANNEL_ID)
				.setContentTitle(appName)
				.setContentText(intent.getStringExtra(EXTRA_MESSAGE))
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setAutoCancel(true)
				.build();
		// The push id's hashCode is the notification id, so a later alarm under the same id
		// replaces the shown notification instead of adding one; an intent without EXTRA_ID makes
		// this line throw.
		manager.notify(intent.getStringExtra(EXTRA_ID).hashCode(), notification);
	}
}
