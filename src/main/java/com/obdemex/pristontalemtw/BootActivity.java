package com.obdemex.pristontalemtw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher: it starts the game's main activity and finishes.
 */
public class BootActivity extends Activity
{
	/** The resource version the game booted with. No resource pack is downloaded, so it stays 0. */
	public static int bootResourcesVersion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
