/*
 * Part of the stand-in for the Facebook Android SDK 3.x (com.facebook.*), used because that SDK
 * cannot be had here. Not an SDK class: it reads the Facebook user the stand-in signs in, which
 * comes from a setting, SharedPreferences file "facebook_stub":
 *   user_id      - the user's Facebook id
 *   user_name    - the user's name
 *   access_token - the access token a sign-in hands out
 *   friends      - the user's friends, a JSON array of {"id": ..., "name": ...}
 * Without user_id and access_token nobody is signed in to Facebook, and signing in is cancelled.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class FacebookStubSettings {

    public static final String PREFS_NAME = "facebook_stub";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    public static final String KEY_FRIENDS = "friends";

    private FacebookStubSettings() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isSignedIn(Context context) {
        return getUser(context) != null && getAccessToken(context) != null;
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString(KEY_ACCESS_TOKEN, null);
    }

    /** The signed-in user, or null when the setting holds none. */
    public static GraphUser getUser(Context context) {
        SharedPreferences prefs = prefs(context);
        String id = prefs.getString(KEY_USER_ID, null);
        return id != null ? new StubGraphUser(id, prefs.getString(KEY_USER_NAME, "")) : null;
    }

    /** The signed-in user's friends; empty when the setting lists none. */
    public static List<GraphUser> getFriends(Context context) {
        List<GraphUser> friends = new ArrayList<GraphUser>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_FRIENDS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject friend = array.getJSONObject(i);
                friends.add(new StubGraphUser(friend.getString("id"), friend.optString("name", "")));
            }
        } catch (JSONException e) {
            throw new FacebookException("Setting " + KEY_FRIENDS + " is not a JSON array of {id, name}: " + e.getMessage());
        }
        return friends;
    }

    /** A new post id for the signed-in user, shaped like Facebook's "userId_postId". */
    public static String newPostId(Context context) {
        return prefs(context).getString(KEY_USER_ID, "") + "_" + System.currentTimeMillis();
    }

    private static class StubGraphUser implements GraphUser {
        private final String mId;
        private final String mName;

        StubGraphUser(String id, String name) {
            mId = id;
            mName = name;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getName() {
            return mName;
        }
    }
}
