/*
 * Inflates a layout holding picture, name, message and date views into this view, and fills them
 * from a Comment through apply. apply sets the author and date views in both branches, so calling
 * it again with another comment leaves nothing behind from the one before. setHighlighted switches
 * the background between a half-white colour and transparent.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.models.api.Comment;
import com.squareup.picasso.Picasso;

/**
 * One comment under a clip: its author's picture and name, the message and when it was posted.
 * A comment without an author (the "no comments" line) shows only its message.
 */
public class CommentItemView extends RelativeLayout {
    private final ImageView mAuthorPicture;
    private final TextView mAuthorName;
    private final TextView mMessage;
    private final TextView mDatePosted;

    public CommentItemView(Context context) {
        this(context, null);
    }

    public CommentItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CommentItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The inflated children are attached to this layout itself. The ids looked up below must
        // be in comment_item_compound, or the fields are null.
        LayoutInflater.from(context).inflate(R.layout.comment_item_compound, this);
        mAuthorPicture = (ImageView) findViewById(R.id.comment_author_picture);
        mAuthorName = (TextView) findViewById(R.id.comment_author_name);
        mMessage = (TextView) findViewById(R.id.comment_message);
        mDatePosted = (TextView) findViewById(R.id.comment_date);
    }

    public void apply(Comment comment) {
        mMessage.setText(comment.getMessage());

        if (comment.mUser != null) {
            mAuthorPicture.setVisibility(VISIBLE);
            mAuthorName.setVisibility(VISIBLE);
            final String picUrl = comment.mUser.mProfilePicUrl;
            // With no URL, the stock picture is shown. Otherwise Picasso loads the picture fitted
            // to the view, showing that same stock picture while it loads and if loading fails.
            if (!TextUtils.isEmpty(picUrl)) {
                Picasso.with(getContext())
                        .load(picUrl)
                        .placeholder(R.drawable.no_profile_image)
                        .error(R.drawable.no_profile_image)
                        .fit()
                        .into(mAuthorPicture);
            } else {
                mAuthorPicture.setImageResource(R.drawable.no_profile_image);
            }
            mAuthorName.setText(comment.mUser.mDisplayName);
        } else {
            mAuthorPicture.setVisibility(GONE);
            // Name and picture are hidden rather than cleared; the message is still set above.
            mAuthorName.setVisibility(GONE);
        }

        // the date arrives already formatted by DateFormatter.formatEpochDate
        if (!TextUtils.isEmpty(comment.mDatePosted)) {
            mDatePosted.setVisibility(VISIBLE);
            mDatePosted.setText(comment.mDatePosted);
        } else {
            mDatePosted.setVisibility(GONE);
        }
    }

    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            // Highlighted comments get a half-white background; others get a transparent
            // background, which also clears an earlier highlight.
            setBackgroundColor(getResources().getColor(R.color.register__half_white_color));
        } else {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }
}
