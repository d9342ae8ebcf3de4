/*
 * Parses a user's timeline response into the raw timestamp string, the owning user and the
 * timeline events, and every key is optional. Events go through TimelineEvent.fromJson one by one,
 * and any that throws ApiException is skipped while the rest are kept. An ApiException from
 * parsing the owner is not caught and fails the whole response.
 */
package com.zenvevik.snipper.models.api.responses;

import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.TimelineEvent;
import com.zenvevik.snipper.models.api.User;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Json response:
    timestamp:
    owner: {}
    timeline: []
*/


public class TimelineResponse implements Serializable {
    private static final String TAG = TimelineResponse.class.getSimpleName();
    private static final long serialVersionUID = 1L;

    private static final String JSON_KEY_TIMESTAMP = "timestamp";
    private static final String JSON_KEY_OWNER = "owner";
    private static final String JSON_KEY_TIMELINE = "timeline";

    /**
     * Kept as the server string, not parsed into a Date as in NewsResponse.
     */
    public String mTimestamp;
    public User mUser;
    /**
     * Starts empty, so a response without a timeline key still gives an empty list rather than
     * null.
     */
    public ArrayList<TimelineEvent> mTimelineItems = new ArrayList<>();

    /**
     * Creates and returns a new TimelineResponse object from the given JSONObject.
     * Invalid timeline items are skipped.
     * @param jsonObject The JSONObject to turn into a TimelineResponse object.
     * @return TimelineResponse
     */
    public static TimelineResponse fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        TimelineResponse tr = new TimelineResponse();

        if(jsonObject.has(JSON_KEY_TIMESTAMP)) {
            tr.mTimestamp = jsonObject.getString(JSON_KEY_TIMESTAMP);
        }

        if(jsonObject.has(JSON_KEY_OWNER)) {
            tr.mUser = User.fromJson(jsonObject.getJSONObject(JSON_KEY_OWNER));
        }

        if(jsonObject.has(JSON_KEY_TIMELINE)) {
            JSONArray timelineJsonArray = jsonObject.getJSONArray(JSON_KEY_TIMELINE);
            for(int i = 0; i < timelineJsonArray.length(); i++) {
                // A non-object element throws JSONException here, outside the try, and aborts the
                // loop.
                JSONObject timelineItemJson = timelineJsonArray.getJSONObject(i);
                try {
                    tr.mTimelineItems.add(TimelineEvent.fromJson(timelineItemJson));
                }
                catch (ApiException e) {
                    if(DBGConfig.allowLogs) { Log.w(TAG, "Repsonse contains invalid timeline item. Skipping. " + e.getMessage()); }
                }
            }
        }
        return tr;
    }
}
