/*
 * Runs one API request off the main thread and reports a coarse HttpResult to a listener on the
 * main thread. Subclasses supply the request through performHttpCall, and doInBackground maps its
 * status code. For a 200 reply, when a JSONEntityHandler is registered, the body is parsed as JSON
 * and passed to that handler. mResult is written in the background and read in onPostExecute, so
 * it stays CANNOT_REACH when no response arrives or an ApiException is thrown.
 */
package com.zenvevik.snipper.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.StreamHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpAsyncTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Called on the background thread with the parsed body of a 200 reply, so implementations must
	 * not touch views.
	 */
	public interface JSONEntityHandler {
		public void handleEntity(JSONObject json) throws JSONException, ApiException;
	}
	
	protected HttpOutcomeListener mOutcomeListener;
	protected HttpResult mResult = HttpResult.CANNOT_REACH;
	
	private JSONEntityHandler mEntityHandler;
	static final String TAG = HttpAsyncTask.class.getSimpleName();
	/**
	 * When null, a 401 or 403 reply logs the user out; see doInBackground.
	 */
	private String mCallerTask; 
	
	public HttpAsyncTask(HttpOutcomeListener listener) {
		mOutcomeListener = listener;
	}
	
	public void setOutcomeListener(HttpOutcomeListener listener){
		mOutcomeListener = listener;
	}
	
	protected void setJSONEntityHandler(JSONEntityHandler entityHandler){
		mEntityHandler = entityHandler;
	}
	
	protected void setCaller(String caller){
		mCallerTask = caller;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		assert(mOutcomeListener != null);
		
		try {
			HttpResponse response = performHttpCall();
			
			if (response != null) {
				mResult = HttpResult.fromHttpCode(response.getStatusLine().getStatusCode());
				// Body parsing and the forced logout both happen only when an entity handler was
				// set; tasks without one only report the status.
				if (mEntityHandler != null) {
					if (mResult == HttpResult.OK) {
						HttpEntity entity = response.getEntity(); 
						if (entity != null) {
							processEntity(entity);
						}
					 }else if (mCallerTask == null) {
						 // A 401 or 403 from a task with no caller name ends the session with
						 // INVALID_CREDENTIALS before the listener hears the result.
						 if (mResult == HttpResult.UNAUTHORIZED || mResult == HttpResult.FORBIDDEN){
								SnipperApp.getAccountController().logout(ErrorCodes.INVALID_CREDENTIALS);
						 }
					 }else if(null != mCallerTask && mCallerTask.matches(FetchUserMeTask.class.getSimpleName())){
						 //ignore if calling task is userMe
					}
				}
			}
		} catch (ApiException e) {
			Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
		}
		
		return null;
	}

	/**
	 * Reads the whole body as one JSON object; a parse or handler failure is only logged, so
	 * mResult stays OK.
	 */
	protected void processEntity(HttpEntity entity) {
		if (entity != null) {
			try {
				String responseString = StreamHelper.streamToString(entity);
				JSONObject jsonObj = new JSONObject(responseString);
				mEntityHandler.handleEntity(jsonObj);
			} catch (IllegalStateException e) {
				Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
			} catch (JSONException e) {
				Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
			} catch (ApiException e) {
				Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
			}
		}
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if (mOutcomeListener != null) {
			mOutcomeListener.onResult(mResult);
		}
	}
	
	abstract protected HttpResponse performHttpCall() throws ApiException;

	
	
	
}
