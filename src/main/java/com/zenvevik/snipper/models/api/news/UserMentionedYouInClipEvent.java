/*
 * Parses a clip-mention news payload into an event with the mentioning user and the clip. Both
 * keys are optional, so an empty JSON object yields an event whose two fields are both null.
 */
package com.zenvevik.snipper.models.api.news;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMentionedYouInClipEvent {
    public User mActor;
    public Clip mClip;

    public static UserMentionedYouInClipEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        UserMentionedYouInClipEvent userMentionedYouInClipEvent = new UserMentionedYouInClipEvent();

        if (jsonObject.has("actor")) {
            userMentionedYouInClipEvent.mActor = User.fromJson(jsonObject.getJSONObject("actor"));
        }
        // Parsed independently of the actor, so a clip can be set while mActor stays null.
        if (jsonObject.has("clip")) {
            userMentionedYouInClipEvent.mClip = Clip.fromJson(jsonObject.getJSONObject("clip"));
        }
        return userMentionedYouInClipEvent;
    }

}
