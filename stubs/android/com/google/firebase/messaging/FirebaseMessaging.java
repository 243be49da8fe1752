/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging). The real
 * client gets its token from Google's servers, which are not reachable here. This one answers
 * getToken() at once with a token made once per process: the static call gets no Context, and the
 * app never has a default FirebaseApp to take one from, so the token is not kept across starts.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String TOKEN = "standin-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(TOKEN);
    }
}
