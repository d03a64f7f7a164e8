/* Stand-in for Google Play Billing (billing service, not rebuilt): only what GCBilling_GooglePlay calls. */
package com.android.billingclient.api;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The stand-in's store. It knows no product and answers unpaid: nothing in the program changes
 * that; only code among the tests adds products or sets it to paid.
 */
final class Store
{
    static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    static boolean paid = false;
    /** Purchase token to purchase, for every purchase not consumed yet. */
    static final Map<String, Purchase> owned = new HashMap<>();
    static int orderCount = 0;

    private Store()
    {
    }
}
