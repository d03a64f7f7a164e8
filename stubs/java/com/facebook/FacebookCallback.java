/* Stand-in for the Facebook SDK (sign-in service, not rebuilt): only what GCFacebook calls. */
package com.facebook;

public interface FacebookCallback<RESULT>
{
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
