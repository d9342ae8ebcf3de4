/*
 * Renders one user row with picture, display name and a ToggleFollowButton, and runs that row's
 * follow, unfollow and invite actions. apply binds a user. A user with an empty id gets the invite
 * state, whose tap opens either a Facebook feed dialog aimed at the user's Facebook id or an email
 * chooser addressed to the user's email. Other users get follow or unfollow, unless they are the
 * logged-in user or nobody is logged in. Follow and unfollow run network tasks whose results set
 * the button, update the user's following flag and broadcast a followee-changed action.
 */
package com.zenvevik.snipper.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.FollowUserTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UnfollowUserTask;
import com.zenvevik.snipper.models.api.User;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class UserLinearListItemView extends FrameLayout {

    public interface OnChangeListener {

        void onChange();
    }

    /**
     * The user bound by the last apply call, exposed through getUser.
     */
    private User mUser;

    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private final ImageView mPictureView;
    private final TextView mDisplayNameView;
    private final ToggleFollowButton mToggleFollowButton;
    /**
     * Set from the constructor's context, and used as host for the feed dialog, the email chooser
     * and several toasts.
     */
    private Activity mActivity;

    /**
     * True by default; when false, apply leaves the button entirely alone.
     */
    private boolean mShowFollowButton = true;

    public User getUser() {
        return mUser;
    }

    public UserLinearListItemView(Context context) {

        this(context, null);
    }

    public UserLinearListItemView(Context context, AttributeSet attrs) {

        this(context, attrs, 0);
    }

    public UserLinearListItemView(Context context, AttributeSet attrs, int style) {

        super(context, attrs);
        // The context must be an Activity; any other context makes this cast throw.
        mActivity = (Activity) context;

        LayoutInflater.from(context).inflate(R.layout.user_linear_list_item_compound, this);

        mPictureView = (ImageView) findViewById(R.id.picture);
        mDisplayNameView = (TextView) findViewById(R.id.display_name);
        mToggleFollowButton = (ToggleFollowButton) findViewById(R.id.toggle_follow_button);
    }

    public void setParentActivity(Activity a){
    }

    /**
     * Passing true only restores the flag. The button becomes visible again through the next
     * apply, which sets visibility in every branch.
     */
    public void showFollowButton(boolean show) {

        mShowFollowButton = show;
        if (!mShowFollowButton) {

            mToggleFollowButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rows may be rebound, so the picture and name are set in every branch to avoid showing the
     * previous user's values. The toggle listener is replaced wherever the button is shown.
     */
    public void apply(final User user) {

        mUser = user;
        // Display user picture
        String userPicUrl = user.getProfilePicUrl();
        if (!TextUtils.isEmpty(userPicUrl)) {

            // The placeholder shows the default image while loading, and error() keeps it if
            // loading fails.
            Picasso.with(getContext())
                    .load(userPicUrl)
                    .placeholder(R.drawable.no_profile_image)
                    .error(R.drawable.no_profile_image)
                    .fit()
                    .into(mPictureView);

        } else {
            mPictureView.setImageResource(R.drawable.no_profile_image);
        }

        // Display user's display name
        String userName = user.getDisplayName();
        if (!TextUtils.isEmpty(userName)) {

            mDisplayNameView.setText(userName);
        } else {

            // Explicitly cleared so a rebound row never keeps the previous user's name.
            mDisplayNameView.setText("");
        }

        // Following button
        if (mShowFollowButton) {
            final User me = SnipperApp
                    .getUserContentController()
                    .getLoggedInUser();
            // Without an id the user cannot be followed by id, so the row offers an invite
            // instead.
            boolean hasTheUserId = !TextUtils.isEmpty(user.mId);
            if (!hasTheUserId) {
                mToggleFollowButton.setVisibility(View.VISIBLE);

                // Enable invite button
                mToggleFollowButton.setState(ToggleFollowButton.State.INVITE);
                mToggleFollowButton.setOnToggleListener(new ToggleFollowButton.OnToggleListener() {

                    @Override
                    public void onToggle(ToggleFollowButton.State newState) {
                        switch (newState) {
                            case INVITED:
                                // A non-empty Facebook id chooses the feed dialog; otherwise the
                                // invite goes by email.
                                if (!TextUtils.isEmpty(user.getFacebookId())) {
                                    publishStory(user.mFacebookId);
                                } else {
                                    inviteMailUser(user);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                // user.mId is non-empty here, so the comparison with the logged-in user's id is
                // safe; the button is hidden when nobody is logged in or when the row shows the
                // viewer.
                if (me == null || user.mId.equals(me.mId)) {
                    // Hide button
                    mToggleFollowButton.setVisibility(View.GONE);
                } else {
                    // Enable follow button
                    mToggleFollowButton.setVisibility(View.VISIBLE);

                    // mIsFollowing is unboxed directly, so it must be set for any user that has an
                    // id.
                    mToggleFollowButton.setState(user.mIsFollowing.booleanValue() ? ToggleFollowButton.State.FOLLOWING : ToggleFollowButton.State.NOT_FOLLOWING);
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
                                case INVITED:
                                    break;
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * On success, sets NOT_FOLLOWING, clears the user's following flag and broadcasts the change;
     * any other result restores FOLLOWING and shows a generic error toast.
     */
    protected void unfollowUser(final User user) {

        UnfollowUserTask task = new UnfollowUserTask(user.mId, new HttpOutcomeListener() {

            @Override
            public void onResult(HttpResult result) {

                switch (result) {

                    case OK:
                        mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);

                        // Keeps the model in step with the button, so a later apply on the same
                        // User object shows the new state.
                        user.setIsFollowing(false);

                        // Notify followee change
                        {
                            Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                            getContext().sendBroadcast(intent);
                        }
                        break;
                    default:
                        mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);
                        Toast.makeText(
                                getContext(),
                                R.string.general_error,
                                Toast.LENGTH_LONG
                        ).show();
                        break;
                }
            }
        });
        task.execute();

    }

    /**
     * Opens a Facebook feed dialog aimed at the given Facebook id, using the currently active
     * session and fixed text. Only a completed post that returns a post id moves the button to
     * INVITED. Cancelling or an error shows a toast and leaves the state unchanged.
     */
    private void publishStory(String to) {
        Bundle params = new Bundle();
        params.putString("to", to);
        params.putString("name", "Get Snipper");
        params.putString("caption", "The easiest way to share video");
        params.putString("description", "Follow people, shoot and share it with your friends");
        params.putString("link", "http://video-share.example/");
        params.putString("picture", "http://a5.mzstatic.com/us/r30/Purple4/v4/74/cc/54/74cc5455-8e3b-a1c7-64b8-7ace36b81f91/mzl.occbisej.175x175-75.jpg");

        WebDialog feedDialog = (
                new com.facebook.widget.WebDialog.FeedDialogBuilder(mActivity,
                        Session.getActiveSession(),
                        params))
                .setOnCompleteListener(new com.facebook.widget.WebDialog.OnCompleteListener() {

                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        if (error == null) {
                            // A null error with no post id counts as the person cancelling, as
                            // does a FacebookOperationCanceledException.
                            final String postId = values.getString("post_id");
                            if (postId != null) {
                                Toast.makeText(mActivity,
                                        "Posted story, id: " + postId,
                                        Toast.LENGTH_SHORT).show();
                                mToggleFollowButton.setState(ToggleFollowButton.State.INVITED);

                            } else {
                                // User clicked the Cancel button
                                Toast.makeText(mActivity.getApplicationContext(),
                                        "Publish cancelled",
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else if (error instanceof FacebookOperationCanceledException) {
                            // User clicked the "x" button
                            Toast.makeText(mActivity.getApplicationContext(),
                                    "Publish cancelled",
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Generic, ex: network error
                            Toast.makeText(mActivity.getApplicationContext(),
                                    "Error posting story",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                })
                .build();
        feedDialog.show();
    }

    /**
     * Builds a mailto URI with the address inserted unchanged and the subject and body
     * percent-encoded, so "Hi there" becomes "Hi%20there".
     */
    private void inviteMailUser(User user) {

        String mailto = user.mEmail;
        String subject = mActivity.getResources().getString(R.string.general__like_mail_title);
        String body = mActivity.getResources().getString(R.string.find_friends_invite_mail_body);

        String uriText =
                "mailto:" + mailto +
                        "?subject=" + Uri.encode(subject) +
                        "&body=" + Uri.encode(body);
        Uri uri = Uri.parse(uriText);

        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // This flag clears the email activity from the task when the task is reset, for example
        // when the app is relaunched from the launcher.
        sendIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sendIntent.setData(uri);
        // The chooser is started for a result with request code 1234, but this view receives no
        // result itself.
        mActivity.startActivityForResult(Intent.createChooser(sendIntent, mActivity.getResources().getString(R.string.general__send_email)), 1234);
        // The row is marked invited as soon as the chooser opens, without knowing whether a mail
        // was actually sent.
        mToggleFollowButton.setState(ToggleFollowButton.State.INVITED);
    }

    /**
     * On success, shows a toast with the user's display name, sets FOLLOWING, marks the user as
     * followed and broadcasts the change; any other result restores NOT_FOLLOWING and shows a
     * generic error toast.
     */
    protected void followUser(final User user) {

        FollowUserTask task = new FollowUserTask(user.mId, new HttpOutcomeListener() {

            @Override
            public void onResult(HttpResult result) {

                switch (result) {

                    case OK:
                        Toast.makeText(
                                getContext(),
                                getResources().getString(R.string.succesfully_following_user, user.mDisplayName),
                                Toast.LENGTH_LONG
                        ).show();

                        mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);

                        user.setIsFollowing(true);

                        // Notify followee change
                        {
                            Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                            getContext().sendBroadcast(intent);
                        }
                        break;
                    default:
                        mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
                        Toast.makeText(
                                getContext(),
                                R.string.general_error,
                                Toast.LENGTH_LONG
                        ).show();
                        break;
                }
            }
        });
        task.execute();
    }

    /**
     * Highlighted rows get the half-white background color; the others get a transparent
     * background.
     */
    public void setHighlighted(boolean highlighted) {

        if (highlighted) {

            setBackgroundColor(getResources().getColor(R.color.register__half_white_color));
        } else {

            setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
    }

    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {

        for (String string : subset) {

            if (!superset.contains(string)) {

                return false;
            }
        }
        return true;
    }
}
