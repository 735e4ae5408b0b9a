/*
 * Runs an OAuth sign-in inside the activity's own WebView and hands the outcome back with
 * setResult. onCreate picks the flow: for version 1 it starts a background request-token call that
 * then loads the authorisation page, and for version 2 it loads the authorisation page directly
 * with a random state. The WebViewClient intercepts navigation to the callback address, and
 * onCallback checks it against mRequestToken or mState before a background thread exchanges the
 * verifier or code. Every network step runs on its own thread and returns through runOnUiThread,
 * where an activity that is already finishing is left alone. Every path ends in finishWith.
 */
package com.evvovia.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evvovia.coolme.model.TokenEntity;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Signs the user in with a provider: shows its authorisation page in a WebView, catches the
 * redirect to the callback address and trades what it carries for an access token.
 * <p>
 * Finishes with RESULT_OK and the extras "token" (the access token); for Twitter also "secret"
 * (the token secret) and "response" (the access-token reply, form-encoded, with user_id and
 * screen_name); for Sina Weibo also "response" (the token reply, JSON with uid). A refusal or a
 * failure finishes with RESULT_CANCELED and no extras.
 */
public class OAuthActivity extends Activity {
    private static final String TAG = "OAuthActivity";
    /**
     * Intent extra key under which start passes the OAuthParams parcel.
     */
    private static final String EXTRA_PARAMS = "params";

    /**
     * The three OAuth 1.0a endpoints, used in order: request token, user authorisation, access
     * token.
     */
    private static final String TWITTER_REQUEST_TOKEN = "https://api.twitter.com/oauth/request_token";
    private static final String TWITTER_AUTHORIZE = "https://api.twitter.com/oauth/authorize";
    private static final String TWITTER_ACCESS_TOKEN = "https://api.twitter.com/oauth/access_token";

    /**
     * Read once in onCreate from the intent that start built; every later step takes its version,
     * provider and credentials from here.
     */
    private OAuthParams mParams;
    private WebView mWebView;
    /** OAuth 2: the state sent with the authorisation request, checked on the redirect. */
    private String mState;
    /** OAuth 1.0a: the request token and its secret. */
    private String mRequestToken;
    /**
     * This secret, together with the consumer secret, signs the access-token request.
     */
    private String mRequestSecret;

    /**
     * Launching through here sets the params extra; the caller receives the result in
     * onActivityResult under requestCode.
     */
    public static void start(Activity activity, OAuthParams params, int requestCode) {
        Intent intent = new Intent(activity, OAuthActivity.class);
        intent.putExtra(EXTRA_PARAMS, params);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mParams = getIntent().getParcelableExtra(EXTRA_PARAMS);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the callback address itself; every
                // other address loads normally.
                if (isCallback(url)) {
                    onCallback(Uri.parse(url));
                    return true;
                }
                return false;
            }
        });
        setContentView(mWebView);

        // Any version other than VERSION_1 takes the OAuth 2 path.
        if (mParams.version == OAuthParams.VERSION_1) {
            requestTwitterToken();
        } else {
            // 64 random bits written in hex, at most 16 digits and fewer when leading bits are
            // zero. onCallback compares it exactly, so a redirect not started here is rejected.
            mState = new BigInteger(64, new SecureRandom()).toString(16);
            // LinkedHashMap keeps the parameters in insertion order in the query string.
            Map<String, String> query = new LinkedHashMap<String, String>();
            query.put("client_id", mParams.key);
            query.put("redirect_uri", mParams.callbackUri);
            query.put("response_type", "code");
            query.put("state", mState);
            // display=mobile is added for every OAuth 2 provider except Facebook.
            if (mParams.provider != OAuthParams.PROVIDER_FACEBOOK) {
                query.put("display", "mobile");
            }
            mWebView.loadUrl(authorizeUrl(mParams.provider) + "?" + OAuthRequestor.formEncode(query));
        }
    }

    @Override
    protected void onDestroy() {
        // The WebView is null only if onCreate stopped before creating it. destroy releases it, so
        // it must not be used afterwards.
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView.destroy();
        }
        super.onDestroy();
    }

    /** OAuth 2 authorisation pages. */
    private static String authorizeUrl(int provider) {
        // Returns null for Twitter and for unknown providers; the Twitter flow uses
        // TWITTER_AUTHORIZE instead.
        switch (provider) {
            case OAuthParams.PROVIDER_FACEBOOK:
                return "https://www.facebook.com/dialog/oauth";
            case OAuthParams.PROVIDER_SINA_WEIBO:
                return "https://api.weibo.com/oauth2/authorize";
            case OAuthParams.PROVIDER_TENCENT_QQ:
                return "https://graph.qq.com/oauth2.0/authorize";
            default:
                return null;
        }
    }

    /** OAuth 2 token endpoints. */
    private static String tokenUrl(int provider) {
        // Returns null for Twitter and for unknown providers; Twitter trades its verifier at
        // TWITTER_ACCESS_TOKEN.
        switch (provider) {
            case OAuthParams.PROVIDER_FACEBOOK:
                return "https://graph.facebook.com/oauth/access_token";
            case OAuthParams.PROVIDER_SINA_WEIBO:
                return "https://api.weibo.com/oauth2/access_token";
            case OAuthParams.PROVIDER_TENCENT_QQ:
                return "https://graph.qq.com/oauth2.0/token";
            default:
                return null;
        }
    }

    /** True for the callback address itself, or it followed by a query, fragment or path. */
    private boolean isCallback(String url) {
        String callback = mParams.callbackUri;
        if (url == null || !url.startsWith(callback)) {
            return false;
        }
        return url.length() == callback.length() || "?&#/".indexOf(url.charAt(callback.length())) >= 0;
    }

    private void onCallback(Uri uri) {
        // A refusal arrives as error or denied, and either one finishes as cancelled without any
        // token exchange.
        if (uri.getQueryParameter("error") != null || uri.getQueryParameter("denied") != null) {
            finishWith(null);
            return;
        }
        if (mParams.version == OAuthParams.VERSION_1) {
            String token = uri.getQueryParameter("oauth_token");
            String verifier = uri.getQueryParameter("oauth_verifier");
            // The returned token must equal the one stored by requestTwitterToken; a null
            // mRequestToken means that first step never completed.
            if (verifier == null || mRequestToken == null || !mRequestToken.equals(token)) {
                finishWith(null);
                return;
            }
            exchangeTwitterToken(verifier);
        } else {
            String code = uri.getQueryParameter("code");
            // A missing or empty code, or a state different from mState, cancels. mState is
            // non-null here because the OAuth 2 branch of onCreate always sets it.
            if (code == null || code.length() == 0 || !mState.equals(uri.getQueryParameter("state"))) {
                finishWith(null);
                return;
            }
            exchangeCode(code);
        }
    }

    /** OAuth 1.0a, first step: a request token, then its authorisation page. */
    private void requestTwitterToken() {
        // OAuthRequestor blocks, so the call runs on a plain thread and its result is posted back
        // to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> reply = null;
                try {
                    Map<String, String> extras = new HashMap<String, String>();
                    // oauth_callback goes into both the signature and the header, which tells the
                    // provider to redirect to callbackUri after authorisation.
                    extras.put("oauth_callback", mParams.callbackUri);
                    reply = OAuthRequestor.parseForm(OAuthRequestor.post(mParams, null, null,
                            TWITTER_REQUEST_TOKEN, extras));
                } catch (Exception e) {
                    // Any exception leaves reply null, and the UI step then turns that into a
                    // cancel.
                    Log.w(TAG, "request token failed", e);
                }
                final Map<String, String> result = reply;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left while the request ran; an activity that is
                        // finishing gets no further WebView work and no new result.
                        if (isFinishing()) {
                            return;
                        }
                        String token = result == null ? null : result.get("oauth_token");
                        if (token == null || token.length() == 0) {
                            finishWith(null);
                            return;
                        }
                        // Kept for onCallback's token comparison and, together with the secret,
                        // for signing the access-token request.
                        mRequestToken = token;
                        mRequestSecret = result.get("oauth_token_secret");
                        mWebView.loadUrl(TWITTER_AUTHORIZE + "?oauth_token="
                                + OAuthRequestor.encode(token));
                    }
                });
            }
        }).start();
    }

    /** OAuth 1.0a, last step: the verified request token for an access token. */
    private void exchangeTwitterToken(final String verifier) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent data = null;
                try {
                    Map<String, String> extras = new HashMap<String, String>();
                    extras.put("oauth_verifier", verifier);
                    String response = OAuthRequestor.post(mParams, mRequestToken, mRequestSecret,
                            TWITTER_ACCESS_TOKEN, extras);
                    // The reply is form-encoded; the raw text itself is returned as "response".
                    Map<String, String> reply = OAuthRequestor.parseForm(response);
                    String token = reply.get("oauth_token");
                    String secret = reply.get("oauth_token_secret");
                    // The token must be non-empty; the secret only has to be present and may be
                    // empty.
                    if (token != null && token.length() > 0 && secret != null) {
                        data = new Intent();
                        data.putExtra("token", token);
                        data.putExtra("secret", secret);
                        data.putExtra("response", response);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "access token failed", e);
                }
                // data stays null on any failure, which finishWith turns into RESULT_CANCELED.
                finishOnUiThread(data);
            }
        }).start();
    }

    /** OAuth 2: the authorisation code for an access token. */
    private void exchangeCode(final String code) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Intent data = null;
                try {
                    Map<String, String> form = new LinkedHashMap<String, String>();
                    form.put("client_id", mParams.key);
                    form.put("client_secret", mParams.secret);
                    form.put("redirect_uri", mParams.callbackUri);
                    form.put("grant_type", "authorization_code");
                    form.put("code", code);
                    // No Authorization header is sent; the client credentials travel in the form
                    // body. If tokenUrl returns null, the URL constructor throws and the catch
                    // below treats it as a failure.
                    String response = OAuthRequestor.http("POST", tokenUrl(mParams.provider), null,
                            OAuthRequestor.formEncode(form));
                    // Facebook and Weibo answer JSON, QQ answers access_token=...&expires_in=...
                    String token;
                    // The shape of the body picks the parser: a leading brace after trimming means
                    // JSON, anything else is read as a form. Example:
                    // "access_token=abc&expires_in=3600" gives "abc".
                    if (response.trim().startsWith("{")) {
                        token = TokenEntity.parse(new JSONObject(response)).access_token;
                    } else {
                        token = OAuthRequestor.parseForm(response).get("access_token");
                    }
                    if (token != null && token.length() > 0) {
                        data = new Intent();
                        data.putExtra("token", token);
                        // Only Weibo's reply goes back as "response"; the other providers return
                        // the token alone.
                        if (mParams.provider == OAuthParams.PROVIDER_SINA_WEIBO) {
                            data.putExtra("response", response);
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "token exchange failed", e);
                }
                finishOnUiThread(data);
            }
        }).start();
    }

    /**
     * Posts the ending to the UI thread, so isFinishing, setResult and finish all run there; a
     * result that arrives after the activity began finishing is dropped.
     */
    private void finishOnUiThread(final Intent data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    finishWith(data);
                }
            }
        });
    }

    /** RESULT_OK with data, or RESULT_CANCELED without extras when data is null. */
    private void finishWith(Intent data) {
        // setResult comes before finish so that the caller receives it.
        if (data == null) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
