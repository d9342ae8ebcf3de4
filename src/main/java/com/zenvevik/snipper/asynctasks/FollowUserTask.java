/*
 * Makes the logged-in user follow another user by POSTing, as JSON, a User built with just the
 * target id to the logged-in user's followees on the v3 API.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.User;

import org.apache.http.HttpResponse;
import org.json.JSONException;

public class FollowUserTask extends HttpAsyncTask {
	
	private String mSelfId = null;
    private final String mUserId;

    public FollowUserTask(String userId, HttpOutcomeListener listener) {
        super(listener);
        mUserId = userId;
        User currentUser = SnipperApp.getUserContentController().getLoggedInUser();
        // The follower id is read at construction, so a user must be logged in when the task is
        // created.
        mSelfId = currentUser.mId;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        HttpResponse response;
        
        User userToFollow = new User();
        userToFollow.setId(mUserId);

        String followUserUrl = "users/" + this.mSelfId + "/followees";

		try {
			response = SnipperApp.getApiV3Retriever().post(followUserUrl, HttpEntityFactory.getHttpEntity(userToFollow.toJson()));
		} catch (JSONException e) {
			// A failure to encode the body surfaces as an unchecked RuntimeException rather than
			// as an ApiException.
			throw new RuntimeException("Cannot encode user object");
		}
		return response;
	}

}
