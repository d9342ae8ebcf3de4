/*
 * Parses a like news payload into an event with the liked clip and the user who liked it. Both
 * keys are required. The clip is checked and parsed first, so a payload missing both keys reports
 * the missing clip.
 */
package com.zenvevik.snipper.models.api.news;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLikedYourClipEvent {
    public Clip mClip;
    public User mActor;

    public static UserLikedYourClipEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        UserLikedYourClipEvent userLikedYourClipEvent = new UserLikedYourClipEvent();

        if (!jsonObject.has("clip")) {
            throw new ApiException("UserLikedYourClipEvent: Mssing clip object");
        } else {
            userLikedYourClipEvent.mClip = Clip.fromJson(jsonObject.getJSONObject("clip"));
        }
        // Reached only after the clip parsed; a missing actor discards that clip and throws.
        if (!jsonObject.has("actor")) {
            throw new ApiException("UserLikedYourClipEvent: Mssing actor object");
        } else {
            userLikedYourClipEvent.mActor = User.fromJson(jsonObject.getJSONObject("actor"));
        }

        return userLikedYourClipEvent;
    }

}
