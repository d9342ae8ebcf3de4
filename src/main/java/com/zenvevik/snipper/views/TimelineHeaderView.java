/*
 * Shows a user's profile header with picture, names, description, clip count, follower and
 * followee counts, and a follow toggle. setUser stores the user, and apply rebuilds every part
 * from it. That includes two UserDialogHelper instances bound to the user's id, which open the
 * follower and followee lists when their count rows are tapped. The embedded ToggleFollowButton
 * reports taps through mOnToggleListener, which starts follow or unfollow network tasks. Their
 * results set the button's final state, broadcast a followee-changed action and call the optional
 * subscription listener.
 */
package com.zenvevik.snipper.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.FetchFolloweesTask;
import com.zenvevik.snipper.asynctasks.FetchFollowersTask;
import com.zenvevik.snipper.asynctasks.FollowUserTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UnfollowUserTask;
import com.zenvevik.snipper.helpers.OnSubscriptionChangeListener;
import com.zenvevik.snipper.helpers.UserDialogHelper;
import com.zenvevik.snipper.models.api.User;
import com.squareup.picasso.Picasso;

public class TimelineHeaderView extends RelativeLayout {

    /**
     * Both helpers stay null until setUser runs, so taps on the count rows before then open
     * nothing.
     */
    private UserDialogHelper mFollowersDialogHelper;
    private UserDialogHelper mFolloweesDialogHelper;
    private final TextView mFollowersView;
    private final TextView mFolloweesView;
    /**
     * The user last passed to setUser; follow and unfollow read its id when the request is made,
     * not when the button was set up.
     */
    private User mUser;
    private final ToggleFollowButton mToggleFollowButton;
    private OnSubscriptionChangeListener mOnSubscriptionChangedListener;

    /**
     * Opens the follower list dialog titled with the followers string, using the helper built for
     * the current user.
     */
    private final View.OnClickListener mOnFollowersButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mFollowersDialogHelper != null) {
                mFollowersDialogHelper.createUserListDialog(R.string.user_timeline__followers);
            }
        }
    };

    private final View.OnClickListener mOnFolloweesButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (mFolloweesDialogHelper != null) {
                mFolloweesDialogHelper.createUserListDialog(R.string.profile__following);
            }
        }
    };

    /**
     * Turns a button tap into a network call: FOLLOWING means the viewer asked to follow and
     * NOT_FOLLOWING means unfollow. Other states are ignored, and apply only ever sets FOLLOWING
     * or NOT_FOLLOWING here.
     */
    private final ToggleFollowButton.OnToggleListener mOnToggleListener = new ToggleFollowButton.OnToggleListener() {

        @Override
        public void onToggle(ToggleFollowButton.State newState) {
            switch (newState) {
                case FOLLOWING:
                    follow();
                    break;

                case NOT_FOLLOWING:
                    unfollow();
                    break;
                case INVITED:
                default:
                    break;
            }
        }
    };

    public TimelineHeaderView(Context context) {
        this(context, null);
    }

    public TimelineHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the compound layout into this view itself, then caches the button and the two count
     * text views. The whole count rows, not just the numbers, receive the taps.
     */
    public TimelineHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Compound
        LayoutInflater.from(context).inflate(R.layout.timeline_header_compound, this);
        mToggleFollowButton = (ToggleFollowButton) findViewById(R.id.toggle_follow_button);
        mToggleFollowButton.setOnToggleListener(mOnToggleListener);
        mFolloweesView = (TextView) findViewById(R.id.followees_count);
        findViewById(R.id.followee_count_layout)
                .setOnClickListener(mOnFolloweesButtonClickListener);
        mFollowersView = (TextView) findViewById(R.id.followers_count);
        findViewById(R.id.followers_count_layout).setOnClickListener(mOnFollowersButtonClickListener);
    }

    /**
     * Replaces the shown user and rebuilds the header. The name and description are written only
     * when the new user has them, so if they are empty the previous text stays in place.
     */
    public void setUser(User user) {

        mUser = user;
        apply();
    }

    private void apply() {

        // Fresh helpers are made on every apply, so each dialog lists people for the user shown
        // now rather than an earlier one.
        mFolloweesDialogHelper = new UserDialogHelper(
                getContext(),
                new FetchFolloweesTask.Factory(mUser.mId)
        );
        mFollowersDialogHelper = new UserDialogHelper(
                getContext(),
                new FetchFollowersTask.Factory(mUser.mId)
        );

        // Display user picture
        ImageView iv = (ImageView) findViewById(R.id.profile_pic);
        String userPictureUrl = mUser.getProfilePicUrl();
        // A null or empty URL shows the default image directly. Otherwise Picasso loads the image
        // scaled to the view, and error() falls back to the same default if loading fails.
        if (!TextUtils.isEmpty(userPictureUrl)) {
            Picasso.with(getContext())
                    .load(userPictureUrl)
                    .error(R.drawable.no_profile_image)
                    .fit()
                    .into(iv);
            // Gives the picture a click listener whose body is empty. The no-picture branch sets
            // none.
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the picture does nothing
                }
            });
        } else {
            iv.setImageResource(R.drawable.no_profile_image);
        }

        // Display user full name
        String userName = mUser.getDisplayName();
        if (!TextUtils.isEmpty(userName)) {
            TextView tv = (TextView) findViewById(R.id.user_timeline_name);
            tv.setText(userName);
        }
        // Display snippername
        String snipperName = mUser.mSnippername;
        TextView snippernameView = (TextView) findViewById(R.id.snippername);
        if (!TextUtils.isEmpty(snipperName)) {
            // For example, "jane" is shown as "@jane"; with no name the view is hidden, so a lone
            // "@" never appears.
            snippernameView.setText("@" + snipperName);
            snippernameView.setVisibility(VISIBLE);
        } else {
            snippernameView.setVisibility(GONE);
        }

        // Display user description
        String userDesc = mUser.getAbout();
        if (!TextUtils.isEmpty(userDesc)) {
            TextView tv = (TextView) findViewById(R.id.user_timeline_description);
            tv.setText(userDesc);
        }

        // Display user number of posts
        TextView userPostedNrClipsTV = (TextView) findViewById(R.id.nr_of_clips);
        // The display name and clip count are the format string's two arguments, passed even when
        // the name is empty.
        String userPostedNrClipsSTR = getContext().getString(R.string.user_timeline__user_posted_nr_clips,
                mUser.getDisplayName(), mUser.mNrOfClips);
        userPostedNrClipsTV.setText(userPostedNrClipsSTR);

        // Display the number of followers
        if (mUser.mNrOfFollowers != null) {
            // The counts are nullable wrappers; null leaves whatever text the view already had.
            mFollowersView.setText(String.valueOf(mUser.mNrOfFollowers));
        }
        // Display the number of followees
        if (mUser.mNrOfFollowees != null) {
            mFolloweesView.setText(String.valueOf(mUser.mNrOfFollowees));
        }

        // Enable or disable follow button
        User loggedInUser = SnipperApp
                .getUserContentController()
                .getLoggedInUser();
        // With nobody logged in the button is left untouched. After construction that is the
        // UNKNOWN state, which shows only the progress indicator.
        if (loggedInUser != null) {
            String loggedInUserId = loggedInUser.mId;
            // The viewer's own profile gets no follow button.
            if (loggedInUserId.equals(mUser.getId())) {
                mToggleFollowButton.setVisibility(View.GONE);
            } else {
                mToggleFollowButton.setVisibility(View.VISIBLE);

                // Boolean.TRUE.equals treats a null following flag as not following, without
                // unboxing null.
                if (Boolean.TRUE.equals(mUser.isFollowing())) {
                    mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);
                } else {
                    mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);
                }
            }
        }
    }

    public void setOnSubscriptionChangeListener(OnSubscriptionChangeListener listener) {

        mOnSubscriptionChangedListener = listener;
    }

    /**
     * Sends the follow request for the current user. ToggleFollowButton already disabled the
     * follow view on tap, and onResult's setState re-enables whichever view it shows.
     */
    private void follow() {

        // No request is sent when no user has been set.
        if (mUser != null) {

            FollowUserTask task = new FollowUserTask(mUser.getId(), new HttpOutcomeListener() {

                @Override
                public void onResult(HttpResult result) {

                    switch (result) {

                        case OK:
                            mToggleFollowButton.setState(ToggleFollowButton.State.FOLLOWING);

                            // Notify followee change
                            Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                            getContext().sendBroadcast(intent);

                            // Only the button, the broadcast and this listener react to success;
                            // the shown counts come solely from apply.
                            if (mOnSubscriptionChangedListener != null) {

                                mOnSubscriptionChangedListener.onChange();
                            }
                            break;
                        // Any non-OK result rolls the button back to NOT_FOLLOWING and shows a
                        // generic error toast.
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
    }

    /**
     * Mirror of follow: success settles on NOT_FOLLOWING, and failure restores FOLLOWING.
     */
    private void unfollow() {

        if (mUser != null) {

            UnfollowUserTask task = new UnfollowUserTask(mUser.getId(), new HttpOutcomeListener() {

                @Override
                public void onResult(HttpResult result) {

                    switch (result) {

                        case OK:
                            mToggleFollowButton.setState(ToggleFollowButton.State.NOT_FOLLOWING);

                            // Notify followee change
                            Intent intent = new Intent("com.zenvevik.snipper.action.FOLLOWEE_CHANGED");
                            getContext().sendBroadcast(intent);

                            if (mOnSubscriptionChangedListener != null) {

                                mOnSubscriptionChangedListener.onChange();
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
    }
}
