package com.beldaDex.taptapsend.utils;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley queue. Its cache and network threads start once, on the application
 * context, and serve every screen's requests, so no screen leaves threads of its own running.
 */
public class VolleySingleton {
    private static RequestQueue requestQueue;

    /**
     * Synchronized so that two first calls at once cannot each build a queue.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // The application context keeps the static queue from holding on to an activity.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }
}
