/*
 * Paging task that parses each successful page as a UsersResponse and collects its users, leaving
 * the URL to subclasses.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.UsersResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PagingUserHttpAsyncTask extends PagingHttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

	private final List<User> mRetrievedUsers = new ArrayList<User>();
	
	public PagingUserHttpAsyncTask(HttpOutcomeListener listener) {
		super(listener);
		// Registering itself makes the base task parse 200 bodies and, when no caller is set, log
		// the user out on 401 or 403.
		setJSONEntityHandler(this);
	}
	
	public List<User> getUserList() {
		// Live list filled on the background thread; read it after the result callback.
		return mRetrievedUsers;
	}

	@Override
	public void handleEntity(JSONObject json) throws JSONException, ApiException{
		UsersResponse userResponse = UsersResponse.fromJson(json);
		mRetrievedUsers.addAll(userResponse.getUserList());
	}
}
