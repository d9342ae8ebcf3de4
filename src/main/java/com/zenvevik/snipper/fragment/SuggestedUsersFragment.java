/*
 * Shows suggested users and, the first time a fetched list arrives with no flag in this class's
 * private preferences, follows every one of them automatically. The fetch starts in
 * onActivityCreated. Its listener stores the list and, on that first run, marks each user as
 * followed, starts one follow task per user and records the flag. It then passes the list to
 * UserListFragment.setResult. Each successful follow sends an app-wide followee-changed broadcast.
 */
package com.zenvevik.snipper.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.asynctasks.FetchSuggestedUsersTask;
import com.zenvevik.snipper.asynctasks.FollowUserTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.models.api.User;

import java.util.List;

public class SuggestedUsersFragment extends UserListFragment
{
    private final String TAG = SuggestedUsersFragment.class.getSimpleName();
    protected static final String EXTRA_QUERY_TEXT = "query_text";
    private FetchSuggestedUsersTask mFetchSuggestedUsersTask;
    private List<User> suggestedUsersList;

    private SharedPreferences mSharedPrefs;
    private final String RUN_ONCE_COMPLETE = "run_once";


    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.main__menu_suggested_users);

        // Preferences file named after the class; in this code it holds only the RUN_ONCE_COMPLETE
        // flag.
        mSharedPrefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        mFetchSuggestedUsersTask = new FetchSuggestedUsersTask(new HttpOutcomeListener()
        {
            @Override
            public void onResult(HttpResult result)
            {
                suggestedUsersList = mFetchSuggestedUsersTask.getUserList();
                // The flag is written once all follow tasks are started, not once they succeed, so
                // a failed follow is not retried on a later visit.
                if (!mSharedPrefs.contains(RUN_ONCE_COMPLETE))
                {
                    // the follows may end after the screen is left: tell the application then
                    final Context context = getActivity().getApplicationContext();
                    for (User user : suggestedUsersList)
                    {
                        // Users are marked as followed before the request finishes, so the list
                        // passed to setResult already shows them as followed.
                        user.setIsFollowing(true);
                        FollowUserTask followUserTask = new FollowUserTask(user.mId, new HttpOutcomeListener()
                        {
                            @Override
                            public void onResult(HttpResult result)
                            {
                                switch (result)
                                {
                                case OK:
                                    final Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                                    if (intent != null)
                                    {
                                        context.sendBroadcast(intent);
                                    }
                                    break;
                                default:
                                }
                            }
                        });

                        followUserTask.execute();
                    }
                    // commit writes synchronously, so the flag is stored before setResult runs.
                    mSharedPrefs.edit().putBoolean(RUN_ONCE_COMPLETE, true).commit();
                }
                setResult(suggestedUsersList);
            }
        });

        mFetchSuggestedUsersTask.execute();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mFetchSuggestedUsersTask != null)
        {
            // Cancelling the fetch does not touch follow tasks already started; those keep the
            // application context captured in the listener above.
            mFetchSuggestedUsersTask.cancel(true);
        }
    }
}
