/*
 * Shows a menu of four buttons and reports the choice back to the screen that started it. Change
 * nickname and logout return RESULT_OK with TYPE_KEY set to their type. Change icon opens
 * ChangeIconActivity itself and closes; cancel, and any touch that no button handles, simply
 * close.
 */
package com.evvovia.coolme.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.evvovia.coolme.R;

public class PopWindowActivity extends Activity implements View.OnClickListener {
    private Button mChangeIcon, mChangeNickname, mLogout, mCancel;
    /**
     * Values for TYPE_KEY, matched in MarketActivity.onActivityResult.
     */
    public final static int TYPE_CHANGE_NICK_NAME = 1;
    public final static int TYPE_LOGOUT = 2;

    public final static String TYPE_KEY = "dialog_type";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popwindow);
        mChangeIcon = (Button) findViewById(R.id.change_icon);
        mChangeNickname = (Button) findViewById(R.id.change_nickname);
        mLogout = (Button) findViewById(R.id.logout);
        mCancel = (Button) findViewById(R.id.cancel);
        mChangeIcon.setOnClickListener(this);
        mChangeNickname.setOnClickListener(this);
        mLogout.setOnClickListener(this);
        mCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the icon screen directly and closes without setting a result.
            case R.id.change_icon:
                //改头像
                startActivity(new Intent(this, ChangeIconActivity.class));
                finish();
                break;
            case R.id.change_nickname:

                //改昵称
                Intent data = new Intent();
                data.putExtra(TYPE_KEY, TYPE_CHANGE_NICK_NAME);
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.logout:
                //注销
                Intent data2 = new Intent();
                data2.putExtra(TYPE_KEY, TYPE_LOGOUT);
                setResult(RESULT_OK, data2);
                finish();
                break;
            case R.id.cancel:
                //取消
                finish();
                break;
            default:
                break;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        finish();

        return true;
    }
}
