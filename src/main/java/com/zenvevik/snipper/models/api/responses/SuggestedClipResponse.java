/*
 * Collects the entries of a "suggestions" array into SuggestedClip models, read through
 * getSuggestedClips. A missing key yields an empty list. No entry is skipped, so an element that
 * is not an object aborts the whole parse with JSONException.
 */
package com.zenvevik.snipper.models.api.responses;

import com.zenvevik.snipper.models.api.SuggestedClip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSONObject holding a list of suggested clips
 */
public class SuggestedClipResponse {
    private static final String TAG = SuggestedClipResponse.class.getSimpleName();

    /**
     * Final and created up front, so fromJson fills it in place and the getter never returns null.
     */
    private final List<SuggestedClip> mSuggestedClips = new ArrayList<SuggestedClip>();


    /**
     * Parses a supplied JSONObject and returns the SuggestedClipResponse model
     */
    public static SuggestedClipResponse fromJson(JSONObject responseObj) throws  JSONException {
        SuggestedClipResponse response = new SuggestedClipResponse();
        if(responseObj.has("suggestions")) {
            JSONArray jsonSuggestionList = responseObj.getJSONArray("suggestions");

            for(int i = 0; i < jsonSuggestionList.length(); i++) {
                JSONObject suggestion = jsonSuggestionList.getJSONObject(i);
                response.mSuggestedClips.add(SuggestedClip.fromJson(suggestion));
            }
        }


        return response;
    }

    public List<SuggestedClip> getSuggestedClips() {
        // Returns the live list, not a copy, so changes made by callers show up in this response.
        return mSuggestedClips;
    }

}
