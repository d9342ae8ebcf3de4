/*
 * Turns a JSON news payload into an event holding the single user it is about, taken from the
 * "actor" object.
 */
package com.zenvevik.snipper.models.api.news;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendJoinedEvent {
    public User mActor;

    public static FacebookFriendJoinedEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        FacebookFriendJoinedEvent facebookFriendJoinedEvent = new FacebookFriendJoinedEvent();

        // A missing actor throws ApiException instead of returning an event whose actor was never
        // parsed.
        if (!jsonObject.has("actor")) {
            throw new ApiException("UserLikedYourClipEvent: Mssing actor object");
        } else {
            facebookFriendJoinedEvent.mActor = User.fromJson(jsonObject.getJSONObject("actor"));
        }

        return facebookFriendJoinedEvent;
    }

}
