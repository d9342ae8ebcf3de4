package com.zenvevik.snipper.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.zenvevik.snipper.MainActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.SimpleOnCompleteListener;

/**
 * The sign-out flow: a confirmation, then the device is unregistered from push notifications,
 * the account and its data are removed, and the main screen returns to the welcome screen.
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

                // The main screen below clears the screens above it and, told by "finish",
                // hands over to the welcome screen.
                Intent intent = new Intent(activity, MainActivity.class);
                intent.putExtra("finish", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
