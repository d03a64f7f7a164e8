/* Stand-in for the Adjust SDK (ad tracking, not rebuilt): it sends nothing, it logs each call with the tag Adjust. */
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig
{
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    String appSecret = "";

    public AdjustConfig(Context context, String appToken, String environment)
    {
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setAppSecret(long secretId, long info1, long info2, long info3, long info4)
    {
        appSecret = secretId + ":" + info1 + "," + info2 + "," + info3 + "," + info4;
    }
}
