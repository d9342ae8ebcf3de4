/*
 * Fetches a user's news through the paging base class, supplying the users/<id>/news path and
 * keeping the parsed NewsResponse for getResponse.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.responses.NewsResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class FetchNewsTask extends PagingHttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    /**
     * Null until handleEntity parses a response.
     */
    private NewsResponse mResponse;
    private final String mUserId;

    public FetchNewsTask(final String userId, final HttpOutcomeListener listener) {
        super(listener);
        // Registers the task as its own JSON entity handler, so handleEntity receives the response
        // object.
        setJSONEntityHandler(this);
        mUserId = userId;
    }

    @Override
    public void handleEntity(final JSONObject entity) throws JSONException, ApiException {
        mResponse = NewsResponse.fromJson(entity);
    }

    public NewsResponse getResponse() {
        return mResponse;
    }

    @Override
    protected String getUrlPath() {
        return "users/" + mUserId + "/news";
    }
}
