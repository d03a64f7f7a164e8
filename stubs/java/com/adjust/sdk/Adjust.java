/* Stand-in for the Adjust SDK (ad tracking, not rebuilt): it sends nothing, it logs each call with the tag Adjust. */
package com.adjust.sdk;

import android.util.Log;

/** Tracks no event while disabled. */
public class Adjust
{
    private static final String TAG = "Adjust";
    private static boolean enabled = true;

    public static void onCreate(AdjustConfig config)
    {
        Log.i(TAG, "onCreate " + config.appToken + " " + config.environment + " secret " + config.appSecret);
    }

    public static void onResume()
    {
        Log.i(TAG, "onResume");
    }

    public static void onPause()
    {
        Log.i(TAG, "onPause");
    }

    public static void setEnabled(boolean enable)
    {
        enabled = enable;
        Log.i(TAG, "setEnabled " + enable);
    }

    public static void trackEvent(AdjustEvent event)
    {
        if (!enabled)
        {
            Log.i(TAG, "disabled, not tracked: " + event);
            return;
        }
        Log.i(TAG, "trackEvent " + event);
    }
}
