/*
 * Keeps the logged-in user and a few user settings in a private SharedPreferences file named after
 * the class. The constructor restores the user at once from a JSON string stored under one key,
 * setLoggedInUser writes it back, and clearUserMeInfo wipes the whole file, settings included. The
 * Wi-Fi-only setting decides canUseNetworkForVideoOps by asking the app's network status helper.
 * sendEmail builds a mailto URI and hands it to a chooser. Every write uses commit, so it has
 * finished before the method returns.
 */
package com.zenvevik.snipper.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class which controls the logged-in user and the user content preferences
 */
public class UserContentController {

    private static final String TAG = UserContentController.class.getSimpleName();
    /**
     * Preference key whose value is the user as a JSON string; a missing key means no user is
     * stored.
     */
    private static final String USER_OBJECT_KEY = "user_obj";

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;

    private User mCurrentUser;

    public UserContentController(Context context) {
        if (DBGConfig.allowLogs) {
            Log.d(TAG, "I'm being born! (constructor)");
        }

        this.mContext = context;
        this.mSharedPreferences = this.mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        // Loading here means getLoggedInUser returns the stored user as soon as the controller
        // exists, with no separate init call.
        this.loadUser();
    }

    public void saveOnlyOnWifiPref(boolean value) {
        SharedPreferences.Editor editor = this.mSharedPreferences.edit();
        // Same key that canUseNetworkForVideoOps reads; it defaults to false there, so video
        // traffic is allowed until this is set true.
        editor.putBoolean("only_video_network_when_wifi", value);
        editor.commit();
    }

    /**
     * User preference is only when wifi. Don't do some operations with video while on network.
     * 
     * @return true if video network operations are allowed now
     */
    public boolean canUseNetworkForVideoOps() {
        if (DBGConfig.allowLogs) {
            Log.d(TAG, "canUseNetworkForVideoOps");
        }

        // Without the Wi-Fi-only setting the answer stays true on any connection; with it, the
        // answer is whatever isOnWiFi reports at call time.
        boolean canUseNetwork = true;

        boolean onlyWhenWifiOk = this.mSharedPreferences.getBoolean("only_video_network_when_wifi", false);
        if (onlyWhenWifiOk) {
            if (DBGConfig.allowLogs) {
                Log.d(TAG, "  user preference is only on wifi");
            }
            canUseNetwork = SnipperApp.getNetworkStatusHelper().isOnWiFi();
            if (DBGConfig.allowLogs) {
                Log.d(TAG, "  device is on WiFi: " + canUseNetwork);
            }
        }
        return canUseNetwork;
    }

    public void sendEmail(Context context, String emailList, String chooserTitle, String subject, String body) {

        try {

            // URLEncoder turns spaces into plus signs, which a mailto URI does not read as spaces,
            // so they become %20: a subject of "Hi there" becomes Hi+there and then Hi%20there.
            final String mailTo = "mailto:" + emailList + "?subject=" + URLEncoder.encode(subject, "UTF-8").replace("+", "%20") + "&body="
                    + URLEncoder.encode(body, "UTF-8").replace("+", "%20");
            final Uri uri = Uri.parse(mailTo);

            final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setData(uri);
            context.startActivity(Intent.createChooser(emailIntent, chooserTitle));
        }
        catch (UnsupportedEncodingException e) {

            // Java always supports UTF-8, so this branch only logs and prints the trace; no
            // chooser is shown when it runs.
            if (DBGConfig.allowLogs) {
                Log.d(TAG, "UnsupportedEncodingException caught " + e.getMessage());
            }
            e.printStackTrace();
        }

    }

    /**
     * Cleans up all userMe information.
     */
    public void clearUserMeInfo() {
        if (DBGConfig.allowLogs) {
            Log.d(TAG, "clearing user me info");
        }

        // Both the in-memory user and the stored one go; clearing the whole file also resets the
        // Wi-Fi-only and recorder settings to their false defaults.
        this.mCurrentUser = null;

        // Clean preferences
        this.mSharedPreferences.edit().clear().commit();
    }

    public User getLoggedInUser() {
        return this.mCurrentUser;
    }

    public void setLoggedInUser(User user) {
        // Null is rejected up front, so a stored user can only be removed through clearUserMeInfo.
        if (user == null) {
            throw new NullPointerException();
        }
        this.mCurrentUser = user;
        this.saveUser();
    }

    public void setUseBuiltInVideoRecorder(boolean value) {
        SharedPreferences.Editor edit = this.mSharedPreferences.edit();
        edit.putBoolean("video_recorder", value);
        edit.commit();
    }

    public boolean getUseBuiltInVideoRecorder() {
        return this.mSharedPreferences.getBoolean("video_recorder", false);
    }

    /**
     * Tells if user profile information is complete.
     * 
     * @return true if the user has both a display name and a snippername
     */
    public boolean isProfileComplete() {
        // Null and empty strings both count as missing, so a user whose display name is "" is not
        // complete.
        return (mCurrentUser != null) && !TextUtils.isEmpty(mCurrentUser.mDisplayName)
                && !TextUtils.isEmpty(mCurrentUser.mSnippername);
    }

    /**
     * Decides if the app should fire Notification Bar Notifications.
     * 
     * @return true if the app should fire Notification Bar Notifications.
     */
    public boolean canFireBarNotifications() {
        return true;
    }

    // PRIVATE METHODS
    private void loadUser() {
        // Reset first so that a missing key or a parse failure leaves no user rather than an older
        // one.
        this.mCurrentUser = null;

        final String jsonUserString = this.mSharedPreferences.getString(USER_OBJECT_KEY, null);

        if (jsonUserString != null) {
            try {

                final JSONObject jsonUser = new JSONObject(jsonUserString);
                // Either parse step can fail; both exceptions are only printed, and mCurrentUser
                // stays null.
                this.mCurrentUser = User.fromJson(jsonUser);

            }
            catch (JSONException e) {

                e.printStackTrace();
            }
            catch (ApiException e) {
                e.printStackTrace();
            }

        }
    }

    private void saveUser() {
        String userStr = null;
        if (this.mCurrentUser != null) {
            try {
                final JSONObject jsonUser = this.mCurrentUser.toJson();
                if (jsonUser != null) {
                    userStr = jsonUser.toString();
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If toJson throws or returns null, userStr stays null, and putting null in
        // SharedPreferences removes the key, so the next load finds no user.
        this.mSharedPreferences.edit().putString(USER_OBJECT_KEY, userStr).commit();
    }

}
