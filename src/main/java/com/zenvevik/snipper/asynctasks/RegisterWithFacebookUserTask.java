/*
 * Sends a Facebook user id and access token to /users/facebook and reports the mapped status to an
 * optional listener. As a plain AsyncTask, it does no body parsing and no forced logout.
 */
package com.zenvevik.snipper.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.FacebookRegistrationData;

import org.apache.http.HttpResponse;

public class RegisterWithFacebookUserTask extends AsyncTask<Void, Void, Void> {
	
	private final String mFacebookUserId;
	private final String mToken;

    private static final String TAG = RegisterWithFacebookUserTask.class.getSimpleName();
    private HttpResult mResult = HttpResult.CANNOT_REACH;
    /**
     * May stay null, in which case onPostExecute drops the result. It must be set before
     * onPostExecute runs to receive it.
     */
    private HttpOutcomeListener mListener;
	
	public void setOutcomeListener(HttpOutcomeListener listener) {
		mListener = listener;
	}

	public RegisterWithFacebookUserTask(String facebookId, String accessToken) {
		mFacebookUserId = facebookId;
		mToken = accessToken;
	}
	
    @Override
    protected Void doInBackground(Void... params) {
    	try {
    		FacebookRegistrationData data = new FacebookRegistrationData();
    		data.mFacebookId = mFacebookUserId;
    		data.mAccessToken = mToken;
    		// The reply body is never read; only the status line is used.
    		HttpResponse httpResponse = SnipperApp.getApiV3Retriever().post("/users/facebook", HttpEntityFactory.getHttpEntity(data.toJson()));
    		if (httpResponse != null) {
    			int statuscode = httpResponse.getStatusLine().getStatusCode();
    			if (DBGConfig.allowLogs) {
    				Log.d(TAG, "statuscode: " + statuscode);
    			}
			// A missing response or an ApiException skips this, so the result stays CANNOT_REACH.
			mResult = HttpResult.fromHttpCode(statuscode);
    		}
    	} catch (ApiException e) {
    		if (DBGConfig.allowLogs) {
    			Log.e(TAG, "ApiException: " + e.getMessage());
    		}
    	}
        return null;
    }

    @Override
    protected void onPostExecute(Void dummy) {
    	if (mListener != null) {
    		mListener.onResult(mResult);
    	}
    }
}
