/*
 * Pages the connect-your-profile screen into three fragments for suggested users, Facebook friends
 * and contacts, each with a title and an icon for the pager indicator.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.fragment.RegisterContactsFragment;
import com.zenvevik.snipper.fragment.RegisterFacebookFriendsFragment;
import com.zenvevik.snipper.fragment.RegisterSuggestedUsersFragment;
import com.zenvevik.snipper.slider.IconPagerAdapter;

public class ConnectYourProfileAdapter extends FragmentPagerAdapter implements IconPagerAdapter {

	/**
	 * Static and shared: each constructor call overwrites the titles of every instance with
	 * strings from its own context.
	 */
	private static String[] CONTENT = new String[3];

	/**
	 * Icon order matches page positions 0 to 2.
	 */
	private static final int[] ICONS = new int[] { R.drawable.perm_group_suggested_users, R.drawable.perm_group_facebook_friends,
			R.drawable.perm_group_phone_book };

	private final int SNIPPER_STARS = 0;
	private final int FACEBOOK_FRIENDS = 1;
	private final int PHONE_BOOK = 2;


	public ConnectYourProfileAdapter(FragmentManager fm, Context context) {
		super(fm);
		CONTENT[0] = context.getResources().getString(R.string.find_friends__suggested);
		CONTENT[1] = context.getResources().getString(R.string.find_friends__facebook);
		CONTENT[2] = context.getResources().getString(R.string.find_friends__contacts);
	}

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case SNIPPER_STARS:
			fragment = new RegisterSuggestedUsersFragment();
			break;
		case FACEBOOK_FRIENDS:
			fragment = new RegisterFacebookFriendsFragment();
			break;
		case PHONE_BOOK:
			fragment = new RegisterContactsFragment();
			break;
		}

		// Positions outside 0 to 2 return null.
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles are upper-cased; the modulo keeps any non-negative position within the three
		// titles, so position 4 maps to index 1.
		return CONTENT[position % CONTENT.length].toUpperCase();
	}

	@Override
	public int getIconResId(int index) {
		return ICONS[index];
	}

	@Override
	public int getCount() {
		// Three pages, taken from the title array's length.
		return CONTENT.length;
	}
}
