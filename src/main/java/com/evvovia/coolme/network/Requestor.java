/*
 * Blocking versions of HTTP GET and POST. Each call queues a Volley StringRequest on a private
 * queue and waits on a RequestFuture until the body or an error arrives. Volley delivers results
 * on the main thread by default, so these calls must not run there. Interruption becomes
 * AppException.run, and Volley failures become AppException.network. parseResultObject and
 * parseResultArray then check the success envelope and return its data field.
 */
package com.evvovia.coolme.network;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.AppException;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blocking http requests
 */
public class Requestor {

    /**
     * A queue separate from HttpEngine's, so cancelAll here never touches requests queued through
     * HttpEngine.
     */
    private static RequestQueue mRequestQueue;

    static {
        mRequestQueue = Volley.newRequestQueue(AppContext.getInstance());
    }

    private Requestor() {

    }

    public static void cancelAll(Object tag) {
        mRequestQueue.cancelAll(tag);
    }

    public static String post(String url, final Map<String, String> params) throws AppException {
        return post(url, params, null);
    }

    public static String post(String url, final Map<String, String> params, Object tag) throws AppException {
        String result = "";
        RequestFuture<String> future = RequestFuture.newFuture();
        // The anonymous subclass supplies params as the form body, and a null map sends no body.
        StringRequest request = new StringRequest(Request.Method.POST, url, future, future) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return params;
            }
        };
        if (tag != null) {
            request.setTag(tag);
        }

        mRequestQueue.add(request);
        try {
            // Blocks until the future completes, which happens when the request succeeds or when
            // Volley gives up under its retry policy.
            result = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw AppException.run(e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw AppException.network(e);
        }
        return result;
    }

    public static String get(String url, Map<String, String> params) throws AppException {
        return get(url, params, null);
    }

    public static String get(String url, Map<String, String> params, Object tag) throws AppException {
        String result = "";

        // For example, "/list" with {page=2} becomes "/list?page=2&". A null or empty map leaves
        // the url unchanged.
        String urlWithParams = url + parseParams(params);
        RequestFuture<String> future = RequestFuture.newFuture();
        StringRequest request = new StringRequest(Request.Method.GET, urlWithParams, future, future);
        if (tag != null) {
            request.setTag(tag);
        }
        mRequestQueue.add(request);

        try {
            result = future.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw AppException.run(e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw AppException.network(e);
        }

        return result;
    }

    /**
     * For null or empty input this returns "" rather than "?". Otherwise it is
     * HttpEngine.parseParams, which keeps a trailing '&', e.g. {a=1} gives "?a=1&".
     */
    public static String parseParams(Map<String, String> params) {
        String result = "";
        if (params != null && !params.isEmpty()) {
            result = HttpEngine.parseParams(params);
        }
        return result;
    }

    public static JSONObject parseResultObject(String response) throws AppException {
        JSONObject result;
        try {
            result = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            throw AppException.json(e);
        }
        // A missing success field counts as -1, and only the value 1 passes, whereas HttpRequest
        // also accepts 200.
        int success = result.optInt("success", -1);
        if (success != 1) {
            // Passes the success code, e.g. 0 or -1, along with the server's message.
            throw AppException.logic(new Exception(result.optString("message")), success);
        }
        // Returns null when data is absent or is not a JSON object.
        return result.optJSONObject("data");
    }

    public static JSONArray parseResultArray(String response) throws AppException {
        JSONObject result;
        try {
            result = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            throw AppException.json(e);
        }
        int success = result.optInt("success", -1);
        if (success != 1) {
            throw AppException.logic(new Exception(result.optString("message")), success);
        }
        // Returns null when data is absent or is not a JSON array.
        return result.optJSONArray("data");
    }
}
