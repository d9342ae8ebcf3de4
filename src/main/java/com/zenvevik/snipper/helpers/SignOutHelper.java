package com.zenvevik.snipper.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.WelcomeFragmentActivity;
import com.zenvevik.snipper.asynctasks.SimpleOnCompleteListener;

/**
 * The sign-out flow: a confirmation, then the device is unregistered from push notifications,
 * the account and its data are removed, and the welcome screen starts a fresh task.
 */
public class SignOutHelper {
    private static final String TAG = SignOutHelper.class.getSimpleName();

    public static void showSignOffDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.settings__sign_out_confirm)
                .setPositiveButton(R.string.general__yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        signOut(activity);
                    }
                })
                .setNegativeButton(R.string.general__no, null)
                .show();
    }

    private static void signOut(final Activity activity) {
        if (DBGConfig.allowLogs) Log.d(TAG, "signOut");
        final ProgressDialog progress = ProgressDialog.show(activity,
                activity.getString(R.string.please_wait), "", true, false);

        SimpleOnCompleteListener onUnregistered = new SimpleOnCompleteListener() {
            @Override
            public void onComplete() {
                progress.dismiss();
                SnipperApp.getAccountController().logout();

                Intent intent = new Intent(activity, WelcomeFragmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
                activity.finish();
            }
        };

        if (SnipperApp.getUserContentController().getLoggedInUser() != null) {
            // The unregistration is a signed request, so it has to finish before the logout
            // removes the credentials.
            SnipperApp.getDeviceContentController().unregisterDevice(onUnregistered);
        } else {
            // There is no device registration to undo without a user.
            onUnregistered.onComplete();
        }
    }
}
