/*
 * A Volley request that sends a GET when the params map is null and a form POST otherwise, then
 * unwraps a JSON envelope from the server. A reply whose success field is 1 or 200 is delivered as
 * the text of its data field. Any other success value becomes a VolleyError carrying the message
 * field. A body that is not a JSON object becomes a ParseError.
 */
package com.evvovia.coolme.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.Map;

import org.json.JSONObject;

public class HttpRequest extends Request<String> {
    private static final String TAG = HttpRequest.class.getSimpleName();

    private Map<String, String> mParams;

    private Response.Listener<String> mListener;

    public HttpRequest(String url, Map<String, String> params, Response.Listener<String> listener,
                       Response.ErrorListener errorListener) {
        super(params == null ? Method.GET : Method.POST, url, errorListener);

        mParams = params;
        mListener = listener;
        Log.d(TAG, "---> url " + url);
    }

    /**
     * This overload uses one ResponseListener for both the success and the error callbacks.
     */
    public HttpRequest(String url, Map<String, String> params, ResponseListener listener) {
        super(params == null ? Method.GET : Method.POST, url, listener);
        mParams = params;
        mListener = listener;
        Log.d(TAG, "---> url " + url);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        Log.d(TAG, "---> getParams " + mParams);
        // For GET requests mParams is null, so Volley's default applies and no form body is built.
        return mParams == null ? super.getParams() : mParams;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {

        Response<String> result;

        // Decodes the body with the platform default charset, whatever charset the response
        // headers declare.
        String res = new String(response.data);

        Log.d(TAG, "---> parseNetworkResponse " + res);

        try {
            JSONObject json = new JSONObject(res);
            int success = json.optInt("success");
            if (success == 1 || success == 200) {
                // A missing data field gives "{}". An object or array value comes back as its JSON
                // text.
                String data = json.optString("data", "{}");
                // A ResponseListener's onProcess runs during parsing, before delivery to
                // onResponse. An exception thrown from it turns the result into a ParseError.
                if (mListener instanceof ResponseListener) {
                    ((ResponseListener) mListener).onProcess(data);
                }
                result = Response.success(data, HttpHeaderParser.parseCacheHeaders(response));
            } else {
                // A missing message field gives an empty error message.
                result = Response.error(new VolleyError(json.optString("message")));
            }

        } catch (Exception e) {
            e.printStackTrace();
            result = Response.error(new ParseError(e));
        }

        return result;
    }

    @Override
    protected void deliverResponse(String response) {
        // Runs on Volley's delivery thread, which is the main thread by default.
        mListener.onResponse(response);
    }

}
