/*
 * Shows the clips of one feed, given by the feed_id argument, through an array adapter built on
 * the first result. fetchTimelineItems cancels any running FetchFeedClipsTask and starts a new one
 * for the requested page. The task's listener ends fetching and, on OK, merges the clip list into
 * the adapter at the task's offset. Retaining the instance keeps the task and the adapter across
 * configuration changes.
 */
package com.zenvevik.snipper.fragment;

import android.os.Bundle;

import com.zenvevik.snipper.adapters.TimelineArrayAdatper;
import com.zenvevik.snipper.asynctasks.FetchFeedClipsTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.models.TimelineEventDao;
import com.zenvevik.snipper.models.api.Clip;

import java.util.Iterator;
import java.util.List;

public class FeedTimelineFragment extends TimelineFragment {

    public static final String EXTRA_FEED_ID = "feed_id";

    private FetchFeedClipsTask mFetchFeedClipsTask;
    private TimelineArrayAdatper mAdapter;
    private String mFeedId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        // Requires an arguments bundle: getArguments returns null if none was set, and this line
        // would then throw.
        mFeedId = getArguments().getString(EXTRA_FEED_ID);
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);
    }

    /**
     * Merges a page into the adapter, overwriting positions from offset on and appending the rest.
     * With 5 items, offset 0 and 3 clips, items 3 and 4 are cut, 0 to 2 are replaced and nothing
     * is appended; with offset 5 and 4 clips, the replace loop is skipped and all 4 are appended.
     */
    private void fillTimeline(List<Clip> clipList, int offset) {
        if (this.mAdapter == null) {
            this.mAdapter = new TimelineArrayAdatper(getActivity());
            this.mAdapter.showUserPictures(false);
            setAdapter(this.mAdapter);
        }

         if (clipList != null) {
            // a refresh from the start drops the items it no longer holds, such as a deleted clip
            if ((offset == 0) && (this.mAdapter.getItems().size() > clipList.size())) {
                this.mAdapter.getItems().subList(clipList.size(), this.mAdapter.getItems().size()).clear();
            }
            if (clipList.size() > 0) {
                final Iterator<Clip> iter = clipList.iterator();
                // Allow replacing those items that we already have in the adapter
                if ((offset <= this.mAdapter.getItemCount()) && (this.mAdapter.getItems().size() > 0)) {
                    // Replace from offset on...
                    for (int i = offset; i < this.mAdapter.getItemCount() && iter.hasNext(); i++) {
                        // The iterator is shared with addClipsInAdapter below, so each clip is
                        // used once, either replacing an item here or appended there.
                        Clip clip = iter.next();
                        TimelineEventDao event = new TimelineEventDao();
                        event.addClipDetails(clip);
                        event.addUserDetails(clip.mUser);
                        this.mAdapter.setItemAt(i, event);
                    }
                }
                // ... and add the rest of the clips
                this.addClipsInAdapter(iter);
                this.mAdapter.notifyDataSetChanged();
                this.setOnScrollListener(this.mOnScrollListener);
            }
            else {
                // An empty page sets the maximum to the current count.
                int maxItemCount = this.getItemCount();
                this.setMaxItems(maxItemCount);
                this.mAdapter.notifyDataSetChanged();
                this.setOnScrollListener(this.mOnScrollListener);
            }
        }
    }

    private void addClipsInAdapter(Iterator<Clip> iter) {
        while (iter.hasNext()) {

            final Clip clip = iter.next();
            final TimelineEventDao timelineItem = new TimelineEventDao();
            timelineItem.addClipDetails(clip);
            timelineItem.addUserDetails(clip.mUser);
            this.mAdapter.add(timelineItem);
        }
    }

    private final HttpOutcomeListener mOnFeedFetchedListener = new HttpOutcomeListener() {

        @Override
        public void onResult(HttpResult result) {
            // Fetching ends on any result, but the list is only used when the result is OK.
            doneFetching();
            if (result == HttpResult.OK) {
                // Reads the field, which fetchTimelineItems replaces on each call, so the list and
                // offset come from the latest task.
                final List<Clip> clipList = mFetchFeedClipsTask.getClipList();
                fillTimeline(clipList, mFetchFeedClipsTask.getOffset());
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.mFetchFeedClipsTask != null) {
            this.mFetchFeedClipsTask.cancel(true);
            this.mFetchFeedClipsTask = null;
        }
    }

    @Override
    protected int getItemCount() {
        return this.mAdapter != null ? this.mAdapter.getItemCount() : 1;
    }

    @Override
    public void fetchTimelineItems(int offset, int maxItems) {
        // Cancel previous operation if there was one
        if (this.mFetchFeedClipsTask != null) {
            // A cancelled AsyncTask does not deliver its result to the listener, so an older page
            // cannot land after a newer request.
            this.mFetchFeedClipsTask.cancel(true);
        }
        // Create new operation
        this.mFetchFeedClipsTask = new FetchFeedClipsTask(this.mFeedId, this.mOnFeedFetchedListener);
        this.mFetchFeedClipsTask.setPagination(offset, maxItems);
        this.mFetchFeedClipsTask.execute();
    }
}
