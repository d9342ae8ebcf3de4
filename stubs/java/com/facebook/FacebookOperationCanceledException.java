/*
 * Stand-in for com.facebook.FacebookOperationCanceledException from the Facebook Android SDK 3.x,
 * used because that SDK cannot be had here. Reported when the user backs out of a sign-in or dialog.
 */
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

    private static final long serialVersionUID = 1L;

    public FacebookOperationCanceledException(String message) {
        super(message);
    }
}
