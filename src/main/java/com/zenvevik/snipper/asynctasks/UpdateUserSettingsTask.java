/*
 * Saves a user's settings by serialising the given UserSettings to JSON and PUTting it to
 * users/{userId}/settings through the API v3 retriever, then returns the response to the
 * HttpAsyncTask base. The settings object is held by reference and serialised only when the task
 * runs, so any change made to it after construction but before execution is what gets sent.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.UserSettings;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONObject;

/**
 * Asynchronous task for updating a user's settings.
 */
public class UpdateUserSettingsTask extends HttpAsyncTask {

    private final String mUserId;
    /**
     * Must be non-null, because performHttpCall calls toJson on it directly.
     */
    private final UserSettings mUserSettings;

    /**
     * Create a new <code>UpdateUserSettingsTask</code> object.
     *
     * @param userId       The user that this task is being called on behalf of.
     * @param userSettings The user settings object for the user being updated.
     * @param outcomeListener User listener that will be called once the settings have been updated.
     */
    public UpdateUserSettingsTask(final String userId, final UserSettings userSettings,
                                   final HttpOutcomeListener outcomeListener) {
        super(outcomeListener);
        mUserId = userId;
        mUserSettings = userSettings;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String url = "users/" + mUserId + "/settings";
        // Serialising here, on the background thread, rather than in the constructor is why later
        // changes to the settings object are included.
        JSONObject json = mUserSettings.toJson();
        HttpEntity userEntity = HttpEntityFactory.getHttpEntity(json);
        HttpResponse response = SnipperApp.getApiV3Retriever().put(url, userEntity);
        return response;
    }

}
