/*
 * Wraps the Facebook SDK's static active Session. Each sign-in builds a new Session, makes it the
 * active one and opens it, and SessionOpeningCallback then fetches the user's id before telling
 * the caller. The queries read whichever session is active at that moment, so they follow the
 * latest login, restoreSession or logout. mFacebookId is set by a successful sign-in or by
 * restoreSession and cleared by logout.
 */
package com.zenvevik.snipper.controllers;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.zenvevik.snipper.fragment.RegisterFacebookFriendsFragment;
import com.zenvevik.snipper.helpers.DBGConfig;

import java.util.Arrays;
import java.util.List;

/**
 * Signs the user in to Facebook and answers questions about the active Facebook session.
 */
public class FacebookController {
    private static final String TAG = FacebookController.class.getSimpleName();

    /**
     * Read permissions for sign-in; publish_actions is asked for only when sharing.
     */
    private static final List<String> READ_PERMISSIONS = Arrays.asList("email", "user_friends");
    private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

    /**
     * Told once how a sign-in ended.
     */
    public interface OnSessionAuthorisationOutcomeListener {
        public void onSessionOpened();

        public void onFailed();
    }

    private final Context mContext;
    /**
     * Set only after the me request returns a user, or by restoreSession; null before either and
     * after logout.
     */
    private String mFacebookId;

    public FacebookController(Context context) {
        mContext = context;
        // Screens forward their activity results to the active session, so one is always set.
        Session.setActiveSession(new Session(context));
    }

    public void login(Activity activity, OnSessionAuthorisationOutcomeListener listener) {
        // A new session each time, so no earlier session's state or callback carries over.
        newActiveSession().openForRead(new Session.OpenRequest(activity)
                .setPermissions(READ_PERMISSIONS)
                .setCallback(new SessionOpeningCallback(listener)));
    }

    public void login(Fragment fragment, OnSessionAuthorisationOutcomeListener listener) {
        newActiveSession().openForRead(new Session.OpenRequest(fragment)
                .setPermissions(READ_PERMISSIONS)
                .setCallback(new SessionOpeningCallback(listener)));
    }

    /**
     * Signs in asking for the publish permission straight away.
     */
    public void loginForSharing(Activity activity, OnSessionAuthorisationOutcomeListener listener) {
        newActiveSession().openForPublish(new Session.OpenRequest(activity)
                .setPermissions(PUBLISH_PERMISSIONS)
                .setCallback(new SessionOpeningCallback(listener)));
    }

    public void requestPublishPermission(Activity activity, Session.StatusCallback callback) {
        // Acts on the active session, which is expected to be open; the outcome reaches only the
        // caller's callback.
        Session.getActiveSession().requestNewPublishPermissions(
                new Session.NewPermissionsRequest(activity, PUBLISH_PERMISSIONS).setCallback(callback));
    }

    public boolean canPublish() {
        // True only for an open session that holds every publish permission, here publish_actions.
        return isSessionOpened() && Session.getActiveSession().getPermissions().containsAll(PUBLISH_PERMISSIONS);
    }

    public boolean isSessionOpened() {
        Session session = Session.getActiveSession();
        return session != null && session.isOpened();
    }

    public String getFacebookId() {
        return mFacebookId;
    }

    public String getAccessToken() {
        // null whenever no session is open, even if one has been created.
        return isSessionOpened() ? Session.getActiveSession().getAccessToken() : null;
    }

    /**
     * Fetches the user's Facebook friends; the listener gets null when the request fails.
     */
    public void getFacebookFriends(final RegisterFacebookFriendsFragment.OnFriendsRequestListener listener) {
        // Uses the active session as it stands; the listener is called on completion whatever the
        // outcome.
        Request.newMyFriendsRequest(Session.getActiveSession(), new Request.GraphUserListCallback() {
            @Override
            public void onCompleted(List<GraphUser> users, Response response) {
                if (DBGConfig.allowLogs) Log.d(TAG, "friends: " + (users != null ? users.size() : "none"));
                listener.onComplete(users);
            }
        }).executeAsync();
    }

    /**
     * Reopens the session of a user who signed in earlier, from the id and token stored then.
     */
    public void restoreSession(String facebookId, String accessToken) {
        if (DBGConfig.allowLogs) Log.d(TAG, "restoreSession for " + facebookId);
        mFacebookId = facebookId;
        // The token gets no expiry date, last refresh or permission list, and no status callback
        // is given, so the outcome is not reported; mFacebookId is set before the session is known
        // to open.
        Session.openActiveSessionWithAccessToken(mContext,
                AccessToken.createFromExistingAccessToken(accessToken, null, null, AccessTokenSource.WEB_VIEW, null),
                null);
    }

    public void logout() {
        // Relies on an active session, which the constructor or a login has set.
        Session.getActiveSession().closeAndClearTokenInformation();
        mFacebookId = null;
    }

    /**
     * Every sign-in goes through here; the new session replaces the active one, which is not
     * closed here.
     */
    private Session newActiveSession() {
        Session session = new Session(mContext);
        Session.setActiveSession(session);
        return session;
    }

    /**
     * Waits for the session to open, then reads the user's Facebook id before telling the
     * listener; a session closing first is a failure. It stops listening after either.
     */
    private class SessionOpeningCallback implements Session.StatusCallback {
        private final OnSessionAuthorisationOutcomeListener mListener;

        SessionOpeningCallback(OnSessionAuthorisationOutcomeListener listener) {
            mListener = listener;
        }

        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (DBGConfig.allowLogs) Log.d(TAG, "session state: " + state);
            if (state.isOpened()) {
                // Removing the callback first means a later state change cannot report a second
                // time.
                session.removeCallback(this);
                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        // A session that opened but whose me request returns no user still counts
                        // as a failed sign-in.
                        if (user != null) {
                            mFacebookId = user.getId();
                            mListener.onSessionOpened();
                        } else {
                            mListener.onFailed();
                        }
                    }
                }).executeAsync();
            } else if (state.isClosed()) {
                session.removeCallback(this);
                mListener.onFailed();
            }
        }
    }
}
