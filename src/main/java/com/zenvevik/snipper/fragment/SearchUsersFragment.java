/*
 * Lists the users that match a search query, built on UserListFragment. The query travels in the
 * fragment arguments through create, and the search task starts in onCreate, before any view
 * exists. Its listener either shows a single reusable no-results placeholder or removes that
 * placeholder and passes the users to setResult.
 */
package com.zenvevik.snipper.fragment;

import android.os.Bundle;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.SearchUsersTask;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.views.PlaceHolderView;

import java.util.List;

public class SearchUsersFragment extends UserListFragment {

    private PlaceHolderView mNoResultsPlaceHolder;

    private static final String QUERY_TEXT = "query_text";

    private String mQuery;

    private SearchUsersTask mSearchTask;

    /**
     * Use this factory rather than the constructor: without arguments, onCreate starts no search.
     */
    public static SearchUsersFragment create(final String query) {

        final SearchUsersFragment fragment = new SearchUsersFragment();

        final Bundle args = new Bundle();
        args.putString(QUERY_TEXT, query);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle arguments = getArguments();

        if (arguments != null) {
            // Keeping the query in the arguments lets a recreated fragment read it again and
            // repeat the search.
            mQuery = arguments.getString(QUERY_TEXT);

            mSearchTask = new SearchUsersTask(mQuery, mSearchOutcomeListener);
            mSearchTask.execute();
        }
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().setTitle(R.string.search_results__users);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSearchTask != null) {
            mSearchTask.cancel(true);
        }
    }

    private final HttpOutcomeListener mSearchOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(final HttpResult result) {
            switch (result) {
                case OK:
                    mSearchTask.getUserList();
                    break;
                default:
                    break;
            }

            // The list is read on every outcome, not only OK, so a failed search with a null or
            // empty list also shows the placeholder.
            final List<User> userList = mSearchTask.getUserList();
            if (userList == null || userList.isEmpty()) {
                // The placeholder is built once and reused, so repeated empty results add the same
                // view object rather than a new one.
                if (mNoResultsPlaceHolder == null) {
                    mNoResultsPlaceHolder = new PlaceHolderView(getActivity());
                    mNoResultsPlaceHolder.setTitle(getString(R.string.interests__search_no_results));
                    mNoResultsPlaceHolder.setText("");
                    mNoResultsPlaceHolder.setImageWithResource(R.drawable.no_results_icon);
                }
                addPlaceHolderView(mNoResultsPlaceHolder);
            } else {
                if (mNoResultsPlaceHolder != null) {
                    removePlaceHolderView(mNoResultsPlaceHolder);
                }
                setResult(userList);
            }
        }
    };

}
