/*
 * Base class for tasks whose response is a JSON list of users. It registers itself as
 * HttpAsyncTask's JSON entity handler, parses the entity with UsersResponse.fromJson and keeps the
 * result for getUserList. Subclasses such as SearchUsersTask only supply the HTTP call.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.UsersResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base async task for requests that return a list of users.
 */
public abstract class UserListTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    /**
     * Starts as an empty list, so getUserList returns an empty list until an entity has been
     * handled.
     */
    protected List<User> mUserList = new ArrayList<User>();

    /**
     * Create a new <code>UserListTask</code> object.
     *
     * @param listener      User listener that will be called once the user list is returned.
     */
    public UserListTask(final HttpOutcomeListener listener) {
        super(listener);
        // Registering in the constructor gives every subclass this parsing without any setup of
        // its own.
        setJSONEntityHandler(this);
    }


    @Override
    public void handleEntity(final JSONObject entity) throws JSONException, ApiException {
        UsersResponse userResponse = UsersResponse.fromJson(entity);
        // Replaces the whole list rather than appending to it.
        mUserList = userResponse.getUserList();
    }

    public List<User> getUserList() {
        return mUserList;
    }

}
