/*
 * Stand-in for com.facebook.Session from the Facebook Android SDK 3.x, used because that SDK cannot
 * be had here. No login activity is shown: opening a session signs in the user held in the
 * "facebook_stub" setting (see FacebookStubSettings) and fails as cancelled when there is none.
 * Outcomes arrive later on the main thread through the StatusCallbacks, as with the real SDK; a
 * request made from a Fragment also hands that fragment the activity result a finished login
 * activity would.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

    public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 0xface;

    public interface StatusCallback {
        public void call(Session session, SessionState state, Exception exception);
    }

    private static Session sActiveSession;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
    private final List<String> mPermissions = new ArrayList<String>();
    private SessionState mState = SessionState.CREATED;
    private String mAccessToken;

    public Session(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Session getActiveSession() {
        return sActiveSession;
    }

    public static void setActiveSession(Session session) {
        sActiveSession = session;
    }

    /**
     * Makes a new active session, opened at once with a token obtained earlier.
     */
    public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
            StatusCallback callback) {
        Session session = new Session(context);
        setActiveSession(session);
        if (callback != null) {
            session.addCallback(callback);
        }
        session.mAccessToken = accessToken.getToken();
        session.mPermissions.addAll(accessToken.getPermissions());
        session.changeState(SessionState.OPENED, null, null);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request);
    }

    public void openForPublish(OpenRequest request) {
        open(request);
    }

    private void open(final OpenRequest request) {
        if (request.mCallback != null) {
            addCallback(request.mCallback);
        }
        changeState(SessionState.OPENING, null, null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean signedIn = FacebookStubSettings.isSignedIn(mContext);
                request.deliverResultToFragment(signedIn);
                if (signedIn) {
                    mAccessToken = FacebookStubSettings.getAccessToken(mContext);
                    mPermissions.addAll(request.mPermissions);
                    changeState(SessionState.OPENED, null, null);
                } else {
                    changeState(SessionState.CLOSED_LOGIN_FAILED,
                            new FacebookOperationCanceledException("Log in attempt aborted."), null);
                }
            }
        });
    }

    /**
     * Grants the permissions when a Facebook user is signed in; the request's callback then hears
     * OPENED_TOKEN_UPDATED, or the unchanged state with a cancellation.
     */
    public void requestNewPublishPermissions(final NewPermissionsRequest request) {
        if (!isOpened()) {
            throw new UnsupportedOperationException("Session: new permissions can only be requested for an open session.");
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                final boolean signedIn = FacebookStubSettings.isSignedIn(mContext);
                request.deliverResultToFragment(signedIn);
                if (signedIn) {
                    for (String permission : request.mPermissions) {
                        if (!mPermissions.contains(permission)) {
                            mPermissions.add(permission);
                        }
                    }
                    changeState(SessionState.OPENED_TOKEN_UPDATED, null, request.mCallback);
                } else if (request.mCallback != null) {
                    request.mCallback.call(Session.this, mState,
                            new FacebookOperationCanceledException("User canceled log in."));
                }
            }
        });
    }

    /**
     * The stand-in starts no login activity, so there is never a result of its own to take.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void closeAndClearTokenInformation() {
        mAccessToken = null;
        mPermissions.clear();
        changeState(SessionState.CLOSED, null, null);
    }

    public SessionState getState() {
        return mState;
    }

    public boolean isOpened() {
        return mState.isOpened();
    }

    public boolean isClosed() {
        return mState.isClosed();
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public List<String> getPermissions() {
        return Collections.unmodifiableList(new ArrayList<String>(mPermissions));
    }

    public void addCallback(StatusCallback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        mCallbacks.remove(callback);
    }

    Context getContext() {
        return mContext;
    }

    /**
     * Sets the state now and tells the registered callbacks, plus a one-off callback, on the main
     * thread afterwards.
     */
    private void changeState(final SessionState state, final Exception exception, StatusCallback oneOffCallback) {
        mState = state;
        final List<StatusCallback> callbacks = new ArrayList<StatusCallback>(mCallbacks);
        if (oneOffCallback != null && !callbacks.contains(oneOffCallback)) {
            callbacks.add(oneOffCallback);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (StatusCallback callback : callbacks) {
                    callback.call(Session.this, state, exception);
                }
            }
        });
    }

    /**
     * What a sign-in or permission request asks for and who started it.
     */
    public static class AuthorizationRequest {
        final Fragment mFragment;
        StatusCallback mCallback;
        final List<String> mPermissions = new ArrayList<String>();

        AuthorizationRequest(Fragment fragment) {
            mFragment = fragment;
        }

        /**
         * A fragment that started the request hears how the login activity would have ended.
         */
        void deliverResultToFragment(boolean signedIn) {
            if (mFragment != null && mFragment.isAdded()) {
                mFragment.onActivityResult(DEFAULT_AUTHORIZE_ACTIVITY_CODE,
                        signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
        }
    }

    public static class OpenRequest extends AuthorizationRequest {

        public OpenRequest(Activity activity) {
            super(null);
        }

        public OpenRequest(Fragment fragment) {
            super(fragment);
        }

        public OpenRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            mPermissions.clear();
            mPermissions.addAll(permissions);
            return this;
        }
    }

    public static class NewPermissionsRequest extends AuthorizationRequest {

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(null);
            mPermissions.addAll(permissions);
        }

        public NewPermissionsRequest(Fragment fragment, List<String> permissions) {
            super(fragment);
            mPermissions.addAll(permissions);
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            mCallback = callback;
            return this;
        }
    }
}
