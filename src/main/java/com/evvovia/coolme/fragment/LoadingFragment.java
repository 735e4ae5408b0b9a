/*
 * Inflates fragment_loading and has no logic of its own. attachToRoot is false because the
 * fragment manager adds the view to the container itself.
 */
package com.evvovia.coolme.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvovia.coolme.R;

/**
 * Placeholder shown while the host loads its data.
 */
public class LoadingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
