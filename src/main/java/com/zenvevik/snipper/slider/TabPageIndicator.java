/*
 * Shows a horizontally scrolling strip of text tabs, one per page of the attached ViewPager.
 * notifyDataSetChanged builds the tabs from the pager's adapter. The view listens to the pager:
 * when a page is selected, it marks the matching tab and scrolls that tab into view, and it passes
 * every callback on to an optional second listener. Taps work the other way: a tab sets the
 * pager's current item from the page index stored in its tag.
 */
package com.zenvevik.snipper.slider;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs above a pager, one per page with the page's title and, for an
 * {@link IconPagerAdapter}, its icon. A tap on a tab shows its page; the current page's tab is
 * selected, fully opaque and scrolled into view.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator {
    /**
     * The opacity of every tab except the selected one, which is drawn at full opacity.
     */
    private static final float UNSELECTED_TAB_ALPHA = 0.5f;

    /**
     * The only child of this scroll view. It holds the tabs in page order, so a child's index
     * equals its page index.
     */
    private final LinearLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;

    private final View.OnClickListener mTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the page index given to the tab when it was built.
            final int index = (Integer) view.getTag();
            mViewPager.setCurrentItem(index);
        }
    };

    public TabPageIndicator(Context context) {
        this(context, null);
    }

    public TabPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Stretches the tab row to at least the width of this view, so that tabs which fit share
        // that width through their weights.
        setFillViewport(true);
        mTabLayout = new LinearLayout(context);
        mTabLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setViewPager(ViewPager view) {
        // For the same pager there is nothing to rebuild, and re-registering would add this
        // listener twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        // Builds the tabs for the new pager's pages right away.
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void notifyDataSetChanged() {
        // The tabs are rebuilt from scratch, so their count and titles match the adapter as it is
        // now.
        mTabLayout.removeAllViews();
        final PagerAdapter adapter = mViewPager.getAdapter();
        // Icons are requested only when the adapter also implements IconPagerAdapter.
        final IconPagerAdapter iconAdapter = adapter instanceof IconPagerAdapter ? (IconPagerAdapter) adapter : null;
        // 8 dp in pixels, used as each tab's padding and as the gap between the icon and the text.
        final int padding = (int) (8 * getResources().getDisplayMetrics().density);

        final int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            final TextView tab = new TextView(getContext());
            tab.setTag(i);
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setFocusable(true);
            tab.setOnClickListener(mTabClickListener);
            // An icon id of 0 means the page has no icon; any other id places the icon above the
            // title.
            if (iconAdapter != null && iconAdapter.getIconResId(i) != 0) {
                tab.setCompoundDrawablesWithIntrinsicBounds(0, iconAdapter.getIconResId(i), 0, 0);
                tab.setCompoundDrawablePadding(padding);
            }
            // A width of zero with weight 1 makes all tabs share the row width equally.
            mTabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        // Marks the tab of the page the pager is showing now.
        setCurrentItem(mViewPager.getCurrentItem());
        requestLayout();
    }

    @Override
    public void setCurrentItem(int item) {
        mViewPager.setCurrentItem(item);

        final int count = mTabLayout.getChildCount();
        for (int i = 0; i < count; i++) {
            final View tab = mTabLayout.getChildAt(i);
            // Exactly one tab is selected when item is in the range 0..count-1. For any other
            // value, every tab ends up unselected and half transparent.
            final boolean selected = i == item;
            tab.setSelected(selected);
            tab.setAlpha(selected ? 1f : UNSELECTED_TAB_ALPHA);
            if (selected) {
                scrollToTab(tab);
            }
        }
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tabs in step whether the page was changed by a swipe or from code.
        setCurrentItem(position);
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    private void scrollToTab(final View tab) {
        // the tab may not be laid out yet
        post(new Runnable() {
            @Override
            public void run() {
                // Scrolls so that the tab is centred. For example, with a strip 400 wide and a tab
                // at left 500 that is 100 wide, the scroll x is 500 - 150 = 350.
                smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
            }
        });
    }
}
