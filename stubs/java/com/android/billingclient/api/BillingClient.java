/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the stand-in's Store. Answers come later on the main thread, as the real service's
 * do. A purchase flow ends unpaid (USER_CANCELED, no purchase) unless the store is set to paid.
 */
public class BillingClient
{
    public static final class BillingResponseCode
    {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    private BillingClient(PurchasesUpdatedListener listener)
    {
        this.listener = listener;
    }

    /**
     * The context is ignored here; the real builder uses it to reach the Play service.
     */
    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static class Builder
    {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener)
        {
            this.listener = listener;
            return this;
        }

        public BillingClient build()
        {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener)
    {
        // Connection here always succeeds with OK on the next main-looper turn; the real client
        // can report failures such as BILLING_UNAVAILABLE.
        main.post(() -> {
            connected = true;
            stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
        });
    }

    public void endConnection()
    {
        connected = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener)
    {
        main.post(() -> {
            if (!connected)
            {
                responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), Collections.emptyList());
                return;
            }
            List<SkuDetails> found = new ArrayList<>();
            for (String sku : params.skus)
                if (Store.products.containsKey(sku))
                    found.add(Store.products.get(sku));
            responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
        });
    }

    /** Starts the purchase screen; its outcome reaches the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
    {
        if (!connected)
            return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED);
        SkuDetails sku = params.skuDetails;
        if (sku == null || !Store.products.containsKey(sku.getSku()))
            return new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE);
        main.post(() -> {
            if (!Store.paid)
            {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                return;
            }
            Purchase purchase = newPurchase(sku.getSku(), params.obfuscatedAccountId);
            Store.owned.put(purchase.getPurchaseToken(), purchase);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(purchase));
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    /** A purchase can be consumed once. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener)
    {
        main.post(() -> {
            int code = !connected ? BillingResponseCode.SERVICE_DISCONNECTED
                    : Store.owned.remove(params.purchaseToken) != null ? BillingResponseCode.OK
                    : BillingResponseCode.ITEM_NOT_OWNED;
            responseListener.onConsumeResponse(new BillingResult(code), params.purchaseToken);
        });
    }

    private static Purchase newPurchase(String sku, String accountId)
    {
        String orderId = "GPA.STANDIN-" + (++Store.orderCount);
        String token = UUID.randomUUID().toString();
        String json;
        try
        {
            json = new JSONObject().put("orderId", orderId).put("productId", sku)
                    .put("purchaseToken", token).put("obfuscatedAccountId", accountId).toString();
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return new Purchase(orderId, sku, token, json, digest(json));
    }

    /** The stand-in signs nothing: the signature is a digest of the purchase's JSON. */
    private static String digest(String json)
    {
        try
        {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
