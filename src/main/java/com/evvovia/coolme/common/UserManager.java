/*
 * Keeps the app's single signed-in user profile and tells interested screens when it changes. The
 * profile is stored through SharedPreferenceHelper, and every operation that writes it runs the
 * storage or network work in an AsyncTask. Each task then calls onUserInfoChanged on the main
 * thread with USER_LOG_IN, USER_INFO_CHANGED or USER_LOG_OUT. Profile edits go through editProfile
 * to the app's own API. Social logins first fetch a profile from the provider, then post it to the
 * user/create endpoint, save the returned entity and announce the login. Listeners are held
 * weakly, so a screen that forgets to unregister can still be collected.
 */
package com.evvovia.coolme.common;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.evvovia.coolme.AppContext;
import com.evvovia.coolme.AppException;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;
import com.evvovia.coolme.model.UserEntity;
import com.evvovia.coolme.network.Requestor;
import com.evvovia.coolme.utils.FileUtil;
import com.evvovia.coolme.utils.SharedPreferenceHelper;
import com.evvovia.coolme.utils.Utils;
import com.evvovia.oauth.OAuthParams;
import com.evvovia.oauth.OAuthRequestor;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton; all state lives in static fields that are created together on the first
 * getInstance call.
 */
public class UserManager {
    private static final String LOG_TAG = "UserManager";

    /**
     * Event codes passed as the "what" argument to UserInfoListener.onUserInfoChanged; listeners
     * switch on these values.
     */
    public static final int USER_INFO_CHANGED = 1;
    public static final int USER_LOG_OUT = 2;
    public static final int USER_LOG_IN = 3;

    /**
     * Created lazily without synchronization, so getInstance is expected to be called from one
     * thread (the main thread) the first time.
     */
    private static UserManager sInstance;
    /**
     * Listeners are wrapped in WeakReference so registering never keeps a screen alive; references
     * whose target has been collected are pruned lazily during notify and unregister.
     */
    private static ArrayList<WeakReference<UserInfoListener>> sWeakRefListeners;
    /**
     * Storage backend for the saved UserEntity and the logged-in flag; every read and write of the
     * profile goes through it.
     */
    private static SharedPreferenceHelper sHelper;

    private UserManager() {

    }

    /**
     * Creates the instance, listener list and preference helper in one step, so the static fields
     * are non-null for any caller holding an instance.
     */
    public static UserManager getInstance() {
        if (sInstance == null) {
            sInstance = new UserManager();
            sWeakRefListeners = new ArrayList<WeakReference<UserInfoListener>>();
            sHelper = SharedPreferenceHelper.getInstance();
        }
        return sInstance;
    }

    /**
     * Does not check for duplicates: registering the same listener twice makes it receive every
     * event twice until both entries are removed.
     */
    public void registerUserInfoListener(UserInfoListener listener) {
        sWeakRefListeners.add(new WeakReference<UserInfoListener>(listener));
    }

    /**
     * Walks the list in registration order, dropping cleared references it passes, and stops at
     * the first entry that points to the given listener; entries after the match are left for the
     * next notify to prune.
     */
    public void unregisterUserInfoListerner(UserInfoListener listener) {
        Iterator<WeakReference<UserInfoListener>> iter = sWeakRefListeners.iterator();
        while (iter.hasNext()) {
            WeakReference<UserInfoListener> ref = iter.next();
            if (ref.get() == null) {
                iter.remove();
            }
            if (ref.get() == listener) {
                iter.remove();
                break;
            }
        }
    }

    /**
     * Runs on whichever thread calls it; the tasks in this class call it from onPostExecute, so
     * listeners are invoked on the main thread in registration order. A listener that has been
     * collected is removed through the iterator, which avoids a ConcurrentModificationException.
     */
    public void onUserInfoChanged(int what, UserEntity entity) {
        Iterator<WeakReference<UserInfoListener>> iter = sWeakRefListeners.iterator();
        while (iter.hasNext()) {
            WeakReference<UserInfoListener> ref = iter.next();
            UserInfoListener listener = ref.get();
            if (listener == null) {
                iter.remove();
                continue;
            }
            listener.onUserInfoChanged(what, entity);
        }
    }

    /**
     * Writes the entity to preferences off the main thread, then reports USER_LOG_IN with the same
     * entity once the write has returned.
     */
    public void saveUserInfo(UserEntity entity) {
        new AsyncTask<UserEntity, Void, UserEntity>() {
            @Override
            protected UserEntity doInBackground(UserEntity... params) {
                sHelper.saveUserInfo(entity);
                return entity;
            }

            @Override
            protected void onPostExecute(UserEntity entity) {
                onUserInfoChanged(USER_LOG_IN, entity);
            }
        }.execute(entity);
    }

    /**
     * Uploads a new avatar from the given local file path via editProfile with no nickname. The
     * Message is only used as a what/obj pair between the two task phases and is never sent to a
     * Handler: what 1 carries the server's UserEntity, -1 carries the AppException.
     */
    public void changeUserIcon(String uri) {
        new AsyncTask<String, Void, Message>() {
            @Override
            protected Message doInBackground(String... params) {
                Message message = new Message();
                try {
                    message.what = 1;
                    message.obj = editProfile(null, params[0]);
                } catch (AppException e) {
                    e.printStackTrace();
                    message.what = -1;
                    message.obj = e;
                }
                return message;
            }

            @Override
            protected void onPostExecute(Message message) {
                // Failure shows the exception as a toast and leaves the stored profile untouched;
                // success saves the server's entity on the main thread before notifying, so
                // listeners that reload from preferences see the new data.
                switch (message.what) {
                    case -1:
                        AppException exception = (AppException) message.obj;
                        exception.toast(AppContext.getInstance());
                        break;
                    default:
                        sHelper.saveUserInfo((UserEntity) message.obj);
                        onUserInfoChanged(USER_INFO_CHANGED, (UserEntity) message.obj);
                        break;
                }
            }

        }.execute(uri);
    }

    /**
     * Blocking call used only from background threads. It sends uid and token from the saved
     * profile, falling back to empty strings when nobody is stored. A null or empty nickname or
     * icon path is left out of the request, so each caller changes only one field. The parsed
     * response entity is returned without saving it; callers store it themselves.
     */
    private UserEntity editProfile(String nickname, String userIconNormal)
            throws AppException {
        // Fails fast with a network AppException before any file decoding or request when no
        // connection is available.
        if (!Utils.isNetworkAvailable()) {
            throw AppException.network(new AppException(AppException.TYPE_NETWORK, 0, null));
        }
        String url = "http://api.example/v1/user/editprofile";
        HashMap<String, String> map = new HashMap<String, String>();
        UserEntity user = UserManager.getInstance().getUserInfo();
        map.put("uid", (user != null) ? user.user_id : "");
        map.put("token", (user != null) ? user.user_token : "");
        if (!TextUtils.isEmpty(nickname)) {
            map.put("nick_name", nickname);
        }
        if (!TextUtils.isEmpty(userIconNormal)) {
            // The picked image is decoded through FileUtil with 256x256 bounds and scale 1f. It is
            // then JPEG-compressed at quality 80 and Base64-encoded with DEFAULT flags, which wrap
            // the output in lines, and sent inline as the user_ico form field.
            Bitmap bm = FileUtil
                    .decodeThumbBitmapForFile(userIconNormal, 256, 256, 1f);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(
                    Bitmap.CompressFormat.JPEG, 80, stream);
            String icoBase64 = Base64
                    .encodeToString(stream.toByteArray(),
                            Base64.DEFAULT);
            map.put("user_ico", icoBase64);
        }
        // Requestor.parseResultObject extracts the result object from the API envelope, and
        // UserEntity.parse turns it into the entity that callers persist.
        String result = Requestor.post(url, map);
        JSONObject o = Requestor.parseResultObject(result);
        return UserEntity.parse(o);
    }

    /**
     * Same flow as changeUserIcon, but editProfile receives only the nickname, so no image is
     * decoded or uploaded.
     */
    public void changeUserNickName(String nickName) {
        new AsyncTask<String, Void, Message>() {
            @Override
            protected Message doInBackground(String... params) {
                Message message = new Message();
                try {
                    message.what = 1;
                    message.obj = editProfile(params[0], null);
                } catch (AppException e) {
                    e.printStackTrace();
                    message.what = -1;
                    message.obj = e;
                }
                return message;
            }

            @Override
            protected void onPostExecute(Message message) {
                switch (message.what) {
                    case -1:
                        AppException exception = (AppException) message.obj;
                        exception.toast(AppContext.getInstance());
                        break;
                    default:
                        UserEntity entity = (UserEntity) message.obj;
                        UserManager.sHelper.saveUserInfo(entity);
                        onUserInfoChanged(USER_INFO_CHANGED, entity);
                        break;
                }
            }

        }.execute(nickName);
    }


    /**
     * Clears the stored profile in the background, then reports USER_LOG_OUT with a null entity;
     * listeners should treat null as "no user" rather than read fields from it.
     */
    public void logOut() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                sHelper.clearUserInfo();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onUserInfoChanged(USER_LOG_OUT, null);
            }

        }.execute();
    }

    /**
     * Delegates to the preference helper and does no network check, so it reflects only what was
     * last saved or cleared here.
     */
    public boolean isLogined() {
        return sHelper.isLogined();
    }

    /**
     * Reads preferences synchronously on the calling thread; editProfile relies on this to fill
     * uid and token from its background thread.
     */
    public UserEntity getUserInfo() {
        return sHelper.loadUserInfo();
    }

    /**
     * Signs in with a Sina Weibo token. The response argument is expected to be a JSON string
     * holding the account's uid. The background phase fills id, name and ico, then creates the
     * server-side account from them. These three fields are volatile because they are written and
     * read inside the task's background phase, apart from the calling thread.
     */
    public void connectWithSinaWeiBo(String token, String response) {
        new AsyncTask<String, Void, Message>() {
            private volatile String id;
            private volatile String name;
            private volatile String ico;

            @Override
            protected Message doInBackground(String... params) {
                Message message = new Message();
                try {
                    message.what = 1;
                    // Order matters: createBySinaWeiBo reads the id, name and ico fields that
                    // loadSinaWeiboProfile has just set.
                    loadSinaWeiboProfile(params[0], params[1]);
                    message.obj = createBySinaWeiBo();
                } catch (AppException e) {
                    e.printStackTrace();
                    message.what = -1;
                    message.obj = e;
                }
                return message;
            }

            private void loadSinaWeiboProfile(String token, String response)
                    throws AppException {
                // If the response is not valid JSON the error is only logged and uid stays empty,
                // so the show request is still sent without a usable uid.
                String uid = "";
                try {
                    uid = (new JSONObject(response)).optString("uid");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String url = "https://api.weibo.com/2/users/show.json";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("access_token", token);
                params.put("uid", uid);

                // The body must be a JSON object, otherwise an AppException.json aborts the login.
                // Missing keys become empty strings through optString rather than errors.
                String result = Requestor.get(url, params);
                JSONObject object;
                try {
                    object = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw AppException.json(e);
                }
                id = object.optString("id");
                name = object.optString("screen_name");
                ico = object.optString("avatar_large");
            }

            // Registers or finds the account on the app's API using the provider id plus the Weibo
            // user type. The result is saved to preferences in the background phase, so the
            // profile is stored before the login event fires.
            private UserEntity createBySinaWeiBo() throws AppException {
                String url = "http://api.example/v1/user/create";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user_ext_id", id);
                map.put("nick_name", name);
                map.put("user_ico", ico);
                map.put("type", Configures.USER_TYPE_SINA_WEIBO);

                String result = Requestor.post(url, map);
                JSONObject object = Requestor.parseResultObject(result);
                UserEntity userEntity = UserEntity.parse(object);
                sHelper.saveUserInfo(userEntity);
                return userEntity;
            }

            // Success notifies USER_LOG_IN with a null entity, unlike saveUserInfo; listeners must
            // call getUserInfo to see the new profile.
            @Override
            protected void onPostExecute(Message message) {
                super.onPostExecute(message);
                switch (message.what) {
                    case -1:
                        AppException exception = (AppException) message.obj;
                        exception.toast(AppContext.getInstance());
                        break;
                    default:
                        onUserInfoChanged(USER_LOG_IN, null);
                        break;
                }
            }

        }.execute(token, response);
    }

    /**
     * Signs in with a QQ access token using two provider calls. The first resolves openid and
     * client_id from the token, and the second loads the nickname and avatar. The result then goes
     * through the same create-and-save step as the other providers.
     */
    public void connectWithQQ(String token) {
        new AsyncTask<String, Void, Message>() {
            private volatile String id;
            private volatile String name;
            private volatile String ico;

            @Override
            protected Message doInBackground(String... params) {
                Message message = new Message();
                try {
                    message.what = 1;
                    loadQQProfile(params[0]);
                    message.obj = createByQQ();
                } catch (AppException e) {
                    e.printStackTrace();
                    message.what = -1;
                    message.obj = e;
                }
                return message;
            }

            private void loadQQProfile(String token) throws AppException {
                String openIdUrl = "https://graph.qq.com/oauth2.0/me";
                HashMap<String, String> paramsOpenId = new HashMap<String, String>();
                paramsOpenId.put("access_token", token);

                // The response is a JSONP callback; strip the wrapper to get the JSON body
                String resultOpenId = Requestor.get(openIdUrl, paramsOpenId);
                // Requires the response to contain "back", as in a callback wrapper. For example,
                // callback({"openid":"A"}); splits into "({"openid":"A"});". Trimming the first
                // character and the last two then leaves {"openid":"A"}. Only AppException is
                // caught around this code, so a body without that word raises an exception that
                // aborts the task instead of toasting.
                resultOpenId = resultOpenId.split("back")[1];
                resultOpenId = resultOpenId.substring(1,
                        resultOpenId.length() - 2);
                JSONObject objectOpenId;
                try {
                    objectOpenId = new JSONObject(resultOpenId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw AppException.json(e);
                }
                String openId = objectOpenId.optString("openid");
                String clientId = objectOpenId.optString("client_id");

                String url = "https://graph.qq.com/user/get_user_info";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("access_token", token);
                // QQ's user info endpoint identifies the calling app by oauth_consumer_key, so the
                // client_id returned alongside the openid is reused here.
                params.put("oauth_consumer_key", clientId);
                params.put("openid", openId);
                params.put("format", "json");

                String result = Requestor.get(url, params);
                JSONObject object;
                try {
                    object = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw AppException.json(e);
                }
                // The stored external id is the openid from the first call, not a field of the
                // profile response.
                id = openId;
                name = object.optString("nickname");
                ico = object.optString("figureurl_qq_1");
            }

            // Identical to the other create methods except for the Tencent QQ user type.
            private UserEntity createByQQ() throws AppException {
                String url = "http://api.example/v1/user/create";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user_ext_id", id);
                map.put("nick_name", name);
                map.put("user_ico", ico);
                map.put("type", Configures.USER_TYPE_TENCENT_QQ);

                String result = Requestor.post(url, map);
                JSONObject object = Requestor.parseResultObject(result);
                UserEntity userEntity = UserEntity.parse(object);
                sHelper.saveUserInfo(userEntity);
                return userEntity;
            }

            // Same outcome handling as the Weibo flow: toast on failure, USER_LOG_IN with a null
            // entity on success.
            @Override
            protected void onPostExecute(Message message) {
                super.onPostExecute(message);
                switch (message.what) {
                    case -1:
                        AppException exception = (AppException) message.obj;
                        exception.toast(AppContext.getInstance());
                        break;
                    default:
                        onUserInfoChanged(USER_LOG_IN, null);
                        break;
                }
            }

        }.execute(token);
    }

    /**
     * Signs in with a Facebook token in three blocking steps: profile, then picture, then account
     * creation. Any AppException from one step skips the rest and toasts.
     */
    public void connectWithFacebook(String token) {
        new AsyncTask<String, Void, Message>() {
            private volatile String id;
            private volatile String name;
            private volatile String ico;

            @Override
            protected Message doInBackground(String... params) {
                Message message = new Message();
                try {
                    message.what = 1;
                    loadFacebookProfile(params[0]);
                    loadFacebookIco(params[0]);
                    message.obj = createByFacebook();
                } catch (AppException e) {
                    e.printStackTrace();
                    message.what = -1;
                    message.obj = e;
                }
                return message;
            }

            // Reads only id and name; the avatar comes from the separate picture request that
            // follows.
            private void loadFacebookProfile(String token) throws AppException {
                String url = "https://graph.facebook.com/v2.2/me";
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("access_token", token);
                String result = Requestor.get(url, params);
                JSONObject object;
                try {
                    object = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw AppException.json(e);
                }
                id = object.optString("id");
                name = object.optString("name");
            }

            // redirect=false makes the picture endpoint answer with JSON describing the image
            // instead of redirecting to the image bytes, and height and width request a 128x128
            // picture.
            private void loadFacebookIco(String token) throws AppException {
                String url = "https://graph.facebook.com/v2.2/me/picture";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("access_token", token);
                map.put("redirect", "false");
                map.put("height", "128");
                map.put("width", "128");

                String result = Requestor.get(url, map);
                JSONObject object;
                try {
                    object = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw AppException.json(e);
                }
                // An answer without a data object leaves the account without a picture.
                JSONObject data = object.optJSONObject("data");
                ico = data == null ? "" : data.optString("url");
            }

            // The Facebook user type tells the API which provider the user_ext_id belongs to.
            private UserEntity createByFacebook() throws AppException {
                String url = "http://api.example/v1/user/create";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user_ext_id", id);
                map.put("nick_name", name);
                map.put("user_ico", ico);
                map.put("type", Configures.USER_TYPE_FACE_BOOK);
                String result = Requestor.post(url, map);

                JSONObject object = Requestor.parseResultObject(result);
                UserEntity userEntity = UserEntity.parse(object);
                sHelper.saveUserInfo(userEntity);
                return userEntity;
            }

            // Success is reported as USER_LOG_IN with no entity, the same as the other social
            // logins.
            @Override
            protected void onPostExecute(Message message) {
                super.onPostExecute(message);
                switch (message.what) {
                    case -1:
                        AppException exception = (AppException) message.obj;
                        exception.toast(AppContext.getInstance());
                        break;
                    default:
                        onUserInfoChanged(USER_LOG_IN, null);
                        break;
                }
            }

        }.execute(token);
    }

    /**
     * Signs in with a Twitter OAuth 1 token and secret. The response argument is a URL-encoded
     * query string that carries user_id and screen_name; all three are passed to the task
     * positionally and read back as params[0..2].
     */
    public void connectWithTwitter(String token, String secret, String response) {
        new AsyncTask<String, Void, Message>() {
            private volatile String id;
            private volatile String name;
            private volatile String ico;

            @Override
            protected Message doInBackground(String... params) {
                Message message = new Message();
                try {
                    message.what = 1;
                    loadTwitterProfile(params[0], params[1], params[2]);
                    message.obj = createByTwitter();
                } catch (AppException e) {
                    e.printStackTrace();
                    message.what = -1;
                    message.obj = e;
                }
                return message;
            }

            private void loadTwitterProfile(String token, String secret,
                                            String response) throws AppException {
                // Prefixing a dummy scheme and host lets Uri parse the form-encoded response and
                // decode its query parameters; a missing key yields null.
                Uri uri = Uri.parse("oauth://twitter?" + response);
                String userId = uri.getQueryParameter("user_id");
                String screenName = uri.getQueryParameter("screen_name");
                String url = "https://api.twitter.com/1.1/users/show.json";
                // Builds the OAuth 1 signing parameters from the app's Twitter key, secret and
                // callback held in string resources. OAuthRequestor then signs the users/show
                // request with the user's token and secret.
                OAuthParams params = new OAuthParams(
                        OAuthParams.VERSION_1,
                        OAuthParams.PROVIDER_TWITTER,
                        AppContext.getInstance().getString(
                                R.string.twitter_api_key),
                        AppContext.getInstance().getString(
                                R.string.twitter_api_secret_key),
                        AppContext.getInstance().getString(
                                R.string.twitter_api_callback_uri));
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user_id", userId);
                map.put("screen_name", screenName);
                String result;
                try {
                    result = OAuthRequestor
                            .get(params, token, secret, url, map);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    throw AppException.network(e1);
                }
                // Logs the full provider response at debug level for each Twitter login.
                Log.d(LOG_TAG, "---> result " + result);
                JSONObject object;
                try {
                    object = new JSONObject(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    throw AppException.json(e);
                }

                // optString returns the numeric id as text, so user_ext_id is always sent as a
                // string.
                id = object.optString("id");
                name = object.optString("name");
                ico = object.optString("profile_image_url");
            }

            // Same create-and-save step as the other providers, tagged with the Twitter user type.
            private UserEntity createByTwitter() throws AppException {
                String url = "http://api.example/v1/user/create";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("user_ext_id", id);
                map.put("nick_name", name);
                map.put("user_ico", ico);
                map.put("type", Configures.USER_TYPE_TWITTER);

                String result = Requestor.post(url, map);
                JSONObject object = Requestor.parseResultObject(result);
                UserEntity userEntity = UserEntity.parse(object);
                sHelper.saveUserInfo(userEntity);
                return userEntity;
            }

            // Toasts the AppException on failure; on success notifies USER_LOG_IN with a null
            // entity so listeners reload the saved profile.
            @Override
            protected void onPostExecute(Message message) {
                super.onPostExecute(message);
                switch (message.what) {
                    case -1:
                        AppException exception = (AppException) message.obj;
                        exception.toast(AppContext.getInstance());
                        break;
                    default:
                        onUserInfoChanged(USER_LOG_IN, null);
                        break;
                }
            }

        }.execute(token, secret, response);
    }

    /**
     * Callback for profile events; "what" is one of the USER_* constants. The entity is null for
     * logouts and social logins, and is the saved entity for saveUserInfo and profile edits.
     */
    public static interface UserInfoListener {
        public void onUserInfoChanged(int what, UserEntity entity);
    }

}
