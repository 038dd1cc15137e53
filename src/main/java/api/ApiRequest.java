/*
 * Wraps one Volley JsonObjectRequest around a fixed URL. send builds the request, tags it and adds
 * it to the shared queue held by RequestManager. The forwarding listeners read the listener fields
 * only when a reply or error arrives, so a listener set after send but before the answer still
 * receives it. No JSON body is passed, so every parameter, for POST calls too, has to travel in
 * the URL.
 */
package api;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import config.AppConfig;

/**
 * One JSON-object call to the server through Volley. The callers set the listeners, call
 * logResponse/handleError from them, and send the request under a tag.
 */
public class ApiRequest {

    private static final String LOG_TAG = "cityssApi";
    /**
     * Timeout per attempt; with Volley's default backoff multiplier of 1, a retried GET gets 10000
     * + 10000 × 1 = 20000 ms on its second try.
     */
    private static final int TIMEOUT_MS = 10000;

    private final String url;
    private Response.Listener<JSONObject> successListener;
    private Response.ErrorListener errorListener;

    public ApiRequest(String url) {
        this.url = url;
    }

    public void setSuccessListener(Response.Listener<JSONObject> listener) {
        this.successListener = listener;
    }

    public void setErrorListener(Response.ErrorListener listener) {
        this.errorListener = listener;
    }

    /** Called by the success listeners with the answer; logged when debugging. */
    public void logResponse(JSONObject response) {
        if (AppConfig.debug) Log.d(LOG_TAG, url + " " + response);
    }

    /** Logs a failed call. */
    public void handleError(VolleyError error) {
        // error may be null, and networkResponse is null when no reply came back, so both are
        // checked before the status code is read.
        String status = (error != null && error.networkResponse != null)
                ? String.valueOf(error.networkResponse.statusCode) : "no response";
        Log.w(LOG_TAG, "Request failed (" + status + "): " + url
                + (error != null ? " " + error : ""));
    }

    /**
     * Queues the call; the listeners run on the main thread. post sends it as a POST, otherwise
     * it is a GET.
     */
    public void send(Context context, String tag, boolean post) {
        int method = post ? Request.Method.POST : Request.Method.GET;
        JsonObjectRequest request = new JsonObjectRequest(method, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // With no listener set, the reply or error is dropped without any log.
                        if (successListener != null) successListener.onResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (errorListener != null) errorListener.onErrorResponse(error);
                    }
                });
        request.setTag(tag);
        // Volley's cache is off, so each send goes to the network.
        request.setShouldCache(false);
        // A GET may be retried once; a POST gets no retry, so this policy never sends it twice.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, post ? 0 : 1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestManager.getInstance(context).add(request);
    }
}
