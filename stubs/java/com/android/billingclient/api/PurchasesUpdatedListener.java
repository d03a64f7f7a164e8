/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
    /** purchases is null when the purchase did not go through. */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
