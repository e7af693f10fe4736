package com.brarilia.common.backend.certs;

import com.android.volley.Request;
import com.android.volley.Response;

/**
 * Sends a request without attachment and expects a json object in return.
 */
public class ObjectRequest<T> extends JsonRequest<T> {
    private static final String TAG = ObjectRequest.class.getName();

    public ObjectRequest(String url, Class<T> cls, Response.Listener<T> listener,
                         Response.ErrorListener errorListener) {
        // Always a GET with a null body, using Volley's default timeout and not
        // DEFAULT_TIMEOUT_MS.
        super(Request.Method.GET, url, null, cls, listener, errorListener);
    }
}
