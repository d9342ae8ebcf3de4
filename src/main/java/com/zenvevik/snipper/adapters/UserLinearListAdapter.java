/*
 * Lists User objects in UserLinearListItemView rows with alternate rows highlighted. The adapter
 * builds its views itself rather than inflating a layout resource.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.views.UserLinearListItemView;

import java.util.List;

public class UserLinearListAdapter extends ArrayAdapter<User> {

	public UserLinearListAdapter(Context context) {
		// Resource id 0 is never inflated, because getView builds each row.
		super(context, 0);
	}

	public UserLinearListAdapter(Context c, List<User> list) {
		super(c, 0, list);
	}

	@Override
	public View getView(int position, View cView, ViewGroup parent) {
		UserLinearListItemView rView;
		if (cView != null) {
			rView = (UserLinearListItemView) cView;
		} else {
			rView = new UserLinearListItemView(getContext());
		}
		// Odd positions are highlighted, giving alternating row shading.
		rView.setHighlighted(position % 2 != 0);
		rView.apply(getItem(position));
		return rView;
	}
}
