/*
 * Wraps a failure with a category constant and an optional numeric code, so callers can rethrow
 * one exception type and later show a short toast for it. The network factory looks at the Volley
 * cause: server and auth failures go to the HTTP category with their status code, parse failures
 * go to the JSON category, and everything else goes to the plain network category. toast then
 * switches on the stored category to pick its message.
 */
package com.evvovia.coolme;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;

/**
 * App exception
 */
public class AppException extends Exception {

    /**
     * Category values stored in type; toast falls back to a generic message for any other value.
     */
    public static final int TYPE_NETWORK = 0x01;
    public static final int TYPE_HTTP = 0x02;
    public static final int TYPE_JSON = 0x03;
    public static final int TYPE_LOGIC = 0x04;
    public static final int TYPE_RUN = 0x05;

    private int type;
    /**
     * Holds the HTTP status for TYPE_HTTP and the caller-supplied code for TYPE_LOGIC; it is 0 for
     * the other categories.
     */
    private int code;

    public AppException(int type, int code, Exception excp) {
        super(excp);
        this.type = type;
        this.code = code;
    }

    public static AppException network(Exception excp) {
        // Only the immediate cause is examined, so a Volley error nested one level deeper falls
        // through to TYPE_NETWORK.
        Throwable cause = excp.getCause();
        if (cause instanceof ServerError || cause instanceof AuthFailureError) {
            VolleyError volleyError = (VolleyError) cause;
            // ServerError and AuthFailureError are expected to carry a response here; a 404 reply,
            // for example, yields type TYPE_HTTP with code 404.
            NetworkResponse response = volleyError.networkResponse;
            return http(excp, response.statusCode);
        } else if (cause instanceof ParseError) {
            return json(excp);
        } else {
            return new AppException(TYPE_NETWORK, 0, excp);
        }
    }

    public static AppException http(Exception excp, int code) {
        return new AppException(TYPE_HTTP, code, excp);
    }

    public static AppException json(Exception excp) {
        return new AppException(TYPE_JSON, 0, excp);
    }

    public static AppException logic(Exception excp, int code) {
        return new AppException(TYPE_LOGIC, code, excp);
    }

    public static AppException run(Exception e) {
        return new AppException(TYPE_RUN, 0, e);
    }

    public void toast(Context ctx) {
        switch (type) {
        case TYPE_NETWORK:
            Toast.makeText(ctx, "network error", Toast.LENGTH_SHORT).show();
            break;
        case TYPE_HTTP:
            Toast.makeText(ctx, "http error " + code, Toast.LENGTH_SHORT).show();
            break;
        case TYPE_JSON:
            Toast.makeText(ctx, "json error", Toast.LENGTH_SHORT).show();
            break;
        case TYPE_LOGIC:
            // Concatenating with an empty string turns a null message into the text "null" instead
            // of passing null to makeText.
            Toast.makeText(ctx, "" + getCause().getMessage(), Toast.LENGTH_SHORT).show();
            break;
        case TYPE_RUN:
            Toast.makeText(ctx, "run error", Toast.LENGTH_SHORT).show();
            break;
        default:
            Toast.makeText(ctx, "unknown error", Toast.LENGTH_SHORT).show();
        }
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }
}
