/*
 * Parses a follow news payload into an event whose actor is the new follower, read from the
 * "follower" key, not from "actor" as in the other news events.
 */
package com.zenvevik.snipper.models.api.news;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStartedFollowingYouEvent {
    public User mActor;

    public static UserStartedFollowingYouEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        UserStartedFollowingYouEvent userStartedFollowingYouEvent = new UserStartedFollowingYouEvent();

        // A missing follower throws ApiException, so no event is returned without one.
        if (!jsonObject.has("follower")) {
            throw new ApiException("UserStartedFollowingYouEvent: Missing follower object");
        } else {
            userStartedFollowingYouEvent.mActor = User.fromJson(jsonObject.getJSONObject("follower"));
        }

        return userStartedFollowingYouEvent;
    }
}
