/*
 * Signs a user in with email and password. login validates both fields, then runs an AsyncTask
 * that posts the address and the MD5.getMD5 form of the password to the login endpoint. The task
 * parses the reply into a UserEntity and stores it through UserManager before returning.
 * onPostExecute either toasts the AppException or reports success, sets RESULT_OK and finishes, so
 * the caller learns of a login only through onActivityResult. Focus changes re-check the field
 * being left and keep the login button enabled only while the email is well formed. Analytics
 * events are sent on create, on the tracked actions and on destroy.
 */
package com.evvovia.coolme.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evvovia.coolme.AppException;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.common.UserManager;
import com.evvovia.coolme.model.UserEntity;
import com.evvovia.coolme.network.Requestor;
import com.evvovia.coolme.utils.MD5;
import com.evvovia.coolme.utils.Utils;
import com.evvovia.coolme.utils.ViewID;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnFocusChangeListener {

    /**
     * These three fields are filled by BaseActivity.setContentView and are null before it runs.
     */
    @ViewID(R.id.emailLogin)
    private EditText mEmail;
    @ViewID(R.id.passwordLogin)
    private EditText mPassword;
    @ViewID(R.id.login)
    private Button mLogin;

    /**
     * The caller receives RESULT_OK for requestCode only after a successful login; Back or a
     * failure leaves RESULT_CANCELED.
     */
    public static void start(BaseActivity context, int requestCode) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmail.setOnFocusChangeListener(this);
        mPassword.setOnFocusChangeListener(this);

        GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email_login", "in", "login_email_login_in"));
    }

    /**
     * Dispatches by view id; ids other than login and findPassword are ignored.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login:
                login();
                break;
            case R.id.findPassword:
                // Request code 0 is passed, and this class has no result handling for it.
                FindActivity.start(this, 0);
                GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email_login", "Click_findpassword", "find_password"));
                break;
            default:
                break;
        }
    }

    public void login() {
        String emailStr = mEmail.getText().toString().toLowerCase(Locale.getDefault()).trim();
        // The password is trimmed, so leading or trailing spaces are never part of what is hashed.
        String passwordStr = mPassword.getText().toString().trim();

        // The checks run in order and stop at the first error, so only one field gets an error per
        // attempt.
        if (TextUtils.isEmpty(emailStr)) {
            mEmail.setError(getString(R.string.signup_error_email_null));
        } else if (!Utils.isEmail(emailStr)) {
            mEmail.setError(getString(R.string.signup_error_email_format_incorrect));
        } else if (TextUtils.isEmpty(passwordStr)) {
            mPassword.setError(getString(R.string.signup_error_password_null));
        } else if (passwordStr.length() < 6) {
            mPassword.setError(getString(R.string.signup_error_password_incorrect));
        } else {
            // Email and password are passed in that order, matching params[0] and params[1] in
            // doInBackground.
            new AsyncTask<String, Void, Message>() {
                @Override
                protected Message doInBackground(String... params) {
                    Message message = new Message();
                    try {
                        message.what = 1;
                        message.obj = loadNetData(params[0], params[1]);
                    } catch (AppException e) {
                        // Only AppException becomes the -1 message; other exceptions thrown in the
                        // background are not caught here.
                        e.printStackTrace();
                        message.what = -1;
                        message.obj = e;
                    }
                    return message;
                }

                private UserEntity loadNetData(String emailStr, String passwordStr) throws AppException {

                    String url = Configures.BASE_URL + "/user/login";
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("user_email", emailStr);
                    // Only the value from MD5.getMD5 is sent, never the typed password.
                    params.put("user_pwd", MD5.getMD5(passwordStr));

                    String jsonStr = Requestor.post(url, params);

                    JSONObject json = Requestor.parseResultObject(jsonStr);
                    UserEntity user = UserEntity.parse(json);
                    // Saved on the background thread before the main thread hears of success, so
                    // the user info is stored even if the screen has gone by then.
                    UserManager.getInstance().saveUserInfo(user);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email_login", "Click_login_email_login_1", "login_email_1"));
                    return user;
                }

                @Override
                protected void onPostExecute(Message message) {
                    super.onPostExecute(message);
                    switch (message.what) {
                        case -1:
                            AppException e = (AppException) message.obj;
                            e.toast(mContext);
                            break;
                        default:
                            Utils.toast(LoginActivity.this.getResources().getString(R.string.login_successed));
                            // Must come before finish so the caller sees RESULT_OK.
                            setResult(RESULT_OK);
                            finish();
                            break;
                    }
                }
            }.execute(emailStr, passwordStr);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Both fields are read on every focus change, because the button state below depends on
        // the email whichever field lost focus.
        String emailStr = mEmail.getText().toString().toLowerCase(Locale.getDefault()).trim();
        String passwordStr = mPassword.getText().toString().trim();

        switch (view.getId()) {
            case R.id.emailLogin:
                if (!hasFocus) {
                    if (TextUtils.isEmpty(emailStr)) {
                        mEmail.setError(getString(R.string.signup_error_email_null));
                    } else if (!Utils.isEmail(emailStr)) {
                        mEmail.setError(getString(R.string.signup_error_email_format_incorrect));
                    }

                }
                break;
            case R.id.passwordLogin:
                if (!hasFocus) {
                    if (TextUtils.isEmpty(passwordStr)) {
                        mPassword.setError(getString(R.string.signup_error_password_null));
                    } else if (passwordStr.length() < 6) {
                        mPassword.setError(getString(R.string.signup_error_password_incorrect));
                    }
                }
                break;
            default:
                break;
        }

        // Only the email decides whether login is clickable; password problems are caught later by
        // login itself.
        if (!TextUtils.isEmpty(emailStr) && Utils.isEmail(emailStr)) {
            mLogin.setClickable(true);
            mLogin.setBackgroundResource(R.drawable.button_background_selector);
        } else {
            mLogin.setClickable(false);
            mLogin.setBackgroundResource(R.drawable.button_disable_background);
        }

    }

    @Override
    protected void onDestroy() {
        // Tracked before super.onDestroy, pairing with the "in" event sent from onCreate.
        GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email_login", "out", "login_email_login_out"));
        super.onDestroy();
    }
}
