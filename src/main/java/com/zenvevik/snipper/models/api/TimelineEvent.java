/*
 * Parses one timeline entry: its id plus a single event payload, passed to the followee-posted or
 * self-posted parser depending on which key is present. The id is checked first, so the error for
 * an unknown payload can name the event.
 */
package com.zenvevik.snipper.models.api;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.timeline.FolloweePostedClipEvent;
import com.zenvevik.snipper.models.api.timeline.SelfPostedClipEvent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private static final String TAG = TimelineEvent.class.getSimpleName();

    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_FOLLOWEE_POSTED_CLIP = "followee_posted_clip";
    private static final String JSON_KEY_SELF_POSTED_CLIP = "self_posted_clip";

    public String mId;

    // events, exactly one is set
    public FolloweePostedClipEvent mFolloweePostedClipEvent;
    public SelfPostedClipEvent mSelfPostedClipEvent;

    public static TimelineEvent fromJson(JSONObject jsonEvent) throws JSONException, ApiException {
        TimelineEvent event = new TimelineEvent();

        if (jsonEvent.has(JSON_KEY_ID))
            event.mId = jsonEvent.getString(JSON_KEY_ID);
        else
            throw new ApiException(TAG + ".fromJson: Missing timeline event id");

        // The followee key is checked first, so an object holding both keys yields only the
        // followee event. Exceptions from the nested parsers propagate unchanged.
        if (jsonEvent.has(JSON_KEY_FOLLOWEE_POSTED_CLIP))
            event.mFolloweePostedClipEvent = FolloweePostedClipEvent.fromJson(jsonEvent.getJSONObject(JSON_KEY_FOLLOWEE_POSTED_CLIP));
        else if (jsonEvent.has(JSON_KEY_SELF_POSTED_CLIP))
            event.mSelfPostedClipEvent = SelfPostedClipEvent.fromJson(jsonEvent.getJSONObject(JSON_KEY_SELF_POSTED_CLIP));
        else
            throw new ApiException(TAG + ".fromJson: Timeline event " + event.mId + " holds no known event");

        return event;
    }
}
