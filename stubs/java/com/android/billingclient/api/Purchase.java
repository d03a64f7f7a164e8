/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

/** A paid purchase as the store answers it. */
public class Purchase
{
    private final String orderId;
    private final String sku;
    private final String purchaseToken;
    private final String originalJson;
    private final String signature;

    Purchase(String orderId, String sku, String purchaseToken, String originalJson, String signature)
    {
        this.orderId = orderId;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getSku()
    {
        return sku;
    }

    public String getPurchaseToken()
    {
        return purchaseToken;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }
}
