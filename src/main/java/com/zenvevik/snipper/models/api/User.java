/*
 * Converts a user between the backend's JSON and a Serializable model with public fields and a few
 * accessors. fromJson requires only an id and fills whatever else is present, leaving the rest
 * null or zero. toJson writes back only the string fields that are set, and never the following
 * flag or the counts. mPassword is never read from JSON, so it only travels outward.
 */
package com.zenvevik.snipper.models.api;

import android.text.TextUtils;

import com.zenvevik.snipper.exceptions.ApiException;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable, JSONSerializable {

    private static final long serialVersionUID = 1L;

    private static final String TAG = User.class.getSimpleName();

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_DISPLAY_NAME = "display_name";
    private static final String JSON_KEY_SNIPPER_NAME = "snipper_name";
    private static final String JSON_KEY_EMAIL = "email";
    private static final String JSON_KEY_USERNAME = "username";
    private static final String JSON_KEY_PASSWORD = "password";
    private static final String JSON_KEY_FIRST_NAME = "first_name";
    private static final String JSON_KEY_LAST_NAME = "last_name";
    private static final String JSON_KEY_PROFILE_PIC_URL = "profile_pic_url";
    private static final String JSON_KEY_ABOUT = "about";
    private static final String JSON_KEY_FACEBOOK_ID = "facebook_id";
    private static final String JSON_KEY_IS_FOLLOWING = "is_following";
    private static final String JSON_KEY_NR_OF_CLIPS = "nr_of_clips";
    private static final String JSON_KEY_NR_OF_FOLLOWERS = "nr_of_followers";
    private static final String JSON_KEY_NR_OF_FOLLOWEES = "nr_of_followees";

    public String mId;
    public String mDisplayName;
    public String mSnippername;
    public String mEmail;
    public String mUsername;
    public String mPassword;
    public String mFirstName;
    public String mLastName;
    public String mProfilePicUrl;
    public String mAbout;
    public String mFacebookId;

    /** null when the backend did not say (e.g. the user is the logged-in user). */
    public Boolean mIsFollowing;

    /**
     * When the key is absent, mNrOfClips stays 0 because it is an int, while the follower and
     * followee counts stay null. Callers can tell a missing count from zero only for those two.
     */
    public int mNrOfClips;
    public Integer mNrOfFollowers;
    public Integer mNrOfFollowees;

    /**
     * Throws ApiException when the id key is absent. Throws JSONException when a present value has
     * the wrong type, for example a non-numeric nr_of_clips.
     */
    public static User fromJson(JSONObject jsonUser) throws JSONException, ApiException {
        User user = new User();

        // The id is checked first, so a user without one fails before any other field is read.
        if (jsonUser.has(JSON_KEY_ID))
            user.mId = jsonUser.getString(JSON_KEY_ID);
        else
            throw new ApiException(TAG + ".fromJson: Missing user id in user object");

        if (jsonUser.has(JSON_KEY_DISPLAY_NAME))
            user.mDisplayName = jsonUser.getString(JSON_KEY_DISPLAY_NAME);

        if (jsonUser.has(JSON_KEY_SNIPPER_NAME))
            user.mSnippername = jsonUser.getString(JSON_KEY_SNIPPER_NAME);

        if (jsonUser.has(JSON_KEY_EMAIL))
            user.mEmail = jsonUser.getString(JSON_KEY_EMAIL);

        if (jsonUser.has(JSON_KEY_USERNAME))
            user.mUsername = jsonUser.getString(JSON_KEY_USERNAME);

        if (jsonUser.has(JSON_KEY_FIRST_NAME))
            user.mFirstName = jsonUser.getString(JSON_KEY_FIRST_NAME);

        if (jsonUser.has(JSON_KEY_LAST_NAME))
            user.mLastName = jsonUser.getString(JSON_KEY_LAST_NAME);

        if (jsonUser.has(JSON_KEY_PROFILE_PIC_URL))
            user.mProfilePicUrl = jsonUser.getString(JSON_KEY_PROFILE_PIC_URL);

        if (jsonUser.has(JSON_KEY_ABOUT))
            user.mAbout = jsonUser.getString(JSON_KEY_ABOUT);

        if (jsonUser.has(JSON_KEY_FACEBOOK_ID))
            user.mFacebookId = jsonUser.getString(JSON_KEY_FACEBOOK_ID);

        // Set only when the key exists; otherwise mIsFollowing keeps null rather than false.
        if (jsonUser.has(JSON_KEY_IS_FOLLOWING))
            user.mIsFollowing = jsonUser.getBoolean(JSON_KEY_IS_FOLLOWING);

        if (jsonUser.has(JSON_KEY_NR_OF_CLIPS))
            user.mNrOfClips = jsonUser.getInt(JSON_KEY_NR_OF_CLIPS);

        // Autoboxed into Integer, so a present count of 0 is stored as 0, distinct from the null
        // left when the key is absent.
        if (jsonUser.has(JSON_KEY_NR_OF_FOLLOWERS))
            user.mNrOfFollowers = jsonUser.getInt(JSON_KEY_NR_OF_FOLLOWERS);

        if (jsonUser.has(JSON_KEY_NR_OF_FOLLOWEES))
            user.mNrOfFollowees = jsonUser.getInt(JSON_KEY_NR_OF_FOLLOWEES);

        return user;
    }

    /**
     * Holds only the fields that are set, so a partial user (e.g. only an id, or only a new
     * password) can be sent as a request body.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // The TextUtils.isEmpty checks drop null and empty strings alike. For example, a User with
        // only mId "42" and mPassword "x" yields {"id":"42","password":"x"}.
        if (!TextUtils.isEmpty(this.mId))
            json.put(JSON_KEY_ID, this.mId);

        if (!TextUtils.isEmpty(this.mDisplayName))
            json.put(JSON_KEY_DISPLAY_NAME, this.mDisplayName);

        if (!TextUtils.isEmpty(this.mSnippername))
            json.put(JSON_KEY_SNIPPER_NAME, this.mSnippername);

        if (!TextUtils.isEmpty(this.mEmail))
            json.put(JSON_KEY_EMAIL, this.mEmail);

        if (!TextUtils.isEmpty(this.mUsername))
            json.put(JSON_KEY_USERNAME, this.mUsername);

        if (!TextUtils.isEmpty(this.mPassword))
            json.put(JSON_KEY_PASSWORD, this.mPassword);

        if (!TextUtils.isEmpty(this.mFirstName))
            json.put(JSON_KEY_FIRST_NAME, this.mFirstName);

        if (!TextUtils.isEmpty(this.mLastName))
            json.put(JSON_KEY_LAST_NAME, this.mLastName);

        if (!TextUtils.isEmpty(this.mProfilePicUrl))
            json.put(JSON_KEY_PROFILE_PIC_URL, this.mProfilePicUrl);

        // Only null is skipped here, so an empty about text is still written as "".
        if (this.mAbout != null)
            json.put(JSON_KEY_ABOUT, this.mAbout);

        if (!TextUtils.isEmpty(this.mFacebookId))
            json.put(JSON_KEY_FACEBOOK_ID, this.mFacebookId);

        return json;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getProfilePicUrl() {
        return mProfilePicUrl;
    }

    public void setProfilePicUrl(String profilePicUrl) {
        mProfilePicUrl = profilePicUrl;
    }

    public String getAbout() {
        return mAbout;
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public void setFacebookId(String facebookId) {
        mFacebookId = facebookId;
    }

    /**
     * Returns the boxed value, so callers must handle null when the backend sent no following
     * flag.
     */
    public Boolean isFollowing() {
        return mIsFollowing;
    }

    /**
     * Always stores a non-null Boolean, so after this call isFollowing no longer returns null.
     */
    public void setIsFollowing(boolean isFollowing) {
        mIsFollowing = isFollowing;
    }
}
