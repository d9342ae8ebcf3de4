/*
 * Shows the logged-in user's home timeline from a CursorLoader on HomeTimelineItemTable, while
 * fetchTimelineItems asks TimelineIntentService for a page described by a Home TimelineSpec. Each
 * finished load ends fetching, shows the first-run overlay if it has not been completed, and swaps
 * the cursor into the adapter. The overlay steps through three pages on taps and records
 * completion in this fragment's own preferences file. Without a logged-in user that has an id, the
 * activity is closed.
 */
package com.zenvevik.snipper.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.adapters.TimelineCursorAdapter;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.TimelineSpec;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.providers.HomeTimelineItemTable;
import com.zenvevik.snipper.services.TimelineIntentService;

/**
 * Default timeline view
 */
public class HomeTimelineFragment extends TimelineFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = HomeTimelineFragment.class.getSimpleName();

    private TimelineCursorAdapter mAdapter;
    private String mUserId;
    private SharedPreferences mSharedPrefs;

    private static final int LOADER_ID = 0;
    /**
     * Only the presence of this key is checked, never its value.
     */
    private final String RUN_ONCE_COMPLETE = "run_once";

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // A file named after this class, separate from the one UserContentController clears, so
        // clearing user info does not bring the overlay back.
        mSharedPrefs = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        User user = SnipperApp.getUserContentController().getLoggedInUser();
        if ((user != null) && (user.mId != null)) {

            getActivity().setTitle(R.string.main__menu_own_timeline);
            this.mUserId = user.mId;
        }
        else {
            Toast.makeText(getActivity(), R.string.not_logged_in, Toast.LENGTH_LONG).show();
            // On this path mUserId stays null; finish ends the activity but does not return from
            // onCreate early.
            getActivity().finish();
        }
    }

    private void showFirstRunOverlayIfNeeded() {
        // Runs on every finished load; once the key exists, nothing happens.
        if (!mSharedPrefs.contains(RUN_ONCE_COMPLETE)) {
            ViewStub stub = (ViewStub) getContentView().findViewById(R.id.overlay);
            // A ViewStub removes itself from the layout when inflated, so this check skips later
            // loads that come before the overlay is finished.
            if (stub != null) {
                stub.setLayoutResource(R.layout.firstrun_home_timeline);
                final View overlay = stub.inflate();

                // The first call shows page 0 and moves the counter to 1, so each later tap shows
                // the next page.
                toggleFirstRunPage(overlay);

                overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        toggleFirstRunPage(overlay);
                    }
                });
            }
        }
    }

    private void toggleFirstRunPage(View overlay) {
        View firstPage = overlay.findViewById(R.id.explanation);
        View slideHint = overlay.findViewById(R.id.slide_hint);
        View watchHint = overlay.findViewById(R.id.watch_hint);

        // Counters 0, 1 and 2 show one page each. The fourth call, with 3, removes the overlay and
        // stores the flag, and no later tap can reach it because the view is gone.
        switch (mFirstRunPageCount) {
            case 0:
                firstPage.setVisibility(View.VISIBLE);
                slideHint.setVisibility(View.GONE);
                watchHint.setVisibility(View.GONE);
                break;
            case 1:
                firstPage.setVisibility(View.GONE);
                slideHint.setVisibility(View.VISIBLE);
                watchHint.setVisibility(View.GONE);
                break;
            case 2:
                firstPage.setVisibility(View.GONE);
                slideHint.setVisibility(View.GONE);
                watchHint.setVisibility(View.VISIBLE);
                break;
            default:
                getContentView().removeView(overlay);
                mSharedPrefs.edit().putBoolean(RUN_ONCE_COMPLETE, true).commit();
                break;
        }
        mFirstRunPageCount++;
    }

    /**
     * Held only in the fragment, so an unfinished overlay starts again from its first page the
     * next time the fragment is created.
     */
    int mFirstRunPageCount = 0;

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        this.mAdapter = new TimelineCursorAdapter(getActivity());
        setAdapter(this.mAdapter);

        // Started after the adapter exists, because onLoadFinished writes into it.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_ID:
                loader = new CursorLoader(getActivity(), HomeTimelineItemTable.CONTENT_URI, null, null, null, null);
                break;
            default:
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After each load we can consider to have finished fetching
        this.doneFetching();

        switch (loader.getId()) {

            case LOADER_ID:
                showFirstRunOverlayIfNeeded();

                this.mAdapter.setCursor(data);
                this.mAdapter.notifyDataSetChanged();
                this.setOnScrollListener(this.mOnScrollListener);
                break;
            default:
                if (DBGConfig.allowLogs) {
                    Log.d(TAG, "Invalid loader ID!");
                }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.d(TAG, "onLoaderReset");
        this.mAdapter.setCursor(null);
    }

    @Override
    protected int getItemCount() {
        return this.mAdapter != null ? this.mAdapter.getItemCount() : 0;
    }

    @Override
    public void fetchTimelineItems(int offset, int maxItems) {
        final Intent fetchIntent = new Intent(getActivity(), TimelineIntentService.class);
        final Bundle fetchExtras = new Bundle();
        final TimelineSpec timelineSpec = new TimelineSpec(TimelineSpec.Type.Home, this.mUserId);
        timelineSpec.pack(fetchExtras);
        // Negative offsets and non-positive counts are left out of the extras: offset 0 with
        // maxItems 20 sends both, while offset -1 with 0 sends only the spec.
        if (offset >= 0) {
            fetchExtras.putInt("offset", offset);
        }
        if (maxItems > 0) {
            fetchExtras.putInt("max_items", maxItems);
        }
        fetchIntent.putExtras(fetchExtras);
        getActivity().startService(fetchIntent);
    }
}
