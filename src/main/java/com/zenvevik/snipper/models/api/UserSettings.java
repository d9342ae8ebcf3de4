/*
 * Wraps the push-notification settings inside the user-settings JSON and delegates their parsing
 * and writing to PushSettings.
 */
package com.zenvevik.snipper.models.api;

import android.util.Log;

import com.zenvevik.snipper.consts.PushNotificationSettingsKeys;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSettings {
    private static final String TAG = UserSettings.class.getSimpleName();

    private static final String JSON_KEY_PUSH_SETTINGS = PushNotificationSettingsKeys.PUSH_NOTIFICATION_SETTINGS;

    public PushSettings mPushSettings;

    public static UserSettings fromJson(JSONObject jsonSettings) throws JSONException, ApiException {
        UserSettings userSettings = new UserSettings();

        // The nested object is required: without it fromJson throws ApiException, and a present
        // value that is not an object makes getJSONObject throw JSONException.
        if (jsonSettings.has(JSON_KEY_PUSH_SETTINGS))
            userSettings.mPushSettings = PushSettings.fromJson(jsonSettings.getJSONObject(JSON_KEY_PUSH_SETTINGS));
        else
            throw new ApiException(TAG + ".fromJson: Missing push notification settings");

        return userSettings;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // A null mPushSettings gives an empty object rather than an error.
            if (this.mPushSettings != null)
                json.put(JSON_KEY_PUSH_SETTINGS, this.mPushSettings.toJson());
        } catch (JSONException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, "JSONException: " + e);
        }
        return json;
    }
}
