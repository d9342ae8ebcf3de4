/*
 * Performs one share of a clip passed as a serialized extra, choosing the channel from the intent
 * action: Facebook, Twitter or email, and finishing at once for any other action. Facebook sharing
 * first tries the native share dialog; otherwise it goes through login, publish permission and a
 * web feed dialog. Twitter sharing signs in through AuthorizeTwitterActivity when needed, then
 * lets the user edit the tweet text and sends it with a task. The activity forwards its lifecycle
 * to the Facebook UiLifecycleHelper so the native dialog's result reaches
 * mShareOnFacebookCallback. Most completion paths end with finish.
 */
package com.zenvevik.snipper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.controllers.FacebookController;
import com.zenvevik.snipper.controllers.TwitterController;
import com.zenvevik.snipper.models.api.Clip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ShareClipActivity extends FragmentActivity
{

    /**
     * Extra key under which the caller must put the Clip; onStart reads it as a Serializable.
     */
    public static final String EXTRA_KEY_CLIP = "clip";
	private UiLifecycleHelper mFacebookLifecycleHelper;

	/**
	 * Intent actions that select the share channel in onStart.
	 */
	public static String ACTION_SHARE_ON_FACEBOOK = "share_on_facebook";
	public static String ACTION_SHARE_ON_TWITTER = "share_on_twitter";
	public static String ACTION_SHARE_BY_EMAIL = "share_by_email";

    /**
     * Empty, so the email chooser excludes no package.
     */
    private static final String[] SHARE_APP_BLACKLIST = new String[] {};

    private Clip mClip;
	/**
	 * Request code for AuthorizeTwitterActivity, matched in onActivityResult.
	 */
	private static int LOGIN_TO_TWITTER_REQUEST_CODE = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The helper is created with no session callback. It must still see each lifecycle call
        // below to track sessions and pending dialog calls.
        mFacebookLifecycleHelper = new UiLifecycleHelper(this, null);
        mFacebookLifecycleHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mFacebookLifecycleHelper.onDestroy();
    }

    /**
     * The share starts from onStart, which runs each time the activity comes back to the
     * foreground. Clearing the intent at the end makes later onStart calls stop at the null check.
     */
    @Override
    protected void onStart() {
        super.onStart();

        final Intent intent = getIntent();

        if (null == intent)
            return;

        // Every share path uses mClip, so each depends on the caller having supplied this extra.
        mClip = (Clip) intent.getSerializableExtra(EXTRA_KEY_CLIP);

        final String action  = intent.getAction();

        if (ACTION_SHARE_ON_FACEBOOK.equals(action))
        {
            shareOnFacebook();
        }
        else
        if (ACTION_SHARE_ON_TWITTER.equals(action))
        {
            // When not signed in, the tweet dialog waits until onActivityResult reports a
            // successful login.
            if (!SnipperApp.getTwitterController().isSignedInToTwitter())
            {
    			startActivityForResult(new Intent(this, AuthorizeTwitterActivity.class),
                                       LOGIN_TO_TWITTER_REQUEST_CODE);
            }
            else
            {
                onTwitterAuthorized();
            }
        }
        else
        if (ACTION_SHARE_BY_EMAIL.equals(action))
        {
            shareByEmail();
        }
        else
        {
            finish();
        }

        // Prevents a second share after returning from Facebook login or Twitter authorisation.
        setIntent(null);
    }

    @Override
	protected void onStop() {
        super.onStop();

        mFacebookLifecycleHelper.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        mFacebookLifecycleHelper.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        mFacebookLifecycleHelper.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mFacebookLifecycleHelper.onSaveInstanceState(outState);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to the Facebook helper first so a native share dialog's result reaches
		// mShareOnFacebookCallback. Twitter login results are then handled here.
		mFacebookLifecycleHelper.onActivityResult(requestCode, resultCode, data, mShareOnFacebookCallback);

		if (requestCode == LOGIN_TO_TWITTER_REQUEST_CODE)
		{
			// A failed or cancelled Twitter login ends the activity without sharing.
			if (resultCode == RESULT_OK) 
			{
				onTwitterAuthorized();
			} 
			else
			{
				finish();
			}
		}
	}

    /**
     * Prefers the native Facebook share dialog. If it cannot be presented, or building or
     * presenting it throws, dialogMode stays false and the login and feed dialog route is taken.
     */
    private void shareOnFacebook()
    {
		boolean dialogMode = false;

		if (FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG))
		{
			try
			{
				// The caption formats the clip owner's display name. A missing title becomes an
				// empty string so the builder never receives null.
				final String caption = getString(R.string.new_video_from_notification, mClip.mUser.mDisplayName);
				String description = mClip.mTitle;

                if (TextUtils.isEmpty(description))
                    description = "";

				// Dialog mode
				FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                        .setLink(getString(R.string.general__share_clip, mClip.mId))
                        .setPicture(mClip.mStillUrl)
                        .setName(caption)
						.setCaption(description)
						.setDescription(description)
						.build();
                // Tracking the pending call lets the helper match the dialog's later result in
                // onActivityResult.
                mFacebookLifecycleHelper.trackPendingDialogCall(shareDialog.present());
				dialogMode = true;
			}
			catch (Exception e)
			{
			}
		}

		if (!dialogMode)
		{
			loginForFacebookSharing();
		}
    }

    /**
     * Builds a plain-text send intent with a subject and the clip link and offers it through the
     * filtered chooser. The activity finishes right after starting the chooser.
     */
    private void shareByEmail()
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email__shared_clip));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.general__share_clip, mClip.mId));

        startActivity(generateCustomChooserIntent(emailIntent, SHARE_APP_BLACKLIST));
        finish();
    }
    
	// Facebook 
	
	private final FacebookDialog.Callback mShareOnFacebookCallback = new FacebookDialog.Callback() {
		// onComplete shows a toast and finishes; onError only shows the exception text and leaves
		// the activity open.
		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle dialogResult) {
			Toast.makeText(ShareClipActivity.this, R.string.general__done, Toast.LENGTH_LONG).show();
            finish();
		}

		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception exception, Bundle data) {
			Toast.makeText(ShareClipActivity.this, exception.toString(), Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * If no session is open, it logs in and then goes straight to the feed dialog. With a session
	 * already open, it checks publish permission first. A failed login shows a server error toast
	 * and finishes.
	 */
	private void loginForFacebookSharing() 
	{
		if (!SnipperApp.getFacebookController().isSessionOpened()) 
		{
			SnipperApp.getFacebookController().loginForSharing(this, new FacebookController.OnSessionAuthorisationOutcomeListener() {
				@Override
				public void onSessionOpened() 
				{
					doFacebookSharing();
				}

				@Override
				public void onFailed() 
				{
					Toast.makeText(ShareClipActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();

					finish();
				}
			});
		}
		else
		{
			askPermissionForFacebookSharing();
		}
	}

	/**
	 * Asks for publish permission only when the controller reports it missing. A callback with no
	 * exception proceeds to the feed dialog; otherwise the exception message is shown and the
	 * activity finishes.
	 */
	private void askPermissionForFacebookSharing()
    {
		if (!SnipperApp.getFacebookController().canPublish())
		{
			SnipperApp.getFacebookController().requestPublishPermission(this, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) 
				{
					if (exception == null)
					{
						doFacebookSharing();
					} else
					{
						Toast.makeText(ShareClipActivity.this, exception.getMessage(), Toast.LENGTH_LONG).show();

						finish();
					}
				}
			});
		}
		else
		{
			doFacebookSharing();
		}
	}
	
	/**
	 * Sends the same name, caption, description, link and picture as the native dialog, but
	 * through a web feed dialog on the active session. The activity finishes when the dialog
	 * completes, after an error toast if it failed.
	 */
	private void doFacebookSharing() 
	{
		final String caption = getResources().getString(R.string.new_video_from_notification, mClip.mUser.mDisplayName);
		String description = mClip.mTitle;

        if (TextUtils.isEmpty(description))
            description = "";

        Bundle postParams = new Bundle();
        postParams.putString("name", caption);
        postParams.putString("caption", description);
        postParams.putString("description", description);
        postParams.putString("link", getString(R.string.general__share_clip, mClip.mId));
        postParams.putString("picture", mClip.mStillUrl);

        WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
                Session.getActiveSession(),
                postParams))
                .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                    @Override
                    public void onComplete(Bundle values,
                                           FacebookException error) {
                        if (error != null) {
                            Toast.makeText(ShareClipActivity.this, R.string.general_error, Toast.LENGTH_LONG).show();
                        }

                        finish();
                    }
                })
                .build();
        feedDialog.show();
	}


    /**
     * Shows an editable field prefilled with the clip title. On OK, the text is joined with a
     * space to the clip share link and sent by a tweet task that reports to
     * mTweetSendOutcomeListener. Cancel only dismisses the dialog.
     */
    private void onTwitterAuthorized() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.watch_clip__share_twitter));

        final EditText input = new EditText(this);
        input.setText(mClip.getTitle());
        alert.setView(input);

        alert.setPositiveButton(getString(R.string.general__ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // String.format over the resource gives the same text as getString with the clip
                // id argument. For example, edited text "Goal" becomes "Goal " followed by the
                // formatted share link.
                final String value = input.getText().toString() + " " + String.format(getString(R.string.general__share_clip), mClip.mId);
                TwitterController.SendTweetTask task = SnipperApp.getTwitterController()
                        .createSendTweetTask(value, mTweetSendOutcomeListener);
                task.execute();
            }
        });

        alert.setNegativeButton(getString(R.string.general__cancel), null);
        alert.show();
    }

    /**
     * Every outcome ends the activity; a non-OK result is shown by its enum name.
     */
    private final HttpOutcomeListener mTweetSendOutcomeListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {
            if (result == HttpResult.OK) {
                Toast.makeText(ShareClipActivity.this, R.string.tweet_sent, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(ShareClipActivity.this, result.toString(), Toast.LENGTH_LONG).show();
            }
            finish();
        }
    };

    /**
     * Filters like the settings chooser but more narrowly. Targets are excluded by package name in
     * forbiddenChoices and kept only when their lowered label equals the email provider name
     * resource or "gmail". Nothing is sorted, so targets keep the package manager's order, and the
     * last becomes the chooser's base intent with the rest as EXTRA_INITIAL_INTENTS. With no
     * match, the chooser offers every handler of the prototype.
     */
    private Intent generateCustomChooserIntent(Intent prototype, String[] forbiddenChoices) {
        // Built on each call because it needs getString. The resource is compared with lowered
        // labels as it stands, so it matches only if it is written in lower case.
        String[] SHARE_APP_LIST = {
            getString(R.string.email__provider_name),
            "gmail"
        };

        List<Intent> targetedShareIntents = new ArrayList<Intent>();
        List<HashMap<String, String>> intentMetaInfo = new ArrayList<HashMap<String, String>>();
        Intent chooserIntent;

        // Only action and type are queried, so the prototype's extras do not narrow the targets.
        Intent dummy = new Intent(prototype.getAction());
        dummy.setType(prototype.getType());
        List<ResolveInfo> resInfo = getPackageManager()
                .queryIntentActivities(dummy, 0);

        if (!resInfo.isEmpty()) {
            for (ResolveInfo resolveInfo : resInfo) {
                if (resolveInfo.activityInfo == null || Arrays.asList(forbiddenChoices).contains(resolveInfo.activityInfo.packageName))
                    continue;

                HashMap<String, String> info = new HashMap<String, String>();
                info.put("packageName", resolveInfo.activityInfo.packageName);
                info.put("className", resolveInfo.activityInfo.name);
                String appName = String.valueOf(resolveInfo.activityInfo
                        .loadLabel(getPackageManager()));
                info.put("simpleName", appName);

                if (Arrays.asList(SHARE_APP_LIST).contains(appName.toLowerCase())) {
                    intentMetaInfo.add(info);
                }
            }

            if (!intentMetaInfo.isEmpty()) {
                for (HashMap<String, String> metaInfo : intentMetaInfo) {
                    // Each clone keeps subject and text, and is pinned to a single component.
                    Intent targetedShareIntent = (Intent) prototype.clone();
                    targetedShareIntent.setPackage(metaInfo.get("packageName"));
                    targetedShareIntent.setClassName(
                            metaInfo.get("packageName"),
                            metaInfo.get("className"));
                    targetedShareIntents.add(targetedShareIntent);
                }

                String shareVia = getString(R.string.email__send_dialog_title);
                // Capitalises only the first character of the title resource.
                String shareTitle = shareVia.substring(0, 1).toUpperCase()+shareVia.substring(1);

                chooserIntent = Intent.createChooser(
                        targetedShareIntents.remove(targetedShareIntents.size() - 1),
                        shareTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targetedShareIntents.toArray(new Parcelable[]{}));

                return chooserIntent;
            }
        }

        // Fallback when no email target matched or nothing handles the intent: the title is used
        // uncapitalised.
        String shareVia = getString(R.string.email__send_dialog_title);
        chooserIntent = Intent.createChooser(prototype, shareVia);

        return chooserIntent;
    }


}
