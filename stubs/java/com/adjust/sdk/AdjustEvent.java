/* Stand-in for the Adjust SDK (ad tracking, not rebuilt): it sends nothing, it logs each call with the tag Adjust. */
package com.adjust.sdk;

public class AdjustEvent
{
    final String eventToken;
    Double revenue = null;
    String currency = null;
    String orderId = null;

    public AdjustEvent(String eventToken)
    {
        this.eventToken = eventToken;
    }

    public void setRevenue(double revenue, String currency)
    {
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    @Override
    public String toString()
    {
        return eventToken + (revenue == null ? "" : " revenue " + revenue + " " + currency)
                + (orderId == null ? "" : " order " + orderId);
    }
}
