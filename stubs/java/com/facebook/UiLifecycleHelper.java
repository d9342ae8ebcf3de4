/*
 * Stand-in for com.facebook.UiLifecycleHelper from the Facebook Android SDK 3.x, used because that
 * SDK cannot be had here. It keeps an active session in place, attaches the given StatusCallback to
 * it while the screen is resumed, and hands a tracked share dialog's result to its
 * FacebookDialog.Callback.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;
    private Session mAttachedSession;
    private FacebookDialog.PendingCall mPendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(mActivity));
        }
    }

    public void onResume() {
        mAttachedSession = Session.getActiveSession();
        if (mCallback != null && mAttachedSession != null) {
            mAttachedSession.addCallback(mCallback);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data, null);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        Session session = Session.getActiveSession();
        if (session != null) {
            session.onActivityResult(mActivity, requestCode, resultCode, data);
        }
        if (mPendingCall != null && requestCode == mPendingCall.getRequestCode()) {
            FacebookDialog.PendingCall call = mPendingCall;
            mPendingCall = null;
            if (dialogCallback != null) {
                Bundle results = data != null ? data.getExtras() : null;
                if (resultCode == Activity.RESULT_OK && results != null) {
                    dialogCallback.onComplete(call, results);
                } else {
                    dialogCallback.onError(call, new FacebookOperationCanceledException("Share dialog cancelled"), results);
                }
            }
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        mPendingCall = pendingCall;
    }

    public void onPause() {
        if (mCallback != null && mAttachedSession != null) {
            mAttachedSession.removeCallback(mCallback);
        }
        mAttachedSession = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        // Nothing to save: the stand-in keeps its state in memory.
    }

    public void onStop() {
        // Nothing to stop in the stand-in.
    }

    public void onDestroy() {
        mPendingCall = null;
    }
}
