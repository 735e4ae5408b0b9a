/*
 * Stand-in for Sina Weibo's sign-in (OAuth 2 authorisation code) and the users/show call the app
 * makes, at https://api.weibo.com. The client is the app's (coolme-weibo-key /
 * coolme-weibo-secret); the users are 5600000001 "Lin Hui" and 5600000002 "Zhou Ming". The shared
 * parts (page, codes, tokens, pictures, refusals) are described in ProviderStandIn.
 *
 *   GET  /oauth2/authorize         the authorisation page (/approve, /deny under it)
 *   POST /oauth2/access_token      {"access_token":...,"remind_in":"157679999",
 *                                  "expires_in":157679999,"uid":...}
 *   GET  /2/users/show.json        access_token, uid (any known user): {"id":...,"idstr":...,
 *                                  "screen_name":...,"name":...,"profile_image_url":...,
 *                                  "avatar_large":...}
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

public class WeiboStandIn extends ProviderStandIn {
    public WeiboStandIn() {
        super("coolme-weibo-key", "coolme-weibo-secret", "/oauth2/authorize", "/oauth2/access_token",
                "5600000001", "Lin Hui", "5600000002", "Zhou Ming");
    }

    @Override
    protected void tokenReply(HttpExchange ex, String token) throws IOException {
        StandInServer.json(ex, map("access_token", token, "remind_in", "157679999", "expires_in", 157679999,
                "uid", mTokens.get(token)));
    }

    @Override
    protected boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (!path.equals("/2/users/show.json")) {
            return false;
        }
        String uid = p.get("uid");
        if (tokenUser(ex, p) == null) {
            return true;
        } else if (!mUsers.containsKey(uid)) {
            refuse(ex, 400, "invalid_request", "no user with uid " + uid);
        } else {
            // Answers only these six fields, far fewer than Weibo's user object, and gives any
            // known user to any valid token.
            StandInServer.json(ex, map("id", Long.parseLong(uid), "idstr", uid, "screen_name", mUsers.get(uid),
                    "name", mUsers.get(uid), "profile_image_url", pictureUrl(ex, uid),
                    "avatar_large", pictureUrl(ex, uid)));
        }
        return true;
    }
}
