/*
 * Pages a fixed list of MarketGrid entries, one prebuilt view per page. instantiateItem adds the
 * entry's view to the container and returns that same view as the page key, which isViewFromObject
 * compares by identity; destroyItem removes it, so each view is reused rather than rebuilt.
 */
package com.evvovia.coolme.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MarketPagerAdapter extends PagerAdapter {

    private List<MarketGrid> mGridList;

    public MarketPagerAdapter(List<MarketGrid> gridList) {
        mGridList = gridList;
    }

    @Override
    public int getCount() {
        return mGridList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(mGridList.get(position).getView());
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(mGridList.get(position).getView());
        return mGridList.get(position).getView();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mGridList.get(position).getTitle();
    }
}
