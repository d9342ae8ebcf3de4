/*
 * Parses the timeline payload for the owner's own clip. It requires a clip object and passes it to
 * Clip.fromJson.
 */
package com.zenvevik.snipper.models.api.timeline;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A clip the timeline's owner posted. The poster is the timeline owner, so only the clip is sent.
 */
public class SelfPostedClipEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String JSON_KEY_CLIP = "clip";

    public Clip mClip;

    public static SelfPostedClipEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        SelfPostedClipEvent selfPostedClipEvent = new SelfPostedClipEvent();

        // A missing clip key throws ApiException; exceptions from Clip.fromJson pass through
        // unchanged.
        if (!jsonObject.has(JSON_KEY_CLIP)) {
            throw new ApiException("SelfPostedClipEvent: Missing clip object");
        } else {
            selfPostedClipEvent.mClip = Clip.fromJson(jsonObject.getJSONObject(JSON_KEY_CLIP));
        }

        return selfPostedClipEvent;
    }
}
