/*
 * Turns a pushed timeline-event id into an optional notification and a Home timeline refresh.
 * handleEvent looks up the logged-in user on each call and fetches the event. When that event is a
 * followee posting a clip and bar notifications are allowed, processEvent sends one notification
 * with the followee's round profile picture and the clip still; tapping it opens the clip's
 * details over the followee's timeline. Whatever the event type, processEvent then asks
 * TimelineIntentService to sync the Home timeline with false, 0 and -1. The HTTP call and Picasso
 * get() block, so this must run off the main thread.
 */
package com.zenvevik.snipper.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zenvevik.snipper.ClipDetailsActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.MakeRoundTransformation;
import com.zenvevik.snipper.helpers.NotificationBarHelper;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.TimelineSpec;
import com.zenvevik.snipper.models.api.TimelineEvent;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.TimelineResponse;
import com.zenvevik.snipper.models.api.timeline.FolloweePostedClipEvent;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingTimelineEventHandler {
    private static final String TAG = IncomingTimelineEventHandler.class.getSimpleName();
    private final Context mContext;

    public IncomingTimelineEventHandler(Context context) {
        this.mContext = context;
    }

    /**
     * The user is read fresh on every call, and a missing user or missing event only logs an
     * error.
     */
    public void handleEvent(String eventId) {
        User user = SnipperApp.getUserContentController().getLoggedInUser();
        if (user != null) {
            TimelineEvent item = retrieveTimelineItem(user, eventId);
            if (item != null) {
                processEvent(item);
            } else {
                Log.e(TAG, "processPayload: could not retrieve news item!");
            }
        } else {
            Log.e(TAG, "processPayload: No active user found to retrieve news item!");
        }
    }


    /**
     * Returns the first item of the response, or null on a non-OK status, a missing or empty list,
     * or a caught parse or API error.
     */
    private TimelineEvent retrieveTimelineItem(User user, String id) {
        TimelineEvent event = null;
        String url = "users/" + user.mId + "/timeline/" + id;
        try {
            HttpResponse response = SnipperApp.getApiV3Retriever().get(url);
            HttpResult result = HttpResult.fromHttpCode(response.getStatusLine().getStatusCode());
            if (result == HttpResult.OK) {
                String responseString = StreamHelper.streamToString(response.getEntity());
                JSONObject jsonObject = new JSONObject(responseString);
                TimelineResponse timelineResponse = TimelineResponse.fromJson(jsonObject);
                if (timelineResponse.mTimelineItems != null && !timelineResponse.mTimelineItems.isEmpty()) {
                    event = timelineResponse.mTimelineItems.get(0);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "retrieveNewsItem: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "retrieveNewsItem: " + e.getMessage());
        } catch (ApiException e) {
            Log.e(TAG, "retrieveNewsItem: " + e.getMessage());
        }

        return event;
    }

    private void processEvent(TimelineEvent timelineEvent) {
        if (timelineEvent.mFolloweePostedClipEvent != null) {
            FolloweePostedClipEvent followeePostedClipEvent = timelineEvent.mFolloweePostedClipEvent;
            // The notification part is skipped entirely when the user content controller says bar
            // notifications may not fire, but the sync below still runs.
            if (SnipperApp.getUserContentController().canFireBarNotifications()) {
                // Try to download the bitmap from the profile pic URL
                Bitmap profilePic = null;

                try {
                    // An IOException leaves the picture null and the notification is sent without
                    // it; the same holds for the still below.
                    profilePic = Picasso.with(mContext)
                            .load(followeePostedClipEvent.mFollowee.mProfilePicUrl)
                            .resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size)
                            .transform(new MakeRoundTransformation())
                            .get();
                } catch (IOException e) {
                    if (DBGConfig.allowLogs) {
                        Log.e(TAG, "Could not load bitmap, " + e.getMessage());
                    }
                }

                // Try to download the still bitmap from the still URL
                Bitmap still = null;
                try {
                    still = Picasso.with(mContext)
                            .load(followeePostedClipEvent.mClip.mStillUrl)
                            .get();
                } catch (IOException e) {
                    if (DBGConfig.allowLogs) {
                        Log.e(TAG, "Could not load bitmap, " + e.getMessage());
                    }
                }

                Intent intentWhenClicked = new Intent(mContext, ClipDetailsActivity.class);
                intentWhenClicked.putExtra("clip_id", followeePostedClipEvent.mClip.mId);
                // Add "back stack"
                Intent nextIntent = new Intent(mContext, UserTimelineFragmentActivity.class);
                nextIntent.putExtra("user_id", followeePostedClipEvent.mFollowee.mId);

                // Request code 101 with FLAG_UPDATE_CURRENT means each new followee clip updates
                // the extras of one shared PendingIntent, so an older notification's tap opens the
                // newest clip.
                PendingIntent pendingIntent = TaskStackBuilder.create(this.mContext)
                        // Back stack: the followee's timeline and its parents, then the clip details
                        .addParentStack(UserTimelineFragmentActivity.class)
                        .addNextIntent(nextIntent)
                        .addNextIntent(intentWhenClicked)
                        .getPendingIntent(101, PendingIntent.FLAG_UPDATE_CURRENT);

                String message = mContext.getString(R.string.notification_new_clip_from_followee, followeePostedClipEvent.mFollowee.mDisplayName);
                // Notification id 101 is the same value as the request code above.
                NotificationBarHelper.sendNotification(mContext, 101, message, profilePic, still, followeePostedClipEvent.mClip.mTitle, pendingIntent);
            }
        }

        // The logged-in user is read again here, so the Home timeline sync runs for any event
        // type, but only while a user is still logged in.
        User user = SnipperApp.getUserContentController().getLoggedInUser();
        if (user != null) {
            TimelineIntentService.syncTimeline(mContext, new TimelineSpec(TimelineSpec.Type.Home, user.mId), false, 0, -1);
        }
    }
}
