/*
 * Keeps one Volley RequestQueue for the application context and adds requests to it or cancels
 * them by tag. getInstance is synchronized, so concurrent first calls share one queue.
 */
package api;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley request queue.
 */
public class RequestManager {

    private static RequestManager instance;

    private final Context context;
    private final RequestQueue requestQueue;

    private RequestManager(Context context) {
        this.context = context;
        this.requestQueue = Volley.newRequestQueue(context);
    }

    /** The queue of the running application; a new application gets a new queue. */
    public static synchronized RequestManager getInstance(Context context) {
        // The application context is kept so the queue does not hold an activity; the given
        // context is used only when there is none.
        Context app = context.getApplicationContext();
        if (app == null) app = context;
        if (instance == null || instance.context != app) {
            // When the application context changes, the old queue is stopped before the new one
            // replaces it.
            if (instance != null) instance.requestQueue.stop();
            instance = new RequestManager(app);
        }
        return instance;
    }

    public <T> Request<T> add(Request<T> request) {
        return requestQueue.add(request);
    }

    /** Cancels every queued or running request sent with this tag. */
    public void cancelAll(final String tag) {
        // Requests with no tag never match, since equals is called on this tag.
        if (tag == null) return;
        requestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return tag.equals(request.getTag());
            }
        });
    }
}
