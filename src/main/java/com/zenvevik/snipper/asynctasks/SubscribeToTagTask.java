/*
 * Subscribes the logged-in user to a tag. It POSTs a JSON body built from a Tag holding only the
 * tag id to that user's tag subscriptions path through the API v3 retriever, then returns the
 * response to the HttpAsyncTask base.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.Tag;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Subscribes current user to Tag.
 */
public class SubscribeToTagTask extends HttpAsyncTask {

    private final String mTagId;
    private final String mUserId;

    /**
     * Constructor.
     *
     * @param tagId   Id of tag to subscribe to.
     * @param listener Outcome listener for this task.
     */
    public SubscribeToTagTask(final String tagId, final HttpOutcomeListener listener) {
        super(listener);
        mTagId = tagId;
        // The user id is read when the task is built, on the calling thread, so a user must be
        // logged in when the task is created, not only when it runs.
        mUserId = SnipperApp.getUserContentController().getLoggedInUser().mId;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String subscribeUrl = "/users/" + mUserId + "/tags/subscriptions";
        // A bare Tag with only its id set serves as the request body.
        Tag tag = new Tag();
        tag.mId = mTagId;
        HttpEntity tagEntity = HttpEntityFactory.getHttpEntity(tag.toJson());
        HttpResponse response = SnipperApp.getApiV3Retriever().post(subscribeUrl, tagEntity);
        return response;
    }
}
