/*
 * Parses the timeline payload for a clip posted by someone the user follows. Both the clip and the
 * followee are required and are parsed by Clip.fromJson and User.fromJson.
 */
package com.zenvevik.snipper.models.api.timeline;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.User;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class FolloweePostedClipEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String JSON_KEY_CLIP = "clip";
    private static final String JSON_KEY_FOLLOWEE = "followee";

    public Clip mClip;
    public User mFollowee;

    public static FolloweePostedClipEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        FolloweePostedClipEvent followeePostedClipEvent = new FolloweePostedClipEvent();

        // The clip is parsed before the followee key is checked, so an invalid clip is reported
        // even when the followee is missing too.
        if (!jsonObject.has(JSON_KEY_CLIP)) {
            throw new ApiException("FolloweePostedClipEvent: Missing clip object");
        } else {
            followeePostedClipEvent.mClip = Clip.fromJson(jsonObject.getJSONObject(JSON_KEY_CLIP));
        }
        if (!jsonObject.has(JSON_KEY_FOLLOWEE)) {
            throw new ApiException("FolloweePostedClipEvent: Missing followee object");
        } else {
            // User.fromJson throws ApiException when the followee has no id, and that exception
            // propagates out of TimelineEvent.fromJson.
            followeePostedClipEvent.mFollowee = User.fromJson(jsonObject.getJSONObject(JSON_KEY_FOLLOWEE));
        }

        return followeePostedClipEvent;
    }
}
