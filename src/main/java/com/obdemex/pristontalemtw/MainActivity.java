/*
 * Hosts the game inside an Android activity: it loads the two native libraries, creates the shared
 * GameCommon and Google Play billing objects in onCreate, and keeps them resumed while the game
 * runs in picture-in-picture. Static fields hold the live activity, GameCommon and billing object,
 * so the static client methods work only after onCreate has run; before that they hit null
 * references. Most of those methods post their work to the UI thread and return at once. The
 * device queries instead return values on the caller's thread.
 */
package com.obdemex.pristontalemtw;

import android.app.PictureInPictureParams;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Rational;

import com.eldeto.rcl.RCLMainActivity;
import com.game.common.DeviceUtils;
import com.game.common.GameBindingClass;
import com.game.common.GameCommon;

public class MainActivity extends RCLMainActivity
{
	/**
	 * Runs once when the class is first initialized, before any instance exists, loading the
	 * Detour library before the Game library.
	 */
	static
	{
		System.loadLibrary("Detour_Lib_Android");
		System.loadLibrary("Game_Lib_Android");
	}

	/**
	 * Sent to the native binding by clientUuid; buildType also decides the "live" flag given to
	 * InitGameCommon.
	 */
	private int versionCode = 10034;
	private String versionName = "1.00.34";
	private String buildType = "Live";

	/**
	 * Assigned in onCreate; static methods read buildType, versions and mVibrator through it.
	 */
	private static MainActivity mainActivity = null;
	private static GameCommon			androidGameCommon = null;

	/**
	 * Created by InitBilling during onCreate and closed by EndBilling in onDestroy; shared by all
	 * billing entry points.
	 */
	private static GCBilling_GooglePlay billingGooglePlay = null;
	/**
	 * Passed unchanged as the first argument of every clientAdjustEvent_Cash call.
	 */
	private static final String FINISH_PURCHASE_CODE = "kgni0w";
	Vibrator mVibrator = null;

	// PIP mode related
	private boolean resumeNeededInPIPMode = false;
	/**
	 * Mirrors the last onPictureInPictureModeChanged value. resumeNeededInPIPMode is set in
	 * onRestart and cleared by the next onPause.
	 */
	private boolean isInPIPMode = false;

	public void onCreate(Bundle savedInstanceState)
	{
		// Static references are set before super.onCreate, so anything the base class triggers
		// during creation already sees this instance.
		rclMainActivity = this;
		mainActivity = this;

		super.onCreate(savedInstanceState);

		// From API 31 the system enters picture-in-picture on its own when the user leaves; older
		// versions use onUserLeaveHint instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
		{
			// 1920:1200 reduces to 8:5, a 16:10 window, the same ratio enterPipMode uses.
			PictureInPictureParams.Builder params = new PictureInPictureParams.Builder().setAspectRatio(new Rational(1920,1200));
			params.setAutoEnterEnabled(true);
			setPictureInPictureParams(params.build());
		}

		androidGameCommon = new GameCommon();
		// The boolean is true only while buildType equals "Live", which it does with the value
		// above.
		androidGameCommon.InitGameCommon(this, "tw_playstore", buildType.equals("Live"), "v40afpy3l9fk", 1, 1310516627, 809434032, 953545183, 2078894447);

		mVibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

		InitBilling();
	}

	// region OnRequest
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the notification permission request code is handled; results for any other request
		// code are ignored.
		rclMainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// Notification permission request
				if(requestCode == GameCommon.PERMISSIONS_REQUEST_CODE)
				{
					// grantResults is empty when the request was cancelled. Granted is reported
					// as 1 and anything else as -1, to both GameCommon and the native binding.
					if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					{
						androidGameCommon.clientPermissionsRequestUpdate("android.permission.POST_NOTIFICATIONS", 1);
						GameBindingClass.clientPermissionsRequestReceive("android.permission.POST_NOTIFICATIONS", 1);
					}
					else
					{
						androidGameCommon.clientPermissionsRequestUpdate("android.permission.POST_NOTIFICATIONS", -1);
						GameBindingClass.clientPermissionsRequestReceive("android.permission.POST_NOTIFICATIONS", -1);
					}
				}
			}
		});
	}
	// endregion OnRequest

	// region Activity Pass
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning to the activity while in picture-in-picture arms a one-shot resume for the
		// next onPause, so the game keeps running in the small window.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if(isInPictureInPictureMode() || isInPIPMode)
			{
				resumeNeededInPIPMode = true;
			}
		}
	}

	@Override
	public void onResume()
	{
		 super.onResume();

		 // Every resume is forwarded to GameCommon, including the direct calls from onPause and
		 // onPictureInPictureModeChanged.
		 androidGameCommon.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		androidGameCommon.onPause();

		// Example: onRestart in PiP sets the flag. The later onPause pauses GameCommon and then
		// calls onResume again, so GameCommon ends up resumed. Clearing the flag limits this to
		// one pause after each restart.
		if (resumeNeededInPIPMode)
		{
			onResume();

			resumeNeededInPIPMode = false;
		}
	}

	@Override
	public void onStop()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Stopping while in picture-in-picture first runs onPause, so GameCommon is paused
			// before super.onStop. If the flag is set, that same call resumes it and clears the
			// flag.
			if(isInPictureInPictureMode() || isInPIPMode)
			{
				onPause();
			}
		}

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Billing is ended after the base class finishes destroying.
		EndBilling();
	}
	// endregion Activity Pass

	// region PIP Back
	@Override
	public void onUserLeaveHint()
	{

		// Manual entry only on API 26 to 30; on 31 and above auto-enter from onCreate covers
		// leaving the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
		{
			enterPipMode();
		}
	}

	@Override
	public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig)
	{
		isInPIPMode = isInPictureInPictureMode;
		// Entering picture-in-picture calls onResume so GameCommon resumes. Leaving it only
		// updates the flag.
		if(isInPictureInPictureMode)
		{
			onResume();
		}
	}

	private void enterPipMode()
	{
		Rational aspectRatio = new Rational(1920, 1200);
		final PictureInPictureParams params = new PictureInPictureParams.Builder().setAspectRatio(aspectRatio).build();

		try
		{
			// Any exception is printed and swallowed, so leaving the app goes on without
			// picture-in-picture.
			enterPictureInPictureMode(params);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}
	// endregion PIP Back

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// GameCommon gets the result first; billing sees it only when GameCommon returns false.
		if (!androidGameCommon.onActivityResult(requestCode, resultCode, data))
			billingGooglePlay.actionBillingCheck(requestCode, resultCode, data);
	}

	// region Client
	public static void clientUuid()
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Device info goes to the native binding before GameCommon.clientUuid runs. It
				// carries the boot resources version from BootActivity and an empty final string.
				GameBindingClass.clientDeviceInfoReceive(mainActivity.buildType, mainActivity.versionCode, mainActivity.versionName, BootActivity.bootResourcesVersion,"");
				androidGameCommon.clientUuid();
			}
		});
	}

	public static void clientPermissionsRequest(final String name) {
		// Posting through rclMainActivity lets callers on any thread reach GameCommon on the UI
		// thread. The call returns before the work runs, and calls run in the order they were
		// posted.
		rclMainActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				androidGameCommon.clientPermissionsRequest(name);
			}
		});
	}
	public static void clientPermissionsRequestGet(final String name)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientPermissionsRequestGet(name);
			}
		});
	}
	public static void clientPushToken() {
		rclMainActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				androidGameCommon.clientPushToken();
			}
		});
	}

	public static void clientSignAutoLoginCheck(final int nSignType)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientSignAutoLoginCheck(nSignType);
		    }
		});
	}
	public static void clientSignIn(final int nSignType)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientSignIn(nSignType);
			}
		});
	}

	public static void clientSignCancel()
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientSignCancel();
			}
		});
	}

	public static void clientSignOut()
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientSignOut();
			}
		});
	}

	public static void clientSignOutProcess(final int nSignType)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientSignOutProcess(nSignType);
			}
		});
	}

	public static void clientAdjustEvent(String eventToken)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientAdjustEvent(eventToken);
			}
		});
	}

	public static void clientAdjustEventTW(int nAdjustEventType, String strEventToken, String strAccountName, String strAccountLevel, String strUserID, String strPurchaseType, String strIAPProductIDItems, String strIAPPrice, String strIAPCurrency, String strItemName)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	public static void clientAdjustStop() {
		rclMainActivity.runOnUiThread(new Runnable() {
			public void run()
			{
				androidGameCommon.clientAdjustStop();
			}
		});
	}

	public static void clientAdjustEvent_Cash(String strPrice, String strOrder, String strCurrencyCode) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The fixed purchase code goes before the caller's price, order and currency code.
				androidGameCommon.clientAdjustEvent_Cash(FINISH_PURCHASE_CODE, strPrice, strOrder, strCurrencyCode);
			}
		});
	}

	public static void clientEfunAccountLogin(String login_name) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{

			}
		});
	}

	public static void clientEfunHeroLoginData(int eventType,String currentGoldCoin,String accountName,String characterName,String serverName,String characterLevel,String totalCost) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	public static void clientEfunHeroLoginOut(String currentGoldCoin,String accountName,String characterName,String serverName,String characterLevel,String totalCost) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{

			}
		});
	}

	public static void clientEfunSDKContents(int contentType,String email,String gameCharacter,String gameArea,String remark,String location,String serverName) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}

	public static void clientEfunLanguage(int nLanguage) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{

			}
		});
	}

	// region Billing
	public static void clientShopListUpdate(String id)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Adds one product id to the billing object per call, in posting order.
				billingGooglePlay.AddBillingProductID(id);
			}
		});
	}
	public static void clientShopListUpdateStart()
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				billingGooglePlay.AddBillingProductIDStart();
			}
		});
	}
	public static void clientShopListUpdateEnd()
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				billingGooglePlay.AddBillingProductIDEnd();
			}
		});
	}
	public static void clientShopBuy(String id, String key)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// GameCommon is told of the purchase before the billing flow starts with the same
				// id and key.
				androidGameCommon.clientShopBuy(id, key);
				billingGooglePlay.UseBilling(id, key);
			}
		});
	}
	// endregion Billing

	// region Efun Billing
	public static void clientShopBuy_Efun(String itemNo, String itemPrize, String userId, String billId, String billName, String serverId, String serverName, String roleId, String roleName, String gameMoney) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{

			}
		});
	}

	public static void clientShopBuyEFunCheck(String userId, String serverId, String roleName, String itemNo, String gameMoney) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
			}
		});
	}
	// endregion Efun Billing

	public static void clientShopConsume(String transactionIdentifier, String token)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Consumes a purchase by transaction identifier and purchase token through the
				// billing object.
				billingGooglePlay.UseBillingConsume_Token(transactionIdentifier, token);
			}
		});
	}

	public static void clientVibration(long vibtime) {
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Vibrates for vibtime milliseconds using the service fetched in onCreate.
				mainActivity.mVibrator.vibrate(vibtime);
			}
		});
	}

	public static void clientJsonCommand(int nCommandKeyType, String strKeyJson)
	{
		rclMainActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				androidGameCommon.clientJsonCommand(nCommandKeyType, strKeyJson);
			}
		});
	}
	// endregion Client

	// region Billing setup
	public void InitBilling()
	{
		// A later onCreate replaces the static billing object with a fresh one.
		billingGooglePlay = new GCBilling_GooglePlay();
		billingGooglePlay.InitBilling(this);
	}

	public void EndBilling()
	{
		billingGooglePlay.EndBilling();
	}
	// endregion Billing setup

	// region Device
	public static int clientCheckBatteryCharging()
	{
		// Not posted to the UI thread: it runs on the caller's thread and returns DeviceUtils' int
		// result directly.
		return DeviceUtils.isBatteryCharging(mainActivity);
	}

	public static int getNetworkStateInfo(int value) {
		return DeviceUtils.getNetworkStateInfo(value);
	}

	/**
	 * packageSize is passed through unchanged; the boolean comes straight from DeviceUtils.
	 */
	public static boolean clientCheckInstallStorage(long packageSize) {
		return DeviceUtils.checkInstallStorage(packageSize);
	}
	// endregion Device

	// region Local Push
	public static void clientSetLocalPush(long time, String message) {
		// Same posting pattern as the client methods, written as lambdas; time and message pass
		// through to GameCommon.
		rclMainActivity.runOnUiThread(() -> androidGameCommon.clientSetLocalPush(time, message));
	}

	public static void clientAddLocalPush(long time, String content, String onlyID) {
		rclMainActivity.runOnUiThread(() -> androidGameCommon.clientAddLocalPush(time, content, onlyID));
	}

	public static void clientRemoveLocalPush() {
		// The no-argument overload, the messageID overload below and clientRemoveAllLocalPush each
		// call a different GameCommon method.
		rclMainActivity.runOnUiThread(() -> androidGameCommon.clientRemoveLocalPush());
	}

	public static void clientRemoveLocalPush(String messageID) {
		rclMainActivity.runOnUiThread(() -> androidGameCommon.clientRemoveLocalPush(messageID));
	}

	public static void clientRemoveAllLocalPush() {
		rclMainActivity.runOnUiThread(() -> androidGameCommon.clientRemoveAllLocalPush());
	}
	// endregion Local Push
}
