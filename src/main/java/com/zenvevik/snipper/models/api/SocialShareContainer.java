/*
 * Builds the JSON for sharing a posted clip to Facebook and Twitter from public fields the caller
 * sets. Each network's keys are written only when all of that network's fields are non-null, and
 * the URL-encoding flag is always written.
 */
package com.zenvevik.snipper.models.api;

import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where a posted clip is shared as well: the Facebook and Twitter credentials and texts, each left
 * null when that network is not chosen. Sent with the clip upload as "social_share_info".
 */
public class SocialShareContainer {
    private static final String TAG = SocialShareContainer.class.getSimpleName();

    private static final String JSON_KEY_FACEBOOK_TOKEN = "facebook_token";
    private static final String JSON_KEY_FACEBOOK_TEXT = "facebook_text";
    private static final String JSON_KEY_TWITTER_OAUTH_TOKEN = "twitter_oauth_token";
    private static final String JSON_KEY_TWITTER_OAUTH_SECRET = "twitter_oauth_secret";
    private static final String JSON_KEY_TWITTER_TEXT = "twitter_text";
    private static final String JSON_KEY_IS_URL_ENCODED = "is_url_encoded";

    public String mFacebookKey;
    public String mFacebookText;
    public String mTwitterKey;
    public String mTwitterSecret;
    public String mTwitterText;
    public boolean mIsURLEncoded;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A network with any null field is left out without notice. For example, a Facebook
            // token without text sends no Facebook keys at all.
            if (this.mFacebookKey != null && this.mFacebookText != null) {
                json.put(JSON_KEY_FACEBOOK_TOKEN, this.mFacebookKey);
                json.put(JSON_KEY_FACEBOOK_TEXT, this.mFacebookText);
            }

            if (this.mTwitterKey != null && this.mTwitterSecret != null && this.mTwitterText != null) {
                json.put(JSON_KEY_TWITTER_OAUTH_TOKEN, this.mTwitterKey);
                json.put(JSON_KEY_TWITTER_OAUTH_SECRET, this.mTwitterSecret);
                json.put(JSON_KEY_TWITTER_TEXT, this.mTwitterText);
            }

            // This flag is written even when no network is included, so the result is never an
            // empty object.
            json.put(JSON_KEY_IS_URL_ENCODED, this.mIsURLEncoded);
        } catch (JSONException e) {
            // On a JSONException the object built so far is returned. The error is only logged,
            // and only when DBGConfig.allowLogs is on.
            if (DBGConfig.allowLogs) Log.e(TAG, "JSONException: " + e);
        }
        return json;
    }
}
