/*
 * Turns a TimelineSpec into a timeline GET and hands the parsed response back to the caller in the
 * result bundle. syncTimeline packs the spec plus the caching, offset and size extras.
 * handleIntent decides whether to send a "since" timestamp, and fetchTimeline builds the query and
 * performs the request. For the home timeline, the items are then pruned or kept, written to the
 * provider, and the response timestamp is saved in shared preferences for the next incremental
 * request. A 401 or 403 reply logs the account out.
 */
package com.zenvevik.snipper.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.ClipDetailsActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.TimelineSpec;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.TimelineEvent;
import com.zenvevik.snipper.models.api.responses.TimelineResponse;
import com.zenvevik.snipper.providers.helpers.HomeTimelineItemProviderHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a user's timeline and, for the home timeline, stores its items in the provider.
 */
public class TimelineIntentService extends ObservableIntentService {
    private static final String TAG = TimelineIntentService.class.getSimpleName();

    /**
     * Key, in the preferences file named by TAG, of the last home timeline timestamp; it is read
     * as the since value when caching is allowed and written after each successful home fetch.
     */
    private static final String SHARED_PREF_HOME_TL_SINCE = "home_timeline_since";

    public static final String EXTRA_KEY_NO_CACHING = "no_caching";
    public static final String EXTRA_KEY_MAX_ITEMS = "max_items";
    public static final String EXTRA_KEY_OFFSET = "offset";
    /**
     * Key of the serializable TimelineResponse in the result bundle.
     */
    public static final String TIMELINE_RESPONSE = "tl_response";

    public static final int TL_TYPE_HOME = 0;
    public static final int TL_TYPE_PUBLIC = 1;

    private final Random mRandom = new Random();

    public TimelineIntentService() {
        super(TimelineIntentService.class.getSimpleName());
    }

    /**
     * Offset and maxItems are stored only when positive, otherwise handleIntent falls back to 0
     * and 30; noCaching is always stored, so its default in handleIntent applies only to intents
     * not built here.
     */
    public static void syncTimeline(Context context, TimelineSpec spec, boolean noCaching, int offset, int maxItems) {
        final Intent service = new Intent(context, TimelineIntentService.class);

        final Bundle bundle = new Bundle();
        // Writes the spec into the bundle that TimelineSpec.unpack reads back in handleIntent.
        spec.pack(bundle);
        bundle.putBoolean(EXTRA_KEY_NO_CACHING, noCaching);

        if (offset > 0) {
            bundle.putInt(EXTRA_KEY_OFFSET, offset);
        }

        if (maxItems > 0) {
            bundle.putInt(EXTRA_KEY_MAX_ITEMS, maxItems);
        }

        service.putExtras(bundle);

        context.startService(service);
    }

    @Override
    protected int handleIntent(Intent intent) {
        int result = RESULT_VALUE_ERROR;

        TimelineSpec spec = TimelineSpec.unpack(intent.getExtras());
        // An empty id is only logged; the request still goes out with that id in its path.
        if (TextUtils.isEmpty(spec.mId)) {
            Log.e(TAG, "handleIntent: user.id might not be null!");
        }

        // Caching applies only to the home timeline and only when the extra is explicitly false,
        // since a missing extra counts as true; e.g. a User spec never sends since, whatever the
        // extra says.
        boolean noCaching = spec.mType != TimelineSpec.Type.Home || intent.getBooleanExtra(EXTRA_KEY_NO_CACHING, true);
        String since = null;
        if (!noCaching) {
            since = getSharedPreferences(TAG, Context.MODE_PRIVATE).getString(SHARED_PREF_HOME_TL_SINCE, null);
        }

        // These values go to the server as given, with no range clamping.
        int offset = intent.getIntExtra(EXTRA_KEY_OFFSET, 0);
        int maxItems = intent.getIntExtra(EXTRA_KEY_MAX_ITEMS, 30);

        // Null on any non-200 status or caught exception, which leaves the error code and no
        // result bundle.
        TimelineResponse timelineResponse = fetchTimeline(spec, since, offset, maxItems);
        if (timelineResponse != null) {
            result = RESULT_VALUE_OK;

            Bundle resultData = new Bundle();
            resultData.putSerializable(TIMELINE_RESPONSE, timelineResponse);
            setResultData(resultData);

            if (spec.mType == TimelineSpec.Type.Home) {
                ArrayList<TimelineEvent> tlItems = timelineResponse.mTimelineItems;
                // since is null both when caching is off and when no timestamp has been saved yet,
                // so either case with offset 0 counts as a full reload.
                if (since == null && offset == 0) {
                    // Full reload from the first page: prune the stored items against the fresh list.
                    HomeTimelineItemProviderHelper.pruneTimelineItems(getContentResolver(), tlItems);
                } else {
                    extractEvents(tlItems);
                }

                // An empty page stores nothing, but the since timestamp below is still updated.
                if (!tlItems.isEmpty()) {
                    HomeTimelineItemProviderHelper.storeTimelineItems(getContentResolver(), tlItems, timelineResponse.mUser);
                }

                // Saved after every successful home fetch, including no-caching ones, so the next
                // cached request asks only for items after this response; commit() writes
                // synchronously on the worker thread.
                getSharedPreferences(TAG, Context.MODE_PRIVATE).edit().putString(SHARED_PREF_HOME_TL_SINCE, timelineResponse.mTimestamp).commit();
            }
        }


        return result;
    }

    /**
     * Adds parameters in the order mode, optional since, offset, max_items; e.g. a Home spec with
     * since T, offset 0 and max 30 gives
     * users/ID/timeline?mode=private&since=T&offset=0&max_items=30.
     */
    private TimelineResponse fetchTimeline(TimelineSpec spec, String since, int offset, int maxItems) {
        TimelineResponse timelineResponse = null;

        final List<NameValuePair> params = new LinkedList<NameValuePair>();

        switch (spec.mType) {
            case Home:
                params.add(new BasicNameValuePair("mode", "private"));
                break;
            case User:
                params.add(new BasicNameValuePair("mode", "public"));
                break;
            default:
                // Thrown before the try block, so any type other than Home or User escapes this
                // method uncaught.
                throw new RuntimeException("Unrecognized feed type: " + spec.mType);
        }

        if (since != null) {
            params.add(new BasicNameValuePair("since", since));
        }

        params.add(new BasicNameValuePair(EXTRA_KEY_OFFSET, String.valueOf(offset)));
        params.add(new BasicNameValuePair(EXTRA_KEY_MAX_ITEMS, String.valueOf(maxItems)));

        try {
            String apiCommand = "users/" + spec.mId + "/timeline";
            // Offset and max_items are always added, so the list is never empty here.
            if (!params.isEmpty()) {
                final String encodedParams = URLEncodedUtils.format(params, "utf-8");
                apiCommand += "?" + encodedParams;
            }

            final HttpResponse response = SnipperApp.getApiV3Retriever().get(apiCommand);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                final String content = StreamHelper.streamToString(response.getEntity());
                final JSONObject json = new JSONObject(content);
                timelineResponse = TimelineResponse.fromJson(json);
            } else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED
                    || response.getStatusLine().getStatusCode() == HttpStatus.SC_FORBIDDEN) {
                // An unauthorized or forbidden reply logs the account out with the
                // invalid-credentials code, and the method still returns null.
                SnipperApp.getAccountController().logout(ErrorCodes.INVALID_CREDENTIALS);
            }
        } catch (ApiException e) {
            // Caught exceptions only print a stack trace and leave the null result.
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return timelineResponse;
    }

    private void extractEvents(ArrayList<TimelineEvent> tlItems) {
        for (TimelineEvent tle : tlItems) {
        }
    }

    private void displayNewClipNotificationMessage(String clipId, String displayName) {
        Intent intent = new Intent(this, ClipDetailsActivity.class);
        intent.putExtra("clip_id", clipId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(ClipDetailsActivity.class);
        stackBuilder.addNextIntent(intent);

        int notificationId = mRandom.nextInt();
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentText(String.format(getString(R.string.new_video_from_notification), displayName))
                .setContentIntent(resultPendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notificationBuilder.build());
    }



    public interface OnFeedClipsRetrieved {
        void onFeedClipsRetrieved(ArrayList<Clip> list);
    }
}
