/*
 * Fetches the tag list for the logged-in user from the v3 API and keeps the parsed tags, which
 * getResultList and getSuggestedTagList both return as the same list.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Tag;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.TagResponse;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFirstTimeFlowSuggestedTagsTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    /**
     * Null until handleEntity has run.
     */
    private List<Tag> mResult;
    private final String mUserId;

    public FetchFirstTimeFlowSuggestedTagsTask(HttpOutcomeListener listener) {
        super(listener);
        // The user id is read once here, so a user must be logged in when the task is built, and a
        // later change of user does not affect this task.
        User user = SnipperApp.getUserContentController().getLoggedInUser();
        mUserId = user.mId;
        setJSONEntityHandler(this);
    }

    public List<Tag> getResultList() {
        return mResult;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        return SnipperApp.getApiV3Retriever().get("users/" + mUserId + "/tags");
    }

    @Override
    public void handleEntity(JSONObject entity) throws JSONException, ApiException {
        TagResponse response = TagResponse.fromJson(entity);
        mResult = response.mTagList;
    }


    public List<Tag> getSuggestedTagList() {
        return mResult;
    }
}
