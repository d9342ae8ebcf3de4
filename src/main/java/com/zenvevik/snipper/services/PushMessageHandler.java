/*
 * Parses a push message's text as JSON into a payload and passes only the carried id on to a new
 * incoming news item handler or a new timeline event handler. Bad JSON or a null payload is logged
 * when logs are allowed and is otherwise dropped.
 */
package com.zenvevik.snipper.services;

import android.content.Context;
import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.PushMessagePayload;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler {
    public static final String TAG = PushMessageHandler.class.getSimpleName();

    private final Context mContext;

    public PushMessageHandler(Context context) {
        mContext = context;
    }

    public void handle(String messageText) {
        try {
            JSONObject payloadJson = new JSONObject(messageText);
            PushMessagePayload payload = PushMessagePayload.fromJson(payloadJson);
            if (payload == null) {
                throw new ApiException(TAG + ": Missing payload");
            }

            processPayload(payload);
        } catch (JSONException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, "Bad JSON, " + e.getMessage());
        } catch (ApiException e) {
            if (DBGConfig.allowLogs) Log.e(TAG, "Bad messaage, " + e.getMessage());
        }
    }

    private void processPayload(PushMessagePayload payload) {
        // A news item takes precedence: if both are present only the news item is handled, and if
        // neither is present nothing happens.
        if (payload.mNewsItem != null) {
            IncomingNewsItemHandler handler = new IncomingNewsItemHandler(mContext);
            handler.handleItem(payload.mNewsItem.mId);

        } else if (payload.mTimelineEvent != null) {
            IncomingTimelineEventHandler handler = new IncomingTimelineEventHandler(mContext);
            handler.handleEvent(payload.mTimelineEvent.mId);
        }
    }
}
