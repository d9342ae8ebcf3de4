/*
 * Holds a Facebook id and access token and builds a JSON object from them under "facebook_id" and
 * "access_token".
 */
package com.zenvevik.snipper.models.api;

import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookRegistrationData {
    private static final String TAG = FacebookRegistrationData.class.getSimpleName();

    private static final String JSON_KEY_FB_ID = "facebook_id";
    private static final String JSON_KEY_FB_AT = "access_token";

    public String mFacebookId;
    public String mAccessToken;

    /**
     * Only null values are skipped; unlike Clip and Comment, empty strings are still written.
     * JSONException is caught and logged when DBGConfig.allowLogs is set.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();

        try {
            if (this.mFacebookId != null) {
                json.put(JSON_KEY_FB_ID, this.mFacebookId);
            }

            if (mAccessToken != null) {
                json.put(JSON_KEY_FB_AT, this.mAccessToken);
            }
        } catch (JSONException e) {
            if (DBGConfig.allowLogs) Log.e(TAG,"JSONException: " + e);
        }

        return json;
    }
}
