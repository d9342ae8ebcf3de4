/*
 * Creates an account by POSTing a new user's email, hashed password and names to /users, then
 * reports the mapped status. It is a plain AsyncTask rather than an HttpAsyncTask, so it parses no
 * reply body and forces no logout. A missing response, or a JSON or API failure, leaves
 * CANNOT_REACH.
 */
package com.zenvevik.snipper.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.User;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class RegisterWithEmailTask extends AsyncTask<Void, Void, Void> {
	
	public final String mEmail;
	public final String mHashedPassword;
	public final String mFristName;
	public final String mLastName;
	
    private static final String TAG = RegisterWithEmailTask.class.getSimpleName();
    private HttpResult mResult = HttpResult.CANNOT_REACH;
    /**
     * No-op listener used as the default, so onPostExecute can call mListener without a null
     * check. For the same reason, setOutcomeListener must not be given null.
     */
    private static final HttpOutcomeListener mNullOutcomeListener = new HttpOutcomeListener() {
		@Override
		public void onResult(HttpResult result) {
		}
	};
	
	private HttpOutcomeListener mListener = mNullOutcomeListener;
	
	public void setOutcomeListener(HttpOutcomeListener listener) {
		mListener = listener;
	}
	
	public RegisterWithEmailTask(String email, String hashedPassword, String firstName, String lastName) {
		mEmail = email;
		mHashedPassword = hashedPassword;
		mFristName = firstName;
		mLastName = lastName;
	}

    @Override
    protected Void doInBackground(Void... params) {
    	try {
    		User user = new User();
    		user.setPassword(mHashedPassword);
    		user.setEmail(mEmail);
    		user.setFirstName(mFristName);
    		user.setLastName(mLastName);
    		// Joins both names with a space: "Ada" and "Lovelace" give "Ada Lovelace". A null part
    		// appears as the text "null".
    		user.setDisplayName(mFristName + " " + mLastName);
    		HttpResponse httpResponse = SnipperApp.getApiV3Retriever().post("/users", HttpEntityFactory.getHttpEntity(user.toJson()));
    		if (httpResponse != null) {
    			int statuscode = httpResponse.getStatusLine().getStatusCode();
    			if(DBGConfig.allowLogs) {
    				Log.d(TAG, "statuscode: " + statuscode);
    			}
    			
			// Only a received response changes the result; otherwise the default CANNOT_REACH is
			// reported.
			mResult = HttpResult.fromHttpCode(statuscode);
    		}
    	} catch (JSONException e) {
    		if (DBGConfig.allowLogs) {
    			Log.e(TAG,"JSONException: " + e.getMessage());
    		}
    	} catch (ApiException e) {
    		if (DBGConfig.allowLogs) {
    			Log.e(TAG,"ApiException: " + e.getMessage());
    		}
    	}

        return null;
    }

    @Override
    protected void onPostExecute(Void dummy) {
    	mListener.onResult(mResult);
    }
}
