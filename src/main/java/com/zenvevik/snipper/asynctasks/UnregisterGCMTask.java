/*
 * Unregisters the app from Google Cloud Messaging on a background thread, then calls an optional
 * SimpleOnCompleteListener on the main thread. An IOException from unregister is logged and
 * swallowed, so the listener fires whether or not unregistering worked.
 */
package com.zenvevik.snipper.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class UnregisterGCMTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = UnregisterGCMTask.class.getSimpleName();

    private final Context mContext;
    private final SimpleOnCompleteListener mListener;

    public UnregisterGCMTask(Context context, SimpleOnCompleteListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
            gcm.unregister();
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
        // There is nothing to return, and onPostExecute ignores its argument.
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener may be null, in which case the task runs with no callback.
        if (mListener != null) {
            mListener.onComplete();
        }
    }

}
