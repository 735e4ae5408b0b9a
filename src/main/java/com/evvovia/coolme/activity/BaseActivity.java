/*
 * Common parent for the app's activities. After every setContentView it binds the subclass's
 * @ViewID-annotated fields, and it tracks its own destroyed state. It opens and closes a Flurry
 * session on each start and stop, and finishes the activity when the action bar home button is
 * pressed. It also offers small helpers for launching activities and swapping fragments.
 */
package com.evvovia.coolme.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;
import com.evvovia.coolme.R;
import com.evvovia.coolme.utils.ViewIDHelper;

import java.util.ArrayList;

public class BaseActivity extends ActionBarActivity {

    /**
     * Set in onCreate, so it is null until super.onCreate runs; subclasses use it as a context in
     * callbacks.
     */
    protected Activity mContext;
    /**
     * Backs isDestroyed; it becomes true at the start of onDestroy and is never reset.
     */
    private boolean mIsDestroyed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    /**
     * Binds the fields annotated with @ViewID after the layout is inflated.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Binding must follow inflation; subclass fields stay null until this runs, so subclasses
        // must call setContentView(int) before touching them.
        ViewIDHelper.findViews(this, getWindow().getDecorView());
    }

    @Override
    protected void onDestroy() {
        mIsDestroyed = true;
        super.onDestroy();
    }

    protected void launchActivity(Class<? extends Activity> cls) {
        Intent in = new Intent(this, cls);
        // CLEAR_TOP pops any activities above an existing instance of cls instead of stacking a
        // duplicate.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
    }

    protected void launchActivityForResult(Class<? extends Activity> cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        startActivityForResult(intent, requestCode);
    }

    protected void launchActivityForResult(Class<? extends Activity> cls, int requestCode, String key,
            ArrayList<? extends Parcelable> datas) {
        Intent intent = new Intent(this, cls);
        // With null datas the activity starts without the extra, so the receiver must handle a
        // missing key.
        if (datas != null) {
            intent.putParcelableArrayListExtra(key, datas);
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        // 点击返回键则销毁当前activity
        if (item.getItemId() == android.R.id.home) {
            finish();
            flag = true;
        } else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }

    protected void replaceFragment(int layoutId, Fragment fg) {
        // Committed at once with no back stack entry, so Back does not undo the swap.
        getFragmentManager().beginTransaction().replace(layoutId, fg).commit();
    }

    @Override
    public boolean isDestroyed() {
        // Overrides the framework method with this flag, which callers can check before touching
        // views from late callbacks.
        return mIsDestroyed;
    }

    @Override
    protected void onStart() {
        super.onStart();
        String flurryKey = getString(R.string.flurry_key);
        // start flurry session
        FlurryAgent.onStartSession(mContext, flurryKey);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // end flurry session
        FlurryAgent.onEndSession(mContext);
    }
}
