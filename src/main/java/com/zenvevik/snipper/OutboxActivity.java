/*
 * Lists every queued clip upload from the clips-to-upload provider in a ListView through
 * ClipUploadProgressAdapter, showing each clip's title, description and upload percentage. Tapping
 * a row reads the clip URI from that row's view-holder tag and, when the clip is not already
 * uploading, asks the account controller to start a sync. On destroy, each row still attached to
 * the list has its tag unregistered from the content resolver as a content observer.
 */
package com.zenvevik.snipper;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvevik.snipper.adapters.ClipUploadProgressAdapter;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.providers.ClipsToUploadTable;
import com.zenvevik.snipper.providers.helpers.ClipsToUploadProviderHelper;

public class OutboxActivity extends BaseFragmentActivity {

    private ClipUploadProgressAdapter mAdapter;
    private Cursor mCursor;
    private ListView mListView;

    private final AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            ClipUploadProgressAdapter.ItemViewHolder viewHolder =
                    (ClipUploadProgressAdapter.ItemViewHolder)view.getTag();

            // Rows without a holder tag or a clip URI are ignored, and a tap on a clip that is
            // already uploading does nothing, so a sync is requested only for waiting clips.
            if (viewHolder != null) {
                Uri clipUri = viewHolder.mClipUri;
                if (clipUri != null) {
                    final boolean isUploading = ClipsToUploadProviderHelper.isClipUploading(getContentResolver(), clipUri);

                    // clip not uploading?
                    if (!isUploading) {
                        // force the sync
                        SnipperApp.getAccountController().triggerSync();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.outbox_activity);

        mListView = (ListView) findViewById(R.id.clips_to_upload_list);

        // Get ALL the clips to upload, ever
        mCursor = getContentResolver().query(
                ClipsToUploadTable.CONTENT_URI,
                new String[] {
                        "title",
                        "percentage_uploaded",
                        "_id",
                        "description" },
                null,
                null,
                null);

        // The adapter gets the unfiltered, unsorted cursor, so every queued clip is listed in
        // whatever order the provider returns.
        mAdapter = new ClipUploadProgressAdapter(getApplicationContext(), mCursor, 0);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mListItemClickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unregister all the content observers
        for (int i = 0; i < mListView.getChildCount(); i++) {
            // getChildCount covers only the row views currently laid out in the list, not every
            // item in the cursor.
            View v = mListView.getChildAt(i);
            ContentObserver obs = (ContentObserver)v.getTag();
            if (obs != null) {
                getContentResolver().unregisterContentObserver(obs);
            }
        }
        mCursor.close();
    }

}
