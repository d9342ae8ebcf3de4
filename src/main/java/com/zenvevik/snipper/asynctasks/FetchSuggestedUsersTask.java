/*
 * Requests suggested users from the v3 API with the current location and locale appended;
 * everything apart from building this request comes from UserListTask.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;

import org.apache.http.HttpResponse;

public class FetchSuggestedUsersTask extends UserListTask {
    public FetchSuggestedUsersTask(HttpOutcomeListener listener) {
        super(listener);
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String url = "users/suggested" + SnipperApp.getLocationController().returnLocationWithLocaleForGet();
        return SnipperApp.getApiV3Retriever().get(url);
    }}
