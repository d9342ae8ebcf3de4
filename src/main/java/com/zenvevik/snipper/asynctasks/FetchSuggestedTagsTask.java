/*
 * Fetches suggested tags for the logged-in user, with location and locale appended to the request,
 * and parses each entry into a SuggestedTag that holds its text and weight. The user id is
 * captured at construction, the URL is built in performHttpCall, and handleEntity fills the list
 * that getSuggestedTagList returns.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.SuggestedTag;
import com.zenvevik.snipper.models.api.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchSuggestedTagsTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    ArrayList<SuggestedTag> mSuggestedTags;
    private final String mUserId;

    public FetchSuggestedTagsTask(HttpOutcomeListener listener) {
        super(listener);
        User user = SnipperApp.getUserContentController().getLoggedInUser();
        mUserId = user.mId;
        setJSONEntityHandler(this);
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
		// The location part is read when the request is made, not at construction, so it reflects
		// the location at the time the task runs.
		String tagsUrl ="users/" + mUserId + "/tags" +
        		SnipperApp.getLocationController().returnLocationWithLocaleForGet();
        return SnipperApp
                .getApiV3Retriever().get(tagsUrl);
    }

    @Override
    public void handleEntity(JSONObject entity) throws JSONException,
            ApiException {
        JSONObject tagJson = null;
        // Rebuilt on each parse; an entry that lacks tag or weight makes getString or getDouble
        // throw JSONException, which leaves the list holding only the entries read before it.
        mSuggestedTags = new ArrayList<SuggestedTag>();

        //Get JsonArray named 'tags' to parse
        JSONArray tagsListJson = entity.getJSONArray("tags");

        //Parse Json array into array of SuggestedTag objects
        for(int i = 0; i < tagsListJson.length(); i++)
        {
            tagJson = tagsListJson.getJSONObject(i);
            SuggestedTag suggestedTag = parseTag(tagJson);
            mSuggestedTags.add(suggestedTag);
        }
    }

    private SuggestedTag parseTag (JSONObject tagJson) throws JSONException {
        SuggestedTag suggestedTag = new SuggestedTag();

        //Populate each item of the object from the json tag object
        suggestedTag.setText(tagJson.getString("tag"));
        // The weight is read as a double and narrowed to float.
        suggestedTag.setWeight((float) tagJson.getDouble("weight"));

        return suggestedTag;
    }

    public List<SuggestedTag> getSuggestedTagList() {
        return mSuggestedTags;
    }

}
