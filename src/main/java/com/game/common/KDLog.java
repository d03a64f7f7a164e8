package com.game.common;

import android.util.Log;

/**
 * The game's log. Debug lines are written only while debug is on; KingdomApplication turns it on
 * from the manifest's debuggable flag.
 */
public class KDLog
{
	private static boolean debug = false;

	public static void setDebug(boolean isDebug)
	{
		debug = isDebug;
	}

	public static void d(String tag, String message)
	{
		if (debug)
			Log.d(tag, message);
	}

	public static void i(String tag, String message)
	{
		Log.i(tag, message);
	}

	public static void e(String tag, String message)
	{
		Log.e(tag, message);
	}
}
