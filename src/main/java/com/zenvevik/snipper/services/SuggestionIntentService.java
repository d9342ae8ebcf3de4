/*
 * Requests "clips/suggested" with a suffix from the location controller, parses the reply into a
 * SuggestedClipResponse and writes its clips through the suggestions provider helper. Only a
 * result code reaches the caller, because no result bundle is set. ApiException, IOException and
 * JSONException are caught in handleIntent and become RESULT_VALUE_ERROR.
 */
package com.zenvevik.snipper.services;

import android.content.Intent;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.api.SuggestedClip;
import com.zenvevik.snipper.models.api.responses.SuggestedClipResponse;
import com.zenvevik.snipper.providers.helpers.SuggestionsProviderHelper;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the suggested clips for the current location and stores them in the provider.
 */
public class SuggestionIntentService extends ObservableIntentService {
    private static final String TAG = SuggestionIntentService.class.getSimpleName();

    public SuggestionIntentService() {
        super(SuggestionIntentService.class.getSimpleName());
    }

    @Override
    protected int handleIntent(Intent intent) {
        if (DBGConfig.allowLogs) Log.d(TAG, "onHandleIntent");

        int result = RESULT_VALUE_ERROR;
        try {
            fetchSuggestedClips();
            // Reached whenever fetchSuggestedClips returns normally, which includes a non-200
            // reply where nothing is stored, so OK does not mean that clips were saved.
            result = RESULT_VALUE_OK;
        } catch (ApiException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, "onHandleIntent, Unable to create request! " + e.getMessage());
        } catch (IOException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, "onHandleIntent, Unable to send request! " + e.getMessage());
        } catch (JSONException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, "onHandleIntent, JSONException! " +e.getMessage());
        }

        return result;
    }

    private void fetchSuggestedClips() throws ApiException, IllegalStateException, IOException, JSONException {
        String responseText;
        JSONObject responseJson;
        SuggestedClipResponse suggestedClipResponse = null;
        // The location controller's string is concatenated directly onto the path, with no
        // separator added here.
        HttpResponse response = SnipperApp.getApiV3Retriever().get("clips/suggested"
                + SnipperApp.getLocationController().returnLocationWithLocaleForGet());
        // Any status other than 200 leaves suggestedClipResponse null, so storing is skipped and
        // nothing is thrown.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            responseText = StreamHelper.streamToString(response.getEntity());
            responseJson = new JSONObject(responseText);
            suggestedClipResponse = SuggestedClipResponse.fromJson(responseJson);
        }
        // Stores only when a response was parsed; an empty clip list is still handed to the
        // helper.
        if (suggestedClipResponse != null) {
            List<SuggestedClip> suggestedClipList = suggestedClipResponse.getSuggestedClips();
            SuggestionsProviderHelper.storeSuggestedClips(getContentResolver(), suggestedClipList);
        }
    }
}
