/*
 * Sends GET tags/<id> to the v3 API and keeps only the first Tag of the parsed TagResponse.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Tag;
import com.zenvevik.snipper.models.api.responses.TagResponse;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

//@formatter:off
/**
 * This task fetches a specified tag by ID
 *
 */
//@formatter:on
public class FetchTagTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    private final String mTagId;
    private Tag mTag;

    public FetchTagTask(String tagId, HttpOutcomeListener listener) {
        super(listener);
        mTagId = tagId;
        // Registers the task as its own JSON entity handler, so handleEntity receives the response
        // object.
        setJSONEntityHandler(this);
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String url = "tags/" + mTagId;
        HttpResponse response = SnipperApp.getApiV3Retriever().get(url);
        return response;
    }

    @Override
    public void handleEntity(JSONObject jsonObject) throws JSONException, ApiException {
        TagResponse response = TagResponse.fromJson(jsonObject);
        // A null or empty tag list leaves mTag untouched, so getTag returns null when nothing was
        // found; when there is more than one tag, only the first is kept.
        if (response.mTagList != null && !response.mTagList.isEmpty()) {
            mTag = response.mTagList.get(0);
        }
    }

    public Tag getTag() {
        return mTag;
    }
}
