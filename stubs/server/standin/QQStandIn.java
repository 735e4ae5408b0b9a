/*
 * Stand-in for Tencent QQ's sign-in (OAuth 2 authorisation code) and the calls the app makes
 * after it, at https://graph.qq.com. The client is the app's (coolme-qq-key / coolme-qq-secret);
 * the users' open ids and names are 8F0C3A1D5B7E49A2B6C4D2E0F1A3B5C7 "Xiao Mei" and
 * 2B4D6F8A0C1E3A5B7D9F1B3D5F7A9C0E "Wang Lei". The shared parts (page, codes, tokens, pictures,
 * refusals) are described in ProviderStandIn.
 *
 *   GET  /oauth2.0/authorize       the authorisation page (/approve, /deny under it)
 *   POST /oauth2.0/token           form-encoded: access_token=...&expires_in=7776000&refresh_token=...
 *   GET  /oauth2.0/me              access_token: callback( {"client_id":...,"openid":...} );
 *   GET  /user/get_user_info       access_token, oauth_consumer_key (the client), openid (the
 *                                  token's): {"ret":0,"msg":"","nickname":...,"figureurl_qq_1":...,
 *                                  "figureurl_qq_2":...}
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class QQStandIn extends ProviderStandIn {
    public QQStandIn() {
        super("coolme-qq-key", "coolme-qq-secret", "/oauth2.0/authorize", "/oauth2.0/token",
                "8F0C3A1D5B7E49A2B6C4D2E0F1A3B5C7", "Xiao Mei", "2B4D6F8A0C1E3A5B7D9F1B3D5F7A9C0E", "Wang Lei");
    }

    @Override
    protected void tokenReply(HttpExchange ex, String token) throws IOException {
        text(ex, "access_token=" + token + "&expires_in=7776000&refresh_token=" + newToken());
    }

    @Override
    protected boolean serve(HttpExchange ex, String path, Map<String, String> p) throws IOException {
        if (!path.equals("/oauth2.0/me") && !path.equals("/user/get_user_info")) {
            return false;
        }
        String openId = tokenUser(ex, p);
        if (openId == null) {
            return true;
        }
        if (path.equals("/oauth2.0/me")) {
            text(ex, "callback( {\"client_id\":\"" + mKey + "\",\"openid\":\"" + openId + "\"} );");
        } else if (!mKey.equals(p.get("oauth_consumer_key")) || !openId.equals(p.get("openid"))) {
            refuse(ex, 400, "invalid_request", "oauth_consumer_key or openid not the token's");
        } else {
            // QQ's get_user_info also returns fields such as gender and figureurl, and its
            // figureurl_qq_2 is the 100x100 picture. Here both figureurl_qq fields point at the
            // same 40x40 one.
            StandInServer.json(ex, map("ret", 0, "msg", "", "nickname", mUsers.get(openId),
                    "figureurl_qq_1", pictureUrl(ex, openId), "figureurl_qq_2", pictureUrl(ex, openId)));
        }
        return true;
    }

    private static void text(HttpExchange ex, String body) throws IOException {
        StandInServer.send(ex, 200, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
