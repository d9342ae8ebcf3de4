/*
 * Likes or unlikes a clip for the logged-in user through the API and reports only the status
 * through the base task.
 */
package com.zenvevik.snipper.asynctasks;

import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.User;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No entity handler is set, so reply bodies are ignored and a 401 or 403 does not log the user
 * out.
 */
public class LikeClipTask extends HttpAsyncTask{

	private final String mClipId;
	private final boolean mDoLike;
	private final String mUserId;
	private static final String TAG = LikeClipTask.class.getSimpleName();
	
	public LikeClipTask(String clipId, HttpOutcomeListener listener, boolean doLike) {
		super(listener);
		mDoLike = doLike;
		mClipId = clipId;
		// Read on the constructing thread, so a logged-in user must exist when the task is built.
		mUserId = SnipperApp.getUserContentController().getLoggedInUser().getId();
	}

	@Override
	protected HttpResponse performHttpCall() throws ApiException {
		HttpResponse response = null;
		if(null != mClipId){
			try {
				// Liking POSTs a user JSON holding only the id to /clips/{clipId}/likes; unliking
				// DELETEs /clips/{clipId}/likes/{userId}.
				if(mDoLike){
					final String url = "/clips/" + mClipId
							+ "/likes";
					final User user = new User();
					user.setId(mUserId);

					final JSONObject json = user.toJson();
					response = SnipperApp.getApiV3Retriever().post(url,
							HttpEntityFactory.getHttpEntity(json));
				}else{
					final String url = "/clips/" + mClipId
							+ "/likes/" +  mUserId;
					response = SnipperApp.getApiV3Retriever().delete(url);
				}
			} catch (JSONException e) {
				if (DBGConfig.allowLogs) {
					Log.d(TAG, "JSONException: " + e.getMessage());
				}
			}
		}else{
			if(DBGConfig.allowLogs){
				Log.e(TAG, "Clip ID is null!");
			}
		}
		return response;
	}
	
	

}
