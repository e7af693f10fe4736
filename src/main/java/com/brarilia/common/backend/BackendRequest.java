/*
 * Handles the outgoing side of a Volley request; subclasses must still implement
 * parseNetworkResponse to build the reply of type T. The body is serialized with Gson whenever
 * Volley asks for it. A caller's header map replaces Volley's defaults when given. A parsed reply
 * is handed to the listener on delivery.
 */
package com.brarilia.common.backend;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley request that sends its body object as Gson JSON and hands the reply, parsed by the
 * subclass into mResponseClass, to the listener. Without a method it is a POST.
 */
public abstract class BackendRequest<S, T> extends Request<T> {
    /**
     * One Gson per request, also used by subclasses when parsing into mResponseClass.
     */
    protected final Gson mGson = new Gson();
    protected final Class<T> mResponseClass;
    private final S mBody;
    private final Map<String, String> mHeaders;
    private final Response.Listener<T> mListener;

    public BackendRequest(String url, S body, Class<T> cls, Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this(Method.POST, url, body, cls, headers, listener, errorListener);
    }

    public BackendRequest(int method, String url, S body, Class<T> cls, Map<String, String> headers,
                          Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mBody = body;
        mResponseClass = cls;
        mHeaders = headers;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null falls back to Volley's defaults; a given map is used as is, with no defaults merged
        // in.
        return mHeaders != null ? mHeaders : super.getHeaders();
    }

    /**
     * A null body sends no body at all.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        if (mBody == null) {
            return null;
        }
        try {
            // Serialized on every call rather than once in the constructor, so the body object's
            // current state is what gets sent.
            return mGson.toJson(mBody).getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this branch is not expected to run.
            return null;
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Volley calls this only after a successful parse, on its delivery thread (the main thread
        // by default).
        mListener.onResponse(response);
    }
}
