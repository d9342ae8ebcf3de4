/*
 * Runs the registration step where the user finds tags to follow, first listing server-suggested
 * tags and then the results of any typed search. Views are inflated and wired in onCreateView, the
 * list adapter is attached in onStart, and onStart also fetches suggestions unless a search has
 * already been made. A search, from the keyboard action or the magnifier, stores the query and
 * starts a SearchTagsTask. Both background tasks report through HttpOutcomeListener objects that
 * read results back from the task fields, so each field is replaced only after its previous task
 * is cancelled. The next button hands control back to RegisterActivity through the callback given
 * to setCallback.
 */
package com.zenvevik.snipper.fragment;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.RegisterActivity;
import com.zenvevik.snipper.adapters.TagLinearArrayAdapter;
import com.zenvevik.snipper.asynctasks.FetchFirstTimeFlowSuggestedTagsTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.SearchTagsTask;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.helpers.AlphanumericInputFilter;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;
import com.zenvevik.snipper.models.api.Tag;

import java.util.Iterator;
import java.util.List;

/**
 * Fragment that displays the RegisterFollowInterests
 * Layout. 
 */
public class RegisterFollowInterestsFragment extends BaseFragment {
	
	/** Log tag */
	@SuppressWarnings("unused")
	private String TAG = RegisterFollowInterestsFragment.class.getSimpleName();
	
	private LinearLayout nextStepLayout;
	private LinearLayout withResultsLayout;
	
	private ImageView searchMagnifierGlassView;
	private TagLinearArrayAdapter mAdapter;
	private RegisterActivity mParent;
	private SearchTagsTask mSearchTagsTask;
	private ScrollView withNoResultsLayout;
	private ListView mList;
	private EditText searchInputView;
	
	/**
	 * The fraction process views
	 */
	private TextView fractionProcessView;
	
	private ProgressBar mProgress;
	private String mSearchQuery;
	private FetchFirstTimeFlowSuggestedTagsTask mSuggestedTagsTask;
	
	private List<Tag> suggestedTags;
	
	private RegisterActivity.GoToNext mCallback;
	
	/**
	 * Keeps a reference to the parent activity
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast means this fragment can only be hosted by RegisterActivity; any other host
		// throws ClassCastException here.
		mParent = (RegisterActivity)getActivity();
	}	
	
	/**
	 * Inflate the views and setup them
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View v=null;
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			v = inflater.inflate(R.layout.register_follow_interests_fragment_low,
					null, false);
		} else {
			v = inflater.inflate(R.layout.register_follow_interests_fragment,
					null, false);
		}
		findViews(v);
		setOnClickListeners();
		setTextProgress(RegisterActivity.REGISTER_FOLLOW_INTERESTS_STEP);
		return v;
	}
	
	/**
	 * Search for the Suggested Tags 
	 * that the user can follow
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The adapter is created once; after the first onStart it is kept and reused, so later
		// starts do not lose the listed tags.
		if (mAdapter==null && mList!=null) {
			mAdapter = new TagLinearArrayAdapter(getActivity());
			mList.setAdapter(mAdapter);
		}
		// the suggestions do not replace what the user searched for
		if (mSearchQuery == null) {
			fetchSuggestedTags();
		}
	}	

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling pending tasks on destroy stops their listeners from touching views of a
		// fragment that is gone.
		if (mSuggestedTagsTask != null) {
			mSuggestedTagsTask.cancel(true);
		}
		if (mSearchTagsTask != null) {
			mSearchTagsTask.cancel(true);
		}
	}
	
	/**
	 * Sets the callback that will be used to
	 * move to the next step
	 * @param callback
	 */
	public void setCallback(RegisterActivity.GoToNext callback){
		this.mCallback = callback;
	}
	
	/**
	 * Popualates the list of suggested tags
	 */
	private void fetchSuggestedTags() {
		if (mSuggestedTagsTask != null) {
			mSuggestedTagsTask.cancel(true);
		}
		mSuggestedTagsTask = new FetchFirstTimeFlowSuggestedTagsTask(mOnGetTagsOutcomeListener);
		mSuggestedTagsTask.execute();
	}	
	
	/**
	 * Finds the correct views
	 */
	private void findViews(View v) {
		fractionProcessView = (TextView) v.findViewById(R.id.register_step_text);
		nextStepLayout = (LinearLayout) v.findViewById(R.id.next_step_layout);
		
		searchInputView = (EditText) v.findViewById(R.id.search_input);
		// Typed text goes through AlphanumericInputFilter, so the query read in doSearch is the
		// filtered text.
		searchInputView.setFilters(new InputFilter[] { new AlphanumericInputFilter() });
			searchInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean res = false;
				// Only the keyboard search action starts a search and consumes the event; any
				// other action returns false so the default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
					res = true;
				}
				return res;
			}
		});
		searchInputView.setHintTextColor(getResources().getColor(R.color.white));
		searchMagnifierGlassView = (ImageView) v.findViewById(R.id.search_button);
		withResultsLayout = (LinearLayout) v.findViewById(R.id.with_results);
		withNoResultsLayout = (ScrollView) v.findViewById(R.id.with_no_results);
		mProgress = (ProgressBar) v.findViewById(R.id.progress);
		mProgress.setVisibility(View.VISIBLE);
		mList = (ListView)v.findViewById(R.id.list);
	}
	
	/**
	 * Sets the text process
	 * @param step
	 */
	private void setTextProgress(int step) {
		// Shows the step as a fraction, for example step 2 of 4 is displayed as "2/4".
		fractionProcessView.setText(String.valueOf(step)+"/"+ RegisterActivity.FULL_REGISTER_STEPS);
	}

	/**
	 * Sets the OnClickListeners for the views
	 */
	private void setOnClickListeners() {
		nextStepLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes this step's constant so the activity can tell which step finished;
				// setCallback must have been called before this is tapped.
				mCallback.goToNext(RegisterActivity.REGISTER_FOLLOW_INTERESTS_STEP);
			}
		});

		searchMagnifierGlassView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doSearch();
				
			}
		});
	}
	
	/**
	 * Dismisses the keyboard if it is shown
	 */
	@SuppressLint("DefaultLocale")
	private void validateData() {
		KeyboardPresenceHelper.dismissKeyboardIfPresent(getActivity());
	}	
	

	
	
	/**
	 * Search operation
	 */
	private void doSearch() {
		String query = searchInputView.getText().toString();
		// An empty query is ignored, keeping the current list and the previous mSearchQuery.
		if (!TextUtils.isEmpty(query)) {
			mProgress.setVisibility(View.VISIBLE);
			mAdapter.clear();
			searchInputView.clearFocus();
			KeyboardPresenceHelper.dismissKeyboardFromView(searchInputView, getActivity());
			// Stored before requery, which reads it; once set, onStart no longer replaces the list
			// with suggestions.
			mSearchQuery = query;
			requery();
		}
	}	

	/**
	 * This method runs a query, based on the Search Query, and displays by the result given
	 * 
	 * Its also called when a new search has just taken place.
	 */	
	public void requery() {
		// Cancelling the old task before replacing the field keeps the listener, which reads from
		// mSearchTagsTask, tied to the latest search.
		if (mSearchTagsTask != null) {
			mSearchTagsTask.cancel(true);
		}
		mSearchTagsTask = new SearchTagsTask(mSearchQuery,mOnSearchOutcomeListener);
		mSearchTagsTask.execute();
	}	
	
	/**
	 * After the operation has completed
	 * we fill the list
	 * @param items
	 */
	private void fillList(List<Tag> items) {
		mProgress.setVisibility(View.GONE);
		// An empty result shows the no-results layout and leaves the adapter contents untouched.
		if (items.size()>0) {
			withResultsLayout.setVisibility(View.VISIBLE);
			withNoResultsLayout.setVisibility(View.GONE);
			// a shorter list leaves no old tags behind
			if (mAdapter.getCount() > items.size()) {
				mAdapter.clear();
			}
			Iterator<Tag> it = items.iterator();
			for (int i=0; i<mAdapter.getCount() && it.hasNext(); i++) {
				mAdapter.setItemAt(i, it.next());
			}
			while(it.hasNext()) {
				mAdapter.add(it.next());
			}
			mAdapter.notifyDataSetChanged();
		} else {
			withResultsLayout.setVisibility(View.GONE);
			withNoResultsLayout.setVisibility(View.VISIBLE);
		}
	}	
	
	private final HttpOutcomeListener mOnSearchOutcomeListener = new HttpOutcomeListener() {
		
		@Override
		public void onResult(HttpResult result) {
			// Progress is hidden whatever the outcome; on a failed result the list simply stays as
			// it was.
			mProgress.setVisibility(View.GONE);
			if (result == HttpResult.OK) {
				List<Tag> tags = mSearchTagsTask.getResultList(); 
				fillList(tags);
			}
		}
	};	
	
	private final HttpOutcomeListener mOnGetTagsOutcomeListener = new HttpOutcomeListener() {
		
		@Override
		public void onResult(HttpResult result) {
			// Same handling as the search listener, but the suggestions are also kept in
			// suggestedTags before being listed.
			mProgress.setVisibility(View.GONE);
			if (result == HttpResult.OK) {
				suggestedTags = mSuggestedTagsTask.getSuggestedTagList();	
				fillList(suggestedTags);
			}
		}
	};	
}
