/*
 * Hosts one ClipSyncAdapter, kept in a static field so it is created on the first onCreate and
 * reused by later service instances in the same process, and hands that adapter's binder to
 * whoever binds.
 */
package com.zenvevik.snipper.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zenvevik.snipper.adapters.ClipSyncAdapter;

public class ClipSyncService extends Service {
    private static ClipSyncAdapter mClipSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        if (mClipSyncAdapter == null) {
            mClipSyncAdapter = new ClipSyncAdapter(getApplicationContext(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mClipSyncAdapter.getSyncAdapterBinder();
    }
}
