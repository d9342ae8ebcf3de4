/*
 * Sends an HTTP DELETE for one clip on a user's timeline through the app's v3 API retriever and
 * returns the raw response to the base task.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;

import org.apache.http.HttpResponse;

public class DeleteClipFromTimelineTask extends HttpAsyncTask {
    private final String mUserId;
    private final String mClipId;

    public DeleteClipFromTimelineTask(String userId, String clipId, HttpOutcomeListener listener) {
        super(listener);
        mUserId = userId;
        mClipId = clipId;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        // For user 42 and clip 7 this gives users/42/timeline/clips/7.
        String url = "users/" + mUserId + "/timeline/clips/" + mClipId;
        HttpResponse response = SnipperApp.getApiV3Retriever().delete(url);
        return response;
    }
}
