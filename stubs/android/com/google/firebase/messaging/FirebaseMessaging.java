/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging (firebase-messaging). The real
 * client gets its token from Google's servers, which are not reachable here. This one answers
 * getToken() at once with a token made once per install: a random UUID-based string kept in the
 * SharedPreferences "firebase_messaging_standin" of the application context. The context comes
 * from the default FirebaseApp; while there is none, a token made once per process is used and
 * stored as soon as a FirebaseApp exists.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static String processToken;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token());
    }

    private static synchronized String token() {
        if (processToken == null) {
            processToken = "standin-" + UUID.randomUUID();
        }
        Context context;
        try {
            context = FirebaseApp.getInstance().getApplicationContext();
        } catch (IllegalStateException noDefaultApp) {
            return processToken;
        }
        SharedPreferences prefs = context.getSharedPreferences("firebase_messaging_standin", Context.MODE_PRIVATE);
        String stored = prefs.getString("token", null);
        if (stored == null) {
            prefs.edit().putString("token", processToken).commit();
            stored = processToken;
        }
        processToken = stored;
        return stored;
    }
}
