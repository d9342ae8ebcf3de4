/*
 * Groups four timeline cells from one inflated layout so that a single list row can show up to
 * four events. Callers reset the row to hide every cell, then apply events by index. Each bound
 * cell makes itself visible again, so slots that are not applied stay hidden.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.models.TimelineEventDao;

public class TimelineChunkView extends RelativeLayout {
    /**
     * Filled in the constructor in layout order. The index passed to apply must be 0 to 3, or the
     * array access throws.
     */
    final TimelineCellView[] mCells = new TimelineCellView[4];
    boolean mShowUserPictures = true;

    public TimelineChunkView(final Context context) {
        this(context, null);
    }

    public TimelineChunkView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineChunkView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.timeline_item_chunk, this);
        mCells[0] = (TimelineCellView) findViewById(R.id.cell1);
        mCells[1] = (TimelineCellView) findViewById(R.id.cell2);
        mCells[2] = (TimelineCellView) findViewById(R.id.cell3);
        mCells[3] = (TimelineCellView) findViewById(R.id.cell4);
    }

    public void reset() {
        for (final TimelineCellView cellView : mCells) {
            cellView.setVisibility(GONE);
        }
    }

    public void apply(final int i, final TimelineEventDao item) {
        mCells[i].apply(item);
    }

    /**
     * Forwards the flag to every cell; it takes effect when each cell is next applied.
     */
    public void showUserPictures(boolean showUserPictures) {
        mShowUserPictures = showUserPictures;
        for (TimelineCellView cellView : mCells) {
            cellView.showUserPicture(showUserPictures);
        }
    }
}
