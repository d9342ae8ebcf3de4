/*
 * Shows the feed timeline for one hashtag and lets the user follow or unfollow it. The launching
 * intent supplies either a tag id, which is used first, or a tag text, which starts an exact-match
 * search whose first result is taken. Whichever fetch succeeds calls `setTag`, which sets the
 * title, puts the toggle into the right state and swaps a `FeedTimelineFragment` for the tag's
 * feed into the container. The tag may arrive before or after the action bar toggle exists, so
 * both `setTag` and `onCreateOptionsMenu` apply the follow state. Toggling starts a subscribe or
 * unsubscribe task; on an OK result the button state is set and `ACTION_TAG_SUBSCRIPTION_CHANGED`
 * is broadcast. `onDestroy` cancels every task still held.
 */
package com.zenvevik.snipper;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.zenvevik.snipper.asynctasks.FetchTagTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.SearchTagsTask;
import com.zenvevik.snipper.asynctasks.SubscribeToTagTask;
import com.zenvevik.snipper.asynctasks.UnsubscribeToTagTask;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.exceptions.NoAuthorisedUserException;
import com.zenvevik.snipper.fragment.FeedTimelineFragment;
import com.zenvevik.snipper.models.api.Tag;
import com.zenvevik.snipper.views.ToggleFollowButton;
import com.zenvevik.snipper.views.ToggleFollowButton.State;

import java.util.List;

public class TagTimelineFragmentActivity extends BaseFragmentActivity {
	
	public static final String EXTRA_TAG_ID = "tag_id";
	public static final String EXTRA_TAG_TEXT = "tag_text";

	private SearchTagsTask mSearchTagsTask;
	private FetchTagTask mFetchTagTask;
	private SubscribeToTagTask mSubscribeToTagTask;
	private UnsubscribeToTagTask mUnsubscribeToTagTask;
	
	private View mProgress;
	
	/**
	 * Null until a fetch succeeds. Toggles made before then are ignored.
	 */
	private Tag mTag;
	private String mTagText;
	
	/**
	 * Created in `onCreateOptionsMenu`, so it can still be null while a fetch result arrives.
	 */
	private ToggleFollowButton mToggleButton;
	
	private final ToggleFollowButton.OnToggleListener mOnToggleFollowListener = new ToggleFollowButton.OnToggleListener() {
		@Override
		public void onToggle(State newState) {
			try {
			// Without a loaded tag there is no id to subscribe to, so the toggle does nothing.
			if(mTag == null) return;
			
			switch (newState) {
				case FOLLOWING:
					// subscribe
					if(mSubscribeToTagTask != null) {
						// Any earlier subscribe request is cancelled before a new one starts.
						mSubscribeToTagTask.cancel(true);
					}
					// The task constructors can throw `NoAuthorisedUserException`, caught below.
					// In that case no task is started and the field keeps the previous task.
					mSubscribeToTagTask = new SubscribeToTagTask(mTag.mId, mOnSubscribeToTagListener);
					mSubscribeToTagTask.execute();
					break;
				case NOT_FOLLOWING:
					// unsubscribe
					if(mUnsubscribeToTagTask != null) {
						mUnsubscribeToTagTask.cancel(true);
					}
					mUnsubscribeToTagTask = new UnsubscribeToTagTask(mTag.mId, mOnUnsubscribeToTagListener);
					mUnsubscribeToTagTask.execute();
					break;
				default:
					break;
			}
			} catch(NoAuthorisedUserException e) {
				e.printStackTrace();
			}
		}
	};
	
	private final HttpOutcomeListener mOnSubscribeToTagListener = new HttpOutcomeListener() {
		@Override
		public void onResult(HttpResult result) {
			// Only an OK result changes the button and notifies receivers. Any other result leaves
			// the button as it is.
			if(result == HttpResult.OK) {
				mToggleButton.setState(ToggleFollowButton.State.FOLLOWING);
				Intent i = new Intent(BroadcastIntents.ACTION_TAG_SUBSCRIPTION_CHANGED);
				sendBroadcast(i);
			}
		}
	};
	
	private final HttpOutcomeListener mOnUnsubscribeToTagListener = new HttpOutcomeListener() {
		@Override
		public void onResult(HttpResult result) {
			if(result == HttpResult.OK) {
				mToggleButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
				Intent i = new Intent(BroadcastIntents.ACTION_TAG_SUBSCRIPTION_CHANGED);
				sendBroadcast(i);
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tag_timeline_layout);
		
		mProgress = findViewById(R.id.progress);
		// The spinner stays visible until a fetch listener reports any result. If neither extra is
		// non-empty, no fetch runs and it stays visible.
		mProgress.setVisibility(View.VISIBLE);
		
		Intent receivedIntent = getIntent();
		String tagId = receivedIntent.getStringExtra(EXTRA_TAG_ID);
		mTagText = receivedIntent.getStringExtra(EXTRA_TAG_TEXT);

		// When both extras are present, the id wins and the text is used only for the title in the
		// no-match case.
		if(!TextUtils.isEmpty(tagId)) {
			fetchTagById(tagId);
		} else if(!TextUtils.isEmpty(mTagText)) {
			fetchTagByText(mTagText);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final LayoutInflater inflater = LayoutInflater.from(this);

		View v = inflater.inflate(R.layout.action_bar_toggle_follow_button, null);
		mToggleButton = (ToggleFollowButton) v.findViewById(R.id.toggle_follow_button);
		mToggleButton.setOnToggleListener(mOnToggleFollowListener);
		// Covers the case where the fetch finished before the menu was built.
		if(mTag != null) {
			mToggleButton.setState(mTag.mIsSubscribed ? State.FOLLOWING : State.NOT_FOLLOWING);
		} else if(findViewById(R.id.empty).getVisibility() == View.VISIBLE) {
			// no tag matches the text
			mToggleButton.setVisibility(View.GONE);
		} else {
			// The fetch is still running. `setTag` replaces this state once the tag arrives.
			mToggleButton.setState(State.UNKNOWN);
		}
		
		// The title is only a label, because the action view is shown in its place.
		MenuItem item = menu.add("follow");
		item.setActionView(v);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels all four kinds of request held by this activity so none keeps running after it
		// is gone.
		if(mFetchTagTask != null) {
			mFetchTagTask.cancel(true);
		}
		if(mSearchTagsTask != null) {
			mSearchTagsTask.cancel(true);
		}
		
		if(mSubscribeToTagTask != null) {
			mSubscribeToTagTask.cancel(true);
		}
		
		if(mUnsubscribeToTagTask != null) {
			mUnsubscribeToTagTask.cancel(true);
		}
	}
	
	private void fetchTagByText(String tagText) {
		// The listener reads its results back through the `mSearchTagsTask` field, so the field
		// must still refer to this task when the result arrives.
		mSearchTagsTask = new SearchTagsTask(tagText, new HttpOutcomeListener() {
			@Override
			public void onResult(HttpResult result) {
				mProgress.setVisibility(View.GONE);
				if(result == HttpResult.OK) {
					List<Tag> list = mSearchTagsTask.getResultList();
					// With several matches, only the first element of the list is used.
					if(!list.isEmpty()) {
						setTag(list.get(0));
					} else {
						// For a tag text of "cats" this gives "#cats", used both as the title and
						// inside the empty-timeline message.
						String tag = '#' + mTagText;
						setTitle(tag);
						TextView tv = (TextView) findViewById(R.id.empty);
						tv.setVisibility(View.VISIBLE);
						tv.setText(getString(R.string.empty_tag_timeline_message, tag));
						
						// If the menu is not built yet, `onCreateOptionsMenu` hides the toggle
						// later by checking the empty view.
						if(mToggleButton != null) mToggleButton.setVisibility(View.GONE);
					}
				}
			}
		});

		mSearchTagsTask.setExactMatch(true);
		mSearchTagsTask.execute();
	}
	
	private void fetchTagById(String tagId) {
		if(mFetchTagTask != null) {
			// A previous id fetch is cancelled so only one runs at a time.
			mFetchTagTask.cancel(true);
		}
		mFetchTagTask = new FetchTagTask(tagId, new HttpOutcomeListener() {
			@Override
			public void onResult(HttpResult result) {
				mProgress.setVisibility(View.GONE);
				if(result == HttpResult.OK) {
					setTag(mFetchTagTask.getTag());
				}
			}
		});
		mFetchTagTask.execute();
	}
	
	/**
	 * Called from either fetch listener with the tag to show. It must be non-null, since its
	 * fields are read straight away.
	 */
	private void setTag(Tag tag) {
		mTag = tag;
		// we got the tag, now show its subscription state (once the action bar has its toggle) and its feed
		if(mToggleButton != null) mToggleButton.setState(mTag.mIsSubscribed ? State.FOLLOWING : State.NOT_FOLLOWING);
		
		setTitle('#' + mTag.mTagText);
		
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		FeedTimelineFragment fragment = new FeedTimelineFragment();
		Bundle args = new Bundle();
		// The fragment is given the tag's feed id, not the tag id.
		args.putString(FeedTimelineFragment.EXTRA_FEED_ID, mTag.mFeedId);
		fragment.setArguments(args);
		// `replace` means a later `setTag` swaps the timeline instead of stacking another one.
		ft.replace(R.id.container, fragment);
		ft.commit();
	}

}
