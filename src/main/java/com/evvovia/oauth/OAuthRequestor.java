/*
 * Sends HTTP requests for the OAuth flow through HttpURLConnection. get and post build a signed
 * Authorization header with authorization, which gathers the oauth_* values and any query
 * parameters, sorts the encoded pairs, signs the base string with HMAC-SHA1 under the consumer and
 * token secrets, and formats the header. http then makes the blocking request and returns the
 * body, or throws for a status of 400 and above. OAuthActivity also uses encode, formEncode and
 * parseForm directly for query strings and form replies.
 */
package com.evvovia.oauth;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blocking OAuth 1.0a (RFC 5849, HMAC-SHA1) requests, and the plain http helpers OAuthActivity
 * uses. Call off the main thread.
 */
public class OAuthRequestor {

    /**
     * 15 seconds, applied to both connecting and reading.
     */
    private static final int TIMEOUT = 15 * 1000;
    private static final SecureRandom sRandom = new SecureRandom();

    private OAuthRequestor() {

    }

    /**
     * A signed GET of url with query as its query string, using the access token and its secret.
     * Returns the body; a failed connection or an http status of 400 and above throws IOException.
     */
    public static String get(OAuthParams params, String token, String secret, String url,
            Map<String, String> query) throws IOException {
        // The query is appended before signing, so its parameters are signed too. "&" is used when
        // url already carries a query. Example: ".../x?a=1" with {b=2} gives ".../x?a=1&b=2".
        String fullUrl = url;
        String queryString = formEncode(query);
        if (queryString.length() > 0) {
            fullUrl += (url.indexOf('?') < 0 ? "?" : "&") + queryString;
        }
        String auth = authorization(params, "GET", fullUrl, token, secret, null);
        return http("GET", fullUrl, auth, null);
    }

    /**
     * A signed POST with an empty body; oauthExtras (oauth_callback, oauth_verifier) go into the
     * signature and the Authorization header. token may be null (request token step).
     */
    static String post(OAuthParams params, String token, String secret, String url,
            Map<String, String> oauthExtras) throws IOException {
        // An empty string body makes http send a form Content-Type with zero length, so there are
        // no body parameters to sign.
        String auth = authorization(params, "POST", url, token, secret, oauthExtras);
        return http("POST", url, auth, "");
    }

    /**
     * The "OAuth ..." value of the Authorization header for one request without body
     * parameters. url may carry a query, which is signed too.
     */
    static String authorization(OAuthParams params, String method, String url, String token,
            String tokenSecret, Map<String, String> oauthExtras) {
        // TreeMap keeps the oauth_ names sorted, which fixes the header's order. An extra with the
        // same name as a standard field replaces it.
        Map<String, String> oauth = new TreeMap<String, String>();
        oauth.put("oauth_consumer_key", params.key);
        oauth.put("oauth_nonce", nonce());
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        // Seconds since the epoch.
        oauth.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        // The request-token step passes null, so no oauth_token is sent.
        if (token != null && token.length() > 0) {
            oauth.put("oauth_token", token);
        }
        oauth.put("oauth_version", "1.0");
        if (oauthExtras != null) {
            oauth.putAll(oauthExtras);
        }

        // Every parameter, encoded, then sorted by name and value (RFC 5849 3.4.1.3.2).
        List<String[]> pairs = new ArrayList<String[]>();
        int q = url.indexOf('?');
        if (q >= 0) {
            // parseForm decodes the query parameters and addPairs re-encodes them, so their
            // encoding is normalised before signing.
            addPairs(pairs, parseForm(url.substring(q + 1)));
        }
        addPairs(pairs, oauth);
        // Compares the encoded strings, and the value breaks ties between equal names.
        Collections.sort(pairs, new Comparator<String[]>() {
            @Override
            public int compare(String[] a, String[] b) {
                int c = a[0].compareTo(b[0]);
                return c != 0 ? c : a[1].compareTo(b[1]);
            }
        });
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : pairs) {
            if (normalized.length() > 0) {
                normalized.append('&');
            }
            normalized.append(pair[0]).append('=').append(pair[1]);
        }

        // The normalised parameter string is percent-encoded a second time here, so "a=1&b=2"
        // becomes "a%3D1%26b%3D2" inside the base string.
        String baseString = method.toUpperCase() + "&" + encode(baseUrl(url)) + "&"
                + encode(normalized.toString());
        // encode turns a null token secret into "", so without a token the key ends in a bare "&".
        String signingKey = encode(params.secret) + "&" + encode(tokenSecret);
        // Added only after signing, so the signature is left out of its own base string but still
        // appears in the header.
        oauth.put("oauth_signature", hmacSha1(signingKey, baseString));

        StringBuilder header = new StringBuilder("OAuth ");
        boolean first = true;
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            if (!first) {
                header.append(", ");
            }
            first = false;
            // Each name and value is encoded again and the value is quoted; entries are separated
            // by ", ".
            header.append(encode(e.getKey())).append("=\"").append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    /**
     * A plain request. body null sends none; otherwise it is sent form-encoded. authorization
     * may be null. Returns the body of a reply below 400, else throws IOException.
     */
    static String http(String method, String url, String authorization, String body)
            throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setUseCaches(false);
            if (authorization != null) {
                conn.setRequestProperty("Authorization", authorization);
            }
            // Any non-null body, even an empty one, switches the connection to output with a fixed
            // length.
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The length is counted in UTF-8 bytes, not characters.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            // getResponseCode sends the request if it has not gone yet and waits for the status.
            int code = conn.getResponseCode();
            if (code >= 400) {
                // The message carries only the base url, without its query, plus the error body;
                // read turns a null error stream into "".
                throw new IOException("http " + code + " from " + baseUrl(url) + ": "
                        + read(conn.getErrorStream()));
            }
            return read(conn.getInputStream());
        } finally {
            // Runs on success and on error alike.
            conn.disconnect();
        }
    }

    /** RFC 3986 percent-encoding of UTF-8 text, as OAuth wants it; null gives "". */
    static String encode(String s) {
        if (s == null) {
            return "";
        }
        try {
            // URLEncoder does form encoding; the replacements turn it into RFC 3986 style, with
            // space as %20 instead of +, * encoded and ~ left plain. Example: "a b*~" gives
            // "a%20b%2A~".
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A")
                    .replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** name=value&... of the entries whose value is not null, encoded; "" for none. */
    static String formEncode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null value are left out entirely rather than sent empty.
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(encode(e.getKey())).append('=').append(encode(e.getValue()));
            }
        }
        return sb.toString();
    }

    /** Decodes a form-encoded text (a=1&b=2) into its parameters, in order. */
    static Map<String, String> parseForm(String text) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (text == null) {
            return map;
        }
        // Trimming removes whitespace around a reply. Empty segments from "&&" or a trailing "&"
        // are skipped, a name without "=" maps to "", and a later duplicate name overwrites an
        // earlier one.
        for (String part : text.trim().split("&")) {
            if (part.length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            map.put(decode(name), decode(value));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (IllegalArgumentException e) {
            // Text with malformed percent escapes is returned unchanged instead of throwing.
            return s;
        }
    }

    private static void addPairs(List<String[]> pairs, Map<String, String> params) {
        if (params == null) {
            return;
        }
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Null values are skipped, as in formEncode.
            if (e.getValue() != null) {
                pairs.add(new String[] {encode(e.getKey()), encode(e.getValue())});
            }
        }
    }

    /** Scheme and host in lower case, the port only when not the default, the path; no query. */
    private static String baseUrl(String url) {
        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme().toLowerCase();
            int port = uri.getPort();
            boolean defaultPort = port == -1 || ("http".equals(scheme) && port == 80)
                    || ("https".equals(scheme) && port == 443);
            String path = uri.getRawPath();
            return scheme + "://" + uri.getHost().toLowerCase() + (defaultPort ? "" : ":" + port)
                    + (path == null || path.length() == 0 ? "/" : path);
        } catch (URISyntaxException e) {
            // Callers get an unchecked exception for a url that does not parse.
            throw new IllegalArgumentException(e);
        }
    }

    private static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            byte[] digest = mac.doFinal(text.getBytes("UTF-8"));
            // NO_WRAP keeps the signature on one line, as a header value needs.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String nonce() {
        // 16 random bytes written as 32 lowercase hex characters; "& 0xff" stops negative bytes
        // from printing sign-extended.
        byte[] bytes = new byte[16];
        sRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8, whatever charset the response declares.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when reading fails.
            in.close();
        }
    }
}
