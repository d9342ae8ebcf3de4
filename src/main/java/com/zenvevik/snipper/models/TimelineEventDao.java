/*
 * Flattens a timeline event into one record of the clip's fields and the poster's user fields. The
 * converting constructor takes the clip and poster from the followee-posted event or, failing
 * that, from the self-posted event with the given owner as poster. It rejects events that have
 * neither. Both fill helpers are public, so a record can also be filled or refreshed piecewise. A
 * repost is kept only as the source clip's id.
 */
package com.zenvevik.snipper.models;

import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.TimelineEvent;
import com.zenvevik.snipper.models.api.User;

import java.util.Date;

public class TimelineEventDao {
    public String mId;
    public Date mClipDatePosted;
    public String mClipDuration;
    public String mClipId;
    public String mClipStillUrl;
    public String mClipThumbUrl;
    public String mClipTitle;
    public String mClipVideoUrl;
    public String mClipRepostFromClipId;

    public String mUserId;
    public String mUserProfilePicUrl;
    public String mUserDisplayName;

    public boolean mClipIsLiking;

    public int mClipNrOfLikes;
    public int mClipNrOfComments;

    public TimelineEventDao() {
    }

    public TimelineEventDao(String id) {
        mId = id;
    }

    /**
     * owner is read only for self-posted events. When both variants are set, the followee-posted
     * one wins.
     */
    public TimelineEventDao(TimelineEvent event, User owner) {
        Clip clip;
        User followee;
        if (event.mFolloweePostedClipEvent != null) {
            clip = event.mFolloweePostedClipEvent.mClip;
            followee = event.mFolloweePostedClipEvent.mFollowee;
        }
        else if (event.mSelfPostedClipEvent != null) {
            clip = event.mSelfPostedClipEvent.mClip;
            followee = owner;
        }
        else {
            // Thrown before any field is written, so no partly filled record escapes.
            throw new IllegalArgumentException();
        }

        this.mId = event.mId;

        addUserDetails(followee);
        addClipDetails(clip);
    }

    public void addClipDetails(Clip clip) {
        this.mClipId = clip.mId;
        this.mClipTitle = clip.mTitle;
        this.mClipDatePosted = clip.mDatePosted;
        this.mClipDuration = clip.mDuration;
        this.mClipStillUrl = clip.mStillUrl;
        this.mClipVideoUrl = clip.mVideoUrl;
        this.mClipThumbUrl = clip.mThumbUrl;
        this.mClipNrOfLikes = clip.mNrOfLikes;
        this.mClipNrOfComments = clip.mNrOfComments;
        this.mClipIsLiking = clip.mIsLiking;

        // Keeps only the source clip's id, and null when the clip is not a repost.
        this.mClipRepostFromClipId = clip.mRepostFromClip != null ? clip.mRepostFromClip.mId : null;
    }

    /**
     * Overwrites only the three user fields and leaves the clip fields untouched.
     */
    public void addUserDetails(User user) {
        this.mUserId = user.mId;
        this.mUserProfilePicUrl = user.mProfilePicUrl;
        this.mUserDisplayName = user.mDisplayName;
    }
}
