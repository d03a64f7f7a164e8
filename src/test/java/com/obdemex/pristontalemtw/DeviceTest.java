/*
 * Checks the device queries that RCLMainActivity and MainActivity answer for the engine: screen
 * size, language and keyboard, battery level and charging state, network type and signal, sound,
 * vibration and free storage. Each test runs on an app started by Engine.launch, sets the state of
 * a Robolectric service first, and then reads the answer.
 */
package com.obdemex.pristontalemtw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.eldeto.rcl.RCLMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.SignalStrengthBuilder;

/** Jobs 13-15, 24 and 26: screen and input queries, battery and network, sound, vibration, device checks. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest
{
	/**
	 * Kept so that a test can move the activity through its lifecycle, as the battery test does
	 * when it pauses it.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Robolectric's audio manager, which also keeps the sound effects played. */
	@Implements(AudioManager.class)
	public static class ShadowSoundEffects extends ShadowAudioManager
	{
		/**
		 * The effect types in the order they were played, read back through Shadow.extract from
		 * the audio service.
		 */
		final List<Integer> played = new ArrayList<>();

		@Implementation
		protected void playSoundEffect(int effectType, float volume)
		{
			played.add(effectType);
		}
	}

	@Before
	public void start()
	{
		controller = Engine.launch();
		activity = controller.get();
	}

	/**
	 * The scale is 100, so the level reads as a percentage: a level of 45 is a charge of 0.45.
	 */
	private static Intent battery(int level, int status)
	{
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status);
	}

	/**
	 * Puts a NetworkInfo for that connection type into Robolectric's connectivity manager, so that
	 * later lookups of that type find it connected or disconnected.
	 */
	private void connect(int type, boolean connected)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(type, info);
	}

	@Test
	public void screenLanguageAndKeyboardQueries()
	{
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		assertEquals(metrics.xdpi, RCLMainActivity.get_screen_ppi(), 0.001);
		assertEquals(metrics.widthPixels, RCLMainActivity.get_screen_width());
		assertEquals(metrics.heightPixels, RCLMainActivity.get_screen_height());
		Locale previous = Locale.getDefault();
		// The default locale is swapped, then put back, so that the other tests keep their
		// language; Locale.TAIWAN is expected to read as zh-TW.
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("zh-TW", RCLMainActivity.get_user_language());
		Locale.setDefault(previous);
		assertFalse(RCLMainActivity.has_hardware_keyboard());
	}

	@Test
	public void batteryLevelFollowsBroadcastsWhileResumed()
	{
		activity.sendBroadcast(battery(45, BatteryManager.BATTERY_STATUS_DISCHARGING));
		Engine.idle();
		assertEquals(0.45f, RCLMainActivity.get_battery_charge_level(), 0.0001f);
		// After the pause the broadcast at 10 percent is not taken, so the level stays at 0.45:
		// the level follows broadcasts only while the activity is resumed.
		controller.pause();
		activity.sendBroadcast(battery(10, BatteryManager.BATTERY_STATUS_DISCHARGING));
		Engine.idle();
		assertEquals(0.45f, RCLMainActivity.get_battery_charge_level(), 0.0001f);
	}

	@Test
	public void thermalHeadroomIsReadOnTheUiThread()
	{
		float headroom = RCLMainActivity.get_thermal_headroom();
		// The expected value is the platform's headroom forecast for 20 seconds ahead.
		assertEquals(activity.getSystemService(android.os.PowerManager.class).getThermalHeadroom(20), headroom, 0.0001f);
	}

	@Test
	public void wirelessInfoTellsWifiFromMobile()
	{
		connect(ConnectivityManager.TYPE_WIFI, false);
		connect(ConnectivityManager.TYPE_MOBILE, false);
		// With neither connection up, the test expects 4, the same number it passed in.
		assertEquals(4, RCLMainActivity.get_wireless_connection_info(4));

		connect(ConnectivityManager.TYPE_MOBILE, true);
		// With mobile up but no signal strength set, the answer is 1.
		assertEquals(1, RCLMainActivity.get_wireless_connection_info(4));
		// GSM strength is 0..31, (rssi + 113) / 2: -51 dBm is the strongest.
		CellSignalStrengthGsm gsm = CellSignalStrengthGsmBuilder.newBuilder().setRssi(-51).build();
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.of(gsm)).build());
		// The strongest GSM reading, (-51 + 113) / 2 = 31, turns the mobile answer into 4, the top
		// of the scale that was asked for.
		assertEquals(4, RCLMainActivity.get_wireless_connection_info(4));

		connect(ConnectivityManager.TYPE_WIFI, true);
		WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = wifiManager.getConnectionInfo();
		shadowOf(wifi).setRssi(-50);
		shadowOf(wifiManager).setConnectionInfo(wifi);
		// Wi-Fi comes back as a negative level, so its sign tells it apart from mobile: -50 dBm on
		// a 4-level scale is returned as the negated calculateSignalLevel.
		assertEquals(-WifiManager.calculateSignalLevel(-50, 4), RCLMainActivity.get_wireless_connection_info(4));
	}

	@Test
	@Config(shadows = ShadowSoundEffects.class)
	public void soundFilePlaysAndClickSounds() throws IOException
	{
		// Sixteen zero bytes are enough, because the media info provider below, and not the file's
		// content, gives the 500 ms duration.
		File sound = new File(activity.getFilesDir(), "click.ogg");
		try (FileOutputStream out = new FileOutputStream(sound))
		{
			out.write(new byte[16]);
		}
		List<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		RCLMainActivity.play_sound(sound.getPath());
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		// Idling for one second runs past the 500 ms duration, so the player finishes and is
		// released, which Robolectric shows as the END state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		RCLMainActivity.play_input_click_sound();
		ShadowSoundEffects audio = Shadow.extract(activity.getSystemService(Context.AUDIO_SERVICE));
		// The click is the standard key-press effect, and it is played exactly once.
		assertEquals(List.of(AudioManager.FX_KEYPRESS_STANDARD), audio.played);
	}

	@Test
	public void vibratesForTheGivenTime()
	{
		MainActivity.clientVibration(200);
		// The vibrator's shadow reports the duration it was last asked for, 200 ms here.
		assertEquals(200, shadowOf(activity.mVibrator).getMilliseconds());
	}

	@Test
	public void deviceChecks()
	{
		// The broadcasts are sticky so that a check that registers a null receiver, as
		// DeviceUtils.isBatteryCharging does, gets the latest one back. Charging and full both
		// count as 1, and discharging counts as 0.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_CHARGING));
		assertEquals(1, MainActivity.clientCheckBatteryCharging());
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(100, BatteryManager.BATTERY_STATUS_FULL));
		assertEquals(1, MainActivity.clientCheckBatteryCharging());
		RuntimeEnvironment.getApplication().sendStickyBroadcast(battery(50, BatteryManager.BATTERY_STATUS_DISCHARGING));
		assertEquals(0, MainActivity.clientCheckBatteryCharging());

		connect(ConnectivityManager.TYPE_WIFI, true);
		connect(ConnectivityManager.TYPE_MOBILE, false);
		// Each connection type is read on its own: Wi-Fi is up and mobile is down.
		assertEquals(1, MainActivity.getNetworkStateInfo(ConnectivityManager.TYPE_WIFI));
		assertEquals(0, MainActivity.getNetworkStateInfo(ConnectivityManager.TYPE_MOBILE));

		// The data partition gets 1000 blocks, 900 free and 100 available. Since available blocks
		// are what count, exactly 100 blocks pass the check and one byte more fails it.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 900, 100);
		long free = 100L * ShadowStatFs.BLOCK_SIZE;
		assertTrue(MainActivity.clientCheckInstallStorage(free));
		assertFalse(MainActivity.clientCheckInstallStorage(free + 1));
	}
}
