/*
 * Reads a comment news payload into an event with the acting user, the comment and the clip, each
 * built by that model's own fromJson. Any of the three keys may be absent, which leaves its field
 * null, so readers must null-check all fields.
 */
package com.zenvevik.snipper.models.api.news;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.Comment;
import com.zenvevik.snipper.models.api.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCommentedOnYourClipEvent {
    public User mActor;
    public Comment mComment;
    public Clip mClip;

    public static UserCommentedOnYourClipEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        UserCommentedOnYourClipEvent userCommentedOnYourClipEvent = new UserCommentedOnYourClipEvent();

        // A key that is present but holds a non-object value still makes getJSONObject throw
        // JSONException.
        if (jsonObject.has("actor")) {
            userCommentedOnYourClipEvent.mActor = User.fromJson(jsonObject.getJSONObject("actor"));
        }
        if (jsonObject.has("comment")) {
            userCommentedOnYourClipEvent.mComment = Comment.fromJson(jsonObject.getJSONObject("comment"));
        }
        if (jsonObject.has("clip")) {
            userCommentedOnYourClipEvent.mClip = Clip.fromJson(jsonObject.getJSONObject("clip"));
        }
        return userCommentedOnYourClipEvent;
    }

}
