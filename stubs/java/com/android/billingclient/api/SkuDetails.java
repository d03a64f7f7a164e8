/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

/** A product of the store with its price. */
public class SkuDetails
{
    private final String sku;
    private final String price;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;

    public SkuDetails(String sku, String price, long priceAmountMicros, String priceCurrencyCode)
    {
        this.sku = sku;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getSku()
    {
        return sku;
    }

    public String getPrice()
    {
        return price;
    }

    public long getPriceAmountMicros()
    {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode()
    {
        return priceCurrencyCode;
    }
}
