/*
 * Parses a feed response into its clips and the server's timestamp string. Each array element
 * wraps its clip under a "clip" key. Elements without that key are silently dropped, and clips
 * that throw ApiException are skipped, so the list may be shorter than the array.
 */
package com.zenvevik.snipper.models.api.responses;

import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.Clip;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Json response:
    feed_clips: [ { clip: {} } ]
    timestamp:
 */
public class FeedClipResponse {
    private static final String TAG = FeedClipResponse.class.getSimpleName();
    public List<Clip> mFeedClips = new ArrayList<>();
    /**
     * Kept as the raw string, and null when the response has no timestamp.
     */
    public String mTimestamp;

    /**
     * Parses a supplied JSONObject and returns the FeedClipResponse model.
     * Invalid clips are skipped.
     */
    public static FeedClipResponse fromJson(JSONObject responseObj) throws  JSONException {
        FeedClipResponse feedResponse = new FeedClipResponse();

        if(responseObj.has("feed_clips")) {
            JSONArray jsonClipArray = responseObj.getJSONArray("feed_clips");

            for(int i = 0; i < jsonClipArray.length(); i++) {
                JSONObject jsonClip = jsonClipArray.getJSONObject(i);
                if(jsonClip.has("clip")) {
                    // Only ApiException is caught here; a JSONException from a malformed clip
                    // still escapes and aborts the whole feed.
                    try {
                        Clip c = Clip.fromJson(jsonClip.getJSONObject("clip"));
                        feedResponse.mFeedClips.add(c);
                    } catch (ApiException e) {
                        if(DBGConfig.allowLogs) { Log.w(TAG, "repsonse contains invalid clip, skipping..."); }
                    }
                }
            }
        }

        if(responseObj.has("timestamp")) {
            feedResponse.mTimestamp = responseObj.getString("timestamp");
        }

        // Logs on every call, without the DBGConfig.allowLogs check, and prints null when no
        // timestamp was sent.
        Log.d(TAG,"parsed feed, timestamp: " + feedResponse.mTimestamp);
        return feedResponse;
    }

}
