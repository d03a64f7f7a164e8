/*
 * Tests local notifications that MainActivity's static client calls schedule, reading them back
 * from Robolectric's shadow AlarmManager. Before each test, start() schedules three messages: one
 * set and two added under ids. Every test therefore begins with the same three alarms.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.game.common.LocalPushReceiver;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 27: local notifications set, added, removed, and shown when due. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushTest
{
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowAlarmManager alarms;

	@Before
	public void start()
	{
		controller = Engine.launch();
		activity = controller.get();
		alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		// Delays are in seconds: this 60 is checked below as a trigger about 60_000 ms away.
		MainActivity.clientSetLocalPush(60, "energy full");
		MainActivity.clientAddLocalPush(120, "raid starts", "id1");
		MainActivity.clientAddLocalPush(300, "gift ready", "id2");
	}

	/** The messages of the scheduled alarms, in order of their time. */
	private List<String> scheduled()
	{
		// ScheduledAlarm sorts by trigger time, so delays of 60, 120 and 300 give the messages in
		// that order.
		return alarms.getScheduledAlarms().stream().sorted()
				.map(a -> shadowOf(a.operation).getSavedIntent().getStringExtra(LocalPushReceiver.EXTRA_MESSAGE)).collect(Collectors.toList());
	}

	@Test
	public void scheduledNotificationShowsWhenDue() throws Exception
	{
		assertEquals(List.of("energy full", "raid starts", "gift ready"), scheduled());
		ShadowAlarmManager.ScheduledAlarm first = alarms.getScheduledAlarms().stream().sorted().findFirst().get();
		long delay = first.getTriggerAtMs() - System.currentTimeMillis();
		// The 2_000 ms tolerance covers the clock moving between scheduling and this read.
		assertEquals(60_000, delay, 2_000);

		// Fires the alarm by hand, as the system would when due; the notification shown uses the
		// title Kingdom and the alarm's message.
		first.operation.send();
		Engine.idle();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Kingdom", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("energy full", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void removeOneSetOrAll()
	{
		// Adding again under id1 replaces that alarm's time and message instead of scheduling a
		// fourth.
		MainActivity.clientAddLocalPush(200, "raid moved", "id1");
		assertEquals(List.of("energy full", "raid moved", "gift ready"), scheduled());
		MainActivity.clientRemoveLocalPush("id1");
		assertEquals(List.of("energy full", "gift ready"), scheduled());
		// Without an id only the alarm from clientSetLocalPush goes; alarms added under an id
		// stay.
		MainActivity.clientRemoveLocalPush();
		assertEquals(List.of("gift ready"), scheduled());

		// Removing all must still work from a recreated activity.
		controller.recreate();
		MainActivity.clientRemoveAllLocalPush();
		assertEquals(List.of(), scheduled());
	}
}
