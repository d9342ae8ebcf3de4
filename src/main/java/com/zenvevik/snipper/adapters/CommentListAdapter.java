/*
 * Shows comments as CommentItemView rows built in code, shading every odd position.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenvevik.snipper.models.api.Comment;
import com.zenvevik.snipper.views.CommentItemView;

import java.util.List;

public class CommentListAdapter extends ArrayAdapter<Comment> {

	public CommentListAdapter(Context context, List<Comment> comments) {
		super(context, 0, comments);
	}

	public CommentListAdapter(Context context) {
		super(context, 0);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CommentItemView commentItemView;
		if (convertView == null) {
			commentItemView = new CommentItemView(getContext());
		} else {
			// Recycled views are assumed to be CommentItemView instances created here.
			commentItemView = (CommentItemView) convertView;
		}

		Comment comment = getItem(position);

		// Set highlight if not even position
		commentItemView.setHighlighted(position % 2 != 0);

		commentItemView.apply(comment);
		return commentItemView;
	}

	@Override
	public boolean isEmpty() {
		// Always reports content, so a list using this adapter never switches to its empty view,
		// even with no comments.
		return false;
	}
}
