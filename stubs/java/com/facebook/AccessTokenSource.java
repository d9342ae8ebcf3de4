/*
 * Stand-in for com.facebook.AccessTokenSource from the Facebook Android SDK 3.x, used because that
 * SDK cannot be had here. Only the source the app names.
 */
package com.facebook;

public enum AccessTokenSource {
    WEB_VIEW
}
