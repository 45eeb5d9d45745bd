/*
 * Holds one lazily created Volley RequestQueue for the whole process, built from the application
 * context so that an Activity passed in is not kept alive.
 */
package util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

// The app's one Volley request queue.
public class VolleyQueue {
    private static VolleyQueue instance;
    private final RequestQueue requestQueue;

    private VolleyQueue(Context context) {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static synchronized VolleyQueue getInstance(Context context) {
        if (instance == null) {
            instance = new VolleyQueue(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public void cancelAll() {
        // The predicate accepts every request, so everything queued or running is cancelled,
        // whatever its tag.
        requestQueue.cancelAll(request -> true);
    }
}
