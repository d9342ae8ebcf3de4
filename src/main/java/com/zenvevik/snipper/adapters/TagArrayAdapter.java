/*
 * Holds a list of tags and shows each one as a square tile, reusing the convert view when one is
 * given. Entries change only through add, setItemAt and clear, and ids are the positions.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.zenvevik.snipper.models.api.Tag;
import com.zenvevik.snipper.views.SquareTagTileView;

import java.util.ArrayList;
import java.util.List;

public class TagArrayAdapter extends BaseAdapter {
	private final Context mContext;
	private final List<Tag> mList = new ArrayList<>();

	public TagArrayAdapter(Context c) {
		mContext = c;
	}
	
	@Override
	public View getView(int position, View cView, ViewGroup parent) {
		SquareTagTileView rView;
		
		if (cView != null) {
			// The convert view is taken to be a SquareTagTileView, the only view type this adapter
			// builds.
			rView = (SquareTagTileView) cView;
		} else {
			rView = new SquareTagTileView(mContext);
		}
		
		// Clears any view tag left from the tile's previous use before the new item is applied.
		rView.setTag(null);
		rView.apply(getItem(position));
		return rView;		
	}
	
	public void setItemAt(int i, Tag e) {
		// Replaces the entry in place; the index must already exist in the list.
		mList.set(i, e);
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}
	
	@Override
	public Tag getItem(int position) {
		return mList.get(position);		
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	public void add(Tag object) {
		mList.add(object);
	}
	
	public void clear() {
		mList.clear();
	}
}
