/*
 * Marks one news item as read for a user. It PUTs a NewsItem whose only set field is mIsRead to
 * users/{userId}/news/{newsItemId} through the API v3 retriever and returns the response to the
 * HttpAsyncTask base. This task sends no other field of the news item, whatever the task name
 * suggests.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.NewsItem;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Asynchronous task for updating a news item object.
 */
public class UpdateNewsItemTask extends HttpAsyncTask {

    private final String mUserId;
    private final String mNewsItemId;

    /**
     * Create a new <code>UpdateNewsItemTask</code> object.
     *
     * @param userId       The user that this task is being called on behalf of.
     * @param newsItemId   The ID of the news item being updated.
     * @param outcomeListener User listener that will be called once the news item has been updated.
     */
    public UpdateNewsItemTask(final String userId, final String newsItemId,
                                   final HttpOutcomeListener outcomeListener) {
        super(outcomeListener);
        mUserId = userId;
        mNewsItemId = newsItemId;

    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String url = "users/" + mUserId + "/news/" + mNewsItemId;
        NewsItem item = new NewsItem();
        // The body always carries the read flag as true; this task has no path that marks an item
        // unread.
        item.mIsRead = true;
        HttpEntity userEntity = HttpEntityFactory.getHttpEntity(item.toJson());
        HttpResponse response = SnipperApp.getApiV3Retriever().put(url, userEntity);
        return response;
    }

}
