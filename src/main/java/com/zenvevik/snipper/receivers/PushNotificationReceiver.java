package com.zenvevik.snipper.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.services.PushNotificationIntentService;

/**
 * Receives push messages and hands them, with a wake lock held, to
 * {@link PushNotificationIntentService}, which releases the lock when it is done.
 */
public class PushNotificationReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = PushNotificationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (DBGConfig.allowLogs) Log.d(TAG, "onReceive: " + intent);
        ComponentName service = new ComponentName(context.getPackageName(),
                PushNotificationIntentService.class.getName());
        startWakefulService(context, intent.setComponent(service));
        setResultCode(Activity.RESULT_OK);
    }
}
