package com.game.common;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;

import com.eldeto.rcl.RCLMainActivity;

/** Device checks the engine asks for; each answers at once on the calling thread. */
public class DeviceUtils
{
	/** 1 while the battery is charging or full, else 0. Reads the sticky battery broadcast. */
	public static int isBatteryCharging(Context context)
	{
		Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int status = battery == null ? -1 : battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		return (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL) ? 1 : 0;
	}

	/** 1 when the network of that ConnectivityManager type (0 mobile, 1 Wi-Fi) is connected, else 0. */
	public static int getNetworkStateInfo(int type)
	{
		ConnectivityManager manager = (ConnectivityManager) RCLMainActivity.rclMainActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getNetworkInfo(type);
		return (info != null && info.isConnected()) ? 1 : 0;
	}

	/** Whether the data partition has that many bytes free. */
	public static boolean checkInstallStorage(long bytes)
	{
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBytes() >= bytes;
	}
}
