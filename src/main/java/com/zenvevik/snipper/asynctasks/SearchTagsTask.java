/*
 * Searches tags by text and fetches up to 30 matches. A successful reply is parsed into a tag list
 * through the base task's JSON path.
 */
package com.zenvevik.snipper.asynctasks;

import android.net.Uri;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Tag;
import com.zenvevik.snipper.models.api.responses.TagResponse;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchTagsTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {
	

	private final String mSearchQuery;

	/**
	 * Hides the inherited HttpResult field of the same name: inside this class, mResult is the tag
	 * list, null until a 200 reply is parsed.
	 */
	private List<Tag>mResult;
	private boolean mExactMatch = false;
	
	public SearchTagsTask(String query, HttpOutcomeListener listener ) {
		super ( listener );
		mSearchQuery = query;
		setJSONEntityHandler(this);
	}
	
	public List<Tag> getResultList() {
		return mResult;
	}
	
	@Override
	protected HttpResponse performHttpCall() throws ApiException {
		// Uri.encode percent-encodes the query, so "hip hop" becomes "hip%20hop"; exact is sent as
		// true or false.
		final String encodedQuery = Uri.encode(mSearchQuery);
		return SnipperApp.getApiV3Retriever().get("tags?q=" + encodedQuery  + "&max_items=30&exact=" + mExactMatch);
	}
	
	@Override
	public void handleEntity(JSONObject json) throws JSONException,
			ApiException {
		TagResponse tagsResponse = TagResponse.fromJson(json);
		mResult = tagsResponse.mTagList;
	}
	
	/**
	 * Call before execute, because the flag is read on the background thread.
	 */
	public void setExactMatch(boolean exactMatch){
		this.mExactMatch = exactMatch;
	}
	
	

}
