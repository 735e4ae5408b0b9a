package com.evvovia.coolme.network;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Request listener
 */
public abstract class ResponseListener implements Response.Listener<String>, Response.ErrorListener {

    /**
     * Failures and successes both funnel into onResponse(error, response). On failure response is
     * null; on success error is null.
     */
    @Override
    public void onErrorResponse(VolleyError volleyError) {
        String error = HttpEngine.getMessage(volleyError);
        onResponse(error, null);
    }

    @Override
    public void onResponse(String response) {
        onResponse(null, response);
    }

    /**
     * Can process something at this method
     * @param data
     */
    public void onProcess(String data) throws Exception {

    }

    /**
     * Response
     * @param error
     * @param response
     */
    public abstract void onResponse(String error, String response);
}
