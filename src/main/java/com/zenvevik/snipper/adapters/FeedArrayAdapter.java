/*
 * Lays out an in-memory list of timeline events as rows of up to four. Each row is drawn by one
 * reused chunk view, which receives a slot index from 0 to 3 for each event. When the list is
 * empty, the adapter reports one row and draws a placeholder with a title, text and image instead.
 * The list is filled through add, setItemAt or the live list returned by getItems. The
 * user-picture flag is passed to each chunk as it is drawn.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.models.TimelineEventDao;
import com.zenvevik.snipper.views.PlaceHolderView;
import com.zenvevik.snipper.views.TimelineChunkView;

import java.util.ArrayList;

public class FeedArrayAdapter extends BaseAdapter implements TimelineItemCountProvider {
    private final Context mContext;
    private ArrayList<TimelineEventDao> mItems;
    private boolean mShowUserPictures = true;
    private PlaceHolderView mEmptyHolder;

    public FeedArrayAdapter(Context c){
        this.mContext = c;
        this.mItems = new ArrayList<TimelineEventDao>();
    }

    /**
     * Returns the backing list itself, so edits made through it appear on the next draw.
     */
    public ArrayList<TimelineEventDao> getItems() {
        return this.mItems;
    }

    @Override
    public int getCount(){
        // Rounds up to whole rows of four. For example, 9 events give (9+3)/4 = 3 rows. An empty
        // list counts as one item, so it yields one row for the placeholder.
        return (getItemCount()+3)/4;
    }

    @Override
    public int getItemCount() {
        // Reports 1 for an empty list, so that one row exists to hold the placeholder view.
        return (this.mItems.size() == 0)? 1 : this.mItems.size();
    }

    @Override
    public View getView (int position, View cView, ViewGroup parent){
        View rView;
        if (this.mItems.size() > 0) {
            int maxItems = getItemCount();
            // Only a recycled chunk is reused. A placeholder or null convert view leads to a new
            // chunk being built.
            TimelineChunkView chunk = (cView instanceof TimelineChunkView) ? (TimelineChunkView) cView : null;

            if (chunk == null) {
                chunk = new TimelineChunkView(this.mContext);
            }

            // Clears slots left from the row this view last showed, so a short final row keeps no
            // stale events.
            chunk.reset();
            chunk.showUserPictures(mShowUserPictures);
            for (int i = 0; i < 4; i++) {
                // Row 2 covers items 8 to 11. With 10 items, only slots 0 and 1 are filled.
                int curIndex = position * 4 + i;

                if (curIndex < maxItems) {
                    TimelineEventDao info = getItem(curIndex);
                    chunk.apply(i, info);
                }
            }

            rView = chunk;
        } else {
            // A fresh placeholder is built on each call for the empty case.
            mEmptyHolder = new PlaceHolderView(mContext);
            mEmptyHolder.setTitle(mContext.getString(R.string.timeline__no_elements_title));
            mEmptyHolder.setText(mContext.getString(R.string.timeline__no_elements_description));
            mEmptyHolder.setImageWithResource(R.drawable.empty_timeline_placeholder);
            rView = mEmptyHolder;
        }
        return rView;
    }
    @Override
    public TimelineEventDao getItem(int position) {
        return this.mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void add(TimelineEventDao object) {
        this.mItems.add(object);
    }
    public void showUserPictures(boolean showUserPictures){
        this.mShowUserPictures = showUserPictures;
    }

    public void setItemAt(int position, TimelineEventDao object) {
        this.mItems.set(position, object);
    }
}
