package com.obdemex.pristontalemtw;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.game.common.GameBindingClass;
import com.game.common.KDLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play purchases for MainActivity's shop calls. Products, purchases and consumes are
 * answered to the engine through GameBindingClass.
 */
public class GCBilling_GooglePlay implements PurchasesUpdatedListener
{
	private static final String TAG = "GCBilling_GooglePlay";

	private Activity mainActivity = null;
	private BillingClient billingClient = null;
	// The ids collected between AddBillingProductIDStart and AddBillingProductIDEnd.
	private final List<String> productIds = new ArrayList<>();
	// The products the store knows, from the last product query.
	private final Map<String, SkuDetails> products = new HashMap<>();
	// The product whose purchase flow is running, for a failure report.
	private String buyingProductId = "";

	public void InitBilling(Activity activity)
	{
		mainActivity = activity;
		billingClient = BillingClient.newBuilder(activity).setListener(this).build();
		billingClient.startConnection(new BillingClientStateListener()
		{
			@Override
			public void onBillingSetupFinished(BillingResult billingResult)
			{
				KDLog.d(TAG, "billing setup finished " + billingResult.getResponseCode());
			}

			@Override
			public void onBillingServiceDisconnected()
			{
				KDLog.d(TAG, "billing service disconnected");
			}
		});
	}

	public void EndBilling()
	{
		billingClient.endConnection();
	}

	public void AddBillingProductIDStart()
	{
		productIds.clear();
	}

	public void AddBillingProductID(String id)
	{
		productIds.add(id);
	}

	/** Queries the collected ids: each product found goes to the engine, then the end of the list. */
	public void AddBillingProductIDEnd()
	{
		SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds).build();
		billingClient.querySkuDetailsAsync(params, (billingResult, skuDetailsList) -> {
			for (SkuDetails details : skuDetailsList)
			{
				products.put(details.getSku(), details);
				GameBindingClass.clientShopListReceive(details.getSku(), details.getPrice(), details.getPriceAmountMicros(), details.getPriceCurrencyCode());
			}
			GameBindingClass.clientShopListEndReceive();
		});
	}

	/** The nonce goes with the purchase as its obfuscated account id. */
	public void UseBilling(String id, String nonce)
	{
		buyingProductId = id;
		SkuDetails details = products.get(id);
		int responseCode = BillingClient.BillingResponseCode.ITEM_UNAVAILABLE;
		if (details != null)
		{
			BillingFlowParams params = BillingFlowParams.newBuilder().setSkuDetails(details).setObfuscatedAccountId(nonce).build();
			responseCode = billingClient.launchBillingFlow(mainActivity, params).getResponseCode();
		}
		if (responseCode != BillingClient.BillingResponseCode.OK)
			GameBindingClass.clientShopBuyReceive(false, responseCode, id, "", "", "", "");
	}

	@Override
	public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases)
	{
		int responseCode = billingResult.getResponseCode();
		if (responseCode != BillingClient.BillingResponseCode.OK || purchases == null)
		{
			GameBindingClass.clientShopBuyReceive(false, responseCode, buyingProductId, "", "", "", "");
			return;
		}
		for (Purchase purchase : purchases)
			GameBindingClass.clientShopBuyReceive(true, responseCode, purchase.getSku(), purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getOriginalJson(), purchase.getSignature());
	}

	public void UseBillingConsume_Token(String orderId, String token)
	{
		ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(token).build();
		billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
			int responseCode = billingResult.getResponseCode();
			GameBindingClass.clientShopConsumeReceive(responseCode == BillingClient.BillingResponseCode.OK, responseCode, orderId);
		});
	}

	/** Play Billing hands purchases to the listener, not to activity results. */
	public Boolean actionBillingCheck(int requestCode, int resultCode, Intent data)
	{
		return false;
	}
}
