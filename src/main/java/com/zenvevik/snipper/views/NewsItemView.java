/*
 * Fills a row of the news list from a NewsItemDao and reacts to taps on it. setNewsItem stores the
 * item and sets the actor's picture, a sentence built from the event type, the clip still when the
 * item names a clip, and a readable time. A tap on the row or on the picture first marks the item
 * read. That sends an update to the server and, if it succeeds, sets is_read on the stored row.
 * The tap then opens either the clip details or the actor's timeline. Both listeners use the item
 * from the latest setNewsItem call.
 */
package com.zenvevik.snipper.views;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevik.snipper.ClipDetailsActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UpdateNewsItemTask;
import com.zenvevik.snipper.helpers.DateFormatter;
import com.zenvevik.snipper.models.NewsItemDao;
import com.zenvevik.snipper.providers.NewsItemTable;
import com.squareup.picasso.Picasso;

/**
 * One row of the news list: who did what, on which clip and when.
 * A tap opens the clip, or the actor's timeline when the news is not about a clip, and marks the item read.
 */
public class NewsItemView extends RelativeLayout {
    private final ImageView mActorPicture;
    private final TextView mEventText;
    private final ImageView mClipStill;
    private final TextView mTime;
    /**
     * Set by setNewsItem and null until then, which both click listeners check for.
     */
    private NewsItemDao mNewsItem;

    private final View.OnClickListener mOnItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mNewsItem == null) {
                return;
            }
            // The item is marked read before anything opens. An item that is already read sends
            // nothing.
            markRead();
            // Items with a clip id open that clip; all other items open the actor's timeline.
            if (!TextUtils.isEmpty(mNewsItem.mClipId)) {
                final Intent intent = new Intent(getContext(), ClipDetailsActivity.class);
                intent.putExtra("clip_id", mNewsItem.mClipId);
                getContext().startActivity(intent);
            } else {
                openActor();
            }
        }
    };

    /**
     * A tap on the picture always leads to the actor, even for news about a clip.
     */
    private final View.OnClickListener mOnActorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mNewsItem != null) {
                markRead();
                openActor();
            }
        }
    };

    public NewsItemView(Context context) {
        this(context, null);
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.news_item_compound, this);
        mActorPicture = (ImageView) findViewById(R.id.actor_picture);
        mEventText = (TextView) findViewById(R.id.event_text);
        mClipStill = (ImageView) findViewById(R.id.clip_still);
        mTime = (TextView) findViewById(R.id.news_time);

        // The row and the picture have separate listeners, so a tap on the picture runs the actor
        // listener instead of the row's listener.
        setOnClickListener(mOnItemClickListener);
        mActorPicture.setOnClickListener(mOnActorClickListener);
    }

    public void setNewsItem(NewsItemDao newsItem) {
        mNewsItem = newsItem;

        // With no URL, the stock profile picture is shown. Otherwise Picasso loads the URL,
        // showing that same picture while loading and if loading fails.
        if (!TextUtils.isEmpty(newsItem.mActorProfilePicUrl)) {
            Picasso.with(getContext())
                    .load(newsItem.mActorProfilePicUrl)
                    .placeholder(R.drawable.no_profile_image)
                    .error(R.drawable.no_profile_image)
                    .fit()
                    .into(mActorPicture);
        } else {
            mActorPicture.setImageResource(R.drawable.no_profile_image);
        }

        mEventText.setText(describeEvent(newsItem));

        // The still is shown only for news about a clip. A clip without a still URL shows the
        // stock still image.
        if (!TextUtils.isEmpty(newsItem.mClipId)) {
            mClipStill.setVisibility(VISIBLE);
            if (!TextUtils.isEmpty(newsItem.mClipStillUrl)) {
                Picasso.with(getContext())
                        .load(newsItem.mClipStillUrl)
                        .placeholder(R.drawable.no_still)
                        .error(R.drawable.no_still)
                        .fit()
                        .into(mClipStill);
            } else {
                mClipStill.setImageResource(R.drawable.no_still);
            }
        } else {
            mClipStill.setVisibility(GONE);
        }

        // A null timestamp clears the text, so the time of a previously shown item does not stay
        // in the row.
        if (newsItem.mTimestamp != null) {
            mTime.setText(DateFormatter.formatAsHuman(getResources(), newsItem.mTimestamp));
        } else {
            mTime.setText("");
        }
    }

    public void setHighlight(boolean highlight) {
        if (highlight) {
            setBackgroundColor(getResources().getColor(R.color.register__half_white_color));
        } else {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private String describeEvent(NewsItemDao newsItem) {
        final Context context = getContext();
        final String actor = newsItem.mActorDisplayName;
        // Each known event type chooses a format string and fills in the actor's display name; any
        // other event type gives empty text.
        switch (newsItem.mEventType) {
            case USER_COMMENTED_ON_YOUR_CLIP:
                return context.getString(R.string.notification_new_comment, actor);
            case USER_LIKED_YOUR_CLIP:
                return context.getString(R.string.notification_new_like, actor);
            case USER_STARTED_FOLLOWING_YOU:
                return context.getString(R.string.notification_new_follower, actor);
            case USER_MENTIONED_YOU_IN_COMMENT:
                return context.getString(R.string.notification_mentioned_in_comment, actor);
            case USER_MENTIONED_YOU_IN_CLIP:
                return context.getString(R.string.notification_mentioned_in_clip, actor);
            case FACEBOOK_FRIEND_JOINED:
                // Only this message also uses the actor's snippername, as its second argument.
                return context.getString(R.string.notification_facebook_friend_joined, actor,
                        newsItem.mActorSnippername);
            default:
                return "";
        }
    }

    private void markRead() {
        if (mNewsItem.mIsRead) {
            return;
        }
        final Context context = getContext();
        // Both the context and the id are copied into locals, so the callback updates this item's
        // row even if the view has been given another item before the reply arrives.
        final String newsItemId = mNewsItem.mId;
        // The request carries the logged-in user's id together with the news item id.
        new UpdateNewsItemTask(SnipperApp.getUserContentController().getLoggedInUser().mId, newsItemId,
                new HttpOutcomeListener() {
                    @Override
                    public void onResult(HttpResult result) {
                        // Only a successful result changes the stored row; any other result leaves
                        // is_read as it was.
                        if (result == HttpResult.OK) {
                            // the stored copy follows, so the unread count falls
                            ContentValues values = new ContentValues();
                            values.put(NewsItemTable.mIsRead.mColName, 1);
                            context.getContentResolver().update(
                                    Uri.withAppendedPath(NewsItemTable.CONTENT_URI, newsItemId), values, null, null);
                        }
                    }
                }).execute();
    }

    private void openActor() {
        final Intent intent = new Intent(getContext(), UserTimelineFragmentActivity.class);
        // Opens the timeline of the user who caused this news item.
        intent.putExtra("user_id", mNewsItem.mActorId);
        getContext().startActivity(intent);
    }
}
