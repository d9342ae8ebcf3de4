/*
 * Opens one user's timeline. The intent must carry a user id extra; with it, a
 * `UserTimelineFragment` for that id is placed in the container, and without it the activity logs
 * an error and closes at once.
 */
package com.zenvevik.snipper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.fragment.UserTimelineFragment;

public class UserTimelineFragmentActivity extends BaseFragmentActivity {
	private final String TAG = UserTimelineFragmentActivity.class.getSimpleName();
	public static final String EXTRA_KEY_USER_ID = "user_id";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_timeline_fragment_container_layout);
		
		// get the id
		Intent receivedIntent = getIntent();
		String userId = receivedIntent.getStringExtra(EXTRA_KEY_USER_ID);
		
		// Only null is rejected. An empty string is passed on to the fragment unchanged.
		if(userId == null) {
			Log.e(TAG, "user_id is null!");
			finish();
		} else {
			// load the timeline
			setUserTimeline(userId);
		}
	}

	private void setUserTimeline(String userId) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is built through its `create` factory from the id. `replace` leaves it as
		// the container's only fragment.
		UserTimelineFragment fragment = UserTimelineFragment.create(userId);
		ft.replace(R.id.container, fragment);
		ft.commit();
	}
}
