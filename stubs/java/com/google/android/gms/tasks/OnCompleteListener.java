/* Stand-in for Firebase messaging (push service, not reachable here): the push token only. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult>
{
    void onComplete(Task<TResult> task);
}
