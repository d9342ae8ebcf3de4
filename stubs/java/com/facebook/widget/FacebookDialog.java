/*
 * Stand-in for com.facebook.widget.FacebookDialog from the Facebook Android SDK 3.x, used because
 * that SDK cannot be had here. The share dialog can be presented when a Facebook user is set in the
 * "facebook_stub" setting (standing for a signed-in Facebook app). Presenting it starts the Facebook
 * app's share dialog for a result, as the SDK does (ActivityNotFoundException where no such app is
 * installed); its result (RESULT_OK with RESULT_DID_COMPLETE and RESULT_POST_ID, as when the user
 * pressed "post") comes back to the activity's onActivityResult, to be passed on through
 * UiLifecycleHelper to a FacebookDialog.Callback.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookStubSettings;


public class FacebookDialog {

    public static final String RESULT_POST_ID = "com.facebook.platform.extra.POST_ID";
    public static final String RESULT_DID_COMPLETE = "com.facebook.platform.extra.DID_COMPLETE";

    private static final int DEFAULT_REQUEST_CODE = 0xfacf;
    /** The Facebook app's activity for the dialogs it shows to other apps. */
    public static final String ACTION_PLATFORM_ACTIVITY = "com.facebook.platform.PLATFORM_ACTIVITY";
    public static final String FACEBOOK_APP_PACKAGE = "com.facebook.katana";

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public interface Callback {
        public void onComplete(PendingCall pendingCall, Bundle data);

        public void onError(PendingCall pendingCall, Exception error, Bundle data);
    }

    public static class PendingCall {
        private final int mRequestCode;

        PendingCall(int requestCode) {
            mRequestCode = requestCode;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }

    private final Activity mActivity;

    private FacebookDialog(Activity activity) {
        mActivity = activity;
    }

    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        return FacebookStubSettings.isSignedIn(context);
    }

    public PendingCall present() {
        PendingCall call = new PendingCall(DEFAULT_REQUEST_CODE);
        mActivity.startActivityForResult(new Intent(ACTION_PLATFORM_ACTIVITY).setPackage(FACEBOOK_APP_PACKAGE),
                call.getRequestCode());
        return call;
    }

    public static class ShareDialogBuilder {
        private final Activity mActivity;

        public ShareDialogBuilder(Activity activity) {
            mActivity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            return this;
        }

        public ShareDialogBuilder setName(String name) {
            return this;
        }

        public ShareDialogBuilder setCaption(String caption) {
            return this;
        }

        public ShareDialogBuilder setDescription(String description) {
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(mActivity);
        }
    }
}
