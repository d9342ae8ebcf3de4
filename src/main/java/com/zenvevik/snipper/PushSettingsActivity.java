/*
 * Shows five push-notification checkboxes for the logged-in user, loads their state from the
 * server and writes every change back. onCreate starts FetchUserSettingsTask while a progress view
 * is shown and the screen is disabled, and its listener copies the result into the checkboxes.
 * Each checkbox click builds a full PushSettings snapshot from all five boxes and sends it with
 * UpdateUserSettingsTask, cancelling any update still running. Both listeners hide the progress
 * view, and onDestroy cancels whichever tasks are still held.
 */
package com.zenvevik.snipper;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenvevik.snipper.asynctasks.FetchUserSettingsTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UpdateUserSettingsTask;
import com.zenvevik.snipper.baseclasses.BaseSherlockPreferenceActivity;
import com.zenvevik.snipper.models.api.PushSettings;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.UserSettings;

public class PushSettingsActivity extends BaseSherlockPreferenceActivity {
    private final static String TAG = PushSettingsActivity.class.getSimpleName();

    private User mUserMe;
    private FetchUserSettingsTask mFetchUserSettingsTask;
    private UpdateUserSettingsTask mUpdateUserSettingsTask;
    private UserSettings mUserSettings;
    private View mProgress;

    /**
     * Looked up by preference key in onCreate and all sharing mPrefClickListener, so a new setting
     * has to be added here, in updateSettings and in the click listener.
     */
    private CheckBoxPreference mUserLikedYourClip,
            mUserCommentedOnYourClip,
            mUserMentionedYou,
            mUserStartedFollowingYou,
            mFolloweePostedNewClip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Determine whether we have a logged in user
        mUserMe = SnipperApp.getUserContentController().getLoggedInUser();
        // Without a user there is no id for the settings requests, so the activity closes before
        // any layout or task is created; the null checks in onDestroy cover this early exit.
        if (mUserMe == null) {
            Log.wtf(TAG, "No logged in user available");
            finish();
            return;
        }

        // mProgress comes from this wrapper layout and has to be found before the first
        // setInProgress call below.
        setContentView(R.layout.push_notification_settings_wrapper);
        mProgress = findViewById(R.id.progress);

        this.addPreferencesFromResource(R.layout.push_notification_settings);
        PreferenceScreen pfSc = this.getPreferenceScreen();
        mUserLikedYourClip = (CheckBoxPreference) pfSc.findPreference("user_liked_your_clip");
        mUserLikedYourClip.setOnPreferenceClickListener(mPrefClickListener);
        mUserCommentedOnYourClip = (CheckBoxPreference) pfSc.findPreference("user_commented_on_your_clip");
        mUserCommentedOnYourClip.setOnPreferenceClickListener(mPrefClickListener);
        mUserStartedFollowingYou = (CheckBoxPreference) pfSc.findPreference("user_started_following_you");
        mUserStartedFollowingYou.setOnPreferenceClickListener(mPrefClickListener);
        mFolloweePostedNewClip = (CheckBoxPreference) pfSc.findPreference("followee_posted_new_clip");
        mFolloweePostedNewClip.setOnPreferenceClickListener(mPrefClickListener);
        mUserMentionedYou = (CheckBoxPreference) pfSc.findPreference("user_mentioned_you");
        mUserMentionedYou.setOnPreferenceClickListener(mPrefClickListener);

        // The whole screen stays disabled until the fetch answers, so no click can send a snapshot
        // built from the checkboxes' unloaded states.
        setInProgress(true);
        mFetchUserSettingsTask = new FetchUserSettingsTask(mUserMe.mId, mOnFetchingSettingOutcomeListener);
        mFetchUserSettingsTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (this.mFetchUserSettingsTask != null) {
            mFetchUserSettingsTask.cancel(true);
        }

        if (this.mUpdateUserSettingsTask != null) {
            mUpdateUserSettingsTask.cancel(true);
        }
    }

    /**
     * Ties input to progress: true shows the spinner and disables the screen, false hides it and
     * enables the screen again.
     */
    private void setInProgress(boolean inProgress) {
        this.setInProgress(inProgress, !inProgress);
    }

    /**
     * Lets the failure paths hide the spinner while deciding separately whether the preferences
     * stay usable.
     */
    private void setInProgress(boolean inProgress, boolean inputEnabled) {
        mProgress.setVisibility(inProgress ? View.VISIBLE : View.GONE);

        PreferenceScreen pfSc = this.getPreferenceScreen();
        pfSc.setEnabled(inputEnabled);
    }

    /**
     * Copies the fetched flags into the checkboxes; setChecked does not fire the click listener,
     * so loading the settings sends no update back.
     */
    private void updateSettings() {
        assert(mUserSettings != null);

        final PushSettings pushSettings = mUserSettings.mPushSettings;
        mUserLikedYourClip.setChecked(pushSettings.mUserLikedYourClip);
        mUserCommentedOnYourClip.setChecked(pushSettings.mUserCommentedOnYourClip);
        mUserStartedFollowingYou.setChecked(pushSettings.mUserStartedFollowingYou);
        mFolloweePostedNewClip.setChecked(pushSettings.mFolloweePostedNewClip);
        mUserMentionedYou.setChecked(pushSettings.mUserMentionedYou);
    }

    private final Preference.OnPreferenceClickListener mPrefClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The snapshot reads all five boxes, including the clicked one's new state, so every
            // flag is sent on each click, not just the one that changed.
            final PushSettings pushSettings = new PushSettings();
            pushSettings.mUserLikedYourClip = mUserLikedYourClip.isChecked();
            pushSettings.mUserCommentedOnYourClip = mUserCommentedOnYourClip.isChecked();
            pushSettings.mUserStartedFollowingYou = mUserStartedFollowingYou.isChecked();
            pushSettings.mFolloweePostedNewClip = mFolloweePostedNewClip.isChecked();
            pushSettings.mUserMentionedYou = mUserMentionedYou.isChecked();

            final UserSettings userSettings = new UserSettings();
            userSettings.mPushSettings = pushSettings;

            // A newer snapshot already holds every earlier change, so an older request still
            // running is cancelled rather than left to finish.
            if (mUpdateUserSettingsTask != null) {
                mUpdateUserSettingsTask.cancel(true);
            }

            setInProgress(true);

            mUpdateUserSettingsTask = new UpdateUserSettingsTask(mUserMe.mId, userSettings, mOnUpdateSettingOutcomeListener);
            mUpdateUserSettingsTask.execute();

            // Returning true marks the click as handled by this listener.
            return true;
        }
    };

    private final HttpOutcomeListener mOnFetchingSettingOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {
            if (result == HttpResult.OK) {
                setInProgress(false);
                // The result is read from the task field, which only onCreate assigns, so it still
                // refers to the task that reported.
                mUserSettings = mFetchUserSettingsTask.getSettings();
                updateSettings();
            } else {
                Toast.makeText(PushSettingsActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();
                // The settings never loaded, so the spinner is hidden but the screen stays
                // disabled and the unloaded checkbox states cannot be submitted.
                setInProgress(false, false);
            }
        }
    };

    private final HttpOutcomeListener mOnUpdateSettingOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {
            if (result == HttpResult.OK) {
                setInProgress(false);
            } else {
                Toast.makeText(PushSettingsActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();
                // After a failed update the screen is re-enabled with the user's toggles still
                // shown, so the next click resends the whole snapshot.
                setInProgress(false, true);
            }
        }
    };
}
