/*
 * Renders one timeline event as a cell: a clip still, an optional author picture, the title, a
 * human-readable post date, a repost marker, and comment and like counts. The constructor inflates
 * the layout and wires the click handlers once. apply then binds an event, and every handler reads
 * that same bound event, so rebinding a recycled cell sends its taps to the new clip. A tap on the
 * still or the comment button opens the clip's details, a long press opens clip options and the
 * author picture opens the author's timeline. The like button sends a like or unlike request whose
 * result flips the local like flag and is broadcast.
 */
package com.zenvevik.snipper.views;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevik.snipper.ClipDetailsActivity;
import com.zenvevik.snipper.ClipOptionsDialog;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.LikeClipTask;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.helpers.DateFormatter;
import com.zenvevik.snipper.models.TimelineEventDao;
import com.squareup.picasso.Picasso;

public class TimelineCellView extends RelativeLayout {
    private final ImageView mClipThumbIV;
    private final ImageView mProfilePic;
    private final TextView mClipDescriptionTV;
    private final TextView mClipDatePostedTV;
    private final TimelineButton mLikeButton;
    private final TimelineButton mCommentButton;
    private final ImageView mRepostedIcon;
    /**
     * Event currently bound by apply. Null means the cell is hidden, and the like, comment and
     * long-press handlers then do nothing.
     */
    private TimelineEventDao mTimelineEventDao;
    /**
     * Read only inside applyItem, so a change made through showUserPicture shows up on the next
     * bind rather than at once.
     */
    private boolean mShowUserPicture = true;
    private final View.OnClickListener mOnClipThumbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getContext(), ClipDetailsActivity.class);
            intent.putExtra("clip_id", mTimelineEventDao.mClipId);
            getContext().startActivity(intent);
        }
    };
    /**
     * Returns true only when an event is bound and the options dialog was shown; returning false
     * leaves the long press unhandled.
     */
    private final View.OnLongClickListener mOnClipThumbLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean handled = false;
            if (mTimelineEventDao != null) {
                Dialog dialog = new ClipOptionsDialog(getContext(), mTimelineEventDao.mClipId);
                dialog.show();
                handled = true;
            }
            return handled;
        }
    };
    private final View.OnClickListener mOnAuthorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Intent intent = new Intent(getContext(), UserTimelineFragmentActivity.class);
            intent.putExtra("user_id", mTimelineEventDao.mUserId);
            getContext().startActivity(intent);
        }
    };
    /**
     * Puts the button into progress and asks for the opposite of the current like flag, so an
     * event with mClipIsLiking false sends a request with true. A request still running is
     * cancelled first, so only the newest one started from this cell counts.
     */
    private final View.OnClickListener mOnLikeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTimelineEventDao != null) {
                mLikeButton.setInProgress(true);
                if (mLikeClipTask != null) {
                    mLikeClipTask.cancel(true);
                }
                mLikeClipTask = new LikeClipTask(mTimelineEventDao.mClipId, mOnToggleLikeOutcomeListener, !mTimelineEventDao.mClipIsLiking);
                mLikeClipTask.execute();
            }
        }
    };
    private final View.OnClickListener mOnCommentClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mTimelineEventDao != null) {
                final Intent intent = new Intent(getContext(), ClipDetailsActivity.class);
                intent.putExtra("clip_id", mTimelineEventDao.mClipId);
                // The action sets this launch apart from a tap on the still, which opens the same
                // screen with only the clip id.
                intent.setAction("enter_comment");
                getContext().startActivity(intent);
            }
        }
    };
    private LikeClipTask mLikeClipTask;
    /**
     * Always clears the progress state. Only an OK result flips the stored like flag and swaps the
     * icon, so false becomes true and the icon turns red; the like count text is not changed here.
     * A clip-changed broadcast then carries the clip id to other receivers. On failure the flag
     * and icon stay as they were.
     */
    private final HttpOutcomeListener mOnToggleLikeOutcomeListener = new HttpOutcomeListener() {

        @Override
        public void onResult(final HttpResult result) {
            mLikeButton.setInProgress(false);
            if (result == HttpResult.OK) {
                mTimelineEventDao.mClipIsLiking = !mTimelineEventDao.mClipIsLiking;
                mLikeButton.setImageResource(mTimelineEventDao.mClipIsLiking ? R.drawable.like_icon_red : R.drawable.like_icon_grey);
                final Intent intent = BroadcastIntents.createClipChangedIntent(mTimelineEventDao.mClipId);
                getContext().sendBroadcast(intent);
            }
        }
    };

    public TimelineCellView(final Context context) {
        this(context, null);
    }

    public TimelineCellView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineCellView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.timeline_cell_compound, this);
        mClipThumbIV = (ImageView) findViewById(R.id.timeline_tile_thumb);
        mProfilePic = (ImageView) findViewById(R.id.profile_pic);
        mClipDescriptionTV = (TextView) findViewById(R.id.timeline_item_info_desc);
        mClipDatePostedTV = (TextView) findViewById(R.id.timeline_item_info_duration);
        mRepostedIcon = (ImageView) findViewById(R.id.reposted_icon);
        mCommentButton = (TimelineButton) findViewById(R.id.comment_button);
        mLikeButton = (TimelineButton) findViewById(R.id.like_button);
        mClipThumbIV.setOnClickListener(mOnClipThumbClickListener);
        mClipThumbIV.setOnLongClickListener(mOnClipThumbLongClickListener);
        mProfilePic.setOnClickListener(mOnAuthorClickListener);
        mCommentButton.setOnClickListener(mOnCommentClickListener);
        mLikeButton.setOnClickListener(mOnLikeClickListener);
    }

    /**
     * Binds an event. For null it hides the cell with INVISIBLE, so the cell still takes up its
     * place in the layout.
     */
    public void apply(final TimelineEventDao item) {
        mTimelineEventDao = item;
        if (mTimelineEventDao != null) {
            applyItem();
        } else {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Requires a bound event. Visibility is set back to VISIBLE first because an earlier null bind
     * or a chunk reset may have hidden this cell.
     */
    public void applyItem() {
        setVisibility(VISIBLE);
        final String stillUrl = mTimelineEventDao.mClipStillUrl;
        if (!TextUtils.isEmpty(stillUrl)) {
            Picasso.with(getContext()).load(stillUrl).placeholder(R.drawable.no_still).error(R.drawable.no_still).into(mClipThumbIV);
        } else {
            // Cancelling any pending load matters for a reused cell: a request started for the
            // previous event could otherwise finish later and replace the placeholder with the
            // wrong still.
            Picasso.with(getContext()).cancelRequest(mClipThumbIV);
            mClipThumbIV.setImageResource(R.drawable.no_still);
        }
        if (mShowUserPicture) {
            mProfilePic.setVisibility(VISIBLE);
            final String userPicUrl = mTimelineEventDao.mUserProfilePicUrl;
            if (!TextUtils.isEmpty(userPicUrl)) {
                // fit() scales the picture to the ImageView's measured size. The error image
                // covers failed loads, but no placeholder is shown while loading.
                Picasso.with(getContext()).load(userPicUrl).error(R.drawable.no_profile_image).fit().into(mProfilePic);
            } else {
                Picasso.with(getContext()).cancelRequest(mProfilePic);
                mProfilePic.setImageResource(R.drawable.no_profile_image);
            }
        } else {
            mProfilePic.setVisibility(GONE);
        }
        final String clipDesc = mTimelineEventDao.mClipTitle;
        if (!TextUtils.isEmpty(clipDesc)) {
            mClipDescriptionTV.setText(clipDesc);
            mClipDescriptionTV.setVisibility(VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the text's space, so the layout stays the same with
            // or without a title.
            mClipDescriptionTV.setVisibility(INVISIBLE);
        }
        // A null date hides the label; otherwise DateFormatter turns the date into a
        // human-readable string using the app's resources.
        if (mTimelineEventDao.mClipDatePosted != null) {
            final String clipDatePosted = DateFormatter.formatAsHuman(getResources(), mTimelineEventDao.mClipDatePosted);
            mClipDatePostedTV.setText(clipDatePosted);
            mClipDatePostedTV.setVisibility(VISIBLE);
        } else {
            mClipDatePostedTV.setVisibility(INVISIBLE);
        }
        // A repost source clip id marks the event as a repost; without one the icon is removed
        // from the layout entirely.
        mRepostedIcon.setVisibility(mTimelineEventDao.mClipRepostFromClipId != null ? VISIBLE : GONE);

        // Counts are shown as plain numbers, so 12 comments gives the text "12".
        mCommentButton.setText(String.valueOf(mTimelineEventDao.mClipNrOfComments));
        mLikeButton.setText(String.valueOf(mTimelineEventDao.mClipNrOfLikes));
        mLikeButton.setImageResource(mTimelineEventDao.mClipIsLiking ? R.drawable.like_icon_red : R.drawable.like_icon_grey);
    }

    /**
     * Only stores the flag, so call it before apply for the picture to be shown or hidden.
     */
    public void showUserPicture(boolean showUserPicture) {
        mShowUserPicture = showUserPicture;
    }
}
