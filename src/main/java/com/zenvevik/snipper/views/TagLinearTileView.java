/*
 * Shows one tag as a square tile with its "#"-prefixed text and a follow toggle, and keeps that
 * toggle in step with the server. apply stores the tag, registers the toggle listener and sets the
 * toggle from the tag's subscription flag. When the user flips the toggle, the listener starts a
 * subscribe or unsubscribe task for the tag's id. The matching outcome listener then either
 * confirms the new state and broadcasts a subscription-changed intent, or puts the toggle back.
 * The tag stored by apply is state shared with the toggle listener, so toggles do nothing until
 * apply has run.
 */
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

public class TagLinearTileView extends RelativeLayout {
    private final TextView mText;
    private final ToggleFollowButton mToggleFollowButton;
    private String mTagName;
    private Tag mTag;
    private final ToggleFollowButton.OnToggleListener mOnToggleFollow = new ToggleFollowButton.OnToggleListener() {
        @Override
        public void onToggle(ToggleFollowButton.State newState) {
            if (mSubscribeToTagTask != null) {
                mSubscribeToTagTask.cancel(true);
            }
            mSubscribeToTagTask = new SubscribeToTagTask(mTagName, mOnsubscribeToTagOutcomeListener);
            mSubscribeToTagTask.execute();
        }
    };
    private final HttpOutcomeListener mOnsubscribeToTagOutcomeListener = new HttpOutcomeListener() {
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
    /**
     * Latest task of each kind, kept so that each new toggle cancels the previous request of the
     * same kind before starting another.
     */
    private SubscribeToTagTask mSubscribeToTagTask;
    private UnsubscribeToTagTask mUnsubscribeToTagTask;
    /**
     * Reacts to the state the toggle has just switched to. FOLLOWING starts a subscribe and
     * NOT_FOLLOWING an unsubscribe, both using the tag's id rather than its name. Without a tag
     * from apply it does nothing.
     */
    private final ToggleFollowButton.OnToggleListener mOnToggleFollowListener = new ToggleFollowButton.OnToggleListener() {
        @Override
        public void onToggle(ToggleFollowButton.State newState) {
            try {
                if(mTag != null) {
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

    /**
     * Confirms a subscribe. On OK the toggle is set to FOLLOWING and the rest of the app is told
     * through a broadcast; any other result sets it back to NOT_FOLLOWING, undoing the user's
     * flip.
     */
    private final HttpOutcomeListener mOnSubscribeToTagListener = new HttpOutcomeListener() {
        @Override
        public void onResult(final HttpResult result) {
            if (result == HttpResult.OK) {
                mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);
                // notify change in follow states
                final Intent intent = new Intent("com.zenvevik.snipper.action.TAG_SUBSCRIPTION_CHANGED");
                getContext().sendBroadcast(intent);
            } else {
                mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
            }
        }
    };
    /**
     * Mirror of the subscribe listener: OK confirms NOT_FOLLOWING and broadcasts, and any other
     * result restores FOLLOWING.
     */
    private final HttpOutcomeListener mOnUnsubscribeToTagListener = new HttpOutcomeListener() {
        @Override
        public void onResult(final HttpResult result) {
            if (result == HttpResult.OK) {
                mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
                // notify change in follow states
                final Intent intent = new Intent("com.zenvevik.snipper.action.TAG_SUBSCRIPTION_CHANGED");
                getContext().sendBroadcast(intent);
            } else {
                mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);
            }
        }
    };

    public TagLinearTileView(final Context context) {
        this(context, null);
    }

    public TagLinearTileView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagLinearTileView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.tag_compound_linear_view, this);
        mText = (TextView)findViewById(R.id.tag_text);
        mToggleFollowButton = (ToggleFollowButton) findViewById(R.id.toggle_follow_button);
    }

    /**
     * Binds a tag to the tile. The name, tag and listener are stored before the state is set, so
     * later toggles act on this tag. The text gets a leading "#", so "cats" becomes "#cats".
     */
    public void apply(final Tag tag) {
        mTagName = tag.mTagText;
        mTag = tag;
        mToggleFollowButton.setOnToggleListener(mOnToggleFollowListener);
        if(tag != null) {
            mToggleFollowButton.setState(tag.mIsSubscribed ? ToggleFollowButton.State.FOLLOWING : ToggleFollowButton.State.NOT_FOLLOWING);
        }
        mText.setText("#" + tag.mTagText);
    }

    /**
     * Passes the width spec as the height spec, so height is measured under the same constraint as
     * width; with an exact width of 200 px the tile is measured at 200 by 200 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // set square dimensions
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Highlighted tiles get a half-white background from resources; otherwise the background is
     * cleared to transparent.
     */
    public void setHighlighted(boolean highlighted) {
        if(highlighted) {
            setBackgroundColor(getResources().getColor(R.color.register__half_white_color));
        }
        else {
            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }
}
