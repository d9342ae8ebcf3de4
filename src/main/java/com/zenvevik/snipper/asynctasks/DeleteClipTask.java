/*
 * Deletes a clip by id with an HTTP DELETE on the v3 API and returns the raw response to the base
 * task; no JSON entity handler is set, so no body is parsed here.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;

import org.apache.http.HttpResponse;

public class DeleteClipTask extends HttpAsyncTask {
    private final String mClipId;

    public DeleteClipTask(String clipId, HttpOutcomeListener listener) {
        super(listener);
        mClipId = clipId;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String url = "clips/" + mClipId;
        HttpResponse response = SnipperApp.getApiV3Retriever().delete(url);
        return response;
    }
}
