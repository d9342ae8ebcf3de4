/*
 * Shows suggested tags as views whose text has a "#" prefix, and reports a tapped tag to the
 * listener given at construction. Each view stores its SuggestedTag as its view tag, which onClick
 * reads back. The adapter itself is the click listener for every row.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenvevik.snipper.models.api.SuggestedTag;
import com.zenvevik.snipper.views.SuggestedTagView;

import java.util.List;

public class SuggestedTagArrayAdapter extends ArrayAdapter<SuggestedTag> implements View.OnClickListener {
	public static interface OnTagSelectedListener {
		void onTag(SuggestedTag tag);
	}
	
	private final OnTagSelectedListener mOnTagSelectedListener;
	
	public SuggestedTagArrayAdapter(Context context,
			OnTagSelectedListener onTagSelectedListener, List<SuggestedTag> objects) {
		// The resource id 0 is never used, because getView builds its own views.
		super(context, 0, objects);
		mOnTagSelectedListener = onTagSelectedListener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SuggestedTagView tag = (SuggestedTagView) convertView;
		if (tag == null) {
			tag = new SuggestedTagView(getContext());
		}
		
		SuggestedTag tagInfo = getItem(position);
		// Stores the tag object on the view so onClick can recover which tag was tapped.
		tag.setTag(tagInfo);
		tag.setText("#" + tagInfo.getText());
		tag.setOnClickListener(this);
		// Here it is the even positions that are marked alternate.
		tag.setIsAlternate(position % 2 == 0);
		return tag;
	}

	@Override
	public void onClick(View v) {
		final SuggestedTag tag = (SuggestedTag) v.getTag();
		mOnTagSelectedListener.onTag(tag);
	}
}
