/*
 * Drawer menu entry that shows the logged-in user's display name and profile picture, with the
 * click behaviour supplied by its creator. Each `getView` call inflates a new view and reads the
 * user from the shared `UserContentController` at that moment.
 */
package com.zenvevik.snipper;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevik.snipper.models.api.User;
import com.squareup.picasso.Picasso;

class UserInfoMenuItem implements DrawerMenuItem {
	private final View.OnClickListener mOnClickListener;
	
	public UserInfoMenuItem(View.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}
	
	@Override
	public boolean isEnabled() {
		// This entry is always selectable.
		return true;
	}

	@Override
	public View getView(Context context) {
		View v = LayoutInflater.from(context).inflate(R.layout.drawer_menu_user_info, null);
		User userMe = SnipperApp.getUserContentController().getLoggedInUser();
		// The name view is only filled when the display name is non-empty; otherwise the layout's
		// own text stays.
		if(!TextUtils.isEmpty(userMe.getDisplayName())) {
			TextView tv = (TextView) v.findViewById(R.id.user_name);
			tv.setText(userMe.getDisplayName());
		}
		ImageView iv = (ImageView) v.findViewById(R.id.user_profile_pic);
		// With a non-empty picture URL, Picasso loads the image asynchronously and `fit()` scales
		// it to the `ImageView`'s size. Otherwise a bundled placeholder is shown.
		if(!TextUtils.isEmpty(userMe.mProfilePicUrl)) {
			Picasso.with(context).load(userMe.getProfilePicUrl()).fit().into(iv);
		} else {
			iv.setImageResource(R.drawable.no_profile_image);
		}

		return v;
	}

	@Override
	public View.OnClickListener getOnClickListener() {
		return mOnClickListener;
	}
}
