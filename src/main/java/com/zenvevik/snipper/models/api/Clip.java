/*
 * Clip model converted to and from the API's JSON. fromJson requires "id" and copies every other
 * known key only when present. It recurses into "repost_from" for the source clip and hands "user"
 * to User.fromJson and "date_posted" to DateFormatter. toJson writes only non-empty fields, nests
 * the user and the repost source, and adds a "geo" object only when both coordinates are set.
 * Coordinates are only written, never read back, so they do not survive a JSON round trip.
 */
package com.zenvevik.snipper.models.api;

import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.DateFormatter;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Clip implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = Clip.class.getSimpleName();

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_USER = "user";
    private static final String JSON_KEY_VIDEO = "video";
    private static final String JSON_KEY_THUMB = "thumb";
    private static final String JSON_KEY_STILL = "still";
    private static final String JSON_KEY_DURATION = "duration";
    private static final String JSON_KEY_DATE_POSTED = "date_posted";
    private static final String JSON_KEY_REPOST_FROM = "repost_from";
    private static final String JSON_KEY_NR_OF_LIKES = "nr_of_likes";
    private static final String JSON_KEY_NR_OF_COMMENTS = "nr_of_comments";
    private static final String JSON_KEY_IS_LIKED_BY_ME = "is_liked_by_me";
    private static final String JSON_KEY_GEO = "geo";

    private static final String JSON_KEY_LATITUDE = "latitude";
    private static final String JSON_KEY_LONGITUDE = "longitude";

    public String mId;
    public String mDuration;

    public Date mDatePosted;
    public Clip mRepostFromClip;

    public String mTitle;
    public String mVideoUrl;
    public String mThumbUrl;
    public String mStillUrl;
    public User mUser;

    public int mNrOfLikes;
    public int mNrOfComments;
    public boolean mIsLiking;

    public String mLatitude;
    public String mLongitude;

    public String getDuration() {
        return mDuration;
    }

    public void setDuration(String duration) {
        mDuration = duration;
    }


    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    /**
     * Fields whose keys are absent keep their defaults: null for objects, 0 for counts and false
     * for mIsLiking.
     */
    public static Clip fromJson(JSONObject jsonClip) throws JSONException, ApiException {
        Clip clip = new Clip();

        // A missing id aborts the whole parse with ApiException before any other key is read.
        if (jsonClip.has(JSON_KEY_ID))
            clip.setId(jsonClip.getString(JSON_KEY_ID));
        else
            throw new ApiException(TAG + ".fromJson: Missing clip id in clip object");

        if (jsonClip.has(JSON_KEY_TITLE))
            clip.setTitle(jsonClip.getString(JSON_KEY_TITLE));

        if (jsonClip.has(JSON_KEY_VIDEO))
            clip.setVideoUrl(jsonClip.getString(JSON_KEY_VIDEO));

        // Recurses, so a chain of reposts is parsed to any depth. Each reposted clip must also
        // carry an id, or the outer parse fails.
        if (jsonClip.has(JSON_KEY_REPOST_FROM))
            clip.mRepostFromClip = Clip.fromJson(jsonClip.getJSONObject(JSON_KEY_REPOST_FROM));

        if (jsonClip.has(JSON_KEY_THUMB))
            clip.setThumbUrl(jsonClip.getString(JSON_KEY_THUMB));

        if (jsonClip.has(JSON_KEY_STILL))
            clip.setStillUrl(jsonClip.getString(JSON_KEY_STILL));

        // A failure inside User.fromJson propagates and discards the partially built clip.
        if (jsonClip.has(JSON_KEY_USER))
            clip.mUser = User.fromJson(jsonClip.getJSONObject(JSON_KEY_USER));

        if (jsonClip.has(JSON_KEY_DURATION))
            clip.setDuration(jsonClip.getString(JSON_KEY_DURATION));

        if (jsonClip.has(JSON_KEY_DATE_POSTED))
            clip.mDatePosted = DateFormatter.parse(jsonClip.getString(JSON_KEY_DATE_POSTED));

        if (jsonClip.has(JSON_KEY_NR_OF_LIKES))
            clip.mNrOfLikes = jsonClip.getInt(JSON_KEY_NR_OF_LIKES);

        if (jsonClip.has(JSON_KEY_NR_OF_COMMENTS))
            clip.mNrOfComments = jsonClip.getInt(JSON_KEY_NR_OF_COMMENTS);

        if (jsonClip.has(JSON_KEY_IS_LIKED_BY_ME))
            clip.mIsLiking = jsonClip.getBoolean(JSON_KEY_IS_LIKED_BY_ME);

        return clip;
    }

    /**
     * Never throws. A JSONException is logged only when DBGConfig.allowLogs is set, and keys put
     * before the failure stay in the returned object.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Empty strings are skipped like null, so a clip titled "" serializes without "title"
            // and reads back with mTitle null.
            if(!TextUtils.isEmpty(this.mTitle))
                json.put(JSON_KEY_TITLE, this.mTitle);

            if(!TextUtils.isEmpty(this.mVideoUrl))
                json.put(JSON_KEY_VIDEO, this.mVideoUrl);

            if(!TextUtils.isEmpty(this.mThumbUrl))
                json.put(JSON_KEY_THUMB, this.mThumbUrl);

            if(!TextUtils.isEmpty(this.mStillUrl))
                json.put(JSON_KEY_STILL, this.mStillUrl);

            if(!TextUtils.isEmpty(this.mId))
                json.put(JSON_KEY_ID, this.mId);

            // Written via DateFormatter.formatAsTimestamp, while fromJson reads this key through
            // DateFormatter.parse.
            if (this.mDatePosted != null)
            {
                String formattedDate = DateFormatter.formatAsTimestamp(this.mDatePosted);

                json.put(JSON_KEY_DATE_POSTED,formattedDate );
            }

            if(!TextUtils.isEmpty(this.mDuration))
                json.put(JSON_KEY_DURATION, this.mDuration);

            // The user is nested through User.toJson.
            if(this.mUser != null)
                json.put(JSON_KEY_USER, this.mUser.toJson());

            // The reposted clip is nested through this same method, so its own user and repost
            // source are included too.
            if(this.mRepostFromClip != null)
                json.put(JSON_KEY_REPOST_FROM, this.mRepostFromClip.toJson());

            // Both coordinates must be non-empty. For example, latitude "59.3" with an empty
            // longitude writes no "geo" key at all.
            if (!TextUtils.isEmpty(this.mLatitude) && !TextUtils.isEmpty(mLongitude)) {
                JSONObject geo = new JSONObject();
                geo.put(Clip.JSON_KEY_LATITUDE, mLatitude);
                geo.put(Clip.JSON_KEY_LONGITUDE, mLongitude);
                json.put(Clip.JSON_KEY_GEO, geo);
            }
        } catch (JSONException e) {
            if (DBGConfig.allowLogs)
                Log.e(TAG, "JSONException: " + e);
        }
        return json;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getVideoUrl() {
        return mVideoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        mVideoUrl = videoUrl;
    }

    public String getThumbUrl() {
        return mThumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        mThumbUrl = thumbUrl;
    }

    public String getStillUrl() {
        return mStillUrl;
    }

    public void setStillUrl(String stillUrl) {
        mStillUrl = stillUrl;
    }
}
