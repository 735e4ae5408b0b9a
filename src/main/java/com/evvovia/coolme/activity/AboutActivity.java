/*
 * Shows the installed version name and opens the project page in a browser when the link view is
 * tapped.
 */
package com.evvovia.coolme.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvovia.coolme.R;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        findViewById(R.id.about_url).setOnClickListener(this);

        TextView versionNameTV = (TextView) findViewById(R.id.about_version_name);
        Context ctx = getApplicationContext();
        PackageManager pkgManager = ctx.getPackageManager();
        // Fallback shown when the package lookup throws; the exception is swallowed so the screen
        // still opens.
        String versionName = "0.0";
        PackageInfo info;
        try {
            info = pkgManager.getPackageInfo(ctx.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The version is substituted into the about_version format string.
        String versionMsg = getString(R.string.about_version, versionName);
        versionNameTV.setText(versionMsg);
    }

    @Override
    public void onClick(View v) {
        if (R.id.about_url == v.getId()) {
            String url = this.getResources().getString(R.string.about_app_url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + url));
            try {
                startActivity(intent);
            } catch (Throwable e) {
                Toast.makeText(this, R.string.about_caution_no_browser, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
