/*
 * Fetches the logged-in user's own record from users/me and keeps it for getUser, filling in a
 * missing email from the username. The task also names itself as caller through setCaller.
 */
package com.zenvevik.snipper.asynctasks;

import android.text.TextUtils;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.UsersResponse;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchUserMeTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    private User mUser;

    public FetchUserMeTask(HttpOutcomeListener listener) {
        super(listener);
        setJSONEntityHandler(this);
        setCaller(FetchUserMeTask.class.getSimpleName());
    }

    @Override
    public void handleEntity(JSONObject entity) throws JSONException,
            ApiException {
    	UsersResponse usersResponse = UsersResponse.fromJson(entity);
        mUser = usersResponse.getUserList().get(0);
        // When the email is null or empty but the username is not, the username is copied into
        // mEmail, so a user who has a username but no email ends up with the username as the
        // email.
        if (TextUtils.isEmpty(mUser.mEmail) && !TextUtils.isEmpty(mUser.mUsername)) {
            mUser.mEmail = mUser.mUsername;
        }
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        HttpResponse response = SnipperApp.getApiV3Retriever().get(
                "users/me");
        return response;
    }

    public User getUser() {
        return mUser;
    }
}
