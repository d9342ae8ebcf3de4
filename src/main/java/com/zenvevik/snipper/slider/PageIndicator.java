/*
 * Contract for a page indicator bound to a ViewPager, optionally at a start position, that also
 * receives page-change events and can forward them to another listener.
 */
package com.zenvevik.snipper.slider;

import android.support.v4.view.ViewPager;

public interface PageIndicator extends ViewPager.OnPageChangeListener {

    void setViewPager(ViewPager view);

    void setViewPager(ViewPager view, int initialPosition);

    void notifyDataSetChanged();

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

}
