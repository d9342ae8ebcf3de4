/*
 * Keys are compared as plain strings, so a lookup only finds an entry whose key text is identical
 * to one of these values.
 */
package com.zenvevik.snipper.consts;

/**
 * Keys for the settings screen
 *
 */
public class SettingsKeys
{
    /**
     * The value differs from the Java name, so code should always refer to the constant rather
     * than retype the text.
     */
    public final static String ONLYONWIFI = "only_video_network_when_wifi";
    public final static String USERMAIL = "usermail";
    public final static String SHARE = "share_with_friends";
    public final static String TERMS = "snipper_settings_terms";
    public final static String ABOUT = "snipper_settings_about";
    public final static String FAQ = "faq";
    public final static String LOGOUT = "logout";
    public final static String CONTACTUS = "snipper_settings_contactus";
    public final static String PRIVACY = "snipper_settings_privacy";
    public final static String MANAGE_SOCIALS = "manage_socials";
    /**
     * Same text as PushNotificationSettingsKeys.PUSH_NOTIFICATION_SETTINGS. Changing one without
     * the other splits them into two different keys.
     */
    public final static String PUSH_NOTIFICATION_SETTINGS = "push_notification_settings";
    public final static String VERSION = "snipper_settings_version";

    public final static String MYPROFILE = "snipper_settings_my_profile";
    public final static String PASSWORD = "password";
    public final static String CHANGE_PASSWORD = "change_password";
    public static final String FORGOT_PASSWORD = "forgot_password";
    public static final String VIDEO_RECORDER = "video_recorder";

}
