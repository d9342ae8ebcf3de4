/*
 * Unfollows a user by sending DELETE to users/{self}/followees/{target} through the API v3
 * retriever, and returns the response to the HttpAsyncTask base.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;

import org.apache.http.HttpResponse;

/**
 * Task which unfollows a user.
 */
public class UnfollowUserTask extends HttpAsyncTask {

    private final String mUserIdToUnfollow;
    private final String mSelfId;

    /**
     * @param userIdToUnfollow User ID to un-follow.
     * @param listener         The HTTP outcome listener.
     */
    public UnfollowUserTask(final String userIdToUnfollow, final HttpOutcomeListener listener) {
        super(listener);
        mUserIdToUnfollow = userIdToUnfollow;
        // The caller's own id is captured at construction, so a user must be logged in at that
        // point.
        mSelfId = SnipperApp.getUserContentController().getLoggedInUser().mId;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String url = "users/" + mSelfId + "/followees/" + mUserIdToUnfollow;
        HttpResponse response = SnipperApp.getApiV3Retriever().delete(url);
        return response;
    }

}
