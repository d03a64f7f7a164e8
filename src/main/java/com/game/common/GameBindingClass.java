package com.game.common;

/**
 * Results for the native engine. The engine's library holds these methods; each hands one answer
 * to the engine.
 */
public class GameBindingClass
{
	// Sign-in: the sign type (21 = Facebook, 0 = none), the token, and whether it succeeded.
	public static native void clientSignAutoLoginCheck(int signType, String token, boolean isLoggedIn);
	public static native void clientSignInReceive(int signType, String token, boolean isSuccess, int errorCode);

	// Permission state: 1 granted, -1 refused, 0 not asked yet.
	public static native void clientPermissionsRequestReceive(String name, int state);

	public static native void clientDeviceInfoReceive(String buildType, int versionCode, String versionName, int resourcesVersion, String extra);
	public static native void clientUuidReceive(String uuid);
	// An empty token when the push service could not give one.
	public static native void clientPushTokenReceive(String token);

	// Store: each product found, then the end of the list.
	public static native void clientShopListReceive(String productId, String price, long priceAmountMicros, String currencyCode);
	public static native void clientShopListEndReceive();
	// A purchase: success with product, order id, token, json and signature; or failure with the response code.
	public static native void clientShopBuyReceive(boolean isSuccess, int responseCode, String productId, String orderId, String purchaseToken, String originalJson, String signature);
	public static native void clientShopConsumeReceive(boolean isSuccess, int responseCode, String orderId);
}
