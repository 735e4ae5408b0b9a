/*
 * Keeps a TabHost's tabs and a ViewPager with id market_pager in step. setPagerAdapter adds one
 * tab per page, labelled with the page title and holding an empty placeholder, while the pager
 * shows the real pages. Tapping a tab moves the pager, passes the tab id to an outside listener
 * and recolours the titles. Swiping selects the matching tab, which then runs the same path.
 */
package com.evvovia.coolme.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.evvovia.coolme.R;
import com.evvovia.coolme.common.GAHelper;

import java.util.ArrayList;
import java.util.List;

public class TabViewPager extends TabHost implements TabHost.OnTabChangeListener,ViewPager.OnPageChangeListener {
    private ViewPager mViewPager;
    private OnTabChangeListener mOnTabChangeListener;
    private PagerAdapter mAdapter;
    private List<TextView> mTitles;

    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // setup must run before any tab is added, and the pager must be a child of this layout to
        // be found after inflation.
        super.setup();
        mViewPager = (ViewPager) findViewById(R.id.market_pager);

        // super is used because this class overrides setOnTabChangedListener to store an outside
        // listener instead.
        super.setOnTabChangedListener(this);
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * 设置切换监听器
     *
     * @param l
     */
    @Override
    public void setOnTabChangedListener(OnTabChangeListener l) {
        mOnTabChangeListener = l;
    }

    /**
     * 设置切换的ViewPager适配器
     *
     * @param adapter
     */
    public void setPagerAdapter(MarketPagerAdapter adapter) {
        // Only one adapter is accepted; a second call throws rather than adding more tabs.
        if (mAdapter != null) {
            throw new IllegalStateException("Adapter already set");
        } else {
            // 存放标题的集合
            mTitles = new ArrayList<TextView>();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                // The tag is the tabId passed to listeners, e.g. "tag2" for the third page.
                String tag = "tag" + i;
                this.addTab(newTabSpec(tag).setIndicator(createTabView(adapter, i))
                        .setContent(new DummyTabFactory(this.getContext())));
            }
            mAdapter = adapter;
            mViewPager.setAdapter(adapter);
        }
    }

    /**
     * 设置当前位置
     *
     * @param position 当前位置
     */
    public void setPosition(int position) {
        // The pager is also moved directly, not only through the onTabChanged call that
        // setCurrentTab can trigger.
        this.setCurrentTab(position);
        mViewPager.setCurrentItem(position);
    }

    /**
     * 根据position创建标签View，并把标题加入title集合
     *
     * @param adapter adapter
     * @param i position
     * @return rootView 根View
     */
    private View createTabView(MarketPagerAdapter adapter, int i) {
        // content_tab_item 里面包含标题的TextView。
        View v = LayoutInflater.from(this.getContext()).inflate(R.layout.content_tab_item, null);
        TextView tv = (TextView) v.findViewById(R.id.title);
        // 为TextView添加字符
        tv.setText(adapter.getPageTitle(i));
        // Titles are stored in page order, so changeTitleStyle can recolour by position.
        mTitles.add(tv);
        return v;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * 当Viewpager改变到不同的page时调用此方法，当切换到一个新页面，此方法会被回调
     * （详见setOnPageChangeListener方法和OnPageChangeListener类），并被传入当前的position参数。
     */
    @Override
    public void onPageSelected(int position) {
        TabWidget widget = this.getTabWidget();
        int oldFocusability = widget.getDescendantFocusability();
        // Focus is blocked while the tab changes so the tab widget does not take focus during a
        // swipe, then restored.
        widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        this.setCurrentTab(position);// 当Viewpager切换到不同的page时，setCurrentTab方法也会被调用，
        // 此时OnTabChangeListener方法会被调用，从而实现透传监听。
        widget.setDescendantFocusability(oldFocusability);

        // Page 1 is reported on every selection, whether swiped or tapped, since a tap also moves
        // the pager.
        if (position == 1) {
            GAHelper.getInstance().track(new GAHelper.TrackItem("User_info", "click_battery", "battery"));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onTabChanged(String tabId) {
        // 得到当前选定的tab
        int position = this.getCurrentTab();
        // 切换ViewPager到对应页面
        mViewPager.setCurrentItem(position);
        // 透传OnTabChangeListener
        if (mOnTabChangeListener != null) {
            this.mOnTabChangeListener.onTabChanged(tabId);
        }
        changeTitleStyle(position);
    }

    public void changeTitleStyle(int position) {
        // Requires setPagerAdapter to have run, because mTitles is created there.
        for (int i = 0; i < mTitles.size(); i++) {
            if (position == i) {
                mTitles.get(i).setTextColor(getResources().getColor(R.color.font_white));
            } else {
                mTitles.get(i).setTextColor(getResources().getColor(R.color.font_color_tabhost));
            }
        }
    }

    /**
     * Every tab needs content, so this returns an empty view while the pager shows the page.
     */
    static class DummyTabFactory implements TabContentFactory {
        private final Context mContext;

        public DummyTabFactory(Context context) {
            mContext = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }
}
