/*
 * Uploads a clip to the API's clips endpoint and reports the mapped status. The static postClip
 * does the blocking work and can be called directly with a progress listener. The task wraps it
 * for background execution, passes no listener, and hands the result to the outcome listener on
 * the main thread.
 */
package com.zenvevik.snipper.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.ClipUpload;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class PostClipTask extends AsyncTask<Void, Void, Void> {
	static final String TAG = PostClipTask.class.getSimpleName();
	private final HttpOutcomeListener mOutcomeListener;
	private HttpResult mResult = HttpResult.CANNOT_REACH;
	private final ClipUpload mUpload;
	
	/**
	 * The listener must be non-null, because onPostExecute calls it without a check.
	 */
	public PostClipTask(ClipUpload upload, HttpOutcomeListener listener) {
		mOutcomeListener = listener;
		mUpload = upload;
	}
	
	
	@Override
	protected Void doInBackground(Void... dummy) {
		mResult = postClip(mUpload,null);
		return null;
	}
	
	@Override
	protected void onPostExecute(Void dummy) {
		mOutcomeListener.onResult(mResult);
	}
	
	/**
	 * Every caught exception is only logged, in debug builds, and yields CANNOT_REACH; any
	 * received status goes through fromHttpCode.
	 */
	public static HttpResult postClip(ClipUpload uploadEntry,HttpEntityFactory.ProgressListener progressNotifier)
	{
		HttpResult result = HttpResult.CANNOT_REACH;
		try {
			// The post call blocks until the upload completes, so callers must stay off the main
			// thread.
			HttpResponse response = SnipperApp.getApiV3Retriever().post("clips", HttpEntityFactory.getClipUploadHttpEntity(uploadEntry,progressNotifier));
			result = HttpResult.fromHttpCode(response.getStatusLine().getStatusCode());	
		} catch (FileNotFoundException e) {
			if (DBGConfig.allowLogs) {
				Log.d(TAG, "FileNotFoundException: " + e.getMessage());
			}
		} catch (UnsupportedEncodingException e) {
			if (DBGConfig.allowLogs) {
				Log.d(TAG, "UnsupportedEncodingException: " + e.getMessage());
			}
		} catch (ApiException e) {
			if (DBGConfig.allowLogs) {
				Log.d(TAG, "ApiException: " + e.getMessage());
			}
		} catch (JSONException e) {
			if (DBGConfig.allowLogs) {
				Log.d(TAG, "JSONException: " + e.getMessage());
			}
		}
		
		return result;
	}
}
