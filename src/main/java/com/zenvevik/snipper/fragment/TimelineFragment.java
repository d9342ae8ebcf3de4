/*
 * Base for fragments that show a horizontal timeline list with a progress view, leaving item
 * loading to subclasses through fetchTimelineItems and getItemCount. A full reload from offset 0
 * starts when the activity is created, when a clip-changed or followee-changed broadcast arrives,
 * and when the refresh menu item is tapped. Subclasses call doneFetching when a result arrives,
 * which hides the progress view. Paging runs through mOnScrollListener: near the end of the list
 * it asks for 20 more items and detaches itself until the subclass attaches it again after
 * filling. setMaxItems can cap how far paging goes.
 */
package com.zenvevik.snipper.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.helpers.OnSubscriptionChangeListener;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

public abstract class TimelineFragment extends BaseFragment implements
        OnSubscriptionChangeListener {

    // -----------------------------------------------------------------------------------------
    // Members
    // -----------------------------------------------------------------------------------------

    private HListView mListView;

    private boolean mFetching;
    private View mProgress;
    private FrameLayout mContentView;

    private MenuItem mRefreshItem;
    /**
     * Negative means paging has no cap. A non-negative value set through setMaxItems stops the
     * scroll listener from requesting pages once getItemCount reaches it.
     */
    private int mMaxItems = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called for this fragment, so the refresh item
        // would never appear.
        setHasOptionsMenu(true);
    }

    /**
     * Both filters registered in onCreateView use this one receiver, so either broadcast triggers
     * a full reload. onDestroyView unregisters it.
     */
    private final BroadcastReceiver mClipChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            onChange();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // inflate the layout
        mContentView = (FrameLayout) inflater.inflate(R.layout.horizontal_timeline, null);
        mListView = (HListView) mContentView.findViewById(R.id.timeline_horizontal_listview);
        mProgress = mContentView.findViewById(R.id.progress);
        // Stays visible until doneFetching hides it when a result comes back.
        mProgress.setVisibility(View.VISIBLE);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.zenvevik.snipper.action.CLIP_CHANGED");
        intentFilter.addDataScheme("snipper");
        // Type 2 is PatternMatcher.PATTERN_SIMPLE_GLOB, so any path under //clips/ matches. An
        // intent needs both the snipper scheme and such a path to pass this filter.
        intentFilter.addDataPath("//clips/*", 2);
        getActivity().registerReceiver(mClipChangedReceiver, intentFilter);
        getActivity().registerReceiver(mClipChangedReceiver, new IntentFilter("com.zenvevik.snipper.action.FOLLOWEE_CHANGED"));

        return mContentView;
    }

    protected FrameLayout getContentView() {
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load starts here, once the activity is attached, and after any setup a
        // subclass does before calling super.
        onChange();

    }

    @Override
    public void onDestroyView() {
        // Pairs with the registrations in onCreateView. Each new view registers again, so skipping
        // this would keep the receiver registered after the view is gone.
        getActivity().unregisterReceiver(mClipChangedReceiver);
        super.onDestroyView();
    }

    @Override
    public void onChange() {
        mFetching = true;
        // Offset 0 with maxItems -1 requests the first page with no explicit size. The subclass
        // leaves the size out of its request when it is not positive.
        fetchTimelineItems(0, -1);
    }

    /**
     * Call when done fetching.
     */
    public void doneFetching() {
        mFetching = false;
        // mProgress exists only after onCreateView, so this must not run before the view is
        // created.
        mProgress.setVisibility(View.GONE);
    }

    protected void setMaxItems(int maxItems) {
        mMaxItems = maxItems;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        mRefreshItem =
                menu.add("refresh");
        mRefreshItem.setIcon(R.drawable.ic_action_refresh).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean handled = false;

        // Matches by identity against the item added in onCreateOptionsMenu. Any other item
        // returns false, whatever super returned.
        if (item == mRefreshItem) {
            onChange();
            handled = true;
        }

        return handled;
    }

    // -----------------------------------------------------------------------------------------
    // subclass helpers
    // -----------------------------------------------------------------------------------------
    protected void setAdapter(ListAdapter adapter) {
        mListView.setAdapter(adapter);
    }

    protected void setOnScrollListener (AbsHListView.OnScrollListener onScrollListener) {
        mListView.setOnScrollListener(onScrollListener);
    }

    protected void addHeaderView(View header) {
        mListView.addHeaderView(header);
    }

    // -----------------------------------------------------------------------------------------
    // abstract methods subclasses must implement
    // -----------------------------------------------------------------------------------------
    public abstract void fetchTimelineItems(int offset, int maxItems);
    protected abstract int getItemCount();

    // -----------------------------------------------------------------------------------------
    // scroll listener
    // -----------------------------------------------------------------------------------------
    protected final AbsHListView.OnScrollListener mOnScrollListener = new AbsHListView.OnScrollListener() {

        private final int visibleThreshold = 5;

        @Override
        public void onScrollStateChanged(AbsHListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsHListView view, int first, int visibleCount, int totalCount) {
            // Fires when five or fewer positions lie between the first visible one and the end.
            // For example, totalCount 30 and first 26 give 4, which loads more, while first 20
            // gives 10, which does not.
            if ((totalCount > 0) && (totalCount - first <= visibleThreshold)) {
                if (mMaxItems < 0 || getItemCount() < mMaxItems) {
                    // The next page starts at the current count, so items already loaded are not
                    // requested again.
                    fetchTimelineItems(getItemCount(), 20);
                    // Detaching stops later scroll events from sending duplicate requests while
                    // this one is in flight. The subclass reattaches the listener after it fills
                    // the list.
                    mListView.setOnScrollListener(null);
                }
            }
        }
    };

}
