/*
 * Displays the static cooling tips layout; all behaviour comes from BaseActivity.
 */
package com.evvovia.coolme.activity;

import android.os.Bundle;

import com.evvovia.coolme.R;

public class CoolingTipActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coolingtip);
    }

}
