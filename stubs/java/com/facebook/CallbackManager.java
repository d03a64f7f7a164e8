/* Stand-in for the Facebook SDK (sign-in service, not rebuilt): only what GCFacebook calls. */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/** Hands activity results to the callback registered for their request code. */
public interface CallbackManager
{
    /** Returns false when no callback is registered for the request code. */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Registers the handler that receives results for one request code. */
    void registerCallback(int requestCode, Handler handler);

    interface Handler
    {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory
    {
        public static CallbackManager create()
        {
            return new CallbackManager()
            {
                private final Map<Integer, Handler> handlers = new HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data)
                {
                    Handler handler = handlers.get(requestCode);
                    if (handler == null)
                        return false;
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, Handler handler)
                {
                    handlers.put(requestCode, handler);
                }
            };
        }
    }
}
