/*
 * A list-row compound view that inflates a layout holding a picture, display name, handle and
 * follow toggle, and fills them from a User through apply. Flipping the toggle starts a follow or
 * unfollow network task keyed by the user's id. On an OK result the toggle is set to match, the
 * User's following flag is updated and a FOLLOWEE_CHANGED broadcast is sent. Any other result puts
 * the toggle back to its prior state and shows an error toast. Call showFollowButton(false) before
 * apply to keep the button hidden, because apply only touches the button while that flag is true.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.FollowUserTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UnfollowUserTask;
import com.zenvevik.snipper.models.api.User;
import com.squareup.picasso.Picasso;

public class UserListItemView extends FrameLayout {

    public interface OnChangeListener {
        public void onChange();
    }


    private final TextView mDisplayNameView;
    private final ImageView mPictureView;
    private final TextView mSnipperNameView;
    private final ToggleFollowButton mToggleFollowButton;


    /**
     * Defaults to true. While it is false, apply never touches the toggle, so the button stays
     * GONE.
     */
    private boolean mShowFollowButton = true;


    public UserListItemView(Context context) {
        this(context, null);
    }

    public UserListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        // The layout is inflated with this view as its root, so the findViewById lookups below
        // depend on these ids existing in user_list_item_compound.
        LayoutInflater.from(context).inflate(R.layout.user_list_item_compound, this);
        mPictureView = (ImageView) findViewById(R.id.picture);
        mDisplayNameView = (TextView) findViewById(R.id.display_name);
        mSnipperNameView = (TextView) findViewById(R.id.snippername);
        mToggleFollowButton = (ToggleFollowButton) findViewById(R.id.toggle_follow_button);
    }

    /**
     * Hiding takes effect at once. Passing true only sets the flag, so the button reappears at the
     * next apply, and only if that user is not the logged-in one.
     */
    public void showFollowButton(boolean show) {
        mShowFollowButton = show;
        if(!mShowFollowButton) {
            mToggleFollowButton.setVisibility(GONE);
        }
    }

    /**
     * Each field is set in both branches, content and visibility alike, so reusing this view for
     * another user leaves nothing behind from the previous one.
     */
    public void apply(final User user) {

        final String userPicUrl = user.getProfilePicUrl();
        if(!TextUtils.isEmpty(userPicUrl)) {
            // The placeholder shows while loading and the same image replaces a failed load. fit()
            // scales the image to the ImageView's measured size.
            Picasso.with(getContext())
                    .load(userPicUrl)
                    .placeholder(R.drawable.no_profile_image)
                    .error(R.drawable.no_profile_image)
                    .fit()
                    .into(mPictureView);
        }
        else {
            mPictureView.setImageResource(R.drawable.no_profile_image);
        }

        final String userName = user.getDisplayName();
        if(!TextUtils.isEmpty(userName)) {
            mDisplayNameView.setVisibility(VISIBLE);
            mDisplayNameView.setText(userName);
        }
        else {
            mDisplayNameView.setText("");
            // INVISIBLE rather than GONE, so the empty name still takes up its space in the row.
            mDisplayNameView.setVisibility(INVISIBLE);
        }

        final String snippername = user.mSnippername;
        if(!TextUtils.isEmpty(snippername)) {
            mSnipperNameView.setVisibility(VISIBLE);
            // Prefixes the handle, so "x" is shown as "@x".
            mSnipperNameView.setText("@" + snippername);
        }
        else {
            mSnipperNameView.setText("");
            mSnipperNameView.setVisibility(INVISIBLE);
        }

        if(mShowFollowButton) {
            final User me = SnipperApp.getUserContentController().getLoggedInUser();
            // The button appears only when someone is logged in and the row is for a different
            // user. The user's own row, or no login at all, hides it.
            if (me != null && !user.mId.equals(me.mId)) {
                mToggleFollowButton.setVisibility(VISIBLE);
                // The initial state comes from the model's mIsFollowing flag. The listener is
                // replaced on every apply, so it always captures the user currently shown.
                mToggleFollowButton.setState(user.mIsFollowing ? ToggleFollowButton.State.FOLLOWING : ToggleFollowButton.State.NOT_FOLLOWING);
                mToggleFollowButton.setOnToggleListener(new ToggleFollowButton.OnToggleListener() {
                    @Override
                    public void onToggle(ToggleFollowButton.State newState) {
                        switch (newState) {
                            case FOLLOWING:
                                followUser(user);
                                break;

                            case NOT_FOLLOWING:
                                unfollowUser(user);
                                break;
                        }
                    }
                });
            } else {
                mToggleFollowButton.setVisibility(GONE);
            }
        }

    }

    protected void unfollowUser(final User user) {
        // On OK the button, the model and listeners are all moved to NOT_FOLLOWING. Any other
        // result reverts the toggle to FOLLOWING and shows a generic error.
        final UnfollowUserTask task = new UnfollowUserTask(user.mId, new HttpOutcomeListener() {
            @Override
            public void onResult(HttpResult result) {

                switch(result) {

                    case OK:
                        mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
                        user.setIsFollowing(false);
                        // The intent carries no extras. It only signals that the set of followed
                        // users has changed.
                        final Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                        getContext().sendBroadcast(intent);
                        break;

                    default:
                        mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);
                        Toast.makeText(getContext(), R.string.general_error, Toast.LENGTH_LONG).show();
                        break;
                }

            }
        });

        task.execute();
    }

    protected void followUser(final User user) {

        // Mirrors unfollowUser. On success it also shows a toast with the user's display name
        // formatted into the message.
        final FollowUserTask task = new FollowUserTask(user.mId, new HttpOutcomeListener() {
            @Override
            public void onResult(HttpResult result) {

                switch(result) {

                    case OK:
                        Toast.makeText(
                                getContext(),
                                getResources().getString(R.string.succesfully_following_user, user.mDisplayName),
                                Toast.LENGTH_LONG).show();
                        mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);
                        user.setIsFollowing(true);
                        final Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                        getContext().sendBroadcast(intent);
                        break;

                    default:
                        // Failure restores NOT_FOLLOWING, the state the toggle had before the user
                        // flipped it.
                        mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
                        Toast.makeText(getContext(), R.string.general_error, Toast.LENGTH_LONG).show();
                        break;
                }

            }
        });

        task.execute();
    }


    /**
     * Highlighted rows get a half-white background, and the others return to transparent.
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
