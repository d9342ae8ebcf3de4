/*
 * Stand-in for com.facebook.widget.WebDialog from the Facebook Android SDK 3.x, used because that
 * SDK cannot be had here. No web page is shown: the feed dialog completes as if the user pressed
 * "post", handing its listener a "post_id", when its session is open and a Facebook user is set in
 * the "facebook_stub" setting; otherwise the listener gets an error.
 */
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookStubSettings;
import com.facebook.Session;

public class WebDialog {

    public interface OnCompleteListener {
        public void onComplete(Bundle values, FacebookException error);
    }

    private final Context mContext;
    private final Session mSession;
    private final OnCompleteListener mListener;

    private WebDialog(Context context, Session session, OnCompleteListener listener) {
        mContext = context;
        mSession = session;
        mListener = listener;
    }

    public void show() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mListener == null) {
                    return;
                }
                if (mSession != null && mSession.isOpened() && FacebookStubSettings.isSignedIn(mContext)) {
                    Bundle values = new Bundle();
                    values.putString("post_id", FacebookStubSettings.newPostId(mContext));
                    mListener.onComplete(values, null);
                } else {
                    mListener.onComplete(null, new FacebookException("Attempted to use a session that was not open."));
                }
            }
        });
    }

    public static class FeedDialogBuilder {
        private final Context mContext;
        private final Session mSession;
        private OnCompleteListener mListener;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mContext = context;
            mSession = session;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            mListener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mSession, mListener);
        }
    }
}
