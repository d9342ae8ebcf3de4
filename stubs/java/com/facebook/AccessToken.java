/*
 * Stand-in for com.facebook.AccessToken from the Facebook Android SDK 3.x, used because that SDK
 * cannot be had here. It holds a token string and its permissions; expiry and source are not kept.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AccessToken {

    private final String mToken;
    private final List<String> mPermissions;

    private AccessToken(String token, List<String> permissions) {
        mToken = token;
        mPermissions = permissions != null ? new ArrayList<String>(permissions) : new ArrayList<String>();
    }

    public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
            Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
        return new AccessToken(accessToken, permissions);
    }

    public String getToken() {
        return mToken;
    }

    public List<String> getPermissions() {
        return mPermissions;
    }
}
