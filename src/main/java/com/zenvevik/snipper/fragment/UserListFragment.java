/*
 * Shows a vertical list of users with a progress view and an empty-text view. Subclasses load
 * users and present them through setResult, setEmptyText or a placeholder view. Tapping a row
 * opens that user's timeline screen with the user's id. The views and adapter are built in
 * onCreateView, so the protected helpers must not be called before it.
 */
package com.zenvevik.snipper.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.adapters.UserListAdapter;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.models.api.User;

import java.util.List;

public class UserListFragment extends BaseFragment {

    // -----------------------------------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------------------------------
    private View mMainView;
    private UserListAdapter mUserListAdapter;
    private ListView mListView;
    private TextView mEmptyView;

    private View mProgress;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The root must be a FrameLayout, because addPlaceHolderView and removePlaceHolderView
        // cast it to add and remove overlay views.
        mMainView = inflater.inflate(R.layout.user_list_layout, null);
        mListView = (ListView) mMainView.findViewById(R.id.list);
        mUserListAdapter = new UserListAdapter(getActivity());
        mListView.setAdapter(mUserListAdapter);
        mListView.setOnItemClickListener(mOnUserClickedListener);

        mProgress = mMainView.findViewById(R.id.progress);
        mEmptyView = (TextView) mMainView.findViewById(R.id.empty);
        // Progress shows until setResult, setEmptyText or a placeholder replaces it.
        mProgress.setVisibility(View.VISIBLE);

        return mMainView;
    }

    /**
     * Replaces the whole adapter contents rather than appending, so each call shows only the given
     * list. The empty text is hidden even when the list is empty. A placeholder added earlier is
     * not removed here.
     */
    protected void setResult(List<User> userList) {
        mProgress.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
        mUserListAdapter.clear();
        for (User user : userList) {
            mUserListAdapter.add(user);
        }
        mUserListAdapter.notifyDataSetChanged();
    }

    /**
     * The list is cleared and progress hidden before the text appears, so the message stands in
     * for any earlier results.
     */
    protected void setEmptyText(String text){
        clearSearchVisuals();
        mEmptyView.setVisibility(View.VISIBLE);
        mEmptyView.setText(text);
        notifyAdapterDataChanged();
    }

    protected void clearSearchVisuals() {
        mProgress.setVisibility(View.GONE);
        mUserListAdapter.clear();
    }

    protected void notifyAdapterDataChanged() {
        mUserListAdapter.notifyDataSetChanged();
    }

    protected void addPlaceHolderView(View placeHolderView) {
        // Empties the list so only the placeholder shows. The view stays until
        // removePlaceHolderView is called with the same instance.
        clearSearchVisuals();
        ((FrameLayout)mMainView).addView(placeHolderView);
        notifyAdapterDataChanged();
    }

    protected void removePlaceHolderView(View placeHolderView) {
        ((FrameLayout)mMainView).removeView(placeHolderView);
    }

    // -----------------------------------------------------------------------------------------
    // Listeners
    // -----------------------------------------------------------------------------------------

    private final AdapterView.OnItemClickListener mOnUserClickedListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            User user = mUserListAdapter.getItem(position);
            Intent userTimelineIntent = new Intent(getActivity(), UserTimelineFragmentActivity.class);
            // Passes the tapped user's id under "user_id", the same key UserTimelineFragment uses
            // for its argument.
            userTimelineIntent.putExtra("user_id", user.mId);
            startActivity(userTimelineIntent);
        }
    };
}
