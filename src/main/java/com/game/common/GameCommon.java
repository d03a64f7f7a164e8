package com.game.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.eldeto.rcl.RCLMainActivity;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The services MainActivity hands on: tracking, permissions, device ids, push, sign-in and local
 * notifications. Results go to the engine through GameBindingClass.
 */
public class GameCommon
{
	private static final String TAG = "GameCommon";
	private static final String PREFS = "GameCommon";
	private static final String KEY_UUID = "uuid";
	private static final String KEY_PERMISSION = "permission.";
	private static final String KEY_LOCAL_PUSH_IDS = "localPushIds";

	/** The request code MainActivity.onRequestPermissionsResult handles. */
	public static final int PERMISSIONS_REQUEST_CODE = 10010;
	/** The sign type GCFacebook reports. */
	public static final int SIGN_TYPE_FACEBOOK = 21;
	/** The id of the notification clientSetLocalPush schedules. */
	public static final String SET_LOCAL_PUSH_ID = "setLocalPush";

	private RCLMainActivity mainActivity = null;
	private GCFacebook facebook = null;

	public void InitGameCommon(RCLMainActivity activity, String market, boolean isLive, String adjustAppToken, long secretId, long info1, long info2, long info3, long info4)
	{
		mainActivity = activity;
		KDLog.d(TAG, "InitGameCommon market " + market + (isLive ? " live" : " test"));

		AdjustConfig config = new AdjustConfig(activity, adjustAppToken, isLive ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX);
		config.setAppSecret(secretId, info1, info2, info3, info4);
		Adjust.onCreate(config);

		facebook = new GCFacebook();
		facebook.InitLogin(activity);
	}

	public void onResume()
	{
		Adjust.onResume();
	}

	public void onPause()
	{
		Adjust.onPause();
	}

	/** Returns whether the sign-in took the result. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		return facebook.activityResult(requestCode, resultCode, data);
	}

	private SharedPreferences prefs()
	{
		return mainActivity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	// region Permissions
	public void clientPermissionsRequest(String name)
	{
		if (mainActivity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)
		{
			clientPermissionsRequestUpdate(name, 1);
			GameBindingClass.clientPermissionsRequestReceive(name, 1);
		}
		else
			mainActivity.requestPermissions(new String[] { name }, PERMISSIONS_REQUEST_CODE);
	}

	public void clientPermissionsRequestUpdate(String name, int state)
	{
		prefs().edit().putInt(KEY_PERMISSION + name, state).apply();
	}

	/** 1 granted, -1 refused or revoked since, 0 not asked yet. */
	public void clientPermissionsRequestGet(String name)
	{
		int state = prefs().getInt(KEY_PERMISSION + name, 0);
		if (mainActivity.checkSelfPermission(name) == PackageManager.PERMISSION_GRANTED)
			state = 1;
		else if (state == 1)
			state = -1;
		GameBindingClass.clientPermissionsRequestReceive(name, state);
	}
	// endregion Permissions

	/** A random UUID made on first use and kept, so that it stays the same after a restart. */
	public void clientUuid()
	{
		String uuid = prefs().getString(KEY_UUID, null);
		if (uuid == null)
		{
			uuid = UUID.randomUUID().toString();
			prefs().edit().putString(KEY_UUID, uuid).apply();
		}
		GameBindingClass.clientUuidReceive(uuid);
	}

	public void clientPushToken()
	{
		FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			if (task.isSuccessful())
				GameBindingClass.clientPushTokenReceive(task.getResult());
			else
			{
				KDLog.e(TAG, "push token failed: " + task.getException());
				GameBindingClass.clientPushTokenReceive("");
			}
		});
	}

	// region Sign
	public void clientSignAutoLoginCheck(int signType)
	{
		if (signType == SIGN_TYPE_FACEBOOK)
			facebook.autoLoginCheck();
		else
			GameBindingClass.clientSignAutoLoginCheck(0, "", false);
	}

	public void clientSignIn(int signType)
	{
		if (signType == SIGN_TYPE_FACEBOOK)
			facebook.startLogin();
		else
			GameBindingClass.clientSignInReceive(0, "", false, 0);
	}

	public void clientSignCancel()
	{
		facebook.endLogin();
	}

	public void clientSignOut()
	{
		facebook.endLogin();
	}

	public void clientSignOutProcess(int signType)
	{
		if (signType == SIGN_TYPE_FACEBOOK)
			facebook.endLogin();
	}
	// endregion Sign

	// region Adjust
	public void clientAdjustEvent(String eventToken)
	{
		Adjust.trackEvent(new AdjustEvent(eventToken));
	}

	public void clientAdjustStop()
	{
		Adjust.setEnabled(false);
	}

	public void clientAdjustEvent_Cash(String eventToken, String price, String orderId, String currencyCode)
	{
		double revenue;
		try
		{
			revenue = Double.parseDouble(price);
		}
		catch (NumberFormatException e)
		{
			KDLog.e(TAG, "cash event " + eventToken + " not tracked, price is not a number: " + price);
			return;
		}
		AdjustEvent event = new AdjustEvent(eventToken);
		event.setRevenue(revenue, currencyCode);
		event.setOrderId(orderId);
		Adjust.trackEvent(event);
	}
	// endregion Adjust

	/** Buying itself is billing's; this only logs the purchase that starts. */
	public void clientShopBuy(String productId, String nonce)
	{
		KDLog.i(TAG, "shop buy " + productId + " nonce " + nonce);
	}

	/** No command type is defined: the command is parsed and its type and keys are logged. */
	public void clientJsonCommand(int commandKeyType, String keyJson)
	{
		try
		{
			List<String> keys = new ArrayList<>();
			for (Iterator<String> it = new JSONObject(keyJson).keys(); it.hasNext(); )
				keys.add(it.next());
			KDLog.i(TAG, "json command " + commandKeyType + " keys " + keys);
		}
		catch (JSONException e)
		{
			KDLog.e(TAG, "json command " + commandKeyType + " malformed: " + e.getMessage());
		}
	}

	// region Local Push
	public void clientSetLocalPush(long seconds, String message)
	{
		scheduleLocalPush(SET_LOCAL_PUSH_ID, seconds, message);
	}

	public void clientAddLocalPush(long seconds, String content, String onlyID)
	{
		scheduleLocalPush(onlyID, seconds, content);
	}

	public void clientRemoveLocalPush()
	{
		clientRemoveLocalPush(SET_LOCAL_PUSH_ID);
	}

	public void clientRemoveLocalPush(String id)
	{
		PendingIntent pending = localPushIntent(id, null);
		alarmManager().cancel(pending);
		pending.cancel();
		keepLocalPushId(id, false);
	}

	public void clientRemoveAllLocalPush()
	{
		for (String id : localPushIds())
			clientRemoveLocalPush(id);
	}

	/** A later schedule under the same id replaces the earlier one. */
	private void scheduleLocalPush(String id, long seconds, String message)
	{
		alarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, localPushIntent(id, message));
		keepLocalPushId(id, true);
	}

	private AlarmManager alarmManager()
	{
		return (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
	}

	/** The ids of the scheduled notifications, kept so that they can be removed after a restart. */
	private Set<String> localPushIds()
	{
		return new HashSet<>(prefs().getStringSet(KEY_LOCAL_PUSH_IDS, new HashSet<>()));
	}

	private void keepLocalPushId(String id, boolean kept)
	{
		Set<String> ids = localPushIds();
		if (kept)
			ids.add(id);
		else
			ids.remove(id);
		prefs().edit().putStringSet(KEY_LOCAL_PUSH_IDS, ids).apply();
	}

	/** One PendingIntent per id: the id is the intent's data, so intents of other ids differ. */
	private PendingIntent localPushIntent(String id, String message)
	{
		Intent intent = new Intent(mainActivity, LocalPushReceiver.class);
		intent.setData(Uri.fromParts("localpush", id, null));
		intent.putExtra(LocalPushReceiver.EXTRA_ID, id);
		intent.putExtra(LocalPushReceiver.EXTRA_MESSAGE, message);
		return PendingIntent.getBroadcast(mainActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	// endregion Local Push
}
