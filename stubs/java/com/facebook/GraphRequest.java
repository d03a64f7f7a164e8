/* Stand-in for the Facebook SDK (sign-in service, not rebuilt): only what GCFacebook calls. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** A profile request; it answers with the token's user id only, and fails (a null object) for an expired token. */
public class GraphRequest
{
    public interface GraphJSONObjectCallback
    {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback)
    {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback)
    {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters)
    {
        this.parameters = parameters;
    }

    /** Answers the callback later on the main thread. */
    public void executeAsync()
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject me = new JSONObject();
            try
            {
                me.put("id", token.getUserId());
            }
            catch (JSONException e)
            {
                throw new IllegalStateException(e);
            }
            callback.onCompleted(token.isExpired() ? null : me, new GraphResponse());
        });
    }
}
