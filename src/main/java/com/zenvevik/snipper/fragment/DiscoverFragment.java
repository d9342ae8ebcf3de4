/*
 * Shows suggested clips. The adapter is filled only from a CursorLoader on SuggestedClipTable,
 * while fetchTimelineItems just starts SuggestionIntentService. Each finished load ends the
 * fetching state kept by TimelineFragment and swaps the new cursor into the adapter.
 */
package com.zenvevik.snipper.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.adapters.SuggestedTimelineCursorAdapter;
import com.zenvevik.snipper.providers.SuggestedClipTable;
import com.zenvevik.snipper.services.SuggestionIntentService;

public class DiscoverFragment extends TimelineFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = DiscoverFragment.class.getSimpleName();

    private static final int SUGGESTED_CLIP_LOADER_ID = 1;

    private SuggestedTimelineCursorAdapter mAdapter;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getActivity().setTitle(getResources().getString(R.string.main__menu_recommended_timeline));
    }

    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        this.mAdapter = new SuggestedTimelineCursorAdapter(getActivity());
        setAdapter(this.mAdapter);

        // The loader starts only after the adapter is set, since onLoadFinished writes into
        // mAdapter; initLoader reuses an existing loader after a configuration change.
        getLoaderManager().initLoader(SUGGESTED_CLIP_LOADER_ID, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case SUGGESTED_CLIP_LOADER_ID:
                // Null projection and selection load every column and row of the table; unknown
                // ids return null.
                loader = new CursorLoader(getActivity(), SuggestedClipTable.CONTENT_URI, null, null, null, null);
                break;

        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // After each load we can consider to have finished fetching
        this.doneFetching();

        switch (loader.getId()) {

            case SUGGESTED_CLIP_LOADER_ID:
                this.mAdapter.setCursor(data);
                this.mAdapter.notifyDataSetChanged();
                break;
            default:
                Log.wtf(TAG, "Invalid loader ID!");
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is releasing so the adapter stops reading it.
        this.mAdapter.setCursor(null);

    }

    @Override
    protected int getItemCount() {
        // Zero until onActivityCreated has created the adapter.
        return this.mAdapter != null ? this.mAdapter.getItemCount() : 0;
    }

    @Override
    public void fetchTimelineItems(int offset, int maxItems) {
        // Offset and maxItems are not passed; the service is started with no extras.
        Intent fetchIntent = new Intent(getActivity(), SuggestionIntentService.class);
        getActivity().startService(fetchIntent);
    }

}
