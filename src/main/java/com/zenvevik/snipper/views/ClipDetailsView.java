/*
 * Header view for one clip, showing its video, linkified title, broadcaster picture, name and
 * handle, posting date, and like and comment counts. It stays invisible until apply receives a
 * Clip. apply fills the fields, chooses video playback or a still image, and wires the click
 * handlers. One handler opens the author's timeline; another opens a dialog of users who liked the
 * clip, but only when it has likes. The title text is set through a SnipperTextParser callback,
 * and the parser is destroyed when the view leaves the window.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.UserTimelineFragmentActivity;
import com.zenvevik.snipper.asynctasks.FetchClipLikersTask;
import com.zenvevik.snipper.helpers.DateFormatter;
import com.zenvevik.snipper.helpers.SnipperTextParser;
import com.zenvevik.snipper.helpers.UserDialogHelper;
import com.zenvevik.snipper.models.api.Clip;
import com.squareup.picasso.Picasso;

public class ClipDetailsView extends FrameLayout {

    private final SnipperVideoContainer mVideoContainer;

    private final TextView mClipTitle;

    private final TextView mClipOwnerText;

    private final TextView mSnipperName;

    private final TextView mDatePosted;

    private final ViewGroup mBroadcasterContainer;

    private final ImageView mBroadcasterPicture;

    private final TextView mClipStatsLikeText;

    private final TextView mCommentsNr;

    private final View mLikeBar;

    private final ImageView mLikeIcon;

    private UserDialogHelper mUserDialogHelper;

    /**
     * Set by apply; loadVideo and the click listeners read it, so they need apply to have run
     * first.
     */
    private Clip mClip;

    private final SnipperTextParser mClipTitleLinkScraper;

    public ClipDetailsView(Context context) {
        this(context, null);
    }

    public ClipDetailsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.clipdetails_header_compound, this);
        mBroadcasterContainer = (ViewGroup) findViewById(R.id.broadcaster_container);
        mBroadcasterPicture = (ImageView) findViewById(R.id.broadcaster_profile_picture);
        mClipOwnerText = (TextView) findViewById(R.id.broadcaster_name);
        mVideoContainer = (SnipperVideoContainer) findViewById(R.id.video_container);
        mClipTitle = (TextView) findViewById(R.id.cliptitle);
        mClipStatsLikeText = (TextView) findViewById(R.id.clipstats_likes);
        mDatePosted = (TextView) findViewById(R.id.broadcasted_date);
        mSnipperName = (TextView) findViewById(R.id.snippername);
        mCommentsNr = (TextView) findViewById(R.id.comments_nr);
        mLikeBar = findViewById(R.id.like_bar);
        mLikeIcon = (ImageView) findViewById(R.id.like_icon);

        // LinkMovementMethod makes clickable spans in the title respond to taps.
        mClipTitle.setMovementMethod(LinkMovementMethod.getInstance());
        mClipTitleLinkScraper = new SnipperTextParser(context,
                new SnipperTextParser.TextListener() {

                    @Override
                    public void onText(SpannableString spannable) {
                        mClipTitle.setText(spannable);
                    }
                });

        // Hidden until apply supplies data, so no empty header is shown.
        setVisibility(View.INVISIBLE);
    }

    /**
     * The clip's mUser must be non-null, because its fields are read without checks.
     */
    public void apply(Clip clip) {
        setVisibility(View.VISIBLE);
        this.mClip = clip;
        loadVideo();

        // Adjust title linkifications
        mClipTitleLinkScraper.parse(mClip.mTitle);

        // PROFILE PICTURE
        if (!TextUtils.isEmpty(mClip.mUser.mProfilePicUrl)) {
            // An empty or null URL uses the placeholder directly, and a failed load falls back to
            // the same placeholder.
            Picasso.with(getContext())
                    .load(mClip.mUser.mProfilePicUrl)
                    .error(R.drawable.no_profile_image)
                    .into(mBroadcasterPicture);
        } else {
            mBroadcasterPicture.setImageResource(R.drawable.no_profile_image);
        }

        // BROADCASTER NAME
        mClipOwnerText.setText(mClip.mUser.mDisplayName);

        // BROADCASTER SNIPPERNAME UNDER PROFILE PICTURE
        if (mClip.mUser.mSnippername != null) {
            // Set only for a non-null handle; otherwise this text is left unchanged.
            mSnipperName.setText("@" + mClip.mUser.mSnippername);
        }

        // DATE / TIME CALCULATE
        mDatePosted.setText(DateFormatter.formatAsHuman(getResources(), mClip.mDatePosted));

        // Like stats nr
        mClipStatsLikeText.setText(mClip.mNrOfLikes + " "
                + getResources().getString(R.string.watch_clip__love));

        mBroadcasterContainer.setOnClickListener(mOnAuthorClickListener);

        // A new helper is built on each apply, so the likers dialog is tied to this clip's id.
        mUserDialogHelper = new UserDialogHelper(getContext(), new FetchClipLikersTask.Factory(
                mClip.mId));
        mCommentsNr.setText(getContext().getString(R.string.watch_clip__has_x_comments_title,
                mClip.mNrOfComments));

        // The like bar is clickable only with at least one like; with zero likes its listener is
        // removed and the grey icon is shown.
        if (mClip.mNrOfLikes > 0) {
            mLikeBar.setOnClickListener(mOnLikeBarClickListener);
            mLikeIcon.setImageResource(R.drawable.like_icon_red);
        } else {
            mLikeBar.setOnClickListener(null);
            mLikeIcon.setImageResource(R.drawable.like_icon_grey);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mClipTitleLinkScraper.destroy();
    }

    public void loadVideo() {
        // A device that cannot play video gets the still image, with the video URL still passed
        // along.
        if (SnipperVideoContainer.canDevicePlayVideo()) {
            mVideoContainer.setUri(Uri.parse(mClip.getVideoUrl()));
        } else {
            mVideoContainer.setStill(Uri.parse(mClip.mStillUrl), Uri.parse(mClip.getVideoUrl()));
        }
    }

    public void onPause() {
        mVideoContainer.pause();
    }

    public SnipperVideoContainer getVideoContainer() {
        return mVideoContainer;
    }

    private final OnClickListener mOnAuthorClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(ClipDetailsView.this.getContext(),
                    UserTimelineFragmentActivity.class);
            // CLEAR_TOP reuses a timeline activity already in the task and closes the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("user_id", mClip.mUser.mId);
            getContext().startActivity(intent);
            // Playback pauses when the user leaves for the author's timeline.
            mVideoContainer.pause();
        }
    };

    private final OnClickListener mOnLikeBarClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The helper is null until apply has run.
            if (mUserDialogHelper != null) {
                mUserDialogHelper.createUserListDialog(R.string.watch_clip__love);
            }
        }
    };
}
