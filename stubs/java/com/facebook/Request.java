/*
 * Stand-in for com.facebook.Request from the Facebook Android SDK 3.x, used because that SDK cannot
 * be had here. The "me" and "my friends" requests answer from the "facebook_stub" setting (see
 * FacebookStubSettings) when the session is open, and with null otherwise; callbacks run later on
 * the main thread, as the real executeAsync does.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.List;

public class Request {

    public interface GraphUserCallback {
        public void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        public void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mUserCallback;
    private final GraphUserListCallback mUserListCallback;

    private Request(Session session, GraphUserCallback userCallback, GraphUserListCallback userListCallback) {
        mSession = session;
        mUserCallback = userCallback;
        mUserListCallback = userListCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final boolean open = mSession != null && mSession.isOpened();
                final Response response = new Response();
                if (mUserCallback != null) {
                    mUserCallback.onCompleted(open ? FacebookStubSettings.getUser(mSession.getContext()) : null, response);
                }
                if (mUserListCallback != null) {
                    mUserListCallback.onCompleted(open ? FacebookStubSettings.getFriends(mSession.getContext()) : null, response);
                }
            }
        });
    }
}
