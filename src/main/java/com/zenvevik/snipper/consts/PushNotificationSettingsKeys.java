/*
 * Preference key strings for push notification options. PUSH_NOTIFICATION_SETTINGS has the same
 * text as the constant of that name in SettingsKeys, so the two refer to one key.
 */
package com.zenvevik.snipper.consts;

public class PushNotificationSettingsKeys
{
    public final static String PUSH_NOTIFICATION_SETTINGS = "push_notification_settings";
    /**
     * The values match the Java names in lowercase, so a key can be recognized in stored
     * preferences.
     */
    public final static String FACEBOOK_FRIEND_JOINED = "facebook_friend_joined";
    public final static String FOLLOWEE_POSTED_NEW_CLIP = "followee_posted_new_clip";
    public final static String USER_STARTED_FOLLOWING_YOU = "user_started_following_you";
    public final static String USER_COMMENTED_ON_YOUR_CLIP = "user_commented_on_your_clip";
    public final static String USER_LIKED_YOUR_CLIP = "user_liked_your_clip";
    public final static String USER_MENTIONED_YOU = "user_mentioned_you";
    
}
