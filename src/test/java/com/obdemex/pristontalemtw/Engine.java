package com.obdemex.pristontalemtw;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.eldeto.rcl.RCLMainActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays Android's part for the tests and the start: launches the app as the launcher does and
 * gives the surface view its surface. The engine's part is to call the statics; its stand-in
 * records what it received in engine-calls.log.
 */
public final class Engine
{
	public static final int WIDTH = 1920;
	public static final int HEIGHT = 1080;

	private Engine()
	{
	}

	/** Application, BootActivity, then the MainActivity it starts, resumed and with its surface. */
	public static ActivityController<MainActivity> launch()
	{
		BootActivity boot = Robolectric.buildActivity(BootActivity.class).setup().get();
		Intent started = shadowOf(boot).getNextStartedActivity();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
		giveSurface(controller.get(), WIDTH, HEIGHT);
		idle();
		return controller;
	}

	/** What Android does when the window's surface is ready: every registered callback hears it. */
	public static void giveSurface(RCLMainActivity activity, int width, int height)
	{
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(activity.rclSurfaceView).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
		}
	}

	/** Runs what was posted to the main thread, as Android's looper would. */
	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static List<String> log(RCLMainActivity activity)
	{
		File file = new File(activity.getFilesDir(), "engine-calls.log");
		try
		{
			return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<>();
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The engine's part from here on sees only what follows. */
	public static void clearLog(RCLMainActivity activity)
	{
		new File(activity.getFilesDir(), "engine-calls.log").delete();
	}
}
