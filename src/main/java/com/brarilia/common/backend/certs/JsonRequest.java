/*
 * Builds Volley requests whose body is sent as UTF-8 JSON and whose reply is turned into an
 * instance of T through Gson. Constructors that take no method chain down to one that passes the
 * body and class to BackendRequest and then sets a DefaultRetryPolicy. The two constructors that
 * take a method do the same with the given HTTP method. parseNetworkResponse decodes the bytes
 * with the charset from the headers, makes sure the JSON carries a statusCode field, and converts
 * it with the inherited mGson and mResponseClass.
 */
package com.brarilia.common.backend.certs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.brarilia.common.DebugSettings;
import com.brarilia.common.backend.BackendRequest;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Volley request that sends its body as JSON and parses the reply into T, with a retry policy set on
 * each instance.
 */
public class JsonRequest<T> extends BackendRequest<Object, T> {
    public static final int DEFAULT_TIMEOUT_MS = 4000;
    private static final String TAG = JsonRequest.class.getName();
    public static final int DEFAULT_TIMEOUT_MS_DEBUG = 6000;
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s", "utf-8");

    public JsonRequest(String url, Object newObject, Class<T> cls, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // Debug builds get 6000 ms instead of 4000 ms, and the next constructor fills in Volley's
        // default retry count and backoff multiplier.
        this(url, newObject, cls, listener, errorListener, (DebugSettings.debug ? DEFAULT_TIMEOUT_MS_DEBUG : DEFAULT_TIMEOUT_MS));
    }


    public JsonRequest(String url, Object newObject, Class<T> cls, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, int timeout) {
        this(url, newObject, cls, listener, errorListener, timeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    public JsonRequest(String url, Object newObject, Class<T> cls, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, int timeout,
                       int maxRetries, float backOffMult) {
        super(url, newObject, cls, null, listener, errorListener);
        // This replaces the queue's default retry policy for this request only. The timeout is the
        // first socket timeout in milliseconds and grows by backOffMult on each retry.
        setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backOffMult));
    }
    
    public JsonRequest(int method, String url, Object newObject, Class<T> cls, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        // These constructors use Volley's own default timeout rather than DEFAULT_TIMEOUT_MS, so
        // requests built with an explicit method never get the debug timeout.
        this(method, url, newObject, cls, listener, errorListener, DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }
    

    public JsonRequest(int method, String url, Object newObject, Class<T> cls, Response.Listener<T> listener,
                       Response.ErrorListener errorListener, int timeout,
                       int maxRetries, float backOffMult) {
        super(method, url, newObject, cls, null, listener, errorListener);
        setRetryPolicy(new DefaultRetryPolicy(timeout, maxRetries, backOffMult));
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsed;
        String jsonString;
        try {
            jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));

            // new JSONObject requires the body to be a JSON object; an array, plain text or empty
            // body throws JSONException and ends as a ParseError.
            JSONObject jsonObject = new JSONObject(jsonString);
            // The HTTP status is added only when the body has no statusCode of its own. For
            // example, a 404 reply of {"status":"X"} becomes {"status":"X","statusCode":404}
            // before Gson reads it.
            if (!jsonObject.has("statusCode")) {
                jsonObject.put("statusCode", response.statusCode);
            }
            jsonString = jsonObject.toString();

            T res = mGson.fromJson(jsonString, mResponseClass);
            parsed = Response.success(res, HttpHeaderParser.parseCacheHeaders(response));

        } catch (UnsupportedEncodingException e) {
            // Each parse failure is wrapped in ParseError, so Volley hands it to the error
            // listener instead of the success listener.
            parsed = Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JSONException e) {
            parsed = Response.error(new ParseError(e));
        }
        return parsed;
    }
}
