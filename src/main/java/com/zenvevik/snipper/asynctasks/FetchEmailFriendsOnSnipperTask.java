/*
 * Looks up which of a list of email addresses belong to users by sending them all as one query to
 * the v3 users endpoint. The query string is built once in the constructor, performHttpCall sends
 * it, and handleEntity stores the parsed UsersResponse that getUserList reads.
 */
package com.zenvevik.snipper.asynctasks;

import android.net.Uri;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.UsersResponse;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchEmailFriendsOnSnipperTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    private String SCOPE = "scope";
    private String EMAIL = "EMAIL";
    private String Q = "q";
    private String QUESTION_MARK = "?";
    private String AMPER = "&";
    private String EQUAL = "=";
    private UsersResponse userResponse;
    private List<String> mEmailUsers;
    private String mQueryText;

    public FetchEmailFriendsOnSnipperTask(HttpOutcomeListener listener, List<String> emailUsers) {
        super(listener);
        setJSONEntityHandler(this);
        mEmailUsers = emailUsers;

        String SEPARATOR = "+";
        String sep = "";
        StringBuilder builder = new StringBuilder();
        builder.append(Q + EQUAL);

        // Each address is URI-encoded and joined with +, with no separator before the first one:
        // addresses a and b give q=a+b&scope=EMAIL, and an empty list gives q=&scope=EMAIL.
        for (String email : mEmailUsers) {
            builder.append(sep);
            sep = SEPARATOR;
            builder.append(Uri.encode(email));
        }
        builder.append(AMPER + SCOPE + EQUAL + EMAIL);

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
     * Call only after handleEntity has run, since userResponse stays null until then.
     */
    public List<User> getUserList() {
        return userResponse.getUserList();
    }
}
