package com.zenvevik.snipper.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.adapters.UserListAdapter;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.PagingUserHttpAsyncTask;
import com.zenvevik.snipper.asynctasks.PagingUserHttpAsyncTaskFactory;
import com.zenvevik.snipper.models.api.User;

import java.util.List;

/**
 * Shows a dialog listing the users that the factory's task fetches (followers, followees, clip
 * likers...), loading the next page when the list is scrolled to its end. Tapping a user opens
 * that user's timeline.
 */
public class UserDialogHelper {
    private static final String TAG = UserDialogHelper.class.getSimpleName();

    private static final int PAGE_SIZE = 30;

    private final Context mContext;
    private final PagingUserHttpAsyncTaskFactory mTaskFactory;

    private AlertDialog mDialog;
    private ListView mListView;
    private ProgressBar mProgress;
    private UserListAdapter mAdapter;
    private PagingUserHttpAsyncTask mTask;
    private int mPage;
    private boolean mLastPageLoaded;

    public UserDialogHelper(Context context, PagingUserHttpAsyncTaskFactory taskFactory) {
        mContext = context;
        mTaskFactory = taskFactory;
    }

    public void createUserListDialog(int titleResId) {
        mPage = 0;
        mLastPageLoaded = false;
        mAdapter = new UserListAdapter(mContext);

        mListView = new ListView(mContext);
        mProgress = new ProgressBar(mContext);
        mListView.addFooterView(mProgress, null, false);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mOnUserClickListener);
        mListView.setOnScrollListener(mOnScrollListener);

        mDialog = new AlertDialog.Builder(mContext)
                .setTitle(titleResId)
                .setView(mListView)
                .create();
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mTask != null) {
                    mTask.cancel(true);
                    mTask = null;
                }
            }
        });
        mDialog.show();

        loadNextPage();
    }

    private void loadNextPage() {
        if (DBGConfig.allowLogs) Log.d(TAG, "loadNextPage: " + mPage);
        mTask = mTaskFactory.construct(new HttpOutcomeListener() {
            @Override
            public void onResult(HttpResult result) {
                PagingUserHttpAsyncTask task = mTask;
                mTask = null;
                if (result == HttpResult.OK) {
                    List<User> users = task.getUserList();
                    mAdapter.addAll(users);
                    mPage++;
                    if (users.size() < PAGE_SIZE) {
                        mLastPageLoaded = true;
                        mListView.removeFooterView(mProgress);
                    }
                } else {
                    mLastPageLoaded = true;
                    mListView.removeFooterView(mProgress);
                    Toast.makeText(mContext, R.string.general_error, Toast.LENGTH_LONG).show();
                }
            }
        });
        mTask.setMaxItems(PAGE_SIZE);
        mTask.setPage(mPage);
        mTask.execute();
    }

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            boolean atEnd = firstVisibleItem + visibleItemCount >= totalItemCount;
            if (atEnd && mTask == null && !mLastPageLoaded) {
                loadNextPage();
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnUserClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            User user = mAdapter.getItem(position);
            Intent intent = new Intent(mContext, UserTimelineFragmentActivity.class);
            intent.putExtra(UserTimelineFragmentActivity.EXTRA_KEY_USER_ID, user.mId);
            mContext.startActivity(intent);
            mDialog.dismiss();
        }
    };
}
