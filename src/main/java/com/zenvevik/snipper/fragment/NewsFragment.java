/*
 * Lists news items from NewsItemTable through a CursorLoader, and asks NewsIntentService for more
 * items in batches of MAX_ITEMS_BATCH. Scrolling near the end detaches the scroll listener and
 * requests the next page. The listener comes back when the service's result reports new items, or
 * whenever the loader delivers a new cursor. onActivityCreated sets up the adapter, starts the
 * loader and requests the first page. No request is made while no user is logged in.
 */
package com.zenvevik.snipper.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.adapters.NewsItemCursorAdapter;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.providers.NewsItemTable;
import com.zenvevik.snipper.services.NewsIntentService;
import com.zenvevik.snipper.views.PlaceHolderView;

public class NewsFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    static final private String TAG = NewsFragment.class.getSimpleName();
    private static final int NEWS_DB_LOADER_ID = 1;
    private static final int MAX_ITEMS_BATCH = 30;

    private View mContentView;
    private ListView mListView;
    private ProgressBar mProgress;
    private NewsItemCursorAdapter mAdapter;
    /**
     * Index of the next page to request; fetchNextPage advances it only after a request has
     * actually been sent.
     */
    private int mPage = 0;
    private PlaceHolderView mEmptyHolder;
    private TextView mEmptyView;

    private final AbsListView.OnScrollListener mOnScrollListener = new AbsListView.OnScrollListener() {
        // Number of rows from the end at which the next page is requested.
        private final int visibleThreshold = 5;

        private int previousTotal = 0;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            //do nothing
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (totalItemCount > previousTotal) {
                //the list just got loaded or a big chunk of new data was appended, set the previous total
                previousTotal = totalItemCount;
            }

            // Example: with 30 rows, 10 visible and the first visible at 15, 30 - 10 = 20 and 15 +
            // 5 = 20, so the next page is requested.
            if (totalItemCount - visibleItemCount <= (firstVisibleItem + visibleThreshold)) {
                //we're getting closer to the end of the list, fetch some news
                //unregister the listener
                mListView.setOnScrollListener(null);
                fetchNextPage();
            }
        }
    };


    /**
     * The Handler is created along with the fragment, so results are delivered on the looper of
     * the thread that constructed it.
     */
    private final ResultReceiver mNewsFetchResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Only a result whose nr_of_items count is positive re-enables paging; a missing
            // bundle or a zero count is treated as having no more pages.
            if (resultData != null && resultData.getInt("nr_of_items") > 0) {
                mListView.setOnScrollListener(mOnScrollListener);
            } else {
                //preemptively remove the listener for further paging
                mListView.setOnScrollListener(null);
            }
        }
    };

    public static Fragment create() {
        NewsFragment fragment = new NewsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mContentView = inflater.inflate(R.layout.my_news, null);
        getActivity().setTitle(R.string.my_news_header);
        mListView = (ListView) mContentView.findViewById(R.id.list);
        mProgress = (ProgressBar) mContentView.findViewById(R.id.progress);
        mEmptyView = (TextView) mContentView.findViewById(R.id.empty);
        return mContentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new NewsItemCursorAdapter(getActivity());
        mListView.setAdapter(mAdapter);
        mProgress.setVisibility(View.VISIBLE);

        // initLoader reuses an existing loader with this ID or creates one through onCreateLoader,
        // with this fragment as its callbacks.
        getLoaderManager().initLoader(NEWS_DB_LOADER_ID, null, this);

        // Runs after the adapter is attached and the loader has started, so the first page has a
        // list to land in.
        reset();
    }

    private void reset() {
        mPage = 0;

        mEmptyView.setVisibility(View.GONE);

        fetchNextPage();
    }

    private void fetchNextPage() {
        User userMe = SnipperApp.getUserContentController().getLoggedInUser();

        if (userMe != null) {
            //no point in fetching news while we're not authenticated
            NewsIntentService.fetchNews(getActivity(), mPage * MAX_ITEMS_BATCH, MAX_ITEMS_BATCH, mNewsFetchResultReceiver);
            mPage++;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;

        switch (id) {
            case NEWS_DB_LOADER_ID:
                // Queries every column and row of the news table in default order; the loader
                // reloads when a change is notified on this URI.
                loader = new CursorLoader(getActivity(), NewsItemTable.CONTENT_URI, null, null, null, null);
                break;
        }
        // Any other ID yields null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case NEWS_DB_LOADER_ID:
                mProgress.setVisibility(View.GONE);
                // swapCursor leaves closing the old cursor to the loader, which owns it.
                mAdapter.swapCursor(data);
                // Re-enables paging on every new cursor, even if the last service result had
                // detached the listener.
                mListView.setOnScrollListener(mOnScrollListener);
                // An empty cursor adds a placeholder view; a non-empty one hides the empty text
                // and removes the placeholder.
                if (data.getCount() == 0) {
                    mEmptyHolder = new PlaceHolderView(getActivity());
                    mEmptyHolder.setTitle(getString(R.string.updates__title));
                    mEmptyHolder.setText(getString(R.string.updates__description));
                    mEmptyHolder.setImageWithResource(R.drawable.no_updates_icon);
                    ((ViewGroup) mContentView).addView(mEmptyHolder);
                }else{
                    mEmptyView.setVisibility(View.GONE);
                    ((ViewGroup) mContentView).removeView(mEmptyHolder);

                }
                break;
            default:
                if (DBGConfig.allowLogs) Log.wtf(TAG, "Invalid loader ID!");
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case NEWS_DB_LOADER_ID:
                // Drops the adapter's cursor, as the loader is releasing its data.
                mAdapter.changeCursor(null);
                break;
            default:
                if (DBGConfig.allowLogs) Log.wtf(TAG, "Invalid loader ID!");
                break;
        }
    }


}
