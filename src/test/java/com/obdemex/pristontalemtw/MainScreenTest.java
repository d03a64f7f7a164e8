/*
 * Checks the app's start path and MainActivity's link to the native engine, using the list of
 * engine calls that Engine.log returns. Each test launches its own activity. Most tests clear that
 * log first, so only the calls caused by the step under test are compared. Several tests also set
 * static state on RCLMainActivity, such as appInitialized, and drain its queue with
 * dispatch_messages() before asserting.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.eldeto.rce.RCEMainActivity;
import com.eldeto.rcl.R;
import com.eldeto.rcl.RCLMainActivity;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Jobs 1-4, 16, 17 and 28: start, main screen, lifecycle, render surface, quit, PIP, RCE. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@Test
	public void launcherStartsTheMainScreen()
	{
		assertTrue(RuntimeEnvironment.getApplication() instanceof KingdomApplication);
		// setup() takes the boot activity through create, start and resume; by then it must have
		// started MainActivity and be finishing.
		BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		Intent started = shadowOf(boot).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(boot.isFinishing());
	}

	@Test
	public void mainScreenSetsUpEngineAndLayout()
	{
		MainActivity activity = Engine.launch().get();
		List<String> log = Engine.log(activity);
		// The first two engine calls are fixed: the files directory, a null and the package name,
		// then cppSwappyInit.
		assertEquals("cppSetDataDirectory " + activity.getFilesDir().getAbsolutePath() + " null com.obdemex.pristontalemtw", log.get(0));
		assertEquals("cppSwappyInit", log.get(1));
		RelativeLayout layout = activity.findViewById(R.id.main_layout);
		assertSame(activity.rclSurfaceView, layout.getChildAt(0));
		assertSame(activity, RCLMainActivity.rclMainActivity);
		assertNotNull(activity.mVibrator);
		// Adjust is started from onCreate in the production environment; its log line shows the
		// token, environment and secret it was given.
		assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.equals(
				"onCreate v40afpy3l9fk production secret 1:1310516627,809434032,953545183,2078894447")));
	}

	@Test
	public void lifecycleReachesTheEngine()
	{
		ActivityController<MainActivity> controller = Engine.launch();
		MainActivity activity = controller.get();
		Engine.clearLog(activity);
		// Each lifecycle step reaches the engine in this order, and pausing is also reported to
		// Adjust.
		controller.pause().stop().destroy();
		assertEquals(Arrays.asList("cppHandleAppPaused", "cppSwappyStop", "cppHandleAppStopped", "cppHandleAppDestroyed"), Engine.log(activity));
		assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.equals("onPause")));
	}

	@Test
	public void surfaceIsSetUpOnlyWhileResumed()
	{
		ActivityController<MainActivity> controller = Engine.launch();
		MainActivity activity = controller.get();
		// Finalizing, clearing appInitialized and pausing leave a state where incoming surfaces
		// are only set, not yet resized.
		activity.cppSwappyFinalize();
		RCLMainActivity.appInitialized = false;
		controller.pause();
		RCLMainActivity.dispatch_messages();
		Engine.clearLog(activity);

		Engine.giveSurface(activity, 800, 600);
		// Both surfaces are set while paused, but on resume only the last size, 1024x768, is
		// resized and reported.
		Engine.giveSurface(activity, 1024, 768);
		RCLMainActivity.dispatch_messages();
		assertEquals(Arrays.asList("cppSwappySetSurface null 800 600", "cppSwappySetSurface null 1024 768"), Engine.log(activity));

		controller.resume();
		RCLMainActivity.dispatch_messages();
		List<String> log = Engine.log(activity);
		assertTrue(log.contains("cppSwappyInitialize"));
		assertEquals(Arrays.asList("cppSwappyResize 1024 768", "cppHandleScreenResized 1024 768"), log.subList(log.size() - 2, log.size()));

		Engine.clearLog(activity);
		// Once resumed, a new surface is set, resized and reported at once.
		Engine.giveSurface(activity, 640, 480);
		RCLMainActivity.dispatch_messages();
		assertEquals(Arrays.asList("cppSwappySetSurface null 640 480", "cppSwappyResize 640 480", "cppHandleScreenResized 640 480"), Engine.log(activity));

		Engine.clearLog(activity);
		SurfaceHolder holder = activity.rclSurfaceView.getHolder();
		activity.surfaceDestroyed(holder);
		assertEquals(Arrays.asList("cppSwappyResetSurface"), Engine.log(activity));
	}

	@Test
	public void finishAppFinalizesAndQuits()
	{
		MainActivity activity = Engine.launch().get();
		Engine.clearLog(activity);
		SecurityManager previous = System.getSecurityManager();
		// This SecurityManager turns System.exit into a SecurityException carrying the status, so
		// the test sees exit -1 while the JVM keeps running. checkPermission is emptied so other
		// calls aren't blocked, and the previous manager comes back in finally.
		System.setSecurityManager(new SecurityManager()
		{
			@Override
			public void checkPermission(Permission permission)
			{
			}

			@Override
			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		try
		{
			RCLMainActivity.finish_app();
			fail("finish_app must end the process");
		}
		catch (SecurityException e)
		{
			assertEquals("exit -1", e.getMessage());
		}
		finally
		{
			System.setSecurityManager(previous);
		}
		// cppSwappyFinalize is the only engine call before the exit, and the activity is finishing
		// too.
		assertEquals(Arrays.asList("cppSwappyFinalize"), Engine.log(activity));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void gameKeepsRunningInPictureInPicture()
	{
		ActivityController<MainActivity> controller = Engine.launch();
		MainActivity activity = controller.get();
		controller.pause();
		Engine.clearLog(activity);
		// Entering picture-in-picture while paused resumes the engine and marks the UI thread
		// active, so the game keeps running.
		activity.onPictureInPictureModeChanged(true, new Configuration());
		assertTrue(Engine.log(activity).contains("cppHandleAppResumed"));
		assertTrue(activity.uiThreadIsActive);
	}

	@Test
	public void rceActivityStarts()
	{
		RCEMainActivity activity = Robolectric.buildActivity(RCEMainActivity.class).setup().get();
		assertFalse(activity.isFinishing());
	}
}
