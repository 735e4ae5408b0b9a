/*
 * Shows a titleless dialog in the Version_Dialog style whose whole content is the
 * version-detecting layout; it takes no arguments and has no callbacks.
 */
package com.evvovia.coolme.fragment;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovia.coolme.R;

public class DetectingVersionFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is created, which is why it sits in onCreate and
        // not in onCreateView.
        setStyle(STYLE_NO_TITLE, R.style.Version_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_version_detecting, container, false);
    }
}
