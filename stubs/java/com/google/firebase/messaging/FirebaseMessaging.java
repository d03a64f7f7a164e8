/* Stand-in for Firebase messaging (push service, not reachable here): the push token only. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** The token is made once per process, as a registration with the push service would give it. */
public class FirebaseMessaging
{
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance()
    {
        return instance;
    }

    public Task<String> getToken()
    {
        return new Task<>(token, null);
    }
}
