/*
 * Signs in through each provider button the way a user would, with the test acting only as the
 * browser: home icon, connect dialog, then OAuthActivity's WebView. authorise fetches the login
 * page the WebView was told to load, follows the wanted link without following its redirect, and
 * hands the redirect address to the WebViewClient, then passes OAuthActivity's result back to
 * MainActivity. start resets both the stored user and the server's account list, so each test
 * begins logged out with no accounts; signIn then checks the one created account against
 * UserManager's user.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.UserManager;
import com.evvovia.coolme.model.UserEntity;
import com.evvovia.coolme.utils.SharedPreferenceHelper;
import com.evvovia.oauth.OAuthActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign-in through the provider stand-ins (stubs/server/standin): the test plays only the browser. */
@RunWith(RobolectricTestRunner.class)
public class OAuthSignInTest {

    @Test
    public void facebookSignInCreatesTheAccountAndShowsTheProfile() throws Exception {
        // Each case passes the button, the display name that labels the page's continue link, the
        // expected ext value and the expected picture address.
        signIn(R.id.connect_with_facebook_btn, "Ada Lovelace", "2:10150000000000001",
                "https://graph.facebook.com/pictures/10150000000000001.png");
    }

    @Test
    public void twitterSignInCreatesTheAccountAndShowsTheProfile() throws Exception {
        signIn(R.id.connect_with_twitter_btn, "Grace Hopper", "3:783214001",
                "https://api.twitter.com/pictures/783214001.png");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void weiboSignInCreatesTheAccountAndShowsTheProfile() throws Exception {
        // Runs under the zh-rCN qualifier; authorise asserts the button is shown before tapping
        // it.
        signIn(R.id.connect_with_sina_weibo_btn, "Lin Hui", "4:5600000001",
                "https://api.weibo.com/pictures/5600000001.png");
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void qqSignInCreatesTheAccountAndShowsTheProfile() throws Exception {
        signIn(R.id.connect_with_tencent_qq_btn, "Xiao Mei", "5:8F0C3A1D5B7E49A2B6C4D2E0F1A3B5C7",
                "https://graph.qq.com/pictures/8F0C3A1D5B7E49A2B6C4D2E0F1A3B5C7.png");
    }

    @Test
    public void cancelledSignInReturnsNothingAndLogsNobodyIn() throws Exception {
        // OAuth 2 refuses with error=access_denied, Twitter with denied=...
        for (int button : new int[] {R.id.connect_with_facebook_btn, R.id.connect_with_twitter_btn}) {
            // Each pass calls start, so the second provider also begins with no user and no
            // accounts.
            ShadowActivity oauth = authorise(start(), button, "Cancel");
            assertEquals(Activity.RESULT_CANCELED, oauth.getResultCode());
            // A refusal finishes OAuthActivity cancelled with no data intent, and MainActivity
            // still receives that result.
            assertNull(oauth.getResultIntent());
            assertTrue(!UserManager.getInstance().isLogined() && accounts().length() == 0);
        }
    }

    /**
     * NATIVE graphics mode measures text for real, so line counts reflect the label widths on a
     * 360 by 640 dp screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void connectDialogShowsEachLabelWhole() throws Exception {
        start().findViewById(R.id.ib_process).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewGroup content = (ViewGroup) dialog.findViewById(R.id.connect_with_email_btn).getParent();
        int[] labels = {R.id.connect_with_facebook_btn, R.id.connect_with_twitter_btn, R.id.connect_with_email_btn};
        // Layout has to run first: a TextView reports zero lines until it has been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        // The first child of the buttons' parent is the dialog's title.
        assertEquals(1, ((TextView) content.getChildAt(0)).getLineCount()); // "Connect your account"
        for (int label : labels) {
            assertEquals(1, ((TextView) dialog.findViewById(label)).getLineCount());
        }
    }

    private void signIn(int button, String name, String ext, String icon) throws Exception {
        MainActivity main = start();
        // The link chosen on the page is the one reading "Continue as" plus the name.
        authorise(main, button, "Continue as " + name);
        ImageView home = (ImageView) main.findViewById(R.id.ib_process);
        // The stand-in's pictures are 40x40, the default icon 96x96. Volley's ImageLoader hands
        // its answers on 100 ms later, and the main looper's clock only moves when told to.
        Await.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            // A 40-pixel-wide bitmap can only be the fetched picture, not the default icon.
            return home.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) home.getDrawable()).getBitmap().getWidth() == 40;
        });

        JSONArray accounts = accounts();
        // Exactly one account, since start emptied the list before this sign-in.
        assertEquals(1, accounts.length());
        JSONObject account = accounts.getJSONObject(0);
        assertEquals(ext, account.getString("ext"));
        assertEquals(name, account.getString("nick_name"));
        assertEquals(icon, account.getString("user_ico_b"));
        UserEntity user = UserManager.getInstance().getUserInfo();
        assertTrue(UserManager.getInstance().isLogined());
        // The client's stored token must match the token the server issued for this account.
        assertEquals(account.getString("user_token"), user.user_token);
        assertEquals(icon, user.user_ico_b);
    }

    /** Home screen with nobody logged in and no accounts on the account stand-in. */
    private static MainActivity start() throws Exception {
        // The helper singleton keeps the last test's stored user.
        SharedPreferenceHelper.getInstance().clearUserInfo();
        // POSTs a reset to the server and requires 200, so a failed reset stops the test here
        // rather than leaving earlier accounts behind.
        HttpURLConnection reset = (HttpURLConnection) new URL("http://api.example/standin/reset").openConnection();
        reset.setRequestMethod("POST");
        assertEquals(200, reset.getResponseCode());
        // The home screen is built only after both resets, so it starts logged out.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Home icon, the connect dialog's button, then the browser's part: fetches the page the
     * WebView was given, follows its link, hands the redirect to the WebViewClient; hands
     * OAuthActivity's result back to main. Returns OAuthActivity's shadow.
     */
    private static ShadowActivity authorise(MainActivity main, int button, String link) throws Exception {
        main.findViewById(R.id.ib_process).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.findViewById(button).isShown());
        dialog.findViewById(button).performClick();
        // The connect button starts OAuthActivity for a result; the request's intent is kept to
        // match the result delivered later.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, started.intent).setup().get();
        // OAuthActivity's content view's first child is its WebView.
        WebView web = (WebView) ((ViewGroup) oauth.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow only records the loaded address; no page is fetched, so the test fetches it
        // itself.
        URL page = new URL(Await.until(() -> shadowOf(web).getLastLoadedUrl()));

        // Finds the anchor whose text starts with the wanted label and captures its href.
        Matcher href = Pattern.compile("href=\"([^\"]+)\">" + link).matcher(read(page.openConnection()));
        assertTrue(href.find());
        // The href is HTML-escaped, so "&amp;" is turned back into "&", and it is resolved against
        // the page's address.
        HttpURLConnection choice = (HttpURLConnection) new URL(page, href.group(1).replace("&amp;", "&")).openConnection();
        // The redirect is not followed, so its Location reaches the WebViewClient as a browser's
        // redirect would.
        choice.setInstanceFollowRedirects(false);
        assertEquals(302, choice.getResponseCode());
        // The client must claim the redirect by returning true; it then sets OAuthActivity's
        // result and finishes it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, choice.getHeaderField("Location")));

        Await.until(oauth::isFinishing);
        // OAuthActivity's code and data are delivered to MainActivity under the original request's
        // intent.
        shadowOf(main).receiveResult(started.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        return shadowOf(oauth);
    }

    private static JSONArray accounts() throws Exception {
        // The server's account list is the "data" array of the JSON body.
        return new JSONObject(read(new URL("http://api.example/standin/users").openConnection())).getJSONArray("data");
    }

    private static String read(URLConnection c) throws Exception {
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) {
            // With the start-of-input delimiter the whole stream is one token; an empty body makes
            // next throw.
            return s.useDelimiter("\\A").next();
        }
    }
}
