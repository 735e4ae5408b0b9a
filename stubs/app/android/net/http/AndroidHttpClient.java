/*
 * Stand-in for android.net.http.AndroidHttpClient, which android-all 35 no longer holds. It is the
 * served org.apache.httpcomponents:httpclient 4.0.3 DefaultHttpClient with the given user agent;
 * none of the Android class's other settings (timeouts, redirects, gzip, cookie handling) are
 * copied.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/**
 * The Android class implements HttpClient around a wrapped client. This one extends
 * DefaultHttpClient, so all of that class's public methods are exposed.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
        super();
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }

    /** Releases the client's connections, as the Android class's close() does. */
    public void close() {
        getConnectionManager().shutdown();
    }
}
