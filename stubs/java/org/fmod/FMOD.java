package org.fmod;

import android.content.Context;

/**
 * Stand-in for FMOD's Java class, which ships with FMOD's SDK and is in no registry. It keeps the
 * context for the audio engine from init until close.
 */
public class FMOD
{
    private static Context context = null;

    public static void init(Context ctx)
    {
        context = ctx;
    }

    public static void close()
    {
        context = null;
    }
}
