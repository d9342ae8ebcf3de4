/*
 * Adapts User objects to list rows, building each row as a UserListItemView and reusing a recycled
 * one when the list passes it in.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.views.UserListItemView;

import java.util.List;

public class UserListAdapter extends ArrayAdapter<User> {
    public UserListAdapter(Context context) {
        super(context, 0);
    }

    public UserListAdapter(Context context, List<User> list) {
        super(context, 0, list);
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        UserListItemView resultItemView;
        if (convertView != null) {
            resultItemView = (UserListItemView) convertView;
        }
        else {
            resultItemView = new UserListItemView(getContext());
        }
        // Set on every call, reused view or not, so a recycled row drops the shading of its last
        // position; odd positions such as 1 and 3 are highlighted, so rows alternate.
        resultItemView.setHighlighted(position % 2 != 0);
        resultItemView.apply(getItem(position));
        return resultItemView;
    }
}
