/*
 * Provides a frame holding four action views (follow, unfollow, invite, invited) and a progress
 * indicator, driven by setState, with at most one action view visible at a time. Taps on follow,
 * unfollow and invite disable the tapped view and pass the requested new state to a single
 * OnToggleListener. The caller then calls setState once its action finishes, and setState
 * re-enables the view it shows for FOLLOWING, NOT_FOLLOWING and INVITE. The view starts in
 * UNKNOWN, where only the progress indicator shows. Plain click listeners are refused, so input
 * goes through the toggle listener.
 */
package com.zenvevik.snipper.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.zenvevik.snipper.R;

public class ToggleFollowButton extends FrameLayout {

    /**
     * UNKNOWN shows only progress. FOLLOWING shows the unfollow view, NOT_FOLLOWING shows the
     * follow view, INVITE offers invite, and INVITED shows the disabled invited marker.
     */
    public enum State {

        UNKNOWN,
        FOLLOWING,
        NOT_FOLLOWING,
        INVITE,
        INVITED
    }

    public interface OnToggleListener {

        void onToggle(State newState);
    }

    public interface OnInviteListener {

        void onInvite(State newState);
    }

    /**
     * setState keeps these mutually exclusive: each case sets the visibility of all four plus the
     * progress view.
     */
    private final View mFollowButton;
    private final View mUnfollowButton;
    private final View mInviteButton;
    private final View mInvitedButton;
    private OnToggleListener mOnToggleListener;
    private Activity mActivity;

    private final View mProgress;

    /**
     * Acts only when a listener is set; otherwise nothing is disabled and the tap has no effect.
     */
    private final View.OnClickListener mOnFollowButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (mOnToggleListener != null) {

                // Disabling before the callback blocks repeat taps while the request runs;
                // setState(NOT_FOLLOWING) re-enables the follow view, and setState(INVITE)
                // re-enables the invite view.
                mFollowButton.setEnabled(false);
                mInviteButton.setEnabled(false);

                mOnToggleListener.onToggle(State.FOLLOWING);
            }
        }
    };

    private final View.OnClickListener mOnUnfollowButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The unfollow view stays disabled until setState(FOLLOWING) enables it again or
            // another state hides it.
            mUnfollowButton.setEnabled(false);
            mInviteButton.setEnabled(false);

            mOnToggleListener.onToggle(State.NOT_FOLLOWING);
        }
    };

    private final View.OnClickListener mOnInviteClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mUnfollowButton.setEnabled(false);
            mInviteButton.setEnabled(false);
            // Reports INVITED as the requested state; the caller decides when to actually show the
            // invited marker.
            mOnToggleListener.onToggle(State.INVITED);
        }
    };


    public ToggleFollowButton(Context context) {
        this(context, null);
    }

    public ToggleFollowButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the compound layout into this frame and wires the three tappable views. The invited
     * view is disabled once here and never re-enabled, since it only marks a finished invite.
     */
    public ToggleFollowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Compound
        LayoutInflater.from(context).inflate(R.layout.toggle_follow_button_compound, this);
        mFollowButton = findViewById(R.id.follow_button);
        mFollowButton.setOnClickListener(mOnFollowButtonClickListener);
        mUnfollowButton = findViewById(R.id.unfollow_button);
        mUnfollowButton.setOnClickListener(mOnUnfollowButtonClickListener);

        mInviteButton = findViewById(R.id.invite_button);
        mInviteButton.setOnClickListener(mOnInviteClickListener);

        mInvitedButton = findViewById(R.id.invited_button);
        mInvitedButton.setEnabled(false);

        mProgress = findViewById(R.id.progress);

        // Starts in the loading state so nothing actionable shows until a caller knows the
        // relationship.
        setState(State.UNKNOWN);

    }

    public void setParentActivity(Activity a) {
        mActivity = a;
    }

    /**
     * Overridden to throw, so any attempt to attach an ordinary click listener to this view fails
     * at once.
     */
    @Override
    public void setOnClickListener(View.OnClickListener l) {

        throw new UnsupportedOperationException("Use setOnToggleListener instead!");
    }

    /**
     * Each case sets every child's visibility, so no view from an earlier state stays on screen.
     * Only the view a case shows is re-enabled, and INVITED re-enables nothing.
     */
    public void setState(State state) {

        switch (state) {

            case FOLLOWING:
                mFollowButton.setVisibility(View.GONE);
                mUnfollowButton.setEnabled(true);
                mUnfollowButton.setVisibility(View.VISIBLE);

                // disable invite
                mInviteButton.setVisibility(View.GONE);
                mInvitedButton.setVisibility(View.GONE);

                mProgress.setVisibility(View.GONE);
                break;

            case NOT_FOLLOWING:
                mFollowButton.setEnabled(true);
                mFollowButton.setVisibility(View.VISIBLE);
                mUnfollowButton.setVisibility(View.GONE);

                // disable invite
                mInviteButton.setVisibility(View.GONE);
                mInvitedButton.setVisibility(View.GONE);

                mProgress.setVisibility(View.GONE);
                break;

            case INVITE:
                mInviteButton.setEnabled(true);
                mInviteButton.setVisibility(View.VISIBLE);

                mInvitedButton.setVisibility(View.GONE);

                // disable follow
                mFollowButton.setVisibility(View.GONE);
                mUnfollowButton.setVisibility(View.GONE);

                mProgress.setVisibility(View.GONE);
                break;

            case INVITED:
                mInvitedButton.setVisibility(View.VISIBLE);

                // disable invite
                mInviteButton.setVisibility(View.GONE);

                // disable follow
                mFollowButton.setVisibility(View.GONE);
                mUnfollowButton.setVisibility(View.GONE);

                mProgress.setVisibility(View.GONE);
                break;

            case UNKNOWN:
                mInvitedButton.setVisibility(View.GONE);
                mInviteButton.setVisibility(View.GONE);

                // disable follow
                mFollowButton.setVisibility(View.GONE);
                mUnfollowButton.setVisibility(View.GONE);

                mProgress.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Holds one listener; a later call replaces the earlier one, which matters when a row is
     * rebound to another user.
     */
    public void setOnToggleListener(OnToggleListener listener) {

        mOnToggleListener = listener;
    }
}
