/*
 * Sends a Facebook user id and access token to the server with a PUT on /users/facebook. It
 * records the outcome as an HttpResult and reports it to an optional listener on the main thread.
 * It extends AsyncTask directly and keeps its own result and cause state: doInBackground writes
 * that state, while onPostExecute and getCause read it. Set the listener with setOutcomeListener
 * before calling execute, or no outcome is delivered.
 */
package com.zenvevik.snipper.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.FacebookRegistrationData;
import com.zenvevik.snipper.models.api.responses.UsersResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Asynchronous task for updating the user registration with a new Facebook access token.
 */
public class UpdateFacebookAccessTokenTask extends AsyncTask<Void, Void, UsersResponse> {

    private static final String TAG = UpdateFacebookAccessTokenTask.class.getSimpleName();

    public final String mFacebookUserId;
    public final String mToken;
    private HttpOutcomeListener mListener;
    /**
     * This default stays when the retriever returns null or throws, so in those cases the listener
     * receives CANNOT_REACH.
     */
    private HttpResult mResult = HttpResult.CANNOT_REACH;
    /**
     * Holds an ApiException message once one has been stored, and getCause returns it.
     */
    private String mCause = "";

    /**
     * Create a new <code>UpdateFacebookAccessTokenTask</code> object.
     *
     * @param facebookId  The Facebook user ID that the user has declared.
     * @param accessToken The Facebook token that the user has declared.
     */
    public UpdateFacebookAccessTokenTask(final String facebookId, final String accessToken) {
        mFacebookUserId = facebookId;
        mToken = accessToken;
    }

    public void setOutcomeListener(final HttpOutcomeListener listener) {
        mListener = listener;
    }

    @Override
    protected UsersResponse doInBackground(final Void... params) {

        UsersResponse userResponse = null;
        try {
            FacebookRegistrationData data = new FacebookRegistrationData();
            data.mFacebookId = mFacebookUserId;
            data.mAccessToken = mToken;

            // The registration data is serialised to JSON inside the try block, so a failure in
            // the retriever call is caught as ApiException below.
            HttpEntity parameters = HttpEntityFactory.getHttpEntity(data.toJson());
            HttpResponse httpResponse = SnipperApp.getApiV3Retriever().put("/users/facebook", parameters);
            if (httpResponse != null) {
                int statuscode = httpResponse.getStatusLine().getStatusCode();
                if (DBGConfig.allowLogs) Log.d(TAG, "statuscode: " + statuscode);
                // Example: a response with status 200 passes 200 to HttpResult.fromHttpCode, and
                // whatever that returns replaces CANNOT_REACH.
                mResult = HttpResult.fromHttpCode(statuscode);
            }
        } catch (ApiException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, "ApiException: " + e.getMessage());
            }
            mCause = e.getMessage();
        }

        return userResponse;
    }

    @Override
    protected void onPostExecute(final UsersResponse userResponse) {
        if (mListener != null) {
            // This runs on the main thread after doInBackground has finished, so mResult is read
            // only after it has been written.
            mListener.onResult(mResult);
        }
    }

    /**
     * Read this after the task has finished, since the cause is stored during doInBackground.
     */
    public String getCause() {
        return mCause;
    }
}
