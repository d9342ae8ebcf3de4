/*
 * Fetches the tags the logged-in user subscribes to from the v3 API and turns the response's tags
 * array into Tag objects for getTagList. The user id is captured in the constructor, so a user
 * must be logged in when the task is created.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Tag;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFollowingTagsTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {
	
	private final String mUserId;
	private List<Tag> mTagList;
	
	public FetchFollowingTagsTask(HttpOutcomeListener listener) {
		super(listener);
		mUserId = SnipperApp.getUserContentController().getLoggedInUser().mId;
		setJSONEntityHandler(this);
	}
	
	@Override
	protected HttpResponse performHttpCall() throws ApiException {
		String subscribeUrl = "users/" + mUserId + "/tags/subscriptions";
		return SnipperApp.getApiV3Retriever().get(subscribeUrl);
	}

	public void handleEntity(JSONObject entity) throws JSONException,
			ApiException {
		
		//Get JsonArray named 'tags' to parse
		JSONArray tagsListJson = entity.getJSONArray("tags");
		// A new list is made on each parse; if reading an element throws, the list keeps only the
		// tags parsed before that element.
		mTagList = new ArrayList<Tag>();
		
		
		for(int i = 0; i < tagsListJson.length(); i++)
		{
			JSONObject tagJson = tagsListJson.getJSONObject(i);
			Tag myTag = Tag.fromJson(tagJson);
			mTagList.add(myTag);
		}
	}
	
	public List<Tag> getTagList() {
        return mTagList;
    }

}
