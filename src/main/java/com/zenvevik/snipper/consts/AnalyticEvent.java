/*
 * Fixed category and action values for analytics events, with a static send method that takes them
 * plus a free-form label.
 */
package com.zenvevik.snipper.consts;

import android.content.Context;

public class AnalyticEvent {
    public enum Category{
        APP_EVENT
    }

    /**
     * Each action comes in a FAILED/SUCCESSFUL pair, covering login, two registration kinds, clip
     * upload and clip repost.
     */
    public enum Action{
        LOGIN_FAILED,
        LOGIN_SUCCESSFUL,
        REGISTER_FACEBOOK_FAILED,
        REGISTER_FACEBOOK_SUCCESSFUL,
        REGISTER_SNIPPER_FAILED,
        REGISTER_SNIPPER_SUCCESSFUL,
        CLIP_UPLOAD_FAILED,
        CLIP_UPLOAD_SUCCESSFUL,
        CLIP_REPOST_FAILED,
        CLIP_REPOST_SUCCESSFUL
    }

    /**
     * Currently does nothing.
     */
    public static void sendEvent(Context context, Category category, Action action, String label) {
    }
}
