/*
 * Parsed news-feed entry: id, timestamp, read flag and one event object chosen by which event key
 * is present. fromJson requires "id" and "timestamp", and defaults the read flag to true when
 * "is_read" is missing. It tests the event keys in a fixed order and parses only the first one
 * found, so at most one event field is ever set. An entry with no known event key is still
 * returned, with every event field null. toJson sends back only the read flag.
 */
package com.zenvevik.snipper.models.api;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DateFormatter;
import com.zenvevik.snipper.models.api.news.FacebookFriendJoinedEvent;
import com.zenvevik.snipper.models.api.news.UserCommentedOnYourClipEvent;
import com.zenvevik.snipper.models.api.news.UserLikedYourClipEvent;
import com.zenvevik.snipper.models.api.news.UserMentionedYouInClipEvent;
import com.zenvevik.snipper.models.api.news.UserMentionedYouInCommentEvent;
import com.zenvevik.snipper.models.api.news.UserStartedFollowingYouEvent;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsItem {
    public String mId;
    public Date mTimestamp;
    /**
     * Defaults to true, so entries whose JSON lacks "is_read" count as already read.
     */
    public boolean mIsRead = true;

    // events
    public UserLikedYourClipEvent mUserLikedYourClipEvent;
    public FacebookFriendJoinedEvent mFacebookFriendJoinedEvent;
    public UserCommentedOnYourClipEvent mUserCommentedOnYourClipEvent;
    public UserStartedFollowingYouEvent mUserStartedFollowingYouEvent;
    public UserMentionedYouInCommentEvent mUserMentionedYouInCommentEvent;
    public UserMentionedYouInClipEvent mUserMentionedYouInClipEvent;

    /**
     * The id is checked before the timestamp, so JSON missing both reports the missing id.
     */
    public static NewsItem fromJson(JSONObject newsItem) throws JSONException, ApiException {
        NewsItem item = new NewsItem();

        if(newsItem.has("id"))
            item.mId = newsItem.getString("id");
        else
            throw new ApiException("NewsItem is missing id");

        if(newsItem.has("is_read"))
            item.mIsRead = newsItem.getBoolean("is_read");

        if(newsItem.has("timestamp")) {
            item.mTimestamp = DateFormatter.parse(newsItem.getString("timestamp"));
        }
        else
            throw new ApiException("NewsItem is missing timestamp");

        // If a payload carries several event keys, only the first in this chain is parsed. For
        // example, "user_commented_on_your_clip" wins over "user_liked_your_clip", and the rest
        // are ignored.
        if (newsItem.has("user_commented_on_your_clip"))
            item.mUserCommentedOnYourClipEvent = UserCommentedOnYourClipEvent.fromJson(newsItem.getJSONObject("user_commented_on_your_clip"));
        else if (newsItem.has("user_liked_your_clip"))
            item.mUserLikedYourClipEvent = UserLikedYourClipEvent.fromJson(newsItem.getJSONObject("user_liked_your_clip"));
        else if (newsItem.has("user_started_following_you"))
            item.mUserStartedFollowingYouEvent = UserStartedFollowingYouEvent.fromJson(newsItem.getJSONObject("user_started_following_you"));
        else if (newsItem.has("user_mentioned_you_in_comment"))
            item.mUserMentionedYouInCommentEvent = UserMentionedYouInCommentEvent.fromJson(newsItem.getJSONObject("user_mentioned_you_in_comment"));
        else if (newsItem.has("user_mentioned_you_in_clip"))
            item.mUserMentionedYouInClipEvent = UserMentionedYouInClipEvent.fromJson(newsItem.getJSONObject("user_mentioned_you_in_clip"));
        else if (newsItem.has("facebook_friend_joined"))
            item.mFacebookFriendJoinedEvent = FacebookFriendJoinedEvent.fromJson(newsItem.getJSONObject("facebook_friend_joined"));

        return item;
    }

    /**
     * Only "is_read" is serialized; id, timestamp and events are left out. A JSONException is
     * printed rather than thrown.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("is_read", this.mIsRead);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }
}
