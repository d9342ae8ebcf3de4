/*
 * Registers and unregisters this device for push messages and with the server on behalf of the
 * logged-in user. It builds a device id once from the Android id and the telephony device id.
 * registerDevice reuses a push registration id cached in private preferences, or fetches a new one
 * and stores it together with the app version, then uploads the device details. unregisterDevice
 * first unregisters on the server, then clears the cached id and unregisters from push. Each flow
 * starts by cancelling every task still running, so only one flow's tasks stay active.
 */
package com.zenvevik.snipper.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.RegisterDeviceTask;
import com.zenvevik.snipper.asynctasks.RegisterGCMTask;
import com.zenvevik.snipper.asynctasks.SimpleOnCompleteListener;
import com.zenvevik.snipper.asynctasks.UnregisterDeviceTask;
import com.zenvevik.snipper.asynctasks.UnregisterGCMTask;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.UserDevice;

import java.util.Locale;

public class DeviceContentController {
    private static final String TAG = DeviceContentController.class.getSimpleName();
    /**
     * Key of the cached push registration id, valid only together with the version stored under
     * PREF_KEY_APP_VERSION.
     */
    private static final String PREF_KEY_REG_ID = "reg_id";
    private static final String PREF_KEY_APP_VERSION = "app_version";

    private final Context mContext;
    private final SharedPreferences mSharedPreferences;
    /**
     * Concatenation of the Android id and the telephony device id, each only if non-empty; empty
     * when neither is available.
     */
    private final String mDeviceId;

    private RegisterDeviceTask mRegisterDeviceTask;
    private RegisterGCMTask mRegisterGCMTask;
    private UnregisterDeviceTask mUnregisterDeviceTask;
    private UnregisterGCMTask mUnregisterGCMTask;

    public DeviceContentController(Context context) {
        mContext = context;
        // Private preferences file named after this class, holding the cached registration id and
        // app version.
        mSharedPreferences = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        StringBuilder idBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(androidId)) {
           idBuilder.append(androidId);
        }
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && !TextUtils.isEmpty(tm.getDeviceId())) {
            idBuilder.append(tm.getDeviceId());
        }
        mDeviceId = idBuilder.toString();

        if (DBGConfig.allowLogs) {
            Log.d(TAG, "constructor, mDeviceId: " + mDeviceId);
        }
    }

    private String getRegistrationId() {
        // Returns null when no id is stored or when the stored version differs from the current
        // one, which forces a new registration: stored 5 with current 6 gives null.
        String registrationId = mSharedPreferences.getString(PREF_KEY_REG_ID, null);
        if (TextUtils.isEmpty(registrationId)) {
            Log.i(TAG, "GCM Registration not found.");
            registrationId = null;
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = mSharedPreferences.getInt(PREF_KEY_APP_VERSION, -1);
            if (registeredVersion != getAppVersionCode()) {
                Log.i(TAG, "App version changed.");
                registrationId = null;
            }
        }
        return registrationId;
    }

    public void registerDevice() {
        // Cancels running tasks first, so a repeated call replaces any earlier flow still in
        // progress.
        cancelAllTasks();
        String regid = this.getRegistrationId();
        if (regid == null) {
            mRegisterGCMTask = new RegisterGCMTask(mContext, new SimpleOnCompleteListener() {
                @Override
                public void onComplete() {
                    // A null id from the push task ends the flow: nothing is cached and nothing is
                    // uploaded.
                    String registrationId = mRegisterGCMTask.getRegistrationId();
                    if (registrationId != null) {
                        SharedPreferences.Editor editor = mSharedPreferences.edit();
                        editor.putString(PREF_KEY_REG_ID, registrationId);
                        editor.putInt(PREF_KEY_APP_VERSION, getAppVersionCode());
                        // Written together with the version and committed before the upload, so
                        // the next call can reuse the id even if the upload fails.
                        editor.commit();

                        uploadDeviceInfo(registrationId);
                    }
                }
            });
            mRegisterGCMTask.execute();
        } else {
            uploadDeviceInfo(regid);
        }

    }

    private void uploadDeviceInfo(String regId) {
        UserDevice deviceInfo = new UserDevice();
        deviceInfo.mBrand = Build.BRAND;
        deviceInfo.mDeviceId = mDeviceId;
        // Sends the locale in its toString form, such as en_US, unlike getDeviceLocale, which
        // gives a display name.
        deviceInfo.mLocale = Locale.getDefault().toString();
        deviceInfo.mModel = Build.MODEL;
        deviceInfo.mOperatingSystem = Build.VERSION.RELEASE;
        deviceInfo.mPushNotificationToken = regId;
        deviceInfo.mVersionCode = getAppVersionCode();
        // Reads the id of the logged-in user, with no null check here; the null listener means the
        // upload's outcome is not observed.
        mRegisterDeviceTask = new RegisterDeviceTask(SnipperApp.getUserContentController().getLoggedInUser().mId, deviceInfo, null);
        mRegisterDeviceTask.execute();
    }

    public void unregisterDevice(final SimpleOnCompleteListener listener) {
        cancelAllTasks();
        User user = SnipperApp.getUserContentController().getLoggedInUser();
        // With no logged-in user nothing happens and the listener is never called.
        if (user != null) {
            mUnregisterDeviceTask = new UnregisterDeviceTask(user.mId, mDeviceId,
                    new HttpOutcomeListener() {
                        @Override
                        public void onResult(HttpResult result) {
                            // Runs whatever the server result is: the cached id is cleared and
                            // push unregistration follows, and it alone receives the caller's
                            // listener.
                            mSharedPreferences.edit().remove(PREF_KEY_REG_ID).commit();
                            mUnregisterGCMTask = new UnregisterGCMTask(mContext, listener);
                            mUnregisterGCMTask.execute();
                        }
                    });
            mUnregisterDeviceTask.execute();
        }
    }

    private void cancelAllTasks() {
        // Each task that was ever created gets cancel(true), which interrupts a running one;
        // cancelling a finished task has no effect.
        if (mRegisterDeviceTask != null) {
            mRegisterDeviceTask.cancel(true);
        }
        if (mRegisterGCMTask != null) {
            mRegisterGCMTask.cancel(true);
        }
        if (mUnregisterDeviceTask != null) {
            mUnregisterDeviceTask.cancel(true);
        }
        if (mUnregisterGCMTask != null) {
            mUnregisterGCMTask.cancel(true);
        }
    }

    public int getAppVersionCode() {
        // Stays 0 when the package lookup fails, so a cached registration stored with a real
        // version no longer matches.
        int version = 0;
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public String getDeviceLocale() {
        // Gives the default locale's language name, such as English, not a language code.
        return Locale.getDefault().getDisplayLanguage();
    }
}
