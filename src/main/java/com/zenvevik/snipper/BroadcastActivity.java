/*
 * Lets the user describe a chosen video, add suggested hashtags and pick social networks, then
 * queues the clip for upload. onStart resolves the video file from the intent's data URI, then the
 * stream extra, then a path extra. It rejects files inside the app's own data directory and shows
 * either playback or a still thumbnail. A background task fetches suggested tags, which are sorted
 * by weight into a horizontal list that auto-scrolls until touched. The Facebook and Twitter
 * toggles fill the shared SocialShareContainer with credentials and text, and submit builds a
 * ClipUpload from it, inserts it into the upload provider and triggers a sync.
 */
package com.zenvevik.snipper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.zenvevik.snipper.adapters.SuggestedTagArrayAdapter;
import com.zenvevik.snipper.asynctasks.FetchSuggestedTagsTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.controllers.FacebookController;
import com.zenvevik.snipper.controllers.TwitterController;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;
import com.zenvevik.snipper.helpers.MediaStoreHelper;
import com.zenvevik.snipper.models.ClipUpload;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.SocialShareContainer;
import com.zenvevik.snipper.models.api.SuggestedTag;
import com.zenvevik.snipper.providers.helpers.ClipsToUploadProviderHelper;
import com.zenvevik.snipper.views.MultilineEditTextWithImeOptions;
import com.zenvevik.snipper.views.SnipperVideoContainer;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class BroadcastActivity extends BaseFragmentActivity
{
    private static final String TAG = BroadcastActivity.class.getSimpleName();

    /**
     * Request code that onActivityResult matches to route the result of AuthorizeTwitterActivity
     * into onTwitterAuthorizedResult.
     */
    private static final int AUTHORIZE_TWITTER_REQUEST_CODE = 1;

    /**
     * Intent extra key read in onStart only when neither the data URI nor EXTRA_STREAM produced a
     * file.
     */
    public static final String EXTRA_VIDEO_FILE_PATH = "video_file_path";

    private View mSubmitButton;

    private HListView mTagListView;
    private FetchSuggestedTagsTask mGetSuggestedTagsTask;
    private MultilineEditTextWithImeOptions mVideoDesc;
    private SnipperVideoContainer mVideoContainer;
    private File mVideoFile;
    private ImageView mFacebookButton;
    private ImageView mTwitterButton;

    /**
     * Toggle flags flipped on each click before any login; a failed authorization sets them back
     * to false so the next click retries.
     */
    boolean mShareOnFacebook;
    boolean mShareOnTwitter;

    /**
     * Shared by both social flows; a non-null text field marks that network as selected, which
     * performVideoUpload relies on when refreshing the texts.
     */
    private SocialShareContainer mSocialShareContainer;

    private final HttpOutcomeListener mOnGetTagsOutcomeListener = new HttpOutcomeListener()
    {
        @Override
        public void onResult(HttpResult result)
        {
            // Non-OK results and empty lists leave the tag list empty and never start the
            // auto-scroll loop.
            if (result == HttpResult.OK)
            {
                List<SuggestedTag> tagList = mGetSuggestedTagsTask.getSuggestedTagList();
                if (tagList != null && !tagList.isEmpty())
                {

                    // Orders tags by descending weight: for weights 0.3 and 0.8 the comparator
                    // returns 1, so the 0.8 tag is placed first.
                    Collections.sort(tagList, new Comparator<SuggestedTag>()
                    {

                        @Override
                        public int compare(SuggestedTag lhs, SuggestedTag rhs)
                        {
                            final float weightLhS = lhs.getWeight();
                            final float weightRhS = rhs.getWeight();
                            return (weightLhS > weightRhS) ? -1 : ((weightLhS == weightRhS) ? 0 : 1);
                        }
                    });

                    SuggestedTagArrayAdapter tagListAdapter = new SuggestedTagArrayAdapter(BroadcastActivity.this, mOnTagSelectedListener, tagList);
                    mTagListView.setAdapter(tagListAdapter);
                    // The touch listener is attached only once tags exist, and the first automatic
                    // scroll runs 2 seconds after they appear.
                    mTagListView.setOnTouchListener(mOnTouchListener);
                    mAutoScrollHandler.postDelayed(mAutoScrollRunnable, 2000);
                }
            }
        }
    };

    private final SuggestedTagArrayAdapter.OnTagSelectedListener mOnTagSelectedListener = new SuggestedTagArrayAdapter.OnTagSelectedListener()
    {
        @Override
        public void onTag(SuggestedTag tag)
        {
            StringBuilder sb = new StringBuilder();
            String desc;
            // Adds a separating space only when the text is non-empty and does not end in a space.
            // For example, "fun" plus tag "cat" inserts " #cat " at the cursor. The check looks at
            // the end of the whole text, not at the character before the cursor.
            if (!TextUtils.isEmpty((desc = mVideoDesc.getText().toString()))
                    && !desc.endsWith(" "))
            {
                sb.append(" ");
            }
            sb.append("#").append(tag.getText()).append(" ");

            mVideoDesc.getText().insert(mVideoDesc.getSelectionStart(), sb.toString());
        }
    };

    private final View.OnClickListener mOnSubmitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            performVideoUpload();
        }
    };

    private final View.OnClickListener mOnFacebookButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // The flag is flipped first, so a second click takes the else branch and clears the
            // key and text, deselecting Facebook.
            mShareOnFacebook = !mShareOnFacebook;
            if (mShareOnFacebook)
            {
                if (!SnipperApp.getFacebookController().isSessionOpened())
                {
                    // Disabled while login runs; mFacebookSessionCallback re-enables it in both
                    // onSessionOpened and onFailed.
                    mFacebookButton.setEnabled(false);
                    SnipperApp.getFacebookController().login(BroadcastActivity.this,
                            mFacebookSessionCallback);
                }
                else
                {
                    // An already-open session goes through the same callback as a fresh login, so
                    // key, text and permission handling stay in one place.
                    mFacebookSessionCallback.onSessionOpened();
                    mFacebookButton.setImageResource(R.drawable.facebook_selected_button);
                }
            }
            else
            {
                mSocialShareContainer.mFacebookKey = null;
                mSocialShareContainer.mFacebookText = null;
                mFacebookButton.setImageResource(R.drawable.facebook_not_selected_button);
            }
        }
    };

    private final View.OnClickListener mOnTwitterButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mShareOnTwitter = !mShareOnTwitter;
            if (mShareOnTwitter)
            {

                TwitterController twitterController = SnipperApp.getTwitterController();
                if (!twitterController.isSignedInToTwitter())
                {
                    // Stays disabled until onTwitterAuthorizedResult runs with the activity
                    // result.
                    mTwitterButton.setEnabled(false);
                    Intent intent = new Intent(BroadcastActivity.this, AuthorizeTwitterActivity.class);
                    startActivityForResult(intent, AUTHORIZE_TWITTER_REQUEST_CODE);
                }
                else
                {
                    // Being signed in already is handled like a successful authorization, filling
                    // the token, secret and text.
                    onTwitterAuthorizedResult(RESULT_OK);
                    mTwitterButton.setImageResource(R.drawable.twitter_selected_button);
                }
            }
            else
            {
                mSocialShareContainer.mTwitterKey = null;
                mSocialShareContainer.mTwitterSecret = null;
                mSocialShareContainer.mTwitterText = null;
                mTwitterButton.setImageResource(R.drawable.twitter_not_selected_button);
            }
        }
    };

    private final TextView.OnEditorActionListener mOnDoneKeyboardPressed = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // Consuming Done only dismisses the keyboard; any other action returns false so the
            // field handles it normally.
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                KeyboardPresenceHelper.dismissKeyboardIfPresent(BroadcastActivity.this);
                return true;
            }
            return false;
        }
    };

    private final View.OnTouchListener mOnTouchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Each touch restarts a 5-second pause before auto-scrolling resumes. Returning false
            // still lets the list process the touch.
            mAutoScrollHandler.removeCallbacks(mAutoScrollRunnable);
            mAutoScrollHandler.postDelayed(mAutoScrollRunnable, 5000);

            return false;
        }
    };

    private final Handler mAutoScrollHandler = new Handler();

    private final Runnable mAutoScrollRunnable = new Runnable()
    {
        // Direction flag kept between runs, so the list sweeps back and forth.
        boolean mGoBack = false;

        @Override
        public void run()
        {
            // scroll automatically the tag list every 3 seconds

            final int count = mTagListView.getCount();
            if (count > 0)
            {

                int lastItem = mTagListView.getLastVisiblePosition();
                int firstItem = mTagListView.getFirstVisiblePosition();

                // Reverses at the end and goes forward again at the start. Between the ends the
                // previous direction is kept.
                if (lastItem >= count - 1)
                {
                    mGoBack = true;
                }
                else if (firstItem == 0)
                {
                    mGoBack = false;
                }

                // Steps are a sixth of the list width: a 600 px wide list moves 100 px per step
                // over 2 seconds, backwards when returning.
                int amount = mTagListView.getWidth() / 6;
                if (mGoBack)
                {
                    amount = -amount;
                }
                // The runnable reposts itself only while the list has items; an empty list ends
                // the loop until a touch posts it again.
                mTagListView.smoothScrollBy(amount, 2000, false);
                // Request to call again in 3 seconds
                mAutoScrollHandler.postDelayed(this, 3000);
            }
        }
    };

    private final FacebookController.OnSessionAuthorisationOutcomeListener mFacebookSessionCallback =
            new FacebookController.OnSessionAuthorisationOutcomeListener()
            {
                @Override
                public void onSessionOpened()
                {
                    mFacebookButton.setEnabled(true);
                    FacebookController fbController = SnipperApp.getFacebookController();
                    // Publish permission is requested asynchronously; an error from that request
                    // finishes the whole activity.
                    askPermissionForFacebookSharing();
                    // Setting the key and text here is what marks Facebook as selected in the
                    // share container.
                    mSocialShareContainer.mFacebookKey = fbController.getAccessToken();
                    mSocialShareContainer.mFacebookText = getTextForSocials();
                    mFacebookButton.setImageResource(R.drawable.facebook_selected_button);
                }

                @Override
                public void onFailed()
                {
                    mFacebookButton.setEnabled(true);
                    // Resetting the toggle makes the next click attempt login again instead of
                    // deselecting.
                    mShareOnFacebook = false;
                    Toast.makeText(BroadcastActivity.this, R.string.general__oops, Toast.LENGTH_LONG).show();
                    mFacebookButton.setImageResource(R.drawable.facebook_not_selected_button);
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mSocialShareContainer = new SocialShareContainer();
        // Texts are stored raw in the container, and this flag records that they are not
        // URL-encoded.
        mSocialShareContainer.mIsURLEncoded = false;
        setTitle(R.string.share_video);
        setContentView(R.layout.broadcast);

        // Must run before the tag task starts, because its result listener writes to mTagListView.
        findViews();

        // getting suggested tags

        mGetSuggestedTagsTask = new FetchSuggestedTagsTask(mOnGetTagsOutcomeListener);
        mGetSuggestedTagsTask.execute();

        // setting listeners

        mSubmitButton.setOnClickListener(mOnSubmitClickListener);
        mFacebookButton.setOnClickListener(mOnFacebookButtonClickListener);
        mTwitterButton.setOnClickListener(mOnTwitterButtonClickListener);
        mVideoDesc.setOnEditorActionListener(mOnDoneKeyboardPressed);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Location updates are stopped here, in onStop and on submission, since the location is
        // only read while building the upload.
        SnipperApp.getLocationController().removeLocationUpdates();
        mAutoScrollHandler.removeCallbacks(mAutoScrollRunnable);

        if (mGetSuggestedTagsTask != null)
        {
            // Asks the tag task to stop, allowing interruption, so a late result does not reach
            // views of a destroyed activity.
            mGetSuggestedTagsTask.cancel(true);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        SnipperApp.getLocationController().removeLocationUpdates();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Intent intent = getIntent();
        // Source order for the video is the data URI, then EXTRA_STREAM, then the path extra.
        Uri uri = intent.getData();
        if (uri == null)
        {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (uri != null)
        {
            // A file URI maps straight to a path; any other scheme, such as content, is resolved
            // through MediaStoreHelper.
            if ("file".equals(uri.getScheme()))
            {
                mVideoFile = new File(uri.getPath());
            }
            else
            {
                mVideoFile = MediaStoreHelper.fetchFileFromMediaStore(getContentResolver(), uri);
            }
        }

        // Try extra data
        if (mVideoFile == null)
        {
            Bundle extras = getIntent().getExtras();
            String path = null;
            if (extras != null)
            {
                path = extras.getString(EXTRA_VIDEO_FILE_PATH);
            }
            if (path != null)
            {
                mVideoFile = new File(path);
            }
        }

        // A file inside the app's private data directory is discarded and then handled like a
        // missing file.
        if (mVideoFile != null && isInAppDataDir(mVideoFile))
        {
            mVideoFile = null;
        }

        if (mVideoFile == null
                || !mVideoFile.exists())
        {
            Toast.makeText(this, getResources().getString(R.string.signIn__oops), Toast.LENGTH_LONG).show();
            if (DBGConfig.allowLogs)
            {
                Log.d(TAG, "mVideoFile is null or not found! " + mVideoFile);
            }
            // Without a readable video there is nothing to share, so the activity closes after the
            // message.
            finish();
        }
        else
        {
            // Devices that cannot play the video get a MINI_KIND thumbnail still that still
            // carries the file URI.
            if (SnipperVideoContainer.canDevicePlayVideo())
            {
                mVideoContainer.setUri(Uri.fromFile(mVideoFile));

            }
            else
            {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(mVideoFile.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
                mVideoContainer.setStill(thumb, Uri.fromFile(mVideoFile));
            }
        }
    }

    private boolean isInAppDataDir(File file)
    {
        try
        {
            // Canonical paths resolve symlinks and ".." segments before comparing, so indirect
            // paths into the data directory are caught too.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Requiring the separator after the prefix keeps a sibling such as dataDir + "xy/f"
            // from matching.
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        }
        catch (IOException e)
        {
            // If either path cannot be canonicalized, the file is treated as inside the data
            // directory, so onStart rejects it.
            return true;
        }
    }

    private void findViews()
    {
        mVideoContainer = (SnipperVideoContainer) findViewById(R.id.video_container);
        mVideoDesc = (MultilineEditTextWithImeOptions) findViewById(R.id.video_desc_edittext);
        // Labels the keyboard action Done, which mOnDoneKeyboardPressed responds to.
        mVideoDesc.setImeActionLabel(getString(R.string.general__done), EditorInfo.IME_ACTION_DONE);
        mTagListView = (HListView) findViewById(R.id.list_view);
        mSubmitButton = findViewById(R.id.submit_button);
        mFacebookButton = (ImageView) findViewById(R.id.facebook_button);
        mTwitterButton = (ImageView) findViewById(R.id.twitter_button);
    }

    private void performVideoUpload()
    {
        if (!mVideoFile.exists())
        {
            Toast.makeText(this, "Clip file not found", Toast.LENGTH_LONG).show();
        }
        else
        {
            // Prepare upload
            Clip clipInfo = new Clip();
            // The clip title is the trimmed description, while the social texts keep it untrimmed.
            clipInfo.mTitle = mVideoDesc.getText().toString().trim();
            clipInfo.mDatePosted = new Date();
            // The coordinates are read before location updates are stopped on the next line.
            clipInfo.mLatitude = SnipperApp.getLocationController().getLatitude();
            clipInfo.mLongitude = SnipperApp.getLocationController().getLongitude();

            SnipperApp.getLocationController().removeLocationUpdates();

            // The socials chosen get the description as it is now, not as it was when chosen
            if (mSocialShareContainer.mFacebookText != null)
            {
                // Only selected networks have non-null text, so deselected ones stay null and are
                // not shared.
                mSocialShareContainer.mFacebookText = getTextForSocials();
            }
            if (mSocialShareContainer.mTwitterText != null)
            {
                mSocialShareContainer.mTwitterText = getTextForSocials();
            }

            // Create new
            ClipUpload clipUpload = new ClipUpload();
            clipUpload.mClipInfo = clipInfo;
            clipUpload.mShareContainer = mSocialShareContainer;
            clipUpload.mFile = mVideoFile;

            // The upload is persisted through the provider and left to the sync that is triggered
            // next; the activity finishes without waiting for it.
            ClipsToUploadProviderHelper.insertClipUpload(getContentResolver(), clipUpload);

            SnipperApp.getAccountController().triggerSync();
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // Other request codes are left to the superclass call above.
            case AUTHORIZE_TWITTER_REQUEST_CODE:
                onTwitterAuthorizedResult(resultCode);
                break;
        }
    }

    /**
     * Returns the raw description, or a fixed string resource when it is empty. It is called when
     * a network is selected and again on submit.
     */
    private String getTextForSocials()
    {
        String text = mVideoDesc.getText().toString();
        if (TextUtils.isEmpty(text))
        {
            // TODO : find a better way to handle no text
            text = getResources().getString(R.string.settings__tell);
        }
        return text;
    }

    private void askPermissionForFacebookSharing()
    {
        // Asks only when publishing is not yet allowed. The callback reacts only to an exception,
        // which shows a toast and finishes the activity.
        if (!SnipperApp.getFacebookController().canPublish())
        {
            SnipperApp.getFacebookController().requestPublishPermission(this, new Session.StatusCallback()
            {
                @Override
                public void call(Session session, SessionState state, Exception exception)
                {
                    if (exception != null)
                    {
                        Toast.makeText(BroadcastActivity.this, R.string.social__share_facebook_fail, Toast.LENGTH_LONG)
                                .show();
                        BroadcastActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * Shared by the activity result and the already-signed-in path. It re-enables the button in
     * both outcomes and fills the token, secret and text only on RESULT_OK.
     */
    private void onTwitterAuthorizedResult(int resultCode)
    {
        mTwitterButton.setEnabled(true);
        if (resultCode == RESULT_OK)
        {
            mTwitterButton.setImageResource(R.drawable.twitter_selected_button);
            TwitterController tc = SnipperApp.getTwitterController();
            mSocialShareContainer.mTwitterKey = tc.getOauthToken();
            mSocialShareContainer.mTwitterSecret = tc.getOauthTokenSecret();
            mSocialShareContainer.mTwitterText = getTextForSocials();
        }
        else
        {
            mShareOnTwitter = false;
            Toast.makeText(BroadcastActivity.this, R.string.general__oops, Toast.LENGTH_LONG).show();
            mTwitterButton.setImageResource(R.drawable.twitter_not_selected_button);
        }
    }
}
