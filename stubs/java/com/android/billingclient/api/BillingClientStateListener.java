/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
