package com.zenvevik.snipper.models.api;

import com.zenvevik.snipper.exceptions.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A suggested clip with its weight (higher is more relevant).
 */
public class SuggestedClip {
    private static final String TAG = SuggestedClip.class.getSimpleName();

    private static final String JSON_KEY_CLIP = "clip";
    private static final String JSON_KEY_WEIGHT = "weight";

    public Clip mClip;
    public float mWeight;

    /**
     * An invalid clip is reported as a JSONException, the only error the suggestion response
     * passes on.
     */
    public static SuggestedClip fromJson(JSONObject jsonSuggestion) throws JSONException {
        SuggestedClip suggestedClip = new SuggestedClip();

        if (!jsonSuggestion.has(JSON_KEY_CLIP))
            throw new JSONException(TAG + ".fromJson: Missing clip object");

        try {
            suggestedClip.mClip = Clip.fromJson(jsonSuggestion.getJSONObject(JSON_KEY_CLIP));
        } catch (ApiException e) {
            throw new JSONException(TAG + ".fromJson: Invalid clip: " + e.getMessage());
        }

        if (jsonSuggestion.has(JSON_KEY_WEIGHT))
            suggestedClip.mWeight = (float) jsonSuggestion.getDouble(JSON_KEY_WEIGHT);

        return suggestedClip;
    }
}
