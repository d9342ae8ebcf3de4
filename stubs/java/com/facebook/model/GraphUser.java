/*
 * Stand-in for com.facebook.model.GraphUser from the Facebook Android SDK 3.x, used because that
 * SDK cannot be had here. Only the members the app reads.
 */
package com.facebook.model;

public interface GraphUser {
    public String getId();

    public String getName();
}
