/*
 * Tests services the engine reaches through MainActivity's static client calls: notification
 * permission, device info and UUID, push token, Adjust events and JSON commands. Answers to the
 * engine are read from Engine.log, and other effects from Robolectric's log. start() clears both
 * after launch, so launch output is not counted. logged() keeps one tag's messages at one level.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** Jobs 18-20, 22 and 25: notification permission, device info and UUID, push token, Adjust, JSON command. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest
{
	private static final String NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start()
	{
		controller = Engine.launch();
		activity = controller.get();
		Engine.clearLog(activity);
		ShadowLog.clear();
	}

	private static List<String> logged(String tag, int level)
	{
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.type == level).map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void notificationPermissionIsAskedAndReported()
	{
		MainActivity.clientPermissionsRequestGet(NOTIFICATIONS);
		MainActivity.clientPermissionsRequest(NOTIFICATIONS);
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// The request goes out under code 10010, which the results below must carry back.
		assertEquals(10010, request.requestCode);
		assertEquals(NOTIFICATIONS, request.requestedPermissions[0]);

		// Results and checks both answer the engine, giving six entries. The first check gives 0,
		// since nothing was asked yet. The denied result and the next check give -1, and the
		// granted result and its check give 1. The check after the permission is taken away gives
		// -1, not 0, since it was asked before.
		activity.onRequestPermissionsResult(10010, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		MainActivity.clientPermissionsRequestGet(NOTIFICATIONS);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
		activity.onRequestPermissionsResult(10010, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
		MainActivity.clientPermissionsRequestGet(NOTIFICATIONS);
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(NOTIFICATIONS);
		MainActivity.clientPermissionsRequestGet(NOTIFICATIONS);
		assertEquals(List.of(
				"clientPermissionsRequestReceive " + NOTIFICATIONS + " 0",
				"clientPermissionsRequestReceive " + NOTIFICATIONS + " -1",
				"clientPermissionsRequestReceive " + NOTIFICATIONS + " -1",
				"clientPermissionsRequestReceive " + NOTIFICATIONS + " 1",
				"clientPermissionsRequestReceive " + NOTIFICATIONS + " 1",
				"clientPermissionsRequestReceive " + NOTIFICATIONS + " -1"), Engine.log(activity));
	}

	@Test
	public void grantedPermissionIsReportedWithoutAsking()
	{
		// With the permission already held, nothing is asked and 1 is reported at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFICATIONS);
		MainActivity.clientPermissionsRequest(NOTIFICATIONS);
		assertEquals(null, shadowOf(activity).getLastRequestedPermission());
		assertEquals(List.of("clientPermissionsRequestReceive " + NOTIFICATIONS + " 1"), Engine.log(activity));
	}

	@Test
	public void deviceInfoAndUuidStayTheSame()
	{
		// Each clientUuid call logs device info and then the UUID, so entries 1 and 3 are the two
		// UUIDs and must be equal.
		MainActivity.clientUuid();
		MainActivity.clientUuid();
		List<String> log = Engine.log(activity);
		assertEquals("clientDeviceInfoReceive Live 10034 1.00.34 0 ", log.get(0));
		String uuid = log.get(1);
		assertTrue(uuid.matches("clientUuidReceive [0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		assertEquals(uuid, log.get(3));
	}

	@Test
	public void pushTokenReachesTheEngine()
	{
		MainActivity.clientPushToken();
		Engine.idle();
		List<String> log = Engine.log(activity);
		assertEquals(1, log.size());
		// The token arrives only after idle, as 32 lowercase hex characters.
		assertTrue(log.get(0).matches("clientPushTokenReceive [0-9a-f]{32}"));
	}

	@Test
	public void adjustTracksEventsUntilStopped()
	{
		// Pause and resume are forwarded to Adjust before any event is tracked.
		controller.pause().resume();
		MainActivity.clientAdjustEvent("abc123");
		MainActivity.clientAdjustEvent_Cash("2.99", "GPA.1", "TWD");
		// A price that isn't a number is not tracked, and an error is logged instead; both cash
		// events use the token kgni0w.
		MainActivity.clientAdjustEvent_Cash("free", "GPA.2", "TWD");
		// Stopping logs setEnabled false to Adjust.
		MainActivity.clientAdjustStop();
		assertEquals(List.of("onPause", "onResume", "trackEvent abc123", "trackEvent kgni0w revenue 2.99 TWD order GPA.1",
				"setEnabled false"), logged("Adjust", Log.INFO));
		assertEquals(List.of("cash event kgni0w not tracked, price is not a number: free"), logged("GameCommon", Log.ERROR));
	}

	@Test
	public void jsonCommandIsParsedAndLogged()
	{
		// Valid JSON logs the command number and its keys; broken JSON logs one error that starts
		// with the command number.
		MainActivity.clientJsonCommand(3, "{\"server\":\"s1\",\"channel\":2}");
		MainActivity.clientJsonCommand(4, "{broken");
		assertEquals(List.of("json command 3 keys [server, channel]"), logged("GameCommon", Log.INFO));
		List<String> errors = logged("GameCommon", Log.ERROR);
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).startsWith("json command 4 malformed: "));
	}
}
