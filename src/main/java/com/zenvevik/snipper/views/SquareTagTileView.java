package com.zenvevik.snipper.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.SubscribeToTagTask;
import com.zenvevik.snipper.asynctasks.UnsubscribeToTagTask;
import com.zenvevik.snipper.exceptions.NoAuthorisedUserException;
import com.zenvevik.snipper.models.api.Tag;

/**
 * Square grid tile of a tag: its hashtag and a follow toggle that subscribes to the tag.
 */
public class SquareTagTileView extends RelativeLayout {
    private final TextView mText;
    private final ToggleFollowButton mToggleFollowButton;
    private Tag mTag;
    private SubscribeToTagTask mSubscribeToTagTask;
    private UnsubscribeToTagTask mUnsubscribeToTagTask;

    private final ToggleFollowButton.OnToggleListener mOnToggleFollowListener = new ToggleFollowButton.OnToggleListener() {
        @Override
        public void onToggle(ToggleFollowButton.State newState) {
            try {
                if (mTag != null) {
                    switch (newState) {
                        case FOLLOWING:
                            if (mSubscribeToTagTask != null) {
                                mSubscribeToTagTask.cancel(true);
                            }
                            mSubscribeToTagTask = new SubscribeToTagTask(mTag.mId, mOnSubscribeToTagListener);
                            mSubscribeToTagTask.execute();
                            break;
                        case NOT_FOLLOWING:
                            if (mUnsubscribeToTagTask != null) {
                                mUnsubscribeToTagTask.cancel(true);
                            }
                            mUnsubscribeToTagTask = new UnsubscribeToTagTask(mTag.mId, mOnUnsubscribeToTagListener);
                            mUnsubscribeToTagTask.execute();
                            break;
                    }
                }
            } catch (NoAuthorisedUserException e) {
                e.printStackTrace();
            }
        }
    };

    private final HttpOutcomeListener mOnSubscribeToTagListener = new HttpOutcomeListener() {
        @Override
        public void onResult(final HttpResult result) {
            if (result == HttpResult.OK) {
                mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);
                // notify change in follow states
                final Intent intent = new Intent("com.zenvevik.snipper.action.TAG_SUBSCRIPTION_CHANGED");
                getContext().sendBroadcast(intent);
            }
        }
    };

    private final HttpOutcomeListener mOnUnsubscribeToTagListener = new HttpOutcomeListener() {
        @Override
        public void onResult(final HttpResult result) {
            if (result == HttpResult.OK) {
                mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
                // notify change in follow states
                final Intent intent = new Intent("com.zenvevik.snipper.action.TAG_SUBSCRIPTION_CHANGED");
                getContext().sendBroadcast(intent);
            }
        }
    };

    public SquareTagTileView(final Context context) {
        this(context, null);
    }

    public SquareTagTileView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SquareTagTileView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.square_tag_tile_compound, this);
        mText = (TextView) findViewById(R.id.tag_text);
        mToggleFollowButton = (ToggleFollowButton) findViewById(R.id.toggle_follow_button);
        mToggleFollowButton.setOnToggleListener(mOnToggleFollowListener);
        // keep the tile itself clickable in its grid while the toggle still takes taps
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
    }

    public void apply(final Tag tag) {
        mTag = tag;
        mToggleFollowButton.setState(tag.mIsSubscribed ? ToggleFollowButton.State.FOLLOWING : ToggleFollowButton.State.NOT_FOLLOWING);
        mText.setText("#" + tag.mTagText);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // set square dimensions
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
