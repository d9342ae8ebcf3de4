/*
 * Draws a cursor of suggested clips as rows of up to four in a TimelineChunkView. Each row's
 * events are read by moving the cursor to position*4 and stepping forward. The adapter owns its
 * cursor: setCursor closes the previous one when a different cursor is set. The column lookup is
 * built from the cursor seen on the first getView call and then kept.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenvevik.snipper.models.TimelineEventDao;
import com.zenvevik.snipper.providers.helpers.SuggestionsProviderHelper;
import com.zenvevik.snipper.views.TimelineChunkView;

public class SuggestedTimelineCursorAdapter extends BaseAdapter {
	private final Context mContext;
	private Cursor mCursor;
	private SuggestionsProviderHelper.SuggestedClipColumns mColumns;
	
	public SuggestedTimelineCursorAdapter(Context context) {
		mContext = context;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Row 1 starts at event 4. Each moveToNext fills the next slot until the cursor runs out,
		// so with 6 events row 1 fills slots 0 and 1.
		mCursor.moveToPosition(position * 4);
		// Resolved once and reused, so any later cursor is read with these column indexes.
		if (mColumns == null) {
			mColumns = new SuggestionsProviderHelper.SuggestedClipColumns(mCursor);
		}
		
		TimelineChunkView chunk = (TimelineChunkView) convertView;
		if (chunk == null) {
			chunk = new TimelineChunkView(mContext);
		}
		// Clears slots from the row this view last showed, so unfilled slots stay empty.
		chunk.reset();
		
		TimelineEventDao info = SuggestionsProviderHelper.getTimelineEventFromCursor(mColumns, mCursor);
		chunk.apply(0, info);
		
		if (mCursor.moveToNext()) {
			info = SuggestionsProviderHelper.getTimelineEventFromCursor(mColumns, mCursor);
			chunk.apply(1, info);
		}
		
		if (mCursor.moveToNext()) {
			info = SuggestionsProviderHelper.getTimelineEventFromCursor(mColumns, mCursor);
			chunk.apply(2, info);
		}
		
		if (mCursor.moveToNext()) {
			info = SuggestionsProviderHelper.getTimelineEventFromCursor(mColumns, mCursor);
			chunk.apply(3, info);
		}
		
		return chunk;
	}

	@Override
	public int getCount() {
		// Rounds up to whole rows: 9 events give 3 rows, and 0 events give 0.
		return (getItemCount() + 3) / 4;
	}

	@Override
	public Cursor getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void setCursor(Cursor cursor) {
		// Setting the same cursor again does nothing, so it is not closed while still in use.
		if (cursor != mCursor) {
			if (mCursor != null) {
				mCursor.close();
			}
			mCursor = cursor;
		}
	}

	public int getItemCount() {
		return mCursor == null ? 0 : mCursor.getCount();
	}
}
