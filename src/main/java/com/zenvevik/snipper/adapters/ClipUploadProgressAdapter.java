/*
 * Lists clips waiting to upload, each row showing a title and an upload progress bar. bindView
 * attaches an ItemViewHolder to a row view the first time it is bound; the holder fills the row
 * from the cursor and also observes that clip's own content URI. A progress change written for
 * that single clip re-queries just its percentage and moves the bar, without reloading the whole
 * list.
 */
package com.zenvevik.snipper.adapters;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.providers.ClipsToUploadTable;

public class ClipUploadProgressAdapter extends CursorAdapter {

    private static final String TAG = ClipUploadProgressAdapter.class.getSimpleName();

    private final LayoutInflater mLayoutInflater;

    public ClipUploadProgressAdapter(Context context, Cursor cursor, int selectionCol) {
        // Flags 0: the adapter neither requeries nor observes the cursor itself, so live progress
        // comes only through the per-row observers.
        super(context, cursor, 0);
        if (DBGConfig.allowLogs) {
            Log.d(TAG, "onCreate");
        }
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Holders stay with their view, so column indexes come from the first cursor bound and
        // later cursors must keep the same columns.
        ItemViewHolder viewHolder = (ItemViewHolder) view.getTag();
        if (viewHolder == null) {
            viewHolder = new ItemViewHolder(view, cursor, mContext.getContentResolver());
            view.setTag(viewHolder);
        }
        viewHolder.applyCursor(cursor, mContext);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final View view = mLayoutInflater.inflate(R.layout.progress_label, parent, false);
        return view;
    }

    public class ItemViewHolder extends ContentObserver {
        private final int mIdColIdx;
        private final int mTitleColIdx;
        private final TextView mTitleTextView;
        private final int mDescColIdx;
        private final int mPercentageColIdx;
        private final ProgressBar mProgressBar;

        public Uri mClipUri;

        private final ContentResolver mCr;

        public ItemViewHolder(final View view, final Cursor cursor, final ContentResolver cr) {
            // The Handler delivers onChange on the thread that builds the holder, which is
            // bindView's thread, so the progress bar is updated there.
            super(new Handler());
            mCr = cr;

            mIdColIdx = cursor.getColumnIndexOrThrow("_id");
            mDescColIdx = cursor.getColumnIndexOrThrow("description");
            mPercentageColIdx = cursor.getColumnIndexOrThrow("percentage_uploaded");

            mTitleTextView = (TextView) view.findViewById(R.id.label);
            mTitleColIdx = cursor.getColumnIndexOrThrow("title");
            mProgressBar = (ProgressBar) view.findViewById(R.id.progress);
        }

        public void applyCursor(final Cursor cursor, final Context context) {
            if (mTitleTextView != null) {
                // The title falls back to the description when empty, and to an empty string when
                // the description is null.
                String clipText = cursor.getString(mTitleColIdx);
                if (TextUtils.isEmpty(clipText)) {
                    clipText = cursor.getString(mDescColIdx);
                    if (clipText == null) {
                        clipText = "";
                    }
                }
                mTitleTextView.setText(clipText);
            }
            if (mProgressBar != null) {
                final int progress = cursor.getInt(mPercentageColIdx);
                mProgressBar.setProgress(progress);
            }

            if (mIdColIdx != -1) {
                final String id = cursor.getString(mIdColIdx);
                mClipUri = Uri.withAppendedPath(ClipsToUploadTable.CONTENT_ID_URI_BASE, id);
                // a recycled row follows its new clip only
                mCr.unregisterContentObserver(this);
                // notifyForDescendants is false, so only changes reported for this exact clip URI
                // trigger onChange.
                mCr.registerContentObserver(mClipUri, false, this);
            }
        }

        @Override
        public void onChange(final boolean selfChange) {
            // Delegates with a null URI, so the query below falls back to mClipUri.
            onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            final Uri target = uri != null ? uri : mClipUri;
            final Cursor c = mCr.query(target, new String[] { "percentage_uploaded" },
                    null, null, null);
            // An empty result, as after the row is deleted, leaves the bar unchanged.
            if (c != null && c.moveToFirst()) {
                final int increment = c.getInt(c.getColumnIndex("percentage_uploaded"));
                mProgressBar.setProgress(increment);
            }
            if (c != null) {
                c.close();
            }
        }
    }
}
