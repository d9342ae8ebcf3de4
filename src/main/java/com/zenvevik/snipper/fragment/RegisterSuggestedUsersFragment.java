/*
 * Fetches suggested users as soon as the fragment is attached, marks and follows every user
 * returned, and lists them. The fetch starts before the view exists, so results are kept in
 * mUserList and shown by updateAdapter from whichever of onCreateView or the fetch callback runs
 * later. Each successful follow broadcasts a followee-changed action while the fragment is still
 * attached.
 */
package com.zenvevik.snipper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.adapters.UserLinearListAdapter;
import com.zenvevik.snipper.asynctasks.FetchSuggestedUsersTask;
import com.zenvevik.snipper.asynctasks.FollowUserTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.models.api.User;

import java.util.ArrayList;
import java.util.List;

public class RegisterSuggestedUsersFragment extends Fragment {

    private FetchSuggestedUsersTask mFetchUsersTask;
    private ListView mListView;
    private UserLinearListAdapter mUserListAdapter;
    private View mProgress;
    private List<User> mUserList = new ArrayList<User>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mFetchUsersTask = new FetchSuggestedUsersTask(new HttpOutcomeListener() {

            @Override
            public void onResult(HttpResult result) {
                if (result == HttpResult.OK) {
                    mUserList = mFetchUsersTask.getUserList();
                    for(final User user : mUserList){
                        // The user is marked as followed before its follow request finishes, so
                        // the list shows that state right away.
                        user.setIsFollowing(true);
                        FollowUserTask task = new FollowUserTask(user.mId, new HttpOutcomeListener() {

                            @Override
                            public void onResult(HttpResult result) {
                                switch(result) {
                                case OK:
                                    Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                                    // mAttached stops the broadcast after onDetach, when
                                    // getActivity() would return null.
                                    if(intent != null && mAttached){
                                        getActivity().sendBroadcast(intent);
                                    }
                                    break;
                                }
                            }
                        });
                        task.execute();
                    }

                    updateAdapter();
                }
            }
        });
        mFetchUsersTask.execute();
    }

    /**
     * Starts true and is set false in onDetach; only the follow callbacks read it.
     */
    boolean mAttached = true;

    @Override
    public void onDetach() {
        super.onDetach();
        mAttached = false;
        // Only the fetch task is cancelled; the follow tasks are not stored, so they are not
        // cancelled here.
        if (mFetchUsersTask != null) {
            mFetchUsersTask.cancel(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.register_snipperstars_fragment_layout, null, false);
        mListView = (ListView) v.findViewById(R.id.list);
        mUserListAdapter = new UserLinearListAdapter(getActivity());
        mListView.setAdapter(mUserListAdapter);
        mProgress = v.findViewById(R.id.progress);
        mProgress.setVisibility(View.VISIBLE);
        // Shows whatever mUserList already holds, covering the case where the fetch finished
        // before the view was created.
        updateAdapter();
        return v;
    }

    private void updateAdapter(){
        // The adapter is null until onCreateView runs, so an early fetch result simply waits in
        // mUserList; once the adapter exists, each call hides the progress view and rebuilds the
        // list from scratch.
        if(mUserListAdapter != null) {
            mProgress.setVisibility(View.GONE);
            mUserListAdapter.clear();
            for(User user : mUserList){
                mUserListAdapter.add(user);
            }
            mUserListAdapter.notifyDataSetChanged();
        }
    }
}
