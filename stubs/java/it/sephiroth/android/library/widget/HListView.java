/*
 * Stand-in for HListView from the HListView library (it.sephiroth.android.library.widget,
 * a horizontal ListView), used because that library cannot be had here. A plain working
 * horizontal list: it lays out its header views, then one view per adapter item, left to right,
 * and rebuilds them whenever the adapter's data changes (no view recycling).
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class HListView extends AbsHListView {

    private final List<View> mHeaderViews = new ArrayList<View>();
    private ListAdapter mAdapter;

    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillFromAdapter();
        }

        @Override
        public void onInvalidated() {
            fillFromAdapter();
        }
    };

    public HListView(Context context) {
        super(context);
    }

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        fillFromAdapter();
    }

    /** Adds a view shown before the adapter's items. */
    public void addHeaderView(View header) {
        mHeaderViews.add(header);
        fillFromAdapter();
    }

    private void fillFromAdapter() {
        mItemContainer.removeAllViews();
        for (View header : mHeaderViews) {
            mItemContainer.addView(header);
        }
        if (mAdapter != null) {
            final int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                mItemContainer.addView(mAdapter.getView(i, null, mItemContainer));
            }
        }
    }
}
