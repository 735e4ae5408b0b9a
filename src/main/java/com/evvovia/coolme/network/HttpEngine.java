/*
 * A process-wide singleton that owns one Volley request queue and an image loader backed by an
 * in-memory bitmap cache. Callers queue requests through addRequest, tagged so that cancel can
 * drop them as a group. Avatar images load through loadImage, which picks between the network, a
 * local file and a default drawable. Static helpers build query strings and turn Volley errors
 * into localized messages. The instance is created when the class loads, so AppContext.getInstance
 * must already work by then.
 */
package com.evvovia.coolme.network;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.LocalImageLoader;

import java.util.Map;

/**
 * Http helper
 */
public class HttpEngine {
    private static HttpEngine ourInstance = new HttpEngine();

    public static HttpEngine getInstance() {
        return ourInstance;
    }

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private HttpEngine() {
        mRequestQueue = Volley.newRequestQueue(AppContext.getInstance());
        mImageLoader = new ImageLoader(mRequestQueue, BitmapLruCache.newInstance());
    }

    /**
     * Builds "?k1=v1&k2=v2&" with a trailing '&', keys and values percent-encoded as UTF-8. An
     * empty map yields just "?", and a null map throws NullPointerException.
     */
    public static String parseParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String val = entry.getValue();
            sb.append(Uri.encode(key)).append("=").append(Uri.encode(val)).append("&");
        }
        return sb.toString();
    }

    /**
     * Tests types from most to least specific: timeout, parse, server or auth failure, network,
     * any other VolleyError, and finally anything else, null included. For a plain VolleyError its
     * message is appended to "", so a null message yields "null".
     */
    public static String getMessage(Object object) {
        String msg = "";

        AppContext application = AppContext.getInstance();
        if (object instanceof TimeoutError) {
            msg = application.getString(R.string.http_helper_error_timeout);
        } else if (object instanceof ParseError) {
            msg = application.getString(R.string.http_helper_error_parse);
        } else if (object instanceof ServerError || object instanceof AuthFailureError) {
            // Either type may lack a networkResponse, and then no status code exists, so the
            // unknown-error text is used. Otherwise the status is appended, e.g. the server text
            // followed by 500.
            VolleyError error = (VolleyError) object;
            NetworkResponse response = error.networkResponse;
            if (response == null) {
                msg = application.getString(R.string.http_helper_error_unknow);
            } else {
                msg = application.getString(R.string.http_helper_error_server) + response.statusCode;
            }
        } else if (object instanceof NetworkError) {
            msg = application.getString(R.string.http_helper_error_network);
        } else if (object instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) object;
            msg += volleyError.getMessage();
        } else {
            msg = application.getString(R.string.http_helper_error_other);
        }
        return msg;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * A null or empty path shows the default icon. A path containing "http" anywhere, including
     * https addresses, goes to the network, and every other path is treated as a local file.
     */
    public void loadImage(String path, ImageView imageView) {
        if (TextUtils.isEmpty(path)) {
            imageView.setImageResource(R.drawable.icon_user_default);
        } else if (path.contains("http")) {
            loadImageFromNetwork(path, imageView);
        } else {
            loadImageFromFile(path, imageView);
        }
    }

    /**
     * Load local user icon
     * @param path
     * @param imageView
     */
    private void loadImageFromFile(String path, ImageView imageView) {

        LocalImageLoader.LocalImageListener listener =
                new LocalImageLoader.LocalImageListener(path, imageView);
        LocalImageLoader imageLoader = LocalImageLoader.getInstance();
        imageLoader.loadIconImage(path, listener);

    }

    /**
     * Load network user icon
     * @param path   image address
     * @param imageView image view
     * @return
     */
    private ImageLoader.ImageContainer loadImageFromNetwork(String path, ImageView imageView) {
        // The default icon serves both as the placeholder while loading and as the image shown on
        // error.
        ImageLoader.ImageListener listener =
                ImageLoader.getImageListener(imageView, R.drawable.icon_user_default, R.drawable.icon_user_default);
        // Requests at most 128 by 128 pixels. Volley's cache key includes these limits, so the
        // same URL fetched at other sizes is cached separately.
        return mImageLoader.get(path, listener, 128, 128);
    }


    /**
     * add request into request queue
     * @param request
     */
    public void addRequest(Request request) {
        // Every request added through this overload shares the tag "Volley", as does one added
        // with a null tag through the other overload. cancel("Volley") therefore drops all of them
        // together.
        request.setTag("Volley");
        mRequestQueue.add(request);
    }

    /**
     * add request into request queue
     * @param tag   tag
     * @param request
     */
    public void addRequest(String tag, Request request) {
        String queueTag = tag == null? "Volley" : tag;
        request.setTag(queueTag);
        mRequestQueue.add(request);
    }

    /**
     * cancel all request(s)
     * @param tag
     */
    public void cancel(String tag) {
        // Cancels every queued or in-flight request on this engine's queue whose tag equals the
        // given one.
        mRequestQueue.cancelAll(tag);
    }

    /**
     * Image cache
     */
    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        private BitmapLruCache(int maxSize) {
            super(maxSize);
        }

        public static BitmapLruCache newInstance() {
            // The limit is one eighth of the heap maximum and is counted in bytes, because sizeOf
            // returns bytes. For example, a 256 MB heap gives a 32 MB cache.
            final int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
            return new BitmapLruCache(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Row bytes times height gives the pixel buffer size. For example, a 128x128 ARGB_8888
            // bitmap counts 512 * 128 = 65536 bytes.
            return value.getRowBytes() * value.getHeight();
        }

        @Override
        public Bitmap getBitmap(String url) {
            return get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            put(url, bitmap);
        }
    }
}
