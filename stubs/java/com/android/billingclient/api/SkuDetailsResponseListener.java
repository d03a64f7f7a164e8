/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
