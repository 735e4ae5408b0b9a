/*
 * Stand-in for the app's own account service, at http://api.example/v1/... and (the sign-up
 * screen's address) https://api.coolme.example/v1/...: one service, one in-memory user store per
 * JVM under both names. Requests are form posts as Volley sends them (query parameters are read
 * too). Answers are HTTP 200 JSON {"success":1,"data":{user}} or {"success":0,"message":"..."};
 * a user has the keys UserEntity.parse reads: id, user_id, user_token, nick_name, user_ico_b,
 * isDefaultUser ("false").
 *
 *   POST /v1/user/create       type=1: user_email, user_pwd (plain; the MD5 is kept), nick_name;
 *                              refuses a taken address. type=2..5 (Facebook, Twitter, Weibo, QQ):
 *                              user_ext_id, nick_name, user_ico; the same type and id find the
 *                              same account again.
 *   POST /v1/user/login        user_email, user_pwd (the MD5 of the password)
 *   POST /v1/user/forget       user_email: success for a known address, refusal otherwise
 *   POST /v1/user/editprofile  uid, token, and nick_name and/or user_ico (base64 picture); the
 *                              picture is served at http://<host>/v1/icon/<uid>-<n>.<jpg|png>,
 *                              which goes into user_ico_b
 *   GET  /v1/icon/...          a stored picture
 * Control paths (tests only): POST /standin/reset empties the store; GET /standin/users lists the
 * accounts as JSON (email, pwd_md5, ext, reset_mails, and the user keys).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountStandIn implements HttpHandler {
    private static class User {
        long id;
        String token;
        String email;
        String pwdMd5;
        String ext;
        String nick;
        String ico = "";
        byte[] icon;
        int iconVersion;
        int resetMails;
    }

    private final List<User> mUsers = new ArrayList<User>();
    private final SecureRandom mRandom = new SecureRandom();
    private long mNextId = 200001;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = StandInServer.params(ex);
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        synchronized (this) {
            if (path.startsWith("/v1/icon/")) {
                for (User u : mUsers) {
                    if (u.icon != null && u.ico.endsWith(path)) {
                        StandInServer.send(ex, 200, u.ico.endsWith(".png") ? "image/png" : "image/jpeg", u.icon);
                        return;
                    }
                }
                StandInServer.send(ex, 404, "text/plain", "no such icon".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer;
            switch (path) {
                case "/v1/user/create": answer = create(p); break;
                case "/v1/user/login": answer = login(p); break;
                case "/v1/user/forget": answer = forget(p); break;
                case "/v1/user/editprofile": answer = edit(p, host); break;
                case "/standin/reset": mUsers.clear(); answer = ok(new LinkedHashMap<String, Object>()); break;
                case "/standin/users": answer = listUsers(); break;
                default: answer = refuse("unknown path " + path);
            }
            StandInServer.json(ex, answer);
        }
    }

    private Object create(Map<String, String> p) {
        String type = p.getOrDefault("type", "");
        String nick = p.getOrDefault("nick_name", "").trim();
        if (type.equals("1")) {
            String email = p.getOrDefault("user_email", "").trim().toLowerCase();
            String pwd = p.getOrDefault("user_pwd", "");
            if (email.isEmpty() || pwd.isEmpty() || nick.isEmpty()) {
                return refuse("user_email, user_pwd and nick_name are required");
            }
            if (byEmail(email) != null) {
                return refuse("This e-mail address is already registered");
            }
            User u = newUser(nick);
            u.email = email;
            u.pwdMd5 = md5(pwd);
            return ok(u);
        }
        if (type.matches("[2-5]")) {
            String ext = type + ":" + p.getOrDefault("user_ext_id", "");
            for (User u : mUsers) {
                if (ext.equals(u.ext)) {
                    return ok(u);
                }
            }
            User u = newUser(nick);
            u.ext = ext;
            u.ico = p.getOrDefault("user_ico", "");
            return ok(u);
        }
        return refuse("unknown account type " + type);
    }

    private Object login(Map<String, String> p) {
        User u = byEmail(p.getOrDefault("user_email", "").trim().toLowerCase());
        if (u == null || !u.pwdMd5.equalsIgnoreCase(p.getOrDefault("user_pwd", ""))) {
            return refuse("Wrong e-mail address or password");
        }
        return ok(u);
    }

    private Object forget(Map<String, String> p) {
        User u = byEmail(p.getOrDefault("user_email", "").trim().toLowerCase());
        if (u == null) {
            return refuse("No account has this e-mail address");
        }
        u.resetMails++;
        return ok(new LinkedHashMap<String, Object>());
    }

    private Object edit(Map<String, String> p, String host) {
        User u = null;
        for (User each : mUsers) {
            if (String.valueOf(each.id).equals(p.get("uid")) && each.token.equals(p.get("token"))) {
                u = each;
            }
        }
        if (u == null) {
            return refuse("Please log in again");
        }
        String icon = p.getOrDefault("user_ico", "");
        if (!icon.isEmpty()) {
            byte[] bytes;
            try {
                bytes = Base64.getMimeDecoder().decode(icon);
            } catch (IllegalArgumentException e) {
                return refuse("user_ico is not base64");
            }
            if (bytes.length == 0) {
                return refuse("user_ico is empty");
            }
            boolean png = (bytes[0] & 0xff) == 0x89;
            u.icon = bytes;
            u.ico = "http://" + host + "/v1/icon/" + u.id + "-" + (++u.iconVersion) + (png ? ".png" : ".jpg");
        }
        String nick = p.getOrDefault("nick_name", "").trim();
        if (!nick.isEmpty()) {
            u.nick = nick;
        }
        return ok(u);
    }

    private Object listUsers() {
        List<Object> list = new ArrayList<Object>();
        for (User u : mUsers) {
            Map<String, Object> m = data(u);
            m.put("email", u.email);
            m.put("pwd_md5", u.pwdMd5);
            m.put("ext", u.ext);
            m.put("reset_mails", u.resetMails);
            list.add(m);
        }
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("success", 1);
        answer.put("data", list);
        return answer;
    }

    private User newUser(String nick) {
        User u = new User();
        u.id = mNextId++;
        u.token = new BigInteger(128, mRandom).toString(16);
        u.nick = nick;
        mUsers.add(u);
        return u;
    }

    private User byEmail(String email) {
        for (User u : mUsers) {
            if (email.equals(u.email)) {
                return u;
            }
        }
        return null;
    }

    private static Map<String, Object> data(User u) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", u.id);
        m.put("user_id", String.valueOf(u.id));
        m.put("user_token", u.token);
        m.put("nick_name", u.nick);
        m.put("user_ico_b", u.ico);
        m.put("isDefaultUser", "false");
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", 1);
        m.put("data", data instanceof User ? data((User) data) : data);
        return m;
    }

    private static Map<String, Object> refuse(String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("success", 0);
        m.put("message", message);
        return m;
    }

    static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
