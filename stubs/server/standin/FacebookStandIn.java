/*
 * Stand-in for Facebook's sign-in (OAuth 2 authorisation code) and the Graph API calls the app
 * makes, at https://www.facebook.com and https://graph.facebook.com (one service, both names).
 * The client is the app's (coolme-facebook-key / coolme-facebook-secret); the users are
 * 10150000000000001 "Ada Lovelace" and 10150000000000002 "Alan Turing". The shared parts (page,
 * codes, tokens, pictures, refusals) are described in ProviderStandIn.
 *
 *   GET  /dialog/oauth             the authorisation page (/approve, /deny under it)
 *   POST /oauth/access_token       {"access_token":...,"token_type":"bearer","expires_in":5183944}
 *   GET  /v2.2/me                  access_token: {"id":...,"name":...}
 *   GET  /v2.2/me/picture          access_token, redirect=false: {"data":{"url":...,"width":40,
 *                                  "height":40,"is_silhouette":false}}; without redirect=false a
 *                                  302 to the picture
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class FacebookStandIn extends ProviderStandIn {
    public FacebookStandIn() {
        super("coolme-facebook-key", "coolme-facebook-secret", "/dialog/oauth", "/oauth/access_token",
                "10150000000000001", "Ada Lovelace", "10150000000000002", "Alan Turing");
    }

    @Override
    protected void tokenReply(HttpExchange ex, String token) throws IOException {
        StandInServer.json(ex, map("access_token", token, "token_type", "bearer", "expires_in", 5183944));
    }

    @Override
    protected boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (!path.equals("/v2.2/me") && !path.equals("/v2.2/me/picture")) {
            return false;
        }
        String user = tokenUser(ex, p);
        if (user == null) {
            return true;
        } else if (path.equals("/v2.2/me")) {
            // By default, Graph API v2.2's /me also returned fields such as first_name, last_name
            // and locale. This stub answers with id and name only.
            StandInServer.json(ex, map("id", user, "name", mUsers.get(user)));
        } else if (!"false".equals(p.get("redirect"))) {
            redirect(ex, pictureUrl(ex, user));
        } else {
            StandInServer.json(ex, map("data", map("url", pictureUrl(ex, user), "width", 40, "height", 40,
                    "is_silhouette", false)));
        }
        return true;
    }
}
