/*
 * Collects a nickname, email and password, checks each one, and posts them to the account-creation
 * endpoint in a background AsyncTask. The email is lowercased with the default locale, and all
 * three values are trimmed, both in the focus checks and on submit. As each field loses focus, the
 * focus listener shows its error and enables the create button only when the nickname is present
 * and the email is well formed. On submit, createAccount repeats every check, including the
 * 6-character password minimum. A successful signup, or RESULT_OK from the login screen, finishes
 * this screen with RESULT_OK, while back finishes it with result code 4.
 */
package com.evvovia.coolme.activity;

import android.app.Activity;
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
import com.evvovia.coolme.utils.Utils;
import com.evvovia.coolme.utils.ViewID;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class SignupActivity extends BaseActivity implements View.OnFocusChangeListener {


    @ViewID(R.id.nicknameSign)
    private EditText mNickname;

    @ViewID(R.id.emailSign)
    private EditText mEmail;

    @ViewID(R.id.passwordSign)
    private EditText mPassword;

    @ViewID(R.id.createAccount)
    private Button mCreateAccount;



    /**
     * The screen is started for result, so the caller receives RESULT_OK on success or 4 when the
     * user presses back.
     */
    public static void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SignupActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        mEmail.setOnFocusChangeListener(this);
        mPassword.setOnFocusChangeListener(this);
        mNickname.setOnFocusChangeListener(this);

        GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email", "in", "login_email_in"));
    }

    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sign:
                // Login is started with request code 0. Its RESULT_OK comes back through
                // onActivityResult, which passes it on.
                LoginActivity.start(this, 0);
                GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email", "Click_login_email_login", "login_email"));
                break;
            case R.id.createAccount:
                createAccount();
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure, so one tap flags only one field. For
     * example, an empty nickname hides any email problem until the nickname is filled.
     */
    private void createAccount(){
        final String email = mEmail.getText().toString().toLowerCase(Locale.getDefault()).trim();
        final String password = mPassword.getText().toString().trim();
        final String nickname = mNickname.getText().toString().trim();
        if (TextUtils.isEmpty(nickname)){
            mNickname.setError(getString(R.string.signup_error_nickname_null));
        }else if (TextUtils.isEmpty(email)) {
            mEmail.setError(getString(R.string.signup_error_email_null));
        } else if (!Utils.isEmail(email)) {
            mEmail.setError(getString(R.string.signup_error_email_format_incorrect));
        } else if (TextUtils.isEmpty(password)) {
            mPassword.setError(getString(R.string.signup_error_password_null));
        } else if (password.length() < 6) {
            mPassword.setError(getString(R.string.signup_error_password_incorrect));
        } else {
            // The three strings are passed to execute by position, and loadNetData receives them
            // in the order nickname, email, password.
            new AsyncTask<String, Void, Message>() {

                @Override
                protected Message doInBackground(String... params) {
                    Message msg = new Message();
                    try {
                        // what is 1 on success and -1 on an AppException. onPostExecute treats
                        // every value other than -1 as success.
                        msg.what = 1;
                        msg.obj = loadNetData(params[0], params[1], params[2]);
                    } catch (AppException e) {
                        e.printStackTrace();
                        msg.what = -1;
                        msg.obj = e;
                    }
                    return msg;
                }

                private UserEntity loadNetData(String nickname, String email, String password) throws AppException {
                    String url = "https://api.coolme.example/v1/user/create";
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("nick_name", nickname);
                    params.put("user_email", email);
                    params.put("user_pwd", password);
                    params.put("type", Configures.USER_TYPE_EMAIL);
                    // The post and the two parse steps can throw AppException, which
                    // doInBackground turns into a what of -1. The user info is saved and the
                    // create event tracked only after all three succeed.
                    String result = Requestor.post(url, params);
                    JSONObject data = Requestor.parseResultObject(result);
                    UserEntity entity = UserEntity.parse(data);
                    UserManager.getInstance().saveUserInfo(entity);
                    GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email", "Click_creat", "creat_account"));
                    return entity;
                }

                @Override
                protected void onPostExecute(Message msg) {
                    super.onPostExecute(msg);
                    switch (msg.what) {
                        case -1:
                            // The exception shows its own toast, and the screen stays open so the
                            // user can try again.
                            AppException e = (AppException) msg.obj;
                            e.toast(mContext);
                            break;
                        default:
                            Utils.toast(getResources().getString(R.string.signup_successed));
                            // RESULT_OK is set before finish, so the activity that started this
                            // one receives it.
                            setResult(Activity.RESULT_OK);
                            finish();
                            break;
                    }
                }
            }.execute(nickname, email, password);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from the login screen closes this screen with RESULT_OK whatever the request
        // code, so the caller gets a single result.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // Back always finishes with result code 4 instead of the default RESULT_CANCELED.
        setResult(4);
        finish();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // All three fields are read on every focus change, because the button state below depends
        // on the nickname and the email together, whichever field changed focus.
        String email = mEmail.getText().toString().toLowerCase(Locale.getDefault()).trim();
        String password = mPassword.getText().toString().trim();
        String nickname = mNickname.getText().toString().trim();
        switch (v.getId()){
            case R.id.nicknameSign:
                if (!hasFocus){
                    if (TextUtils.isEmpty(nickname)) {
                        mNickname.setError(getString(R.string.signup_error_nickname_null));
                    }
                }
                break;
            case R.id.emailSign:
                if (!hasFocus) {
                    if (TextUtils.isEmpty(email)) {
                        mEmail.setError(getString(R.string.signup_error_email_null));
                    } else if (!Utils.isEmail(email)) {
                        mEmail.setError(getString(R.string.signup_error_email_format_incorrect));
                    }
                }
                break;
            case R.id.passwordSign:
                if (!hasFocus) {
                    if (TextUtils.isEmpty(password)) {
                        mPassword.setError(getString(R.string.signup_error_password_null));
                    } else if (password.length() < 6) {
                        mPassword.setError(getString(R.string.signup_error_password_incorrect));
                    }
                }
                break;
        }
        // The button state ignores the password, so the button can become clickable while the
        // password is empty or short. createAccount still rejects that case before sending.
        if (TextUtils.isEmpty(nickname) || TextUtils.isEmpty(email) || !Utils.isEmail(email)){
            mCreateAccount.setClickable(false);
            mCreateAccount.setBackgroundResource(R.drawable.button_disable_background);
        }else {
            mCreateAccount.setClickable(true);
            mCreateAccount.setBackgroundResource(R.drawable.button_background_selector);
        }
    }

    @Override
    protected void onDestroy() {
        GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email", "out", "login_email_out"));
        super.onDestroy();
    }
}
