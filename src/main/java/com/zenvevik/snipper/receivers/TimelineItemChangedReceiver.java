/*
 * Listens for three app broadcasts and answers each one by asking TimelineIntentService to resync
 * the logged-in user's Home timeline, always with the arguments true, 0 and -1. Followee and
 * user-details changes resync without any check. A clip change resyncs only when that clip already
 * has an item in the stored home timeline, or when the broadcast carries no clip URI to check. Any
 * other action, or a broadcast with no action, does nothing.
 */
package com.zenvevik.snipper.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.models.TimelineSpec;
import com.zenvevik.snipper.providers.helpers.HomeTimelineItemProviderHelper;
import com.zenvevik.snipper.services.TimelineIntentService;

public class TimelineItemChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();

        // A broadcast with no action is ignored outright, so the equals checks below never run on
        // null.
        if (intentAction != null) {
            if (intentAction.equals("com.zenvevik.snipper.action.FOLLOWEE_CHANGED")) {
                TimelineIntentService.syncTimeline(
                        context,
                        new TimelineSpec(TimelineSpec.Type.Home, SnipperApp.getUserContentController().getLoggedInUser().getId()),
                        true,
                        0,
                        -1);
            } else if (intentAction.equals("com.zenvevik.snipper.action.USER_DETAILS_CHANGED")) {
                TimelineIntentService.syncTimeline(
                        context,
                        new TimelineSpec(TimelineSpec.Type.Home, SnipperApp.getUserContentController().getLoggedInUser().getId()),
                        true,
                        0,
                        -1);
            } else if (intentAction.equals("com.zenvevik.snipper.action.CLIP_CHANGED")) {
                Uri clipChangedUri = intent.getData();
                if (clipChangedUri != null) {
                    // The clip id is the URI's last path segment, so a data URI whose path ends in
                    // 42 gives the id 42.
                    String clipId = clipChangedUri.getLastPathSegment();
                    // A non-null URI from the provider helper means the home timeline holds an
                    // item for this clip; a null result skips the sync entirely.
                    Uri homeTimelineItemUri = HomeTimelineItemProviderHelper.clipExistsInTimeline(
                            context.getContentResolver(),
                            clipId);
                    if (homeTimelineItemUri != null) {
                        TimelineIntentService.syncTimeline(
                                context,
                                new TimelineSpec(TimelineSpec.Type.Home, SnipperApp.getUserContentController().getLoggedInUser().getId()),
                                true,
                                0,
                                -1);
                    }
                } else {
                    // Without a data URI there is no clip to look up, so the whole Home timeline
                    // is resynced as a fallback.
                    TimelineIntentService.syncTimeline(
                            context,
                            new TimelineSpec(TimelineSpec.Type.Home, SnipperApp.getUserContentController().getLoggedInUser().getId()),
                            true,
                            0,
                            -1);
                }

            }
        }

    }
}
