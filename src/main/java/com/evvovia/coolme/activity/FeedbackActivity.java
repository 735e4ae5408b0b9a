/*
 * Collects a feedback type and free text, shows device and app build details, and hands all of it
 * to an email app. Tapping the type view opens FeedbackQuestionActivity for a result, and the text
 * it returns is written into the type view. The action bar item then calls send, which reads every
 * view's text back into a labelled multi-line body and fires an ACTION_SENDTO mailto intent. The
 * views are the only state, so what the user sees is exactly what is sent, and onDestroy drops all
 * view references after the framework teardown.
 */
package com.evvovia.coolme.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvovia.coolme.Configures;
import com.evvovia.coolme.R;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = FeedbackActivity.class.getSimpleName();

    /**
     * Id of the menu item added in onCreateOptionsMenu; it must differ from android.R.id.home so
     * the base handler does not treat it as Back.
     */
    private static final int MENU_ITEM_ID = 0x1001;

    /**
     * Request code matched in onActivityResult to recognise the type picker's reply.
     */
    public static final int REQUEST_FEEDBACK_QUESTION = 0x1002;

    private TextView feedbackTypeView;
    private EditText contentText;
    private TextView deviceView;
    private TextView androidView;
    private TextView nameView;
    private TextView versionView;
    private TextView buildView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        feedbackTypeView = (TextView) findViewById(R.id.feedback_question);
        feedbackTypeView.setOnClickListener(this);
        contentText = (EditText) findViewById(R.id.feedback_input_text);
        deviceView = (TextView) findViewById(R.id.feedback_device);
        androidView = (TextView) findViewById(R.id.feedback_android);
        nameView = (TextView) findViewById(R.id.feedback_name);
        versionView = (TextView) findViewById(R.id.feedback_version);
        buildView = (TextView) findViewById(R.id.feedback_build);

        // The model and OS release shown here are later read back from the views by send.
        deviceView.setText(Build.MODEL);
        androidView.setText(Build.VERSION.RELEASE);
        PackageManager pm = getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // If the package lookup failed, name, version and build keep their layout defaults and are
        // sent that way.
        if (null != info) {
            nameView.setText(R.string.app_name);
            versionView.setText(info.versionName);
            // versionCode is an int, so it is converted to text; setText(int) would treat it as a
            // resource id.
            buildView.setText(String.valueOf(info.versionCode));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        String menuTitle = this.getResources().getString(R.string.feedback_menu_action);
        // Always shown as an action, so send is reachable without opening the overflow menu.
        menu.add(Menu.NONE, MENU_ITEM_ID, Menu.NONE, menuTitle)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        Log.d(TAG, "@onOptionsItemSelected >> ___ " + item.getItemId() + " ___");
        switch (item.getItemId()) {
        case MENU_ITEM_ID:
            send();
            flag = true;
            break;
        default:
            // Other ids, including home, go to BaseActivity, which finishes on home.
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    private void send() {
        String feedbackTypeString = feedbackTypeView.getText().toString();
        String contentString = contentText.getText().toString();

        // Whitespace-only input counts as empty: nothing is sent and a toast explains why.
        if (contentString.trim().isEmpty()) {
            Toast.makeText(this, R.string.feedback_warning_no_content, Toast.LENGTH_SHORT).show();
            return;
        }

        String deviceString = deviceView.getText().toString();
        String androidString = androidView.getText().toString();
        String nameString = nameView.getText().toString();
        String versionString = versionView.getText().toString();
        String buildString = buildView.getText().toString();

        // The body has one "label:value" pair per line, with no newline after the last pair; a
        // device "X", for example, yields the line "device:X".
        StringBuffer sb = new StringBuffer();
        sb.append("feedbackType:");
        sb.append(feedbackTypeString);
        sb.append("\n");
        sb.append("content:");
        sb.append(contentString);
        sb.append("\n");
        sb.append("device:");
        sb.append(deviceString);
        sb.append("\n");
        sb.append("android:");
        sb.append(androidString);
        sb.append("\n");
        sb.append("name:");
        sb.append(nameString);
        sb.append("\n");
        sb.append("version:");
        sb.append(versionString);
        sb.append("\n");
        sb.append("build:");
        sb.append(buildString);

        Resources res = getResources();
        // SENDTO with a mailto URI limits the chooser to email apps, unlike ACTION_SEND.
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);

        String mailAddress = res.getString(R.string.feedback_email);
        Uri data = Uri.parse("mailto:" + mailAddress);
        mailIntent.setData(data);

        String appName = res.getString(R.string.app_name);
        // The subject format string takes the app name as its argument.
        String subject = res.getString(R.string.feedback_subject, appName);
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        String content = sb.toString();
        Log.d(TAG, "@send >> content:" + content);

        mailIntent.putExtra(Intent.EXTRA_TEXT, content);

        try {
            startActivity(mailIntent);
        } catch (Throwable t) {
            Toast.makeText(this, R.string.feedback_warning_no_emailclient, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_FEEDBACK_QUESTION:
            // A cancelled pick leaves the current type text unchanged.
            if (RESULT_OK == resultCode) {
                feedbackTypeView.setText(data.getStringExtra(Configures.KEY_FEEDBACK_TYPE));
            }
            break;
        default:
            super.onActivityResult(requestCode, resultCode, data);
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.feedback_question:
            // The picker's result comes back through onActivityResult under
            // REQUEST_FEEDBACK_QUESTION.
            startActivityForResult(new Intent(getApplicationContext(), FeedbackQuestionActivity.class),
                    REQUEST_FEEDBACK_QUESTION);
            break;
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each view is nulled after super.onDestroy, so these fields must not be used by anything
        // that runs after this point.
        feedbackTypeView.destroyDrawingCache();
        feedbackTypeView = null;

        contentText.destroyDrawingCache();
        contentText = null;

        deviceView.destroyDrawingCache();
        deviceView = null;

        androidView.destroyDrawingCache();
        androidView = null;

        nameView.destroyDrawingCache();
        nameView = null;

        versionView.destroyDrawingCache();
        versionView = null;

        buildView.destroyDrawingCache();
        buildView = null;
    }
}
