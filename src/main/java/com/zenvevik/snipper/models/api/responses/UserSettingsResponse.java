/*
 * Wraps the user settings from a response. The "settings" object is required and parsed by
 * UserSettings.fromJson, and its absence raises an ApiException whose message starts with this
 * class's simple name.
 */
package com.zenvevik.snipper.models.api.responses;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Response from the backend holding the user settings
 */
public class UserSettingsResponse {
    private static final String TAG = UserSettingsResponse.class.getSimpleName();

    public UserSettings mUserSettings;

    public static UserSettingsResponse fromJson(JSONObject jsonObj) throws ApiException, JSONException {
        UserSettingsResponse userSettingsResponse = new UserSettingsResponse();

        if(!jsonObj.has("settings")){
            throw new ApiException(TAG+": missing settings object");
        }
        // Reached only when the key exists; a non-object value still throws JSONException.
        userSettingsResponse.mUserSettings = UserSettings.fromJson(jsonObj.getJSONObject("settings"));
        return userSettingsResponse;
    }
}
