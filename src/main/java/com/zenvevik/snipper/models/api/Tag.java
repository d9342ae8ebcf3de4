/*
 * Parses a tag from the server and writes one back, with the id as the one required field.
 */
package com.zenvevik.snipper.models.api;

import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mIsSubscribed is read by fromJson but never written by toJson, and mDateInserted is neither read
 * nor written here.
 */
public class Tag {
    private static final String TAG = Tag.class.getSimpleName();

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_TAG = "tag";
    private static final String JSON_KEY_FEED_ID = "feed_id";
    private static final String JSON_KEY_IS_SUBSCRIBED = "is_subscribed";

    public String mId;
    public String mTagText;
    public String mFeedId;
    public boolean mIsSubscribed;

    /** Local only: when the tag was stored in the my-tags table. */
    public String mDateInserted;

    /**
     * A missing id throws ApiException before any other key is read. The text, feed id and
     * subscription flag stay null or false when absent.
     */
    public static Tag fromJson(JSONObject jsonTag) throws JSONException, ApiException {
        Tag tag = new Tag();

        if (jsonTag.has(JSON_KEY_ID))
            tag.mId = jsonTag.getString(JSON_KEY_ID);
        else
            throw new ApiException(TAG + ".fromJson: Missing tag id in tag object");

        if (jsonTag.has(JSON_KEY_TAG))
            tag.mTagText = jsonTag.getString(JSON_KEY_TAG);

        if (jsonTag.has(JSON_KEY_FEED_ID))
            tag.mFeedId = jsonTag.getString(JSON_KEY_FEED_ID);

        if (jsonTag.has(JSON_KEY_IS_SUBSCRIBED))
            tag.mIsSubscribed = jsonTag.getBoolean(JSON_KEY_IS_SUBSCRIBED);

        return tag;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Null and empty strings are both skipped, so an empty tag text is sent as no key at
            // all.
            if (!TextUtils.isEmpty(this.mId))
                json.put(JSON_KEY_ID, this.mId);

            if (!TextUtils.isEmpty(this.mTagText))
                json.put(JSON_KEY_TAG, this.mTagText);

            if (!TextUtils.isEmpty(this.mFeedId))
                json.put(JSON_KEY_FEED_ID, this.mFeedId);
        } catch (JSONException e) {
            // On a JSONException the partly built object is returned, and the error is logged only
            // when DBGConfig.allowLogs is set.
            if (DBGConfig.allowLogs) Log.e(TAG, "JSONException: " + e);
        }
        return json;
    }
}
