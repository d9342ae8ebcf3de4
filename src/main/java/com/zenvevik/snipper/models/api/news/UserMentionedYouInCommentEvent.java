/*
 * Parses a comment-mention news payload into an event with the mentioning user, the comment and
 * the clip it sits on. Each key is read only when present, so a partial payload gives an event
 * with the matching fields left null.
 */
package com.zenvevik.snipper.models.api.news;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.Comment;
import com.zenvevik.snipper.models.api.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMentionedYouInCommentEvent {
    public User mActor;
    public Clip mClip;
    public Comment mComment;

    public static UserMentionedYouInCommentEvent fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        UserMentionedYouInCommentEvent userMentionedYouInCommentEvent = new UserMentionedYouInCommentEvent();

        if (jsonObject.has("actor")) {
            userMentionedYouInCommentEvent.mActor = User.fromJson(jsonObject.getJSONObject("actor"));
        }
        // The comment is parsed before the clip, so a failing Comment.fromJson leaves the clip
        // unread.
        if (jsonObject.has("comment")) {
            userMentionedYouInCommentEvent.mComment = Comment.fromJson(jsonObject.getJSONObject("comment"));
        }
        if (jsonObject.has("clip")) {
            userMentionedYouInCommentEvent.mClip = Clip.fromJson(jsonObject.getJSONObject("clip"));
        }
        return userMentionedYouInCommentEvent;
    }

}
