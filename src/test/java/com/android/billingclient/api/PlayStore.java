package com.android.billingclient.api;

/** For tests only: puts products in the billing stand-in's store and sets it to paid or unpaid. */
public final class PlayStore
{
	private PlayStore()
	{
	}

	public static void reset()
	{
		Store.products.clear();
		Store.owned.clear();
		Store.paid = false;
	}

	public static void addProduct(String sku, String price, long priceAmountMicros, String currency)
	{
		Store.products.put(sku, new SkuDetails(sku, price, priceAmountMicros, currency));
	}

	public static void setPaid(boolean paid)
	{
		Store.paid = paid;
	}
}
