/*
 * Stand-in for Twitter's sign-in (OAuth 1.0a) and the users/show call the app makes, at
 * https://api.twitter.com. The client is the app's (consumer key coolme-twitter-key, secret
 * coolme-twitter-secret); the users are 783214001 "Grace Hopper" (grace_hopper) and 783214002
 * "Edsger Dijkstra" (edsger_dijkstra). The shared parts (page, tokens, pictures, refusals) are
 * described in ProviderStandIn.
 *
 * Every call but the authorisation page must carry an Authorization: OAuth ... header signed with
 * HMAC-SHA1 (RFC 5849: method, address and all query, form and oauth_ parameters) with the
 * consumer secret and the secret of its oauth_token (none for the request token); a wrong
 * signature, key or token is refused with 401.
 *
 *   POST /oauth/request_token      oauth_callback: oauth_token=...&oauth_token_secret=...
 *                                  &oauth_callback_confirmed=true
 *   GET  /oauth/authorize          oauth_token: the authorisation page; /approve redirects to the
 *                                  callback with oauth_token and oauth_verifier, /deny with denied
 *   POST /oauth/access_token       the approved request token, oauth_verifier: oauth_token=...
 *                                  &oauth_token_secret=...&user_id=...&screen_name=...
 *   GET  /1.1/users/show.json      an access token, user_id or screen_name (any known user):
 *                                  {"id":...,"id_str":...,"name":...,"screen_name":...,
 *                                  "profile_image_url":...}
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TwitterStandIn extends ProviderStandIn {
    /** Request token to {callback, verifier, user id} (the last two once approved). */
    private final Map<String, String[]> mRequests = new HashMap<String, String[]>();
    /** Request and access tokens to their secrets. */
    private final Map<String, String> mSecrets = new HashMap<String, String>();

    public TwitterStandIn() {
        super("coolme-twitter-key", "coolme-twitter-secret", null, null,
                "783214001", "Grace Hopper", "783214002", "Edsger Dijkstra");
    }

    @Override
    protected boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        // Approval and denial come from the /approve and /deny paths, which name a user directly,
        // in place of Twitter's real sign-in form with a user's credentials.
        if (path.startsWith("/oauth/authorize")) {
            String token = p.getOrDefault("oauth_token", "");
            String[] request = mRequests.get(token);
            if (request == null) {
                refuse(ex, 400, "invalid_request", "unknown oauth_token");
            } else if (path.equals("/oauth/authorize")) {
                authorizePage(ex, path, Collections.singletonMap("oauth_token", token));
            } else if (path.equals("/oauth/authorize/approve") && mUsers.containsKey(p.get("user"))) {
                request[1] = newToken();
                request[2] = p.get("user");
                redirect(ex, request[0], "oauth_token", token, "oauth_verifier", request[1]);
            } else if (path.equals("/oauth/authorize/deny")) {
                mRequests.remove(token);
                redirect(ex, request[0], "denied", token);
            } else {
                refuse(ex, 400, "invalid_request", "bad authorisation request");
            }
            return true;
        }
        if (!path.equals("/oauth/request_token") && !path.equals("/oauth/access_token")
                && !path.equals("/1.1/users/show.json")) {
            return false;
        }
        Map<String, String> oauth = signed(ex, p);
        if (oauth == null) {
            return true;
        }
        String token = oauth.get("oauth_token");
        String[] request = token == null ? null : mRequests.get(token);
        Map<String, String> answer = new LinkedHashMap<String, String>();
        if (path.equals("/oauth/request_token") && token == null && oauth.containsKey("oauth_callback")) {
            answer.put("oauth_token", issue(null));
            answer.put("oauth_token_secret", mSecrets.get(answer.get("oauth_token")));
            answer.put("oauth_callback_confirmed", "true");
            mRequests.put(answer.get("oauth_token"), new String[] {oauth.get("oauth_callback"), null, null});
        } else if (path.equals("/oauth/access_token") && request != null && request[1] != null
                && request[1].equals(oauth.get("oauth_verifier"))) {
            mRequests.remove(token);
            mSecrets.remove(token);
            answer.put("oauth_token", issue(request[2]));
            answer.put("oauth_token_secret", mSecrets.get(answer.get("oauth_token")));
            answer.put("user_id", request[2]);
            answer.put("screen_name", screenName(request[2]));
        } else if (path.equals("/1.1/users/show.json") && mTokens.containsKey(token)) {
            showUser(ex, p);
            return true;
        } else {
            refuse(ex, 401, "invalid_token", "wrong or unapproved oauth_token, or a missing oauth parameter");
            return true;
        }
        StandInServer.send(ex, 200, "text/plain; charset=UTF-8", form(answer).getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /** A new token with its secret; an access token for user, or a request token when null. */
    private String issue(String user) {
        String token = newToken();
        mSecrets.put(token, newToken());
        if (user != null) {
            mTokens.put(token, user);
        }
        return token;
    }

    private String screenName(String user) {
        return mUsers.get(user).toLowerCase().replace(' ', '_');
    }

    private void showUser(HttpExchange ex, Map<String, String> p) throws IOException {
        for (String id : mUsers.keySet()) {
            if (id.equals(p.get("user_id")) || screenName(id).equals(p.get("screen_name"))) {
                // Answers only these five fields, a small part of the user object Twitter returns.
                StandInServer.json(ex, map("id", Long.parseLong(id), "id_str", id, "name", mUsers.get(id),
                        "screen_name", screenName(id), "profile_image_url", pictureUrl(ex, id)));
                return;
            }
        }
        refuse(ex, 404, "not_found", "no such user");
    }

    /**
     * The request's oauth_ parameters (without the signature) when the HMAC-SHA1 signature is
     * right for the consumer secret and the secret of its oauth_token; else null after refusing.
     */
    private Map<String, String> signed(HttpExchange ex, Map<String, String> p) throws IOException {
        Map<String, String> oauth = new HashMap<String, String>();
        String header = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        // Only the Authorization header is read for oauth_ parameters, whereas RFC 5849 also
        // allows them in the query or form body. Any sent there are signed as ordinary parameters
        // but never taken as credentials.
        Matcher m = Pattern.compile("([\\w-]+)=\"([^\"]*)\"").matcher(header.startsWith("OAuth ") ? header : "");
        while (m.find()) {
            oauth.put(URLDecoder.decode(m.group(1), "UTF-8"), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        String signature = oauth.remove("oauth_signature");
        oauth.remove("realm");
        String token = oauth.get("oauth_token");
        String tokenSecret = token == null ? "" : mSecrets.get(token);

        List<String[]> pairs = new ArrayList<String[]>();
        for (Map<String, String> params : Arrays.asList(p, oauth)) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                pairs.add(new String[] {encode(e.getKey()), encode(e.getValue())});
            }
        }
        pairs.sort((a, b) -> a[0].equals(b[0]) ? a[1].compareTo(b[1]) : a[0].compareTo(b[0]));
        StringBuilder normalized = new StringBuilder();
        for (String[] pair : pairs) {
            normalized.append(normalized.length() > 0 ? "&" : "").append(pair[0]).append('=').append(pair[1]);
        }
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
        String address = (ex instanceof HttpsExchange ? "https://" : "http://") + host + ex.getRequestURI().getRawPath();
        String base = ex.getRequestMethod().toUpperCase() + "&" + encode(address) + "&" + encode(normalized.toString());
        String expected;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(mSecret) + "&" + encode(String.valueOf(tokenSecret)))
                    .getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // Unlike Twitter, oauth_timestamp and oauth_nonce are never checked, so a stale or
        // replayed request is accepted whenever its signature matches.
        if (!mKey.equals(oauth.get("oauth_consumer_key")) || tokenSecret == null || signature == null
                || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
                || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
            refuse(ex, 401, "invalid_signature", "wrong consumer key, token or signature");
            return null;
        }
        return oauth;
    }
}
