/*
 * Serializes the device details sent when registering for push notifications into a flat JSON
 * object with up to seven keys.
 */
package com.zenvevik.snipper.models.api;

import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device a user registers for push notifications.
 */
public class UserDevice {
    private static final String TAG = UserDevice.class.getSimpleName();

    private static final String JSON_KEY_DEVICE_ID = "device_id";
    private static final String JSON_KEY_BRAND = "brand";
    private static final String JSON_KEY_MODEL = "model";
    private static final String JSON_KEY_OPERATING_SYSTEM = "operating_system";
    private static final String JSON_KEY_LOCALE = "locale";
    private static final String JSON_KEY_PUSH_NOTIFICATION_TOKEN = "push_notification_token";
    private static final String JSON_KEY_VERSION_CODE = "version_code";

    public String mDeviceId;
    public String mBrand;
    public String mModel;
    public String mOperatingSystem;
    public String mLocale;
    public String mPushNotificationToken;
    public int mVersionCode;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Each field is put unconditionally. With org.json a null value removes the key, so
            // null strings don't appear, while mVersionCode is always present and is 0 if never
            // set.
            json.put(JSON_KEY_DEVICE_ID, this.mDeviceId);
            json.put(JSON_KEY_BRAND, this.mBrand);
            json.put(JSON_KEY_MODEL, this.mModel);
            json.put(JSON_KEY_OPERATING_SYSTEM, this.mOperatingSystem);
            json.put(JSON_KEY_LOCALE, this.mLocale);
            json.put(JSON_KEY_PUSH_NOTIFICATION_TOKEN, this.mPushNotificationToken);
            json.put(JSON_KEY_VERSION_CODE, this.mVersionCode);
        } catch (JSONException e) {
            // On a JSONException the keys put so far are returned, and the error is logged only
            // when DBGConfig.allowLogs is on.
            if (DBGConfig.allowLogs) Log.e(TAG, "JSONException: " + e);
        }
        return json;
    }
}
