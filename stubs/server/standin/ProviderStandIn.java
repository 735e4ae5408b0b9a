/*
 * Not a stand-in itself: the part the sign-in provider stand-ins (FacebookStandIn, TwitterStandIn,
 * WeiboStandIn, QQStandIn) share. Each provider knows one client, the app's (its key and secret
 * are the strings in src/main/res/values/strings.xml), and two users of its own, and keeps in
 * memory the codes and access tokens it issues (random hex, made per request).
 *
 * Authorisation page (GET <authorize path>?<request>): small HTML with one link per user,
 * "Continue as <name>" (<authorize path>/approve?<request>&user=<id>), and a "Cancel" link
 * (<authorize path>/deny?<request>). For OAuth 2 the request is client_id, redirect_uri,
 * response_type=code and state: approve redirects (302) to redirect_uri with code and state, deny
 * with error=access_denied and state; the token path then takes client_id, client_secret,
 * redirect_uri, grant_type=authorization_code and code (once, for the client and redirect_uri it
 * was issued to), and the provider answers with the new access token in its own format.
 * Twitter's (OAuth 1.0a) request and redirects are in TwitterStandIn.
 * Pictures: GET /pictures/<user id>.png on the provider's host, a 40x40 PNG in the user's colour.
 * Refusals: HTTP 400 (a bad request), 401 (no valid token or signature) or 404 (no such path
 * or user) with JSON {"error":..., "error_description":...}.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

abstract class ProviderStandIn implements HttpHandler {
    protected final String mKey;
    protected final String mSecret;
    /** OAuth 2 paths; null for OAuth 1.0a. */
    private final String mAuthorizePath;
    private final String mTokenPath;
    /** The provider's users: id to name. */
    protected final Map<String, String> mUsers = new LinkedHashMap<String, String>();
    /** Access token to the id of the user it was issued for. */
    protected final Map<String, String> mTokens = new HashMap<String, String>();
    /** OAuth 2 code to {redirect_uri, user id}. */
    private final Map<String, String[]> mCodes = new HashMap<String, String[]>();
    private final SecureRandom mRandom = new SecureRandom();

    /** idsAndNames: id, name, id, name. */
    ProviderStandIn(String key, String secret, String authorizePath, String tokenPath, String... idsAndNames) {
        mKey = key;
        mSecret = secret;
        mAuthorizePath = authorizePath;
        mTokenPath = tokenPath;
        for (int i = 0; i < idsAndNames.length; i += 2) {
            mUsers.put(idsAndNames[i], idsAndNames[i + 1]);
        }
    }

    /** Answers one request of the provider's own paths; false for a path it does not know. */
    protected abstract boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException;

    /** OAuth 2: the token path's answer with the access token just issued. */
    protected void tokenReply(HttpExchange ex, String token) throws IOException {
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandInServer.params(ex);
        if (path.matches("/pictures/[^/]+\\.png") && mUsers.containsKey(path.substring(10, path.length() - 4))) {
            StandInServer.send(ex, 200, "image/png", picture(path.substring(10, path.length() - 4)));
        } else if (mAuthorizePath != null && path.startsWith(mAuthorizePath)) {
            authorizeCode(ex, path, p);
        } else if (path.equals(mTokenPath)) {
            String token = exchangeCode(ex, p);
            if (token != null) {
                tokenReply(ex, token);
            }
        } else if (!serve(ex, path, p)) {
            refuse(ex, 404, "not_found", "unknown path " + path);
        }
    }

    /** The https address of the user's picture on the host the request came to. */
    protected static String pictureUrl(HttpExchange ex, String userId) {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        return "https://" + host + "/pictures/" + userId + ".png";
    }

    private static byte[] picture(String userId) throws IOException {
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 40; y++) {
                // Every pixel takes the low 24 bits of the id's hashCode, so each user gets one
                // flat colour instead of a photo.
                image.setRGB(x, y, userId.hashCode() & 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    protected String newToken() {
        return new BigInteger(160, mRandom).toString(16);
    }

    /** The access_token parameter's user id, or null after refusing with 401. */
    protected String tokenUser(HttpExchange ex, Map<String, String> p) throws IOException {
        // Tokens stay in mTokens for the life of the JVM. The providers' own tokens lapse after
        // their expires_in, but the values the subclasses send here are never enforced.
        String user = mTokens.get(p.get("access_token"));
        if (user == null) {
            refuse(ex, 401, "invalid_token", "no valid access_token");
        }
        return user;
    }

    /** The page listing the users to approve as, each link carrying the request's parameters. */
    protected void authorizePage(HttpExchange ex, String path, Map<String, String> request) throws IOException {
        String query = form(request);
        StringBuilder html = new StringBuilder("<html><body><p>CoolMe asks to sign you in.</p>\n");
        for (Map.Entry<String, String> user : mUsers.entrySet()) {
            html.append("<p><a href=\"").append(path).append("/approve?").append(query.replace("&", "&amp;"))
                    .append("&amp;user=").append(user.getKey()).append("\">Continue as ")
                    .append(user.getValue()).append("</a></p>\n");
        }
        html.append("<p><a href=\"").append(path).append("/deny?").append(query.replace("&", "&amp;"))
                .append("\">Cancel</a></p></body></html>\n");
        StandInServer.send(ex, 200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 302 to base with the name/value pairs added to its query. */
    protected static void redirect(HttpExchange ex, String base, String... pairs) throws IOException {
        Map<String, String> query = new LinkedHashMap<String, String>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                query.put(pairs[i], pairs[i + 1]);
            }
        }
        String q = form(query);
        ex.getResponseHeaders().set("Location", q.isEmpty() ? base : base + (base.contains("?") ? "&" : "?") + q);
        StandInServer.send(ex, 302, "text/plain", new byte[0]);
    }

    /** OAuth 2 authorisation: the page, its approve and deny links. */
    private void authorizeCode(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        String redirect = p.getOrDefault("redirect_uri", "");
        // Only the scheme of redirect_uri is checked. Facebook and QQ also require it to match an
        // address registered for the app, so here any http or https target receives the code.
        if (!mKey.equals(p.get("client_id")) || !redirect.matches("https?://.+")) {
            refuse(ex, 400, "invalid_client", "unknown client_id or no redirect_uri");
        } else if (path.equals(mAuthorizePath) && "code".equals(p.get("response_type"))) {
            authorizePage(ex, path, p);
        } else if (path.equals(mAuthorizePath + "/approve") && mUsers.containsKey(p.get("user"))) {
            String code = newToken();
            // A code here lasts until it is used or the JVM ends. The real providers also let an
            // unused code lapse after a short time.
            mCodes.put(code, new String[] {redirect, p.get("user")});
            redirect(ex, redirect, "code", code, "state", p.get("state"));
        } else if (path.equals(mAuthorizePath + "/deny")) {
            redirect(ex, redirect, "error", "access_denied", "state", p.get("state"));
        } else {
            refuse(ex, 400, "invalid_request", "bad authorisation request");
        }
    }

    /** OAuth 2 token path: a new access token for the code, or null after refusing. */
    private String exchangeCode(HttpExchange ex, Map<String, String> p) throws IOException {
        String[] issued = mCodes.remove(p.getOrDefault("code", ""));
        if (!mKey.equals(p.get("client_id")) || !mSecret.equals(p.get("client_secret"))) {
            refuse(ex, 401, "invalid_client", "wrong client_id or client_secret");
        } else if (!"authorization_code".equals(p.get("grant_type")) || issued == null
                || !issued[0].equals(p.get("redirect_uri"))) {
            refuse(ex, 400, "invalid_grant", "unknown or used code, or another redirect_uri");
        } else {
            String token = newToken();
            mTokens.put(token, issued[1]);
            return token;
        }
        return null;
    }

    /** A JSON object of the name/value pairs, in order. */
    protected static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    protected static void refuse(HttpExchange ex, int status, String error, String description) throws IOException {
        // Facebook's Graph API reports errors as {"error":{"message","type","code"}}, and QQ's
        // user calls answer with ret and msg. These refusals use neither shape.
        StandInServer.send(ex, status, "application/json; charset=UTF-8", new Gson().toJson(
                map("error", error, "error_description", description)).getBytes(StandardCharsets.UTF_8));
    }

    /** RFC 3986 percent-encoding, as OAuth wants it. */
    protected static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    protected static String form(Map<String, String> params) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(encode(e.getKey())).append('=').append(encode(e.getValue()));
        }
        return sb.toString();
    }
}
