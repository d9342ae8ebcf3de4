/*
 * Stand-in for com.facebook.FacebookException from the Facebook Android SDK 3.x, used because
 * that SDK cannot be had here.
 */
package com.facebook;

public class FacebookException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FacebookException(String message) {
        super(message);
    }
}
