/*
 * Wraps a single clip from an API response. The "clip" key is required, and its absence throws
 * ApiException.
 */
package com.zenvevik.snipper.models.api.responses;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;

import org.json.JSONException;
import org.json.JSONObject;

public class ClipResponse  {
    /**
     * This default Clip is replaced by fromJson, so it only matters for instances built with the
     * constructor directly.
     */
    public Clip mClip = new Clip();

    public static ClipResponse fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        ClipResponse clipResponse = new ClipResponse();

        if(!jsonObject.has("clip")) {
            throw new ApiException("response misses clip!");
        }
        clipResponse.mClip = Clip.fromJson(jsonObject.getJSONObject("clip"));
        return clipResponse;
    }
}
