/*
 * Turns a Volley error into a message and a status code for callers, preferring data from the
 * server response whenever one exists.
 */
package com.brarilia.common.backend;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

public class ErrorUtils {
    public static String getErrorMessage(VolleyError error) {
        String message;

        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // Decodes the body with the charset named in the response headers; if that charset
                // name is unsupported, the catch falls back to the platform default charset.
                message = new String(error.networkResponse.data,
                        HttpHeaderParser.parseCharset(error.networkResponse.headers)
                );
            } catch (UnsupportedEncodingException e) {
                message = new String(error.networkResponse.data);
            }
        } else {
            // Without a response body, the exception's own message is used, and that message may
            // be null.
            message = error.getMessage();
        }

        return message;
    }

    public static int getStatusCode(VolleyError error) {
        // An error with no network response reports the UNKNOWN_ERROR code instead of an HTTP
        // status.
        int statusCode = ErrorCodeDescriptionMapper.Error.UNKNOWN_ERROR.getCode();

        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }

        return statusCode;
    }
}
