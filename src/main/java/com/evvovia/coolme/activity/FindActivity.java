/*
 * Requests a password reset email for the typed address. The click handler validates the
 * lowercased, trimmed address, then runs an AsyncTask that posts it to the forget endpoint off the
 * main thread. The task packs the outcome into a Message whose what field marks success (1) or
 * failure (-1). onPostExecute runs on the main thread and either toasts the AppException or
 * reports success and closes the screen. Leaving the field runs the same checks, so inline errors
 * show up early.
 */
package com.evvovia.coolme.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.evvovia.coolme.AppException;
import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;
import com.evvovia.coolme.common.GAHelper;
import com.evvovia.coolme.network.Requestor;
import com.evvovia.coolme.utils.Utils;
import com.evvovia.coolme.utils.ViewID;

import java.util.HashMap;
import java.util.Locale;

public class FindActivity extends BaseActivity implements View.OnFocusChangeListener {

    /**
     * Bound by BaseActivity.setContentView through ViewIDHelper, so it is null until onCreate has
     * set the layout.
     */
    @ViewID(R.id.emailFind)
    private EditText mEmail;


    /**
     * The caller gets onActivityResult for requestCode, but this activity never calls setResult,
     * so the result code is RESULT_CANCELED.
     */
    public static void start(BaseActivity context, int requestCode) {
        Intent intent = new Intent(context, FindActivity.class);
        context.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);

        // Must follow setContentView, since that is where mEmail is assigned.
        mEmail.setOnFocusChangeListener(this);
    }

    public void onClick(View view) {
        String emailStr = mEmail.getText().toString().toLowerCase(Locale.getDefault()).trim();

        if (TextUtils.isEmpty(emailStr)) {
            mEmail.setError(getString(R.string.signup_error_email_null));
        } else if (!Utils.isEmail(emailStr)) {
            mEmail.setError(getString(R.string.signup_error_email_format_incorrect));
        } else {

            new AsyncTask<String, Void, Message>() {
                @Override
                protected Message doInBackground(String... params) {
                    Message message = new Message();
                    // Only AppException is caught; other exceptions from the request are not
                    // turned into the -1 message.
                    try {
                        message.what = 1;
                        message.obj = loadNetData(params[0]);
                    } catch (AppException e) {
                        e.printStackTrace();
                        message.what = -1;
                        message.obj = e;
                    }
                    return message;
                }

                private boolean loadNetData(String emailStr) throws AppException {
                    String url = Configures.BASE_URL + "/user/forget";
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("user_email", emailStr);
                    String jsonStr = Requestor.post(url, params);
                    // The parsed object is not used; the call matters only in whether it throws
                    // AppException, which leads to the -1 branch.
                    Requestor.parseResultObject(jsonStr);
                    // Tracked only after the request and parse have succeeded.
                    GAHelper.getInstance().track(new GAHelper.TrackItem("F_login_email_login_find", "Click_findpassword_1", "send_mail"));
                    return true;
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
                            // loadNetData only ever returns true, so any what other than -1 leads
                            // to the success toast and finish.
                            boolean success = (Boolean) message.obj;
                            if (success) {
                                Utils.toast(FindActivity.this.getResources().getString(R.string.find_successed));
                                finish();
                            }
                            break;
                    }
                }
            }.execute(emailStr);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        String emailStr = mEmail.getText().toString().toLowerCase(Locale.getDefault()).trim();

        // Errors appear only when focus leaves the field, not while typing.
        if (!hasFocus) {
            if (TextUtils.isEmpty(emailStr)) {
                mEmail.setError(getString(R.string.signup_error_email_null));
            } else if (!Utils.isEmail(emailStr)) {
                mEmail.setError(getString(R.string.signup_error_email_format_incorrect));
            }
        }
    }
}
