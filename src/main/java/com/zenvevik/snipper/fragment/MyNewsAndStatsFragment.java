/*
 * Hosts a two-page ViewPager, news first and stats second, and sets the activity title. The pager
 * uses the child fragment manager, so the pages belong to this fragment rather than to the
 * activity.
 */
package com.zenvevik.snipper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.baseclasses.BaseFragment;

public class MyNewsAndStatsFragment extends BaseFragment {

  private static final String TAG = MyNewsAndStatsFragment.class.getSimpleName();

  private ViewGroup mContentView;
  private ViewPager mViewPager;
  private PagerAdapter mPagerAdapter;


  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    setHasOptionsMenu(true);

    getActivity().setTitle(R.string.my_news_and_stats_header);

    // Inflated with a null parent, so the root's XML layout parameters are not resolved against
    // container.
    mContentView = (ViewGroup) inflater.inflate(R.layout.my_news_and_stats_fragment_layout, null);
    mViewPager = (ViewPager) mContentView.findViewById(R.id.view_pager);
    mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
    mViewPager.setAdapter(mPagerAdapter);
    return mContentView;
  }

  /**
   * FragmentStatePagerAdapter creates each page through getItem when needed and may destroy pages
   * away from the current one, keeping only their saved state.
   */
  private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {

    public ScreenSlidePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Positions above 1 would return null, but getCount keeps the pager to 0 and 1.
      Fragment fragment = null;
      switch (position) {
        case 0:
          fragment = NewsFragment.create();
          break;
        case 1:
          fragment = MyStatsFragment.create();
          break;
      }
      return fragment;
    }

    @Override
    public int getCount() {
      return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      String title = null;
      switch (position) {
        case 0:
            title = getString(R.string.my_news_header);
          break;
        case 1:
            title = getString(R.string.my_stats_header);
          break;
      }

      return title;

    }
  }

}
