/*
 * Drives sign-up, log-in, password recovery and profile edits through the app's screens against an
 * HTTP account service on a fixed host. It checks both the app's state (UserManager, toasts,
 * results) and the user records the server reports. Every test starts logged out with the server
 * reset. Screens are chained by building the next activity from the intent the current one started
 * (open/next). Results travel back by hand through back(). The test's own server requests go
 * through call(), a plain HttpURLConnection that is separate from the app's networking.
 */
package com.evvovia.coolme.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvovia.coolme.Await;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.UserManager;
import com.evvovia.coolme.network.HttpEngine;
import com.evvovia.coolme.network.HttpRequest;
import com.evvovia.coolme.network.Requestor;
import com.evvovia.coolme.utils.MD5;
import com.evvovia.coolme.utils.SharedPreferenceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The account jobs against the account service stand-in (stubs/server/standin/AccountStandIn). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void loggedOutAndEmptyServer() throws Exception {
        // The stored user lives in a singleton that outlives each test's application.
        SharedPreferenceHelper.getInstance().clearUserInfo();
        // The empty form makes this a POST. The reset leaves no users, so the tests can read their
        // account as user 0.
        call("standin/reset", "");
    }

    @Test
    public void signUpFromTheHomeIcon() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ib_process).performClick();
        // When logged out, the home icon opens a dialog whose e-mail button leads to the sign-up
        // screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.connect_with_email_btn).performClick();
        SignupActivity signup = next(main, SignupActivity.class);
        // Field order here matches the order of texts in each bad row and of the errors below.
        int[] fields = {R.id.nicknameSign, R.id.emailSign, R.id.passwordSign};
        // Each bad row breaks exactly one field, in field order: an empty nickname, an e-mail with
        // no '@', and a five-character password. So row i's error must appear on fields[i].
        String[][] bad = {{"", "snow@example.com", "secret1"}, {"Snow", "snow-at-example", "secret1"},
                {"Snow", "snow@example.com", "12345"}};
        int[] errors = {R.string.signup_error_nickname_null, R.string.signup_error_email_format_incorrect,
                R.string.signup_error_password_incorrect};
        for (int i = 0; i < 3; i++) {
            fill(signup, fields, bad[i]);
            signup.findViewById(R.id.createAccount).performClick();
            // getError returns a CharSequence, so String.valueOf is used for the compare; a
            // missing error reads as "null" and fails.
            assertEquals(signup.getString(errors[i]), String.valueOf(((EditText) signup.findViewById(fields[i])).getError()));
        }
        fill(signup, fields, "Snow", "snow@example.com", "secret1");
        signup.findViewById(R.id.createAccount).performClick();
        // The reply arrives asynchronously, so the wait covers both the screen finishing and the
        // user being stored.
        Await.until(() -> signup.isFinishing() && UserManager.getInstance().isLogined());
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
        assertEquals("Snow", UserManager.getInstance().getUserInfo().nick_name);
        // Exactly one toast counts over the three refused attempts and the success, so the field
        // errors come without toasts.
        assertEquals(1, ShadowToast.shownToastCount());
        JSONArray users = call("standin/users", null).getJSONArray("data");
        assertEquals(1, users.length());
        assertEquals("snow@example.com", users.getJSONObject(0).getString("email"));

        // A second sign-up with the same e-mail is refused by the server; the screen shows the
        // toast and stays open.
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        fill(again, fields, "Snow2", "snow@example.com", "secret2");
        again.findViewById(R.id.createAccount).performClick();
        Await.until(() -> "This e-mail address is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void logInFromTheSignUpScreen() throws Exception {
        // Keeps the server-assigned id so the log-in can be checked against it.
        String id = account("ice@example.com", "Ice").getString("user_id");
        SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        signup.findViewById(R.id.sign).performClick();
        LoginActivity login = next(signup, LoginActivity.class);
        int[] fields = {R.id.emailLogin, R.id.passwordLogin};
        // A wrong password first: the toast shows and the log-in screen stays open.
        fill(login, fields, "ice@example.com", "secret9");
        login.findViewById(R.id.login).performClick();
        Await.until(() -> "Wrong e-mail address or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        fill(login, fields, "ice@example.com", "secret1");
        login.findViewById(R.id.login).performClick();
        Await.until(() -> login.isFinishing() && UserManager.getInstance().isLogined());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(id, UserManager.getInstance().getUserInfo().user_id);
        // Hands the log-in result back to the sign-up screen, which then finishes with RESULT_OK
        // as well.
        back(login, signup);
        assertTrue(signup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signup).getResultCode());
    }

    @Test
    public void findPasswordFromTheLoginScreen() throws Exception {
        account("frost@example.com", "Frost");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.findPassword).performClick();
        FindActivity find = next(login, FindActivity.class);
        EditText email = (EditText) find.findViewById(R.id.emailFind);
        email.setText("nobody@example.com");
        ((ViewGroup) email.getParent()).getChildAt(2).performClick(); // Send (it has no id)
        Await.until(() -> "No account has this e-mail address".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(find.isFinishing());

        email.setText("frost@example.com");
        ((ViewGroup) email.getParent()).getChildAt(2).performClick();
        Await.until(find::isFinishing);
        assertEquals(find.getString(R.string.find_successed), ShadowToast.getTextOfLatestToast());
        // The server counted exactly one reset mail for the known address; the unknown address
        // produced none.
        assertEquals(1, call("standin/users", null).getJSONArray("data").getJSONObject(0).getInt("reset_mails"));
    }

    @Test
    public void profileMenuChangesNicknameAndIconAndLogsOut() throws Exception {
        account("hail@example.com", "Hail");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        fill(login, new int[] {R.id.emailLogin, R.id.passwordLogin}, "hail@example.com", "secret1");
        login.findViewById(R.id.login).performClick();
        Await.until(() -> UserManager.getInstance().isLogined());
        // The main screen is built after the log-in, so its icon opens the profile rather than the
        // sign-up dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ib_process).performClick();
        // The controller is kept so the screen can be destroyed at the end.
        ActivityController<MarketActivity> profile = open(main, MarketActivity.class);
        MarketActivity market = profile.get();
        TextView name = (TextView) market.findViewById(R.id.nick_name);
        assertEquals("Hail", name.getText().toString());

        PopWindowActivity pop = menu(market, R.id.change_nickname);
        EditText edit = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.change_nick_name_et);
        // Pressing OK with the field empty is refused: the field shows the nickname error and the
        // dialog stays up.
        ShadowDialog.getLatestDialog().findViewById(R.id.change_nickname_ok).performClick();
        assertEquals(market.getString(R.string.signup_error_nickname), String.valueOf(edit.getError()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        edit.setText("Sleet");
        ShadowDialog.getLatestDialog().findViewById(R.id.change_nickname_ok).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Await.until(() -> name.getText().toString().equals("Sleet"));
        JSONObject user = call("standin/users", null).getJSONArray("data").getJSONObject(0);
        assertEquals("Sleet", user.getString("nick_name"));

        pop = menu(market, R.id.change_icon);
        ChangeIconActivity change = next(pop, ChangeIconActivity.class);
        // ChangeIconActivity starts the picker on its own when it is set up.
        Intent pick = shadowOf(change).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 40×40 solid red PNG in the cache directory serves as the picked file; the pixel check
        // later reads its centre.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 40, 40);
        File file = new File(change.getCacheDir(), "picked.png");
        ImageIO.write(image, "png", file);
        // Answers the picker with the file's Uri, as a gallery app would.
        shadowOf(change).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ImageView icon = (ImageView) market.findViewById(R.id.icon);
        // Polls until the profile icon shows a loaded bitmap instead of the default; the home icon
        // must follow.
        Bitmap shown = Await.until(() -> picture(icon));
        ImageView home = (ImageView) main.findViewById(R.id.ib_process);
        Await.until(() -> picture(home));
        assertTrue(change.isFinishing());
        String address = call("standin/users", null).getJSONArray("data").getJSONObject(0).getString("user_ico_b");
        // The server keeps the uploaded icon under its icon path, and the app stores the same
        // address for the user.
        assertTrue(address, address.startsWith("http://api.example/v1/icon/"));
        assertEquals(address, UserManager.getInstance().getUserInfo().user_ico_b);
        int pixel = shown.getPixel(20, 20);
        // The centre pixel at (20, 20) must be almost pure red and the width 40. This shows the
        // displayed bitmap is the picked image at its own size.
        assertTrue(Integer.toHexString(pixel), shown.getWidth() == 40 && Color.red(pixel) > 240 && Color.green(pixel) < 16);

        menu(market, R.id.logout);
        ShadowDialog.getLatestDialog().findViewById(R.id.logout_ok).performClick();
        assertTrue(market.isFinishing());
        Await.until(() -> !UserManager.getInstance().isLogined());
        // After log-out, the stored user's id reads 100000.
        assertEquals(100000, UserManager.getInstance().getUserInfo().id);
        // The home icon goes back to the default picture after log-out.
        Await.until(() -> picture(home) == null);
        profile.destroy(); // as the system does with a finished screen: it hears no later readings
    }

    @Test
    public void getParametersArriveWholeAndAPlainListenerHearsTheAnswer() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("type", "1");
        form.put("user_email", "rime@example.com");
        form.put("user_pwd", "secret1");
        // The nickname holds '&', '=', a space and a non-ASCII letter, each of which breaks a
        // query string unless encoded. Getting it back intact shows that the GET parameters were
        // encoded.
        form.put("nick_name", "Rime & Hoar=Frost \u00dc");
        // Requestor blocks until Volley's answer, which the main looper delivers.
        FutureTask<String> get = new FutureTask<>(() -> Requestor.get("http://api.example/v1/user/create", form));
        // Runs on its own thread so the test thread stays free to wait while the main looper
        // delivers the answer.
        new Thread(get).start();
        Await.until(get::isDone);
        assertEquals(form.get("nick_name"), new JSONObject(get.get()).getJSONObject("data").getString("nick_name"));

        // The same form with the password hashed goes through HttpEngine. Both the success and the
        // error listener record into heard, so either outcome ends the wait.
        form.put("user_pwd", MD5.getMD5("secret1"));
        List<String> heard = new ArrayList<>();
        HttpEngine.getInstance().addRequest(new HttpRequest("http://api.example/v1/user/login", form,
                heard::add, error -> heard.add(String.valueOf(error))));
        Await.until(() -> !heard.isEmpty());
        // The first entry must parse as the JSON answer; an error's text would not.
        assertEquals(form.get("nick_name"), new JSONObject(heard.get(0)).getString("nick_name"));
    }

    /**
     * The picture an image view shows, null while it shows the default user icon. Volley's image
     * loader hands pictures over 100 ms later: move the clock on (it stands still in tests).
     */
    private static Bitmap picture(ImageView view) {
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // A drawable built from a bitmap has no source resource id, so it never matches the
        // default icon's id.
        return shadowOf(view.getDrawable()).getCreatedFromResId() == R.drawable.icon_user_default
                ? null : ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** Opens the profile menu from the profile icon, picks an item and hands its answer back. */
    private static PopWindowActivity menu(MarketActivity market, int item) {
        market.findViewById(R.id.icon).performClick();
        PopWindowActivity pop = next(market, PopWindowActivity.class);
        pop.findViewById(item).performClick();
        // Choosing an item finishes the menu screen, and its result is handed back to the profile.
        assertTrue(pop.isFinishing());
        back(pop, market);
        return pop;
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        return open(from, cls).get();
    }

    /**
     * Consumes the next intent the activity started and asserts it targets cls before building
     * that screen.
     */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    private static void back(Activity child, Activity parent) {
        // Uses the child's own launch intent as the request, so the parent receives the result of
        // the start that opened the child.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static void fill(Activity activity, int[] fields, String... texts) {
        // Fields and texts pair by index, so texts must have at least as many entries as fields.
        for (int i = 0; i < fields.length; i++) {
            ((EditText) activity.findViewById(fields[i])).setText(texts[i]);
        }
    }

    /** An account made on the server (as from another phone), password "secret1". */
    private static JSONObject account(String email, String nick) throws Exception {
        // Created by a direct request, so no user is stored in the app; the values are sent
        // unencoded.
        return call("v1/user/create", "type=1&user_pwd=secret1&user_email=" + email + "&nick_name=" + nick)
                .getJSONObject("data");
    }

    /** A form post to the account stand-in (a GET when form is null); its JSON answer. */
    private static JSONObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://api.example/" + path).openConnection();
        // Sending a body makes HttpURLConnection use POST; without one the request is a GET.
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes the whole body a single token, read as one JSON object.
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }
}
