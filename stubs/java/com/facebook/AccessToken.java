/* Stand-in for the Facebook SDK (sign-in service, not rebuilt): only what GCFacebook calls. */
package com.facebook;

/** A signed-in user's token; the current one is set by a successful login and cleared by logOut. */
public class AccessToken
{
    private static AccessToken current = null;

    private final String token;
    private final String userId;
    private final long expiresAtMillis;

    public AccessToken(String token, String userId, long expiresAtMillis)
    {
        this.token = token;
        this.userId = userId;
        this.expiresAtMillis = expiresAtMillis;
    }

    public static AccessToken getCurrentAccessToken()
    {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken token)
    {
        current = token;
    }

    public String getToken()
    {
        return token;
    }

    public String getUserId()
    {
        return userId;
    }

    public boolean isExpired()
    {
        return System.currentTimeMillis() >= expiresAtMillis;
    }
}
