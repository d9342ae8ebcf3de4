/*
 * Fetches one clip by id from the v3 API and keeps the parsed Clip for the listener to read
 * through getClip. The constructor registers the task as its own JSON entity handler, which is how
 * handleEntity receives the response and fills the result.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.responses.ClipResponse;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchClipDetailsTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {

    /**
     * Stays null until handleEntity succeeds, so getClip returns null before the response is
     * parsed or when ClipResponse.fromJson throws.
     */
    private Clip mClipDetails;
    private final String mClipId;

    public FetchClipDetailsTask(String clipId, HttpOutcomeListener listener) {
        super(listener);
        mClipDetails = null;
        mClipId = clipId;
        setJSONEntityHandler(this);
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        String url = "/clips/" + mClipId;
        HttpResponse response = SnipperApp.getApiV3Retriever().get(url);
        return response;
    }

    @Override
    public void handleEntity(JSONObject entity) throws JSONException, ApiException {
    	ClipResponse response = ClipResponse.fromJson(entity);
        mClipDetails = response.mClip;
    }

    public Clip getClip() {
        return mClipDetails;
    }
}
