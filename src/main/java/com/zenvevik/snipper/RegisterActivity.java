/*
 * Hosts the registration steps as fragments swapped in one container and walks the user through
 * them. Saving the profile chains two background calls: UpdateUserTask sends the changes, and on
 * OK, FetchUserMeTask reloads the signed-in user. That second listener stores the user and
 * advances through mGoToNext. The progress dialog opened before the first call is closed by
 * whichever listener ends the chain. The last step runs in its own activity, and only its
 * RESULT_OK becomes this activity's result.
 */
package com.zenvevik.snipper;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.widget.Toast;

import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UpdateUserTask;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.fragment.RegisterFollowInterestsFragment;
import com.zenvevik.snipper.fragment.RegisterFragment;
import com.zenvevik.snipper.fragment.RegisterUpdateProfileFragment;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.User;

import java.io.File;

/**
 * Runs the registration flow: create the account (step 1), fill in the profile (2),
 * follow interests (3) and connect the profile (4). Finishes with RESULT_OK once registration
 * is done, or with RESULT_FIRST_USER when the user asks for the login screen instead.
 */
public class RegisterActivity extends BaseFragmentActivity {

	private static final String TAG = RegisterActivity.class.getSimpleName();

	public static final int FULL_REGISTER_STEPS = 4;
	public static final int REGISTER_UPDATE_PROFILE_STEP = 2;
	public static final int REGISTER_FOLLOW_INTERESTS_STEP = 3;

	private static final int CONNECT_YOUR_PROFILE = 10;

	/**
	 * Called by a step's fragment with its own step number once that step is done; the receiver
	 * picks the screen that follows it.
	 */
	public interface GoToNext {
		void goToNext(int step);
	}

	private UpdateUserTask mUpdateUserTask;
	private FetchUserMeTask mFetchUserMeTask;
	private ProgressDialog mProgressDialog;

	private final GoToNext mGoToNext = new GoToNext() {
		@Override
		public void goToNext(int step) {
			if (DBGConfig.allowLogs) Log.d(TAG, "goToNext from step " + step);
			// Steps other than 2 and 3 match no case, so nothing happens; goToNext(1), for
			// example, changes no screen.
			switch (step) {
			case REGISTER_UPDATE_PROFILE_STEP:
				RegisterFollowInterestsFragment followInterestsFragment = new RegisterFollowInterestsFragment();
				// this is the same GoToNext, so the interests fragment reports step 3 back here.
				followInterestsFragment.setCallback(this);
				showFragment(followInterestsFragment);
				break;
			case REGISTER_FOLLOW_INTERESTS_STEP:
				Intent connectIntent = new Intent(RegisterActivity.this, ConnectYourProfileFragmentActivity.class);
				// The connect step is an activity, not a fragment; its outcome comes back in
				// onActivityResult under CONNECT_YOUR_PROFILE.
				startActivityForResult(connectIntent, CONNECT_YOUR_PROFILE);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.register_activity);

		// Step 1 is the first screen; each later step replaces it rather than adding to the back
		// stack.
		showFragment(new RegisterFragment());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Closes the dialog and cancels each running task so that neither outlives the screen.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
		}
		if (mUpdateUserTask != null) {
			mUpdateUserTask.cancel(true);
		}
		if (mFetchUserMeTask != null) {
			mFetchUserMeTask.cancel(true);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		// Any other result leaves this activity open on the interests step.
		if (requestCode == CONNECT_YOUR_PROFILE && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * The user gave up registering for the login screen.
	 */
	public void launchLogin() {
		setResult(RESULT_FIRST_USER);
		finish();
	}

	/**
	 * The account exists and the user is signed in: go on to the profile step.
	 */
	public void launchEditProfile() {
		RegisterUpdateProfileFragment updateProfileFragment = new RegisterUpdateProfileFragment();
		updateProfileFragment.setCallback(mGoToNext);
		showFragment(updateProfileFragment);
	}

	/**
	 * @return the newly registered, signed-in user
	 */
	public User getRegisteredUser() {
		return SnipperApp.getUserContentController().getLoggedInUser();
	}

	/**
	 * Saves the snippername, the about text and, when given, the picture to the new user's profile,
	 * then refreshes the signed-in user and goes on to the next step.
	 */
	public void updateSnipperNameAndAbout(String snipperName, String about, File pictureFile) {
		User currentUser = getRegisteredUser();

		// A fresh User is filled with only the two edited fields, not a copy of the signed-in
		// user.
		User user = new User();
		user.mSnippername = snipperName;
		user.mAbout = about;

		// Cancelled before being replaced, since the field holds only one task and onDestroy can
		// cancel only that one.
		if (mUpdateUserTask != null) {
			mUpdateUserTask.cancel(true);
		}
		mUpdateUserTask = new UpdateUserTask(currentUser.getId(), user, pictureFile, mUpdateUserOutcomeListener);
		// The listeners close this dialog, so it must be shown before either task can report.
		mProgressDialog = ProgressDialog.show(this, getString(R.string.please_wait), "", true, true);
		mUpdateUserTask.execute();
	}

	private void showFragment(Fragment fragment) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.container, fragment);
		ft.commit();
	}

	/**
	 * On OK, it starts reloading the user and leaves the dialog open for that call. CONFLICT or
	 * BAD_REQUEST means the snippername was refused, so it asks for one; any other result shows a
	 * server error.
	 */
	private final HttpOutcomeListener mUpdateUserOutcomeListener = new HttpOutcomeListener() {
		@Override
		public void onResult(HttpResult result) {
			switch (result) {
			case OK:
				if (mFetchUserMeTask != null) {
					mFetchUserMeTask.cancel(true);
				}
				mFetchUserMeTask = new FetchUserMeTask(mRefreshUserOutcomeListener);
				mFetchUserMeTask.execute();
				break;
			case CONFLICT:
			case BAD_REQUEST:
				mProgressDialog.cancel();
				Toast.makeText(RegisterActivity.this, R.string.please_fill_in_snippername, Toast.LENGTH_LONG).show();
				break;
			default:
				mProgressDialog.cancel();
				Toast.makeText(RegisterActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private final HttpOutcomeListener mRefreshUserOutcomeListener = new HttpOutcomeListener() {
		@Override
		public void onResult(HttpResult result) {
			// The dialog closes first, whatever the outcome, since this listener ends the chain.
			mProgressDialog.cancel();
			// Reads the task that called back; a user is stored and the flow goes on only when the
			// result is OK and a user came back.
			User fetchedUser = mFetchUserMeTask.getUser();
			if (result == HttpResult.OK && fetchedUser != null) {
				SnipperApp.getUserContentController().setLoggedInUser(fetchedUser);
				// Reports step 2 as finished, so the interests fragment follows.
				mGoToNext.goToNext(REGISTER_UPDATE_PROFILE_STEP);
			} else {
				Toast.makeText(RegisterActivity.this, R.string.general_error, Toast.LENGTH_LONG).show();
			}
		}
	};
}
