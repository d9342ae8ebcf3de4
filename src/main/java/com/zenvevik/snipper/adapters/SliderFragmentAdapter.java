/*
 * Serves the pages of an intro slider. Each page is a SliderFragment built from a title and a text
 * string loaded from resources. The strings sit in static arrays of four that the Context
 * constructor fills, so every instance reads the same values. The page count starts at four and
 * can be set from 1 to 10. Positions beyond 3 wrap around the four entries.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.slider.IconPagerAdapter;
import com.zenvevik.snipper.slider.SliderFragment;

public class SliderFragmentAdapter extends FragmentPagerAdapter implements IconPagerAdapter {
	private Context mContext;
    /**
     * Static, so these arrays are shared by all instances. Slots hold null until initialiceStrings
     * runs.
     */
    protected static final String[] CONTENT = new String[4];
    protected static final String[] TITLE = new String[4];

    private int mCount = CONTENT.length;

    /**
     * Does not load any strings; pages read whatever the static arrays already hold.
     */
    public SliderFragmentAdapter(FragmentManager fm) {
        super(fm);
    }
    public SliderFragmentAdapter(FragmentManager fm, Context context){
        super(fm);
        this.mContext = context;
        initialiceStrings();
    }

    private void initialiceStrings(){

        TITLE[0] = this.mContext.getResources().getString(R.string.initial__first_title);
        TITLE[1] = this.mContext.getResources().getString(R.string.initial__second_title);
        TITLE[2] = this.mContext.getResources().getString(R.string.initial__third_title);
        TITLE[3] = this.mContext.getResources().getString(R.string.initial__fourth_title);

        CONTENT[0] = this.mContext.getResources().getString(R.string.initial__first_text);
        CONTENT[1] = this.mContext.getResources().getString(R.string.initial__second_text);
        CONTENT[2] = this.mContext.getResources().getString(R.string.initial__third_text);
        CONTENT[3] = this.mContext.getResources().getString(R.string.initial__fourth_text);


    }

    @Override
    public Fragment getItem(int position) {
        // Position wraps modulo four. With a count of 10, position 6 gives 6 % 4 = 2, the third
        // title and text.
        return SliderFragment.newInstance(CONTENT[position % CONTENT.length],TITLE[position%TITLE.length]);
    }

    @Override
    public int getCount() {
        return mCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLE[position % TITLE.length];
    }

    public void setCount(int count) {
        // Values outside 1 to 10 are ignored and leave the count unchanged.
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getIconResId(int index) {
        // No page has an icon; 0 is returned for every index.
        return 0 ;
    }
}
