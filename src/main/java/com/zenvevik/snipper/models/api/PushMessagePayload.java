/*
 * Decodes a push message body holding a news item or a timeline event. "news_item" is taken when
 * both keys exist. A body with neither key throws ApiException, so a returned payload has at most
 * one field filled, chosen by key.
 */
package com.zenvevik.snipper.models.api;

import com.zenvevik.snipper.exceptions.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessagePayload {
    public NewsItem mNewsItem;
    public TimelineEvent mTimelineEvent;

    public PushMessagePayload() {}

    /**
     * Errors from the nested parsers, such as a news item without an id, propagate unchanged.
     */
    public static PushMessagePayload fromJson(JSONObject jsonProps) throws JSONException, ApiException {
        PushMessagePayload payload = new PushMessagePayload();

        if (jsonProps.has("news_item"))
            payload.mNewsItem = NewsItem.fromJson(jsonProps.getJSONObject("news_item"));
        else if (jsonProps.has("timeline_event"))
            payload.mTimelineEvent = TimelineEvent.fromJson(jsonProps.getJSONObject("timeline_event"));
        else
            throw new ApiException(PushMessagePayload.class.getSimpleName() + " is empty!");

        return payload;
    }
}
