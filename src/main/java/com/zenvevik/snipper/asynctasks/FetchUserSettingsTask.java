/*
 * Fetches a given user's settings from users/<id>/settings on the v3 API and keeps the parsed
 * UserSettings for getSettings.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.UserSettings;
import com.zenvevik.snipper.models.api.responses.UserSettingsResponse;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchUserSettingsTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    protected final String mUserId;
    /**
     * Null until handleEntity has parsed a response, so getSettings returns null before the task
     * succeeds.
     */
    private UserSettings mUserSettings;

    public FetchUserSettingsTask(String userId, HttpOutcomeListener listener) {
        super(listener);
        mUserId = userId;
        // Registering the task as its own JSON entity handler is what routes the response object
        // to handleEntity.
        setJSONEntityHandler(this);
    }

    @Override
    public void handleEntity(JSONObject entity) throws JSONException,
            ApiException {
        UserSettingsResponse usersSettingsResponse = UserSettingsResponse
                .fromJson(entity);
        this.mUserSettings = usersSettingsResponse.mUserSettings;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        HttpResponse response = SnipperApp.getApiV3Retriever().get(
                "users/" + this.mUserId + "/settings");
        return response;
    }

    public UserSettings getSettings() {
        return mUserSettings;
    }
}
