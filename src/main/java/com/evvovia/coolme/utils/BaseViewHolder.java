/*
 * Passes every holder and its root view to ViewIDHelper.findViews during construction, before
 * subclass field initializers run.
 */
package com.evvovia.coolme.utils;

import android.view.View;

public abstract class BaseViewHolder {

    /**
     * 初始化View
     */
    public BaseViewHolder(View rootView) {
        ViewIDHelper.findViews(this, rootView);
    }

}
