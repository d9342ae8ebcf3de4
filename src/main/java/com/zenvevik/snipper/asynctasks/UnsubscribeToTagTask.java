/*
 * Removes the logged-in user's subscription to one tag by sending DELETE to
 * /users/{user}/tags/subscriptions/{tag} through the API v3 retriever, and returns the response to
 * the HttpAsyncTask base. It pairs with SubscribeToTagTask, which POSTs to the same path without
 * the tag id.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.exceptions.NoAuthorisedUserException;

import org.apache.http.HttpResponse;

/**
 * Unsubscribes current user to Tag.
 */
public class UnsubscribeToTagTask extends HttpAsyncTask {

    private final String mTagId;
    private final String mUserId;

    /**
     * Constructor.
     *
     * @param tagId Id of tag to unsubscribe from.
     * @param listener Outcome listener for this task.
     */
    public UnsubscribeToTagTask(final String tagId, final HttpOutcomeListener listener)
            throws NoAuthorisedUserException {
        super(listener);
        mTagId = tagId;
        // The user id is read at construction, so a user must be logged in when the task is
        // created.
        mUserId = SnipperApp.getUserContentController().getLoggedInUser().mId;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String subscribeUrl = "/users/" + mUserId + "/tags/subscriptions/" + mTagId;

        HttpResponse response = SnipperApp.getApiV3Retriever().delete(subscribeUrl);
        return response;
    }
}
