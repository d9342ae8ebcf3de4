/*
 * Serves as the entry screen and decides whether a signed-in user goes onward or sees the
 * first-time flow. onCreate may first react to an expired-session action by opening login, then
 * picks a layout and calls check. check either starts a FetchUserMeTask, whose listener stores the
 * fetched user and calls next, or shows the slider with register and login buttons. Login,
 * register and profile screens report back through onActivityResult, which also ends in next. next
 * sends a shared stream or video path to BroadcastActivity, otherwise opens MainActivity, and then
 * finishes this screen.
 */
package com.zenvevik.snipper;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zenvevik.snipper.adapters.SliderFragmentAdapter;
import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.consts.AnalyticEvent;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.slider.CirclePageIndicator;

public class WelcomeFragmentActivity extends BaseFragmentActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult routes on them, so they
	 * must stay distinct.
	 */
	private static final int DO_LOGIN = 10;
	private static final int EDIT_PROFILE = 20;
	private static final int SUGGESTED_USERS_REQUEST_CODE = 30;
	private static final int REGISTER = 40;

	/**
	 * The current fetch of the signed-in user; check cancels any earlier fetch before replacing
	 * it, and onDestroy cancels it too.
	 */
	private FetchUserMeTask mUserMeTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().hide();

		Intent intent = getIntent();
		if (intent != null) {
			try {
				// Any exception in this block, such as one from an intent without an action, is
				// swallowed and the screen carries on normally.
				String intentAction = intent.getAction().toString();
				// matches reads the error code text as a regular expression that must match the
				// whole action string.
				if (intentAction.matches(ErrorCodes.INVALID_CREDENTIALS.toString())) {
					Toast.makeText(this, getResources().getString(R.string.general__session_expired), Toast.LENGTH_LONG).show();
					AnalyticEvent.sendEvent(this, AnalyticEvent.Category.APP_EVENT, AnalyticEvent.Action.LOGIN_FAILED, "UNAUTHORIZED");
					// Login starts before the content view is set; its result later arrives in
					// onActivityResult under DO_LOGIN.
					launchLogin();
				}
			} catch (Exception e) {

			}
		}
		// Below API 11 a layout without the video background is used.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			setContentView(R.layout.first_time_flow_layout_low);
		} else {
			setContentView(R.layout.first_time_flow_layout);
		}
		View view = this.findViewById(R.id.welcome_header_logo);
		// Long presses on the logo are counted toward opening the help screen.
		view.setOnLongClickListener(mLogoLongClickListener);

		check();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mUserMeTask != null) {
			mUserMeTask.cancel(true);
		}
	}

	/**
	 * On OK the fetched user becomes the logged-in user and the device is registered before next
	 * reads that user; on any other result the account is logged out and check runs again, which
	 * shows the first-time flow if the account no longer counts as signed in.
	 */
	private final HttpOutcomeListener mLoginOutcomeListener = new HttpOutcomeListener() {

		@Override
		public void onResult(HttpResult result) {
			if (result == HttpResult.OK) {
				SnipperApp.getUserContentController().setLoggedInUser(mUserMeTask.getUser());

				SnipperApp.getDeviceContentController().registerDevice();
				next();
			} else {
				SnipperApp.getAccountController().logout();
				check();
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case DO_LOGIN:
				next();
				break;
			case EDIT_PROFILE:
				// A finished profile edit leads to the suggested users screen, whose own OK result
				// then reaches next.
				Intent showSuggestedUsers = new Intent(this, SuggestedUsersFragmentActivity.class);
				startActivityForResult(showSuggestedUsers, SUGGESTED_USERS_REQUEST_CODE);
				break;

			case SUGGESTED_USERS_REQUEST_CODE:
				next();
				break;
			case REGISTER:
				next();
				break;
			}
		} else if (resultCode == RESULT_FIRST_USER) {
			// RESULT_FIRST_USER from the register screen opens login instead.
			switch (requestCode) {
			case REGISTER:
				launchLogin();
				break;
			}
		}
	}

	public void check() {
		if (SnipperApp.getAccountController().isUserSignedIn()) {
			if (mUserMeTask != null) {
				mUserMeTask.cancel(true);
			}
			mUserMeTask = new FetchUserMeTask(mLoginOutcomeListener);
			mUserMeTask.execute();
		} else {
			launchFirstTimeFlow();
		}
	}

	/**
	 * An incoming intent carrying EXTRA_STREAM or a video file path is copied whole, extras
	 * included, and redirected to BroadcastActivity, so shared media goes straight to
	 * broadcasting; otherwise MainActivity opens with CLEAR_TOP. Either way this screen then
	 * finishes.
	 */
	public void next() {
		User userMe = SnipperApp.getUserContentController().getLoggedInUser();
		if (userMe != null) {
			Intent intent = getIntent();
			Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

			if (streamUri != null || intent.getStringExtra(BroadcastActivity.EXTRA_VIDEO_FILE_PATH) != null) {
				Intent newIntent = new Intent(intent);
				newIntent.setClass(this, BroadcastActivity.class);
				startActivity(newIntent);
			} else {
				Intent newIntent = new Intent(WelcomeFragmentActivity.this, MainActivity.class);
				SnipperApp.getLocationController().getFirstTimeUserLocation(this);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(newIntent);
			}
			finish();
		} else {
			// No logged-in user available, so check again; this screen stays for what that brings.
			check();
		}
	}

	public void launchEditProfile() {
		Intent editProfileIntent = new Intent(this, EditProfileActivity.class);
		startActivityForResult(editProfileIntent, EDIT_PROFILE);
	}

	public void launchLogin() {
		Intent intentLogin = new Intent(this, LoginActivity.class);
		startActivityForResult(intentLogin, DO_LOGIN);
	}

	private void launchRegister() {
		Intent registerIntent = new Intent(this, RegisterActivity.class);
		startActivityForResult(registerIntent, REGISTER);
	}

	private void launchFirstTimeFlow() {
		// The video background is only used on API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setVideoBackground();
		}

		launchSlider();
	}

	private VideoView mVideoView;

	/**
	 * Plays the bundled raw video through an android.resource URI; it starts once prepared and
	 * restarts on every completion, so it loops while the screen is shown.
	 */
	private void setVideoBackground() {
		mVideoView = (VideoView) findViewById(R.id.myvideoview);
		Uri video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.slider_video);
		mVideoView.setVideoURI(video);
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mVideoView.start();
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mVideoView.start();
			}
		});
	}

	/**
	 * Connects the slider pages to the pager and its dot indicator and wires the register and
	 * login areas; it needs the views of the layout chosen in onCreate.
	 */
	private void launchSlider() {
		SliderFragmentAdapter slideAdapter = new SliderFragmentAdapter(getSupportFragmentManager(), this);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(slideAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);

		RelativeLayout registerLayout = (RelativeLayout) findViewById(R.id.register_layout);
		registerLayout.setOnClickListener(registerClicked);

		RelativeLayout loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
		loginLayout.setOnClickListener(loginClicked);
	}

	View.OnClickListener registerClicked = new View.OnClickListener() {
		public void onClick(View v) {
			launchRegister();
		}
	};

	View.OnClickListener loginClicked = new View.OnClickListener() {
		public void onClick(View v) {
			launchLogin();
		}
	};

	private final View.OnLongClickListener mLogoLongClickListener = new View.OnLongClickListener() {

		// Counts long presses for the life of the activity and is never reset.
		private int mTapped = 0;

		@Override
		public boolean onLongClick(final View v) {
			mTapped++;
			// The first two long presses return false and are not consumed; the third and every
			// later one opens HelpActivity.
			if (mTapped > 2) {
				Intent intent = new Intent(WelcomeFragmentActivity.this, HelpActivity.class);
				startActivity(intent);
				return true;
			}
			return false;
		}
	};
}
