/*
 * Asks the v3 users endpoint which of a list of Facebook ids belong to users, building the query
 * once in the constructor and keeping the parsed UsersResponse for getUserList.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.UsersResponse;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFacebookFriendsOnSnipperTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    private String SCOPE = "scope";
    private String FACEBOOK_ID = "FACEBOOK_ID";
    private String Q = "q";
    private String QUESTION_MARK = "?";
    private String AMPER = "&";
    private String EQUAL = "=";
    private UsersResponse userResponse;
    private List<String> mFacebookUsers;
    private String mQueryText;

    public FetchFacebookFriendsOnSnipperTask(HttpOutcomeListener listener, List<String> facebookUsers) {
        super(listener);
        setJSONEntityHandler(this);
        mFacebookUsers = facebookUsers;

        StringBuilder builder = new StringBuilder();

        // Unlike the email lookup, each id becomes its own q parameter: ids 1 and 2 give
        // q=1&q=2&scope=FACEBOOK_ID, and an empty list gives only scope=FACEBOOK_ID.
        for (String id : mFacebookUsers) {
           builder.append(Q + EQUAL + id + AMPER);
        }
        builder.append(SCOPE + EQUAL + FACEBOOK_ID);

        mQueryText = builder.toString();
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        HttpResponse response = SnipperApp.getApiV3Retriever().get("users/" + QUESTION_MARK + mQueryText);
        return response;
    }

    @Override
    public void handleEntity(JSONObject entity) throws JSONException, ApiException {

        userResponse =UsersResponse.fromJson(entity);
    }

    /**
     * Reads userResponse, which stays null until handleEntity has run, so call this only after the
     * task has parsed a response.
     */
    public List<User> getUserList() {
        return userResponse.getUserList();
    }
}
