/*
 * Pairs a page view with its title, read by MarketPagerAdapter for page content and tab labels.
 */
package com.evvovia.coolme.widget;

import android.view.View;

public class MarketGrid {
    private View mView;
    private String mTitle;

    public MarketGrid(String title, View v) {
        mView = v;
        mTitle = title;
    }

    public View getView() {
        return mView;
    }

    public String getTitle() {
        return mTitle;
    }
}
