/*
 * Base for the app's fragments. It captures the host activity on attach into a field that
 * subclasses use as their context.
 */
package com.evvovia.coolme.fragment;

import android.app.Activity;
import android.app.Fragment;

public class BaseFragment extends Fragment {

    /**
     * The host activity, set on attach and kept afterwards, so work finishing after a detach still
     * has a context.
     */
    protected Activity mContext;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }
}
