/*
 * Turns a pushed news-item id into a stored news item and a status bar notification. handleItem
 * fetches the item for the user captured at construction, and processNewsItem picks the first
 * event kind present, stores the item through NewsItemProviderHelper and dispatches to that kind's
 * handler. Each handler builds a caption, an optional clip still and a tap target, and then calls
 * createActorNotification, which adds the actor's round profile picture and sends the
 * notification. Each event kind uses a fixed id from 1 to 6 as both notification id and
 * PendingIntent request code. The HTTP call and the Picasso get() downloads block, so handleItem
 * has to run off the main thread.
 */
package com.zenvevik.snipper.services;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.zenvevik.snipper.ClipDetailsActivity;
import com.zenvevik.snipper.NewsFragmentActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.MakeRoundTransformation;
import com.zenvevik.snipper.helpers.NotificationBarHelper;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.api.NewsItem;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.news.FacebookFriendJoinedEvent;
import com.zenvevik.snipper.models.api.news.UserCommentedOnYourClipEvent;
import com.zenvevik.snipper.models.api.news.UserLikedYourClipEvent;
import com.zenvevik.snipper.models.api.news.UserMentionedYouInClipEvent;
import com.zenvevik.snipper.models.api.news.UserMentionedYouInCommentEvent;
import com.zenvevik.snipper.models.api.news.UserStartedFollowingYouEvent;
import com.zenvevik.snipper.models.api.responses.NewsResponse;
import com.zenvevik.snipper.providers.helpers.NewsItemProviderHelper;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingNewsItemHandler {
    private static final String TAG = IncomingNewsItemHandler.class.getSimpleName();
    /**
     * Read once in the constructor, so a user who logs in or out afterwards is not seen by this
     * instance.
     */
    private final User mUserMe;
    private final Context mContext;

    public IncomingNewsItemHandler(Context context) {
        this.mContext = context;
        this.mUserMe = SnipperApp.getUserContentController().getLoggedInUser();
    }

    /**
     * With no logged-in user, or when the fetch yields nothing, only an error is logged and
     * nothing is stored or shown.
     */
    public void handleItem(String newsItemId) {
        if (mUserMe != null) {
            NewsItem item = retrieveNewsItem(mUserMe, newsItemId);
            if (item != null) {
                processNewsItem(item);
            } else {
                Log.e(TAG, "processPayload: could not retrieve news item!");
            }
        } else {
            Log.e(TAG, "processPayload: No active user found to retrieve news item!");
        }
    }

    /**
     * Returns the first item of the response, or null when the status is not OK, the list is
     * missing or empty, or parsing or the API call fails.
     */
    private NewsItem retrieveNewsItem(User user, String id) {
        NewsItem item = null;
        String url = "users/" + user.mId + "/news/" + id;
        try {
            HttpResponse response = SnipperApp.getApiV3Retriever().get(url);
            HttpResult result = HttpResult.fromHttpCode(response.getStatusLine().getStatusCode());
            if (result == HttpResult.OK) {
                String responseString = StreamHelper.streamToString(response.getEntity());
                JSONObject jsonObject = new JSONObject(responseString);
                NewsResponse newsResponse = NewsResponse.fromJson(jsonObject);
                // The lookup is by a single id, so only index 0 is used and any further items are
                // ignored.
                if (newsResponse.mNewsItems != null && !newsResponse.mNewsItems.isEmpty()) {
                    item = newsResponse.mNewsItems.get(0);
                }
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "retrieveNewsItem: " + e.getMessage());
        } catch (JSONException e) {
            Log.e(TAG, "retrieveNewsItem: " + e.getMessage());
        } catch (ApiException e) {
            Log.e(TAG, "retrieveNewsItem: " + e.getMessage());
        }

        return item;
    }

    /**
     * The event fields are tested in a fixed order and the first non-null one wins, so an item
     * carrying several events is stored once and notified once. An item with none of these events
     * is neither stored nor notified.
     */
    private void processNewsItem(NewsItem newsItem) {
        if (newsItem.mUserLikedYourClipEvent != null) {
            NewsItemProviderHelper.storeNewsItem(mContext.getContentResolver(), newsItem);
            UserLikedYourClipEvent event = newsItem.mUserLikedYourClipEvent;
            processUserLikedYourClipEvent(event);
        } else if (newsItem.mUserCommentedOnYourClipEvent != null) {
            NewsItemProviderHelper.storeNewsItem(mContext.getContentResolver(), newsItem);
            UserCommentedOnYourClipEvent event = newsItem.mUserCommentedOnYourClipEvent;
            processUserCommentedOnYourClipEvent(event);
        } else if (newsItem.mUserStartedFollowingYouEvent != null) {
            NewsItemProviderHelper.storeNewsItem(mContext.getContentResolver(), newsItem);
            UserStartedFollowingYouEvent event = newsItem.mUserStartedFollowingYouEvent;
            processUserStartedFollowingYouEvent(event);
        } else if (newsItem.mUserStartedFollowingYouEvent != null) {
            NewsItemProviderHelper.storeNewsItem(mContext.getContentResolver(), newsItem);
            UserStartedFollowingYouEvent event = newsItem.mUserStartedFollowingYouEvent;
            processUserStartedFollowingYouEvent(event);
        } else if (newsItem.mUserMentionedYouInCommentEvent != null) {
            NewsItemProviderHelper.storeNewsItem(mContext.getContentResolver(), newsItem);
            UserMentionedYouInCommentEvent event = newsItem.mUserMentionedYouInCommentEvent;
            processUserMentionedYouInCommentEvent(event);
        } else if (newsItem.mUserMentionedYouInClipEvent != null) {
            NewsItemProviderHelper.storeNewsItem(mContext.getContentResolver(), newsItem);
            UserMentionedYouInClipEvent event = newsItem.mUserMentionedYouInClipEvent;
            processUserMentionedYouInClipEvent(event);
        } else if (newsItem.mFacebookFriendJoinedEvent != null) {
            NewsItemProviderHelper.storeNewsItem(mContext.getContentResolver(), newsItem);
            FacebookFriendJoinedEvent event = newsItem.mFacebookFriendJoinedEvent;
            processFacebookFriendJoinedEvent(event);
        }
    }

    /**
     * A failed still download leaves still null and the notification is still sent, just without
     * the picture.
     */
    private void processUserLikedYourClipEvent(UserLikedYourClipEvent event) {
        // Try to download the still bitmap from the still URL
        Bitmap still = null;
        try {
            still = Picasso.with(mContext)
                    .load(event.mClip.mStillUrl)
                    .get();
        } catch (IOException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, "Could not load bitmap, " + e.getMessage());
            }
        }

        // Tapping opens the liked clip's details; id 1 is both the request code and the
        // notification id.
        Intent intentWhenClicked = new Intent(mContext, ClipDetailsActivity.class);
        intentWhenClicked.putExtra("clip_id", event.mClip.mId);
        PendingIntent pendingIntent = constructPendingIntent(1, intentWhenClicked);
        String caption = mContext.getString(R.string.notification_new_like, event.mActor.getDisplayName());
        // For a like, the expanded text is the clip title.
        createActorNotification(1, event.mActor, caption, still, event.mClip.mTitle, pendingIntent);
    }

    /**
     * Same flow as a like, but with id 2, and the commented message becomes the expanded text.
     */
    private void processUserCommentedOnYourClipEvent(UserCommentedOnYourClipEvent event) {
        // Try to download the still bitmap from the still URL
        Bitmap still = null;
        try {
            still = Picasso.with(mContext)
                    .load(event.mClip.mStillUrl)
                    .get();
        } catch (IOException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, "Could not load bitmap, " + e.getMessage());
            }
        }

        Intent intentWhenClicked = new Intent(mContext, ClipDetailsActivity.class);
        intentWhenClicked.putExtra("clip_id", event.mClip.mId);
        PendingIntent pendingIntent = constructPendingIntent(2, intentWhenClicked);
        String caption = mContext.getString(R.string.notification_new_comment, event.mActor.mDisplayName);
        createActorNotification(2, event.mActor, caption, still, event.mComment.mMessage, pendingIntent);
    }

    /**
     * No still and no tap target are passed, so createActorNotification makes the tap open the new
     * follower's timeline.
     */
    private void processUserStartedFollowingYouEvent(UserStartedFollowingYouEvent event) {
        String caption = mContext.getString(R.string.notification_new_follower, event.mActor.mDisplayName);
        createActorNotification(3, event.mActor, caption, null, null, null);
    }

    /**
     * Same flow as a comment notification, with id 4 and the comment's message as expanded text.
     */
    private void processUserMentionedYouInCommentEvent(UserMentionedYouInCommentEvent event) {
        // Try to download the still bitmap from the still URL
        Bitmap still = null;
        try {
            still = Picasso.with(mContext)
                    .load(event.mClip.mStillUrl)
                    .get();
        } catch (IOException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, "Could not load bitmap, " + e.getMessage());
            }
        }

        Intent intentWhenClicked = new Intent(mContext, ClipDetailsActivity.class);
        intentWhenClicked.putExtra("clip_id", event.mClip.mId);
        PendingIntent pendingIntent = constructPendingIntent(4, intentWhenClicked);
        String caption = mContext.getString(R.string.notification_mentioned_in_comment, event.mActor.mDisplayName);
        createActorNotification(4, event.mActor, caption, still, event.mComment.mMessage, pendingIntent);
    }

    /**
     * No tap target is passed here, so tapping opens the mentioning user's timeline, not the clip,
     * even though the clip still and title are shown.
     */
    private void processUserMentionedYouInClipEvent(UserMentionedYouInClipEvent event) {
        // Try to download the still bitmap from the still URL
        Bitmap still = null;
        try {
            still = Picasso.with(mContext)
                    .load(event.mClip.mStillUrl)
                    .get();
        } catch (IOException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, "Could not load bitmap, " + e.getMessage());
            }
        }

        String caption = mContext.getString(R.string.notification_mentioned_in_clip, event.mActor.mDisplayName);
        createActorNotification(5, event.mActor, caption, still, event.mClip.mTitle, null);
    }

    private void processFacebookFriendJoinedEvent(FacebookFriendJoinedEvent event) {
        // The caption formats two values, the actor's display name and the actor's mSnippername.
        String caption = mContext.getString(R.string.notification_facebook_friend_joined, event.mActor.mDisplayName, event.mActor.mSnippername);
        createActorNotification(6, event.mActor, caption, null, null, null);
    }

    /**
     * Downloads the actor's profile picture sized to the notification_icon_size dimension on both
     * sides and made round; an IOException leaves it null. The id is reused as the notification
     * id.
     */
    private void createActorNotification(int id, User actor, String caption, Bitmap still, String expandedText, PendingIntent pendingIntent) {
        // Try to download the bitmap from the profile pic URL
        Bitmap profilePic = null;

        try {
            profilePic = Picasso.with(mContext)
                    .load(actor.getProfilePicUrl())
                    .resizeDimen(R.dimen.notification_icon_size, R.dimen.notification_icon_size)
                    .transform(new MakeRoundTransformation())
                    .get();
        } catch (IOException e) {
            if (DBGConfig.allowLogs) {
                Log.e(TAG, "Could not load bitmap, " + e.getMessage());
            }
        }

        // Callers that pass no tap target get the actor's user timeline instead, with the same id
        // used as the request code.
        if (pendingIntent == null) {
            Intent intentWhenClicked = new Intent(mContext, UserTimelineFragmentActivity.class);
            intentWhenClicked.putExtra("user_id", actor.mId);
            pendingIntent = constructPendingIntent(id, intentWhenClicked);
        }

        NotificationBarHelper.sendNotification(mContext, id, caption, profilePic, still, expandedText, pendingIntent);

    }

    /**
     * Because the request code is the event kind's id and FLAG_UPDATE_CURRENT is set, a later
     * event of the same kind updates the extras of the existing PendingIntent. A second like
     * therefore makes the earlier like's pending tap open the newer clip id.
     */
    private PendingIntent constructPendingIntent(int id, Intent intentWhenClicked) {
        return TaskStackBuilder.create(this.mContext)
                // Back stack: the news screen's parents, the news screen, then the clicked target
                .addParentStack(NewsFragmentActivity.class)
                .addNextIntent(new Intent(mContext, NewsFragmentActivity.class))

                .addNextIntent(intentWhenClicked)
                .getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
