/*
 * Shows a titleless dialog saying no update is available. It formats the version_no_update string
 * with the app name and the local version name taken from the "version_name" argument.
 */
package com.evvovia.coolme.fragment;

import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvovia.coolme.R;

public class NoNewVersionFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Version_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_version_noupdate, container, false);
        TextView contentTxtv = (TextView) view.findViewById(R.id.no_new_version_textv);
        Bundle args = getArguments();
        // The key is a literal here, not a constant. The arguments must be set, and if the key is
        // missing the formatted text shows "null".
        String localVersion = args.getString("version_name");
        Resources res = getResources();
        String appName = res.getString(R.string.app_name);
        String content = res.getString(R.string.version_no_update, appName, localVersion);
        contentTxtv.setText(content);
        return view;
    }

}
