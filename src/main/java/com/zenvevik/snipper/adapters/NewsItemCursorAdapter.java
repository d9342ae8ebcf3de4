/*
 * Binds rows of a news-item cursor to NewsItemView rows. The column lookup is rebuilt whenever
 * changeCursor or swapCursor delivers a new non-null cursor.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevik.snipper.models.NewsItemDao;
import com.zenvevik.snipper.providers.helpers.NewsItemProviderHelper;
import com.zenvevik.snipper.views.NewsItemView;

public class NewsItemCursorAdapter extends CursorAdapter {
	private NewsItemProviderHelper.NewsItemColumns mColumns;

	public NewsItemCursorAdapter(Context context) {
		// Starts with no cursor and no auto-requery. Data arrives later through changeCursor or
		// swapCursor.
		super(context, null, false);
	}
	
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
		if (cursor != null) {
			mColumns = new NewsItemProviderHelper.NewsItemColumns(cursor);
		}
	}
	
	@Override 
	public Cursor swapCursor(Cursor cursor) {
        // Columns are resolved before the swap, so bindView reads the new cursor with matching
        // indexes. A null cursor keeps the previous lookup.
        if (cursor != null) {
		  mColumns = new NewsItemProviderHelper.NewsItemColumns(cursor);
		}
        
	    return super.swapCursor(cursor);
	 }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		NewsItemView v = (NewsItemView) view;
		// Odd cursor positions are highlighted to shade alternate rows.
		v.setHighlight(cursor.getPosition() % 2 != 0);
		
		NewsItemDao info = NewsItemProviderHelper.getFromCursor(mColumns, cursor);
		v.setNewsItem(info);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		NewsItemView v = new NewsItemView(context);
		return v;
	}
	
	

}
