/*
 * Maps the user's five push-notification switches to and from the JSON object whose keys come from
 * PushNotificationSettingsKeys. fromJson starts from a fresh object whose booleans default to
 * false and overwrites only the keys that are present. toJson always writes all five, so a round
 * trip turns a missing key into an explicit false.
 */
package com.zenvevik.snipper.models.api;

import com.zenvevik.snipper.consts.PushNotificationSettingsKeys;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Which push notifications the user wants, keyed by PushNotificationSettingsKeys.
 */
public class PushSettings {
    /**
     * The key strings come from the shared constants and are not written here, so these keys
     * change together with PushNotificationSettingsKeys.
     */
    private static final String JSON_KEY_USER_LIKED_YOUR_CLIP = PushNotificationSettingsKeys.USER_LIKED_YOUR_CLIP;
    private static final String JSON_KEY_USER_COMMENTED_ON_YOUR_CLIP = PushNotificationSettingsKeys.USER_COMMENTED_ON_YOUR_CLIP;
    private static final String JSON_KEY_USER_STARTED_FOLLOWING_YOU = PushNotificationSettingsKeys.USER_STARTED_FOLLOWING_YOU;
    private static final String JSON_KEY_FOLLOWEE_POSTED_NEW_CLIP = PushNotificationSettingsKeys.FOLLOWEE_POSTED_NEW_CLIP;
    private static final String JSON_KEY_USER_MENTIONED_YOU = PushNotificationSettingsKeys.USER_MENTIONED_YOU;

    public boolean mUserLikedYourClip;
    public boolean mUserCommentedOnYourClip;
    public boolean mUserStartedFollowingYou;
    public boolean mFolloweePostedNewClip;
    public boolean mUserMentionedYou;

    /**
     * Example: an object holding only the liked-your-clip key set to true yields
     * mUserLikedYourClip true and the other four false. A present key whose value can't be read as
     * a boolean makes getBoolean throw JSONException, which reaches the caller.
     */
    public static PushSettings fromJson(JSONObject jsonSettings) throws JSONException {
        PushSettings pushSettings = new PushSettings();

        if (jsonSettings.has(JSON_KEY_USER_LIKED_YOUR_CLIP))
            pushSettings.mUserLikedYourClip = jsonSettings.getBoolean(JSON_KEY_USER_LIKED_YOUR_CLIP);

        if (jsonSettings.has(JSON_KEY_USER_COMMENTED_ON_YOUR_CLIP))
            pushSettings.mUserCommentedOnYourClip = jsonSettings.getBoolean(JSON_KEY_USER_COMMENTED_ON_YOUR_CLIP);

        if (jsonSettings.has(JSON_KEY_USER_STARTED_FOLLOWING_YOU))
            pushSettings.mUserStartedFollowingYou = jsonSettings.getBoolean(JSON_KEY_USER_STARTED_FOLLOWING_YOU);

        if (jsonSettings.has(JSON_KEY_FOLLOWEE_POSTED_NEW_CLIP))
            pushSettings.mFolloweePostedNewClip = jsonSettings.getBoolean(JSON_KEY_FOLLOWEE_POSTED_NEW_CLIP);

        if (jsonSettings.has(JSON_KEY_USER_MENTIONED_YOU))
            pushSettings.mUserMentionedYou = jsonSettings.getBoolean(JSON_KEY_USER_MENTIONED_YOU);

        return pushSettings;
    }

    /**
     * Unlike fromJson, nothing is skipped here: every field is written even when false, so the
     * result always holds five keys.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(JSON_KEY_USER_LIKED_YOUR_CLIP, this.mUserLikedYourClip);
        json.put(JSON_KEY_USER_COMMENTED_ON_YOUR_CLIP, this.mUserCommentedOnYourClip);
        json.put(JSON_KEY_USER_STARTED_FOLLOWING_YOU, this.mUserStartedFollowingYou);
        json.put(JSON_KEY_FOLLOWEE_POSTED_NEW_CLIP, this.mFolloweePostedNewClip);
        json.put(JSON_KEY_USER_MENTIONED_YOU, this.mUserMentionedYou);
        return json;
    }
}
