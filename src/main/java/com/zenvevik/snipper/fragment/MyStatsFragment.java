package com.zenvevik.snipper.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.models.api.User;

/**
 * Shows the signed-in user's counts: clips posted, followers and followees.
 */
public class MyStatsFragment extends BaseFragment {

    private static final String TAG = MyStatsFragment.class.getSimpleName();

    private View mContentView;
    private TextView mClipsView;
    private TextView mFollowersView;
    private TextView mFolloweesView;

    public static Fragment create() {
        MyStatsFragment fragment = new MyStatsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContentView = inflater.inflate(R.layout.my_stats_fragment_layout, null);
        mClipsView = (TextView) mContentView.findViewById(R.id.nr_of_clips);
        mFollowersView = (TextView) mContentView.findViewById(R.id.followers_count);
        mFolloweesView = (TextView) mContentView.findViewById(R.id.followees_count);
        return mContentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        showStats();
    }

    private void showStats() {
        User user = SnipperApp.getUserContentController().getLoggedInUser();
        if (user == null) {
            return;
        }

        mClipsView.setText(getString(R.string.user_timeline__user_posted_nr_clips,
                user.getDisplayName(), user.mNrOfClips));

        if (user.mNrOfFollowers != null) {
            mFollowersView.setText(user.mNrOfFollowers + " " + getString(R.string.user_timeline__followers));
        }
        if (user.mNrOfFollowees != null) {
            mFolloweesView.setText(user.mNrOfFollowees + " " + getString(R.string.profile__following));
        }
    }
}
