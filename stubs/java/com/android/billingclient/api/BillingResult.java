/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

public class BillingResult
{
    private final int responseCode;

    BillingResult(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public int getResponseCode()
    {
        return responseCode;
    }
}
