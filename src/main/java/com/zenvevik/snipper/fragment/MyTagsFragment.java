/*
 * Shows the tags the user follows as a grid. The grid is filled by a FetchFollowingTagsTask that
 * refreshTags starts from onCreateView and again whenever the TAG_SUBSCRIPTION_CHANGED broadcast
 * arrives. The task's listener fills the adapter, or adds a placeholder when the list is empty,
 * and also shows a two-step first-run overlay until a preference flag is saved. Tapping a tag
 * opens its timeline, and the menu's add item opens a SearchTagsFragment dialog. The receiver is
 * registered in onCreate and unregistered in onDestroy, which also cancels any running fetch.
 */
package com.zenvevik.snipper.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.TagTimelineFragmentActivity;
import com.zenvevik.snipper.adapters.TagArrayAdapter;
import com.zenvevik.snipper.asynctasks.FetchFollowingTagsTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.models.api.Tag;
import com.zenvevik.snipper.views.PlaceHolderView;

import java.util.List;

public class MyTagsFragment extends BaseFragment {
    private static final String TAG = MyTagsFragment.class.getSimpleName();

    /**
     * Preference key whose presence alone, not its stored value, marks the first-run overlay as
     * done.
     */
    private final String RUN_ONCE_COMPLETE = "run_once";
    private ViewGroup mContentView;
    private GridView mGridView;
    private PlaceHolderView mEmptyHolder;
    private TagArrayAdapter mMyTagArrayAdapter;
    private View mProgress;
    private FetchFollowingTagsTask mRetrieveFollowingTagsTask;
    private MenuItem mAddItem;
    /**
     * Runs when a fetch ends, whatever its HttpResult, and reads the list back from
     * mRetrieveFollowingTagsTask, so it reflects the task that refreshTags started last.
     */
    private final HttpOutcomeListener mOnMyTagsRetrievedListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {
            showFirstRunOverlayIfNeeded();
            mProgress.setVisibility(View.GONE);

            List<Tag> list = mRetrieveFollowingTagsTask.getTagList();

            // Clearing first makes each refresh replace the grid rather than append to it, so a
            // tag unfollowed since the last fetch disappears.
            mMyTagArrayAdapter.clear();
            if (list != null && list.size() > 0) {
                // List has data, no empty placeholder
                mContentView.removeView(mEmptyHolder);
                for (Tag tag : list) {
                    mMyTagArrayAdapter.add(tag);
                }
            } else {
                // List is empty, show empty placeholder
                mEmptyHolder = new PlaceHolderView(getActivity());
                mEmptyHolder.setTitle(getString(R.string.interests__placeholder_title));
                mEmptyHolder.setText(getString(R.string.interests__placeholder_detail));
                mEmptyHolder.setImageWithResource(R.drawable.no_interests_icon);
                mContentView.addView(mEmptyHolder);
            }

            mMyTagArrayAdapter.notifyDataSetChanged();
        }
    };
    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes the adapter, so the tag is the one in the tapped cell; its mId
            // travels under the tag_id extra.
            final Tag tag = mMyTagArrayAdapter.getItem(position);
            Intent intent = new Intent(getActivity(), TagTimelineFragmentActivity.class);
            intent.putExtra("tag_id", tag.mId);
            getActivity().startActivity(intent);
        }
    };
    private SharedPreferences mSharedPrefs;
    /**
     * Refetches the whole list whenever the tag subscription action is broadcast.
     */
    private final BroadcastReceiver mTagsSubscriptionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTags();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The fragment has a custom menu entry
        setHasOptionsMenu(true);
        getActivity().setTitle(R.string.main__menu_my_tags);

        // Preferences file named after this class; here it holds only the first-run flag.
        mSharedPrefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        //get a reference to the content view
        mContentView = (ViewGroup) inflater.inflate(R.layout.my_tags_fragment_layout, null);

        //prepare the grid of tags
        mGridView = (GridView) mContentView.findViewById(R.id.grid);
        mMyTagArrayAdapter = new TagArrayAdapter(getActivity());

        mGridView.setAdapter(mMyTagArrayAdapter);
        mGridView.setOnItemClickListener(mOnItemClickListener);

        // get a reference to the progress bar
        mProgress = mContentView.findViewById(R.id.progress);
        // Hidden at first; refreshTags, called just below, shows it while the fetch runs, and the
        // listener hides it again.
        mProgress.setVisibility(View.GONE);

        // Runs after mProgress and the adapter exist, since refreshTags and its listener both use
        // them.
        refreshTags();

        return mContentView;
    }

    @Override
    public void onCreate(Bundle aSavedInstanceState) {
        super.onCreate(aSavedInstanceState);

        IntentFilter tagsSubscriptionChangedFilter = new IntentFilter("com.zenvevik.snipper.action.TAG_SUBSCRIPTION_CHANGED");
        // Registered on the activity, and onDestroy unregisters it from the same activity, so the
        // pair must stay together.
        getActivity().registerReceiver(mTagsSubscriptionChangedReceiver, tagsSubscriptionChangedFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().unregisterReceiver(mTagsSubscriptionChangedReceiver);
        // Stops a fetch that is still running when the fragment goes away.
        if (mRetrieveFollowingTagsTask != null) mRetrieveFollowingTagsTask.cancel(true);
    }

    private void showFirstRunOverlayIfNeeded() {
        // Checked on every result until the flag is saved; a ViewStub leaves the layout once
        // inflated, so the null check skips results that find no stub.
        if (!mSharedPrefs.contains(RUN_ONCE_COMPLETE)) {
            final ViewStub stub = (ViewStub) mContentView.findViewById(R.id.overlay);
            if (stub != null) {
                stub.setLayoutResource(R.layout.firstrun_my_interests);
                final View overlay = stub.inflate();
                // Called once right away to show page 0, then once per tap on the overlay.
                toggleFirstRunPage(overlay);
                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleFirstRunPage(overlay);
                    }
                });

            }
        }
    }

    /**
     * Counts pages shown by toggleFirstRunPage and is never reset within this instance.
     */
    int mFirstRunPageCount = 0;

    private void toggleFirstRunPage(View aFirstRunPage) {
        //Cycle through the pages in the firstrun "wizard" of sorts
        View explanation = aFirstRunPage.findViewById(R.id.explanation);
        View hint = aFirstRunPage.findViewById(R.id.add_interest_hint);

        // Example: the first call shows the explanation (0 becomes 1), the first tap shows the
        // hint (1 becomes 2), and the second tap removes the overlay and saves the flag; any later
        // value also lands in default.
        switch (mFirstRunPageCount) {
            case 0:
                // Case 0: step 1 is showing explanation
                explanation.setVisibility(View.VISIBLE);
                hint.setVisibility(View.GONE);
                break;
            case 1:
                // Case 1: step 2 is showing hint to add interest
                explanation.setVisibility(View.GONE);
                hint.setVisibility(View.VISIBLE);
                break;
            default:
                // Last case: mark the first-run as over so this never gets called again
                mContentView.removeView(aFirstRunPage);
                // commit writes synchronously, so the flag is stored before any later result
                // checks it.
                mSharedPrefs.edit().putBoolean(RUN_ONCE_COMPLETE, true).commit();
                break;
        }

        mFirstRunPageCount++;
    }

    private void refreshTags() {
        // Cancels the earlier fetch so that only the newest task feeds the shared listener.
        if (mRetrieveFollowingTagsTask != null) mRetrieveFollowingTagsTask.cancel(true);
        mRetrieveFollowingTagsTask = new FetchFollowingTagsTask(mOnMyTagsRetrievedListener);
        mProgress.setVisibility(View.VISIBLE);
        mRetrieveFollowingTagsTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The item has no ID, so its reference is kept for onOptionsItemSelected to match by
        // identity.
        mAddItem = menu.add("Add Tag");
        mAddItem.setIcon(R.drawable.ic_action_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean result = false;

        // Returns true only for the add item; other items report false and keep their default
        // handling.
        if (item == mAddItem) {
            result = true;
            FragmentManager fm = getActivity().getSupportFragmentManager();
            SearchTagsFragment searchTagsDialog = new SearchTagsFragment();
            searchTagsDialog.show(fm, "add_tag_subscriptions");
        }

        return result;
    }
}
