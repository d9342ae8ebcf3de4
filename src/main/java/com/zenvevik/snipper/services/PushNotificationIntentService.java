/*
 * Handles GCM intents delivered by a wakeful broadcast receiver, on the IntentService worker
 * thread. The message type reported by GoogleCloudMessaging chooses the path: send errors and
 * deleted-on-server notices are only logged, while ordinary messages have their "payload" string
 * passed to PushMessageHandler.
 */
package com.zenvevik.snipper.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.receivers.PushNotificationReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class PushNotificationIntentService extends IntentService {
    private static final String TAG = PushNotificationIntentService.class.getSimpleName();

    private static final String MESSAGE_KEY_PAYLOAD = "payload";

    public PushNotificationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);

        // An intent with no extras skips every type check but still reaches the wake-lock release
        // below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                if (DBGConfig.allowLogs) Log.e(TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                if (DBGConfig.allowLogs) Log.e(TAG, "Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleMessage(extras);
            }
        }

        // Runs for every intent, whatever the message type, so the wake lock the receiver took is
        // released.
        PushNotificationReceiver.completeWakefulIntent(intent);
    }

    private void handleMessage(Bundle message) {
        if (DBGConfig.allowLogs) Log.i(TAG, "Received: " + message.toString());
        PushMessageHandler messageHandler = new PushMessageHandler(this);

        String messageText = message.getString(MESSAGE_KEY_PAYLOAD);
        // A null or empty payload is ignored, so the handler only receives non-empty text.
        if (!TextUtils.isEmpty(messageText)) {
            messageHandler.handle(messageText);
        }
    }
}
