/*
 * Flattens an API NewsItem into one record holding its id, read flag, timestamp, an event-type
 * enum, and actor and clip fields. The constructor checks the event fields in a fixed order and
 * copies from the first non-null one. NewsItem.fromJson sets at most one event field, so for
 * parsed items that order has no effect. Follow and Facebook-friend events carry only an actor, so
 * the clip fields stay null for those types. If no event is set, mEventType stays null and only
 * id, read flag and timestamp are filled.
 */
package com.zenvevik.snipper.models;

import com.zenvevik.snipper.models.api.NewsItem;
import com.zenvevik.snipper.models.api.news.FacebookFriendJoinedEvent;
import com.zenvevik.snipper.models.api.news.UserCommentedOnYourClipEvent;
import com.zenvevik.snipper.models.api.news.UserLikedYourClipEvent;
import com.zenvevik.snipper.models.api.news.UserMentionedYouInClipEvent;
import com.zenvevik.snipper.models.api.news.UserMentionedYouInCommentEvent;
import com.zenvevik.snipper.models.api.news.UserStartedFollowingYouEvent;

import java.util.Date;

public class NewsItemDao {
    /**
     * One value for each of the six event fields of NewsItem.
     */
    public enum NewsEventTypeDao {
        USER_COMMENTED_ON_YOUR_CLIP,
        USER_LIKED_YOUR_CLIP,
        USER_STARTED_FOLLOWING_YOU,
        USER_MENTIONED_YOU_IN_COMMENT,
        USER_MENTIONED_YOU_IN_CLIP,
        FACEBOOK_FRIEND_JOINED
    }

    public String mId;
    public boolean mIsRead;
    public Date mTimestamp;

    public NewsEventTypeDao mEventType;

    public String mCommentId;

    public String mClipId;
    public String mClipStillUrl;
    public String mClipTitle;

    public String mActorId;
    public String mActorDisplayName;
    public String mActorSnippername;
    public String mActorProfilePicUrl;

    /**
     * Requires a non-null actor, and a non-null clip for clip-bearing events. A missing one throws
     * NullPointerException partway through, after some fields are already written.
     */
    public NewsItemDao(NewsItem newsItem) {
        mId = newsItem.mId;
        mIsRead = newsItem.mIsRead;
        mTimestamp = newsItem.mTimestamp;

        // Liked is checked before commented, which is the reverse of the key order in
        // NewsItem.fromJson. This only matters for hand-built items with several events set.
        if (newsItem.mUserLikedYourClipEvent != null) {
            mEventType = NewsEventTypeDao.USER_LIKED_YOUR_CLIP;

            UserLikedYourClipEvent event = newsItem.mUserLikedYourClipEvent;

            mActorId = event.mActor.mId;
            mActorDisplayName = event.mActor.mDisplayName;
            mActorSnippername = event.mActor.mSnippername;
            mActorProfilePicUrl = event.mActor.mProfilePicUrl;

            mClipId = event.mClip.mId;
            mClipStillUrl = event.mClip.mStillUrl;
            mClipTitle = event.mClip.mTitle;
        }
        else if (newsItem.mUserCommentedOnYourClipEvent != null) {
            mEventType = NewsEventTypeDao.USER_COMMENTED_ON_YOUR_CLIP;

            UserCommentedOnYourClipEvent event = newsItem.mUserCommentedOnYourClipEvent;

            mActorId = event.mActor.mId;
            mActorDisplayName = event.mActor.mDisplayName;
            mActorSnippername = event.mActor.mSnippername;
            mActorProfilePicUrl = event.mActor.mProfilePicUrl;

            mClipId = event.mClip.mId;
            mClipStillUrl = event.mClip.mStillUrl;
            mClipTitle = event.mClip.mTitle;
        }
        else if (newsItem.mUserStartedFollowingYouEvent != null) {
            mEventType = NewsEventTypeDao.USER_STARTED_FOLLOWING_YOU;

            UserStartedFollowingYouEvent event = newsItem.mUserStartedFollowingYouEvent;

            mActorId = event.mActor.mId;
            mActorDisplayName = event.mActor.mDisplayName;
            mActorSnippername = event.mActor.mSnippername;
            mActorProfilePicUrl = event.mActor.mProfilePicUrl;
        }
        else if (newsItem.mUserMentionedYouInCommentEvent != null) {
            mEventType = NewsEventTypeDao.USER_MENTIONED_YOU_IN_COMMENT;

            UserMentionedYouInCommentEvent event = newsItem.mUserMentionedYouInCommentEvent;

            mActorId = event.mActor.mId;
            mActorDisplayName = event.mActor.mDisplayName;
            mActorSnippername= event.mActor.mSnippername;
            mActorProfilePicUrl = event.mActor.mProfilePicUrl;

            mClipId = event.mClip.mId;
            mClipStillUrl = event.mClip.mStillUrl;
            mClipTitle = event.mClip.mTitle;
        }
        else if (newsItem.mUserMentionedYouInClipEvent != null) {
            mEventType = NewsEventTypeDao.USER_MENTIONED_YOU_IN_CLIP;
            UserMentionedYouInClipEvent event = newsItem.mUserMentionedYouInClipEvent;

            mActorId = event.mActor.mId;
            mActorDisplayName = event.mActor.mDisplayName;
            mActorSnippername = event.mActor.mSnippername;
            mActorProfilePicUrl = event.mActor.mProfilePicUrl;

            mClipId = event.mClip.mId;
            mClipStillUrl = event.mClip.mStillUrl;
            mClipTitle = event.mClip.mTitle;
        }
        else if (newsItem.mFacebookFriendJoinedEvent != null) {
            mEventType = NewsEventTypeDao.FACEBOOK_FRIEND_JOINED;

            FacebookFriendJoinedEvent event = newsItem.mFacebookFriendJoinedEvent;
            mActorId = event.mActor.mId;
            mActorDisplayName = event.mActor.mDisplayName;
            mActorSnippername = event.mActor.mSnippername;
            mActorProfilePicUrl = event.mActor.mProfilePicUrl;
        }
    }

    /**
     * Leaves every field at its default: null references and mIsRead false.
     */
    public NewsItemDao() { }

    /**
     * Only the id is set; every other field keeps its default.
     */
    public NewsItemDao(String id) {
        mId = id;
    }
}
