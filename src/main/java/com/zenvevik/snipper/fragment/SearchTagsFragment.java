/*
 * Dialog that searches tags by a typed query and lists the matches; tapping a match opens that
 * tag's timeline. A search starts from the keyboard's search action or the search button. It shows
 * the progress view, clears the list, and runs a background task whose OK result refills the
 * adapter in place. mSearchQuery keeps the last submitted query so requery can run it again, which
 * also happens whenever a tag-subscription-changed broadcast arrives between onCreate and
 * onDestroy.
 */
package com.zenvevik.snipper.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.TagTimelineFragmentActivity;
import com.zenvevik.snipper.adapters.TagArrayAdapter;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.SearchTagsTask;
import com.zenvevik.snipper.helpers.AlphanumericInputFilter;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;
import com.zenvevik.snipper.models.api.Tag;

import java.util.Iterator;
import java.util.List;

public class SearchTagsFragment extends DialogFragment {

	private View mProgress;
	private ListView mResultList;
	private EditText mSearchInput;
	private View mSearchButton;
	private TagArrayAdapter mAdapter;
	private SearchTagsTask mSearchTagsTask;
	private String mSearchQuery;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// Requires the fragment to be shown as a dialog, because getDialog is used here without a
		// null check.
		getDialog().setTitle(R.string.tags__search_for_tags);
		getDialog().setCanceledOnTouchOutside(true);

		final View contentView = inflater.inflate(R.layout.search_tags_layout, null);

		mSearchInput = (EditText) contentView.findViewById(R.id.search_input);
		// Typed text passes through AlphanumericInputFilter, so a query holds only what that
		// filter keeps.
		mSearchInput.setFilters(new InputFilter[] { new AlphanumericInputFilter() });
		mSearchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(final TextView textView, final int actionId, final KeyEvent keyEvent) {
				boolean consumed = false;

				// Only the search action is consumed; returning false for any other action leaves
				// it to the editor's default handling.
				switch (actionId) {
					case EditorInfo.IME_ACTION_SEARCH:
						doSearch();
						consumed = true;
						break;
				}

				return consumed;
			}
		});
		mSearchInput.requestFocus();

		mSearchButton = contentView.findViewById(R.id.search_button);
		mSearchButton.setOnClickListener(mOnSearchButtonClickListener);

		mResultList = (ListView) contentView.findViewById(R.id.list);
		mAdapter = new TagArrayAdapter(getActivity());
		mResultList.setAdapter(mAdapter);
		mResultList.setOnItemClickListener(mOnItemClickListener);

		mProgress = contentView.findViewById(R.id.progress);
		mProgress.setVisibility(View.GONE);

		return contentView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Shown in onStart, after the view exists, so the input that took focus in onCreateView
		// receives the keyboard.
		KeyboardPresenceHelper.showKeyboard(mSearchInput, getActivity());
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final IntentFilter filter = new IntentFilter("com.zenvevik.snipper.action.TAG_SUBSCRIPTION_CHANGED");
		// The receiver is registered in onCreate and unregistered in onDestroy, so it spans view
		// recreation; both calls must stay paired on the same activity.
		getActivity().registerReceiver(mTagsSubscriptionChangedReceiver, filter);
	}

	@Override
	public void onDestroy() {
		if (mSearchTagsTask != null) {
			mSearchTagsTask.cancel(true);
		}

		getActivity().unregisterReceiver(mTagsSubscriptionChangedReceiver);

		super.onDestroy();
	}

	private void doSearch() {
		final String query = mSearchInput.getText().toString();

		// An empty query does nothing, so the list, the progress view and the last query are all
		// kept.
		if (!TextUtils.isEmpty(query)) {
			mProgress.setVisibility(View.VISIBLE);
			mAdapter.clear();
			mSearchInput.clearFocus();
			KeyboardPresenceHelper.dismissKeyboardFromView(mSearchInput, getActivity());

			mSearchQuery = query;
			requery();
		}
	}

	/**
	 * Uses mSearchQuery, not the current input text, so a broadcast re-runs the last submitted
	 * query; before any search that field is null and the task receives null.
	 */
	public void requery() {
		if (mSearchTagsTask != null) {
			// The outcome listener reads results from mSearchTagsTask, so only the latest task
			// counts and any older one is cancelled first.
			mSearchTagsTask.cancel(true);
		}

		mSearchTagsTask = new SearchTagsTask(mSearchQuery, mOnSearchOutcomeListener);
		mSearchTagsTask.execute();
	}

	private void fillList(final List<Tag> items) {
		// a shorter or empty result leaves no old tags behind
		if (mAdapter.getCount() > items.size()) {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
		}
		// Existing rows are overwritten in place first, then any extra tags are appended. With 3
		// rows shown and 5 results, rows 0–2 are replaced and 2 are added. With 5 rows and 3
		// results, the list was cleared above and all 3 are added.
		if (items.size() > 0) {
			final Iterator<Tag> iterator = items.iterator();
			for (int i = 0; i < mAdapter.getCount(); i++) {
				if (!iterator.hasNext()) {
					break;
				}
				final Tag tag = iterator.next();
				mAdapter.setItemAt(i, tag);
			}
			while (iterator.hasNext()) {
				final Tag tag = iterator.next();
				mAdapter.add(tag);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
			final Tag tag = mAdapter.getItem(position);

			Intent intent = new Intent(getActivity(), TagTimelineFragmentActivity.class);
			// The timeline activity receives only the tag id, under "tag_id".
			intent.putExtra("tag_id", tag.mId);
			startActivity(intent);
		}
	};

	private final View.OnClickListener mOnSearchButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			doSearch();
		}
	};

	private final HttpOutcomeListener mOnSearchOutcomeListener = new HttpOutcomeListener() {
		@Override
		public void onResult(final HttpResult result) {
			// The progress view is hidden on every outcome, but the list is refilled only on OK;
			// any other result leaves it as it is.
			mProgress.setVisibility(View.GONE);
			switch (result) {
				case OK:
					final List<Tag> tags = mSearchTagsTask.getResultList();
					fillList(tags);
					break;
			}
		}
	};

	private final BroadcastReceiver mTagsSubscriptionChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			requery();
		}
	};

}
