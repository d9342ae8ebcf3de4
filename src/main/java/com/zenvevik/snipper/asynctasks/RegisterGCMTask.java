/*
 * Obtains a Google Cloud Messaging registration id on a background thread, because register blocks
 * on the network, then tells the listener it has finished. The listener receives no value. It must
 * read getRegistrationId, which is null when registration threw an IOException.
 */
package com.zenvevik.snipper.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RegisterGCMTask extends AsyncTask<Void, Void, Void> {
    private static final String TAG = RegisterGCMTask.class.getSimpleName();
    
    private final Context mContext;
    private final SimpleOnCompleteListener mListener;
    private static final String GOOGLE_GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    private String mRegistrationId;

    public RegisterGCMTask(Context context, SimpleOnCompleteListener listener) {
    	mContext = context;
    	mListener = listener;
    }
    
    /**
     * Meaningful only after onComplete, because it is written on the background thread.
     */
    public String getRegistrationId() {
    	return mRegistrationId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
            mRegistrationId = gcm.register(GOOGLE_GCM_SENDER_ID);
        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void dummy) {
    	if (mListener != null) {
    		mListener.onComplete();
    	}
    }
}
