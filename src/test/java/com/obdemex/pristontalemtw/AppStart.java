package com.obdemex.pristontalemtw;

import com.eldeto.rcl.RCLMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, with Robolectric as the Android host: the launcher starts the main screen,
 * which gets its surface; then the engine takes the queued input. Prints what the engine
 * stand-in received. Run it as the README says; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Test
	public void start()
	{
		MainActivity activity = Engine.launch().get();
		RCLMainActivity.dispatch_messages();
		System.out.println("== engine-calls.log ==");
		for (String line : Engine.log(activity))
			System.out.println(line);
	}
}
