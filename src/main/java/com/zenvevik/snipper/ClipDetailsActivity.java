package com.zenvevik.snipper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Toast;

import com.facebook.Session;
import com.zenvevik.snipper.adapters.CommentListAdapter;
import com.zenvevik.snipper.adapters.FilteredUserListAdapter;
import com.zenvevik.snipper.asynctasks.FetchClipDetailsTask;
import com.zenvevik.snipper.asynctasks.FollowUserTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.LikeClipTask;
import com.zenvevik.snipper.asynctasks.UnfollowUserTask;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.fragment.FullScreenVideoFragment;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;
import com.zenvevik.snipper.helpers.SnipperContentTokenizer;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.Comment;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.retrievers.CommentsRetriever;
import com.zenvevik.snipper.views.ClipDetailsView;
import com.zenvevik.snipper.views.ToggleFollowButton;
import com.zenvevik.snipper.views.ToggleFollowButton.State;

import java.util.ArrayList;

/**
 * Clip details activity.
 */
public class ClipDetailsActivity extends BaseFragmentActivity 
{
    private static final String TAG = ClipDetailsActivity.class.getSimpleName();
    
    public static final String CLIP_ID_EXTRA_ARG = "clip_id";
    public static final String ACTION_ENTER_COMMENT = "enter_comment";
    
    private ListView mListView;
    private CommentListAdapter mCommentAdapter;
    private ClipDetailsView mClipDetailsView;
    private MultiAutoCompleteTextView mAddCommentField;
    private View mSubmitCommentButton;
    private ImageView mLikeButton;
    private ToggleFollowButton mToggleFollowButton;
    private View mVideoOptionsButton;
    private View mProgress;
    private FetchClipDetailsTask mClipSyncTask;
    private Clip mClip;
    private String mPendingAction;
    
    private LikeClipTask mLikeClipTask;
    private boolean mScrollToFirstComment;
    
    private final ClipChangedReceiver mClipChangedReceiver = new ClipChangedReceiver();
    
    private FollowUserTask mFollowUserTask;
    private UnfollowUserTask mUnfollowUserTask;
    private User mUserMe;
    
    
    private OrientationEventListener mOrientationListener;


	private boolean isLandscape;
    
    public ClipDetailsView getClipDetailsView() {
    	return mClipDetailsView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mOrientationListener = new OrientationEventListener(ClipDetailsActivity.this,
                SensorManager.SENSOR_DELAY_NORMAL) { 

            @Override
            public void onOrientationChanged(int degrees) {

                // round to nearest degree. add 45 so that the rounding occurs halfway. ie -44 to +44 gives 0
                degrees = ((degrees + 45)/90)*90;
                degrees = degrees % 360;

                if (degrees != mDeviceRotationDegrees){
                    mDeviceRotationDegrees = degrees;
                    if (mDeviceRotationDegrees == 90 || mDeviceRotationDegrees == 270) 
                    { 
                        goToFullScreen();
                    } 
                }
            }
        }; 
		
        setTitle(R.string.watch_clip__title);
        
        // Start by retrieving the clip ID from the intent arguments
        final Intent intent = getIntent();
        final String clipId = intent.getStringExtra(CLIP_ID_EXTRA_ARG);
        
        // Check if the activity has all the info to operate
        if (clipId == null)
        {
            Log.e(TAG, "Missing clip ID!");
            finish();
        } else {
        	
        mPendingAction = intent.getAction();
        
        mUserMe = SnipperApp.getUserContentController().getLoggedInUser();
        
        // Configure the view
        setContentView(R.layout.clipdetails);
        
        // Find the views
        findViews();
        // Turn on the progress bar
        mProgress.setVisibility(View.VISIBLE);
             
        // Create the clip details view
        mClipDetailsView = new ClipDetailsView(this);
        mListView.addHeaderView(mClipDetailsView);
        
        // Attach the comment list adapter
        mCommentAdapter = new CommentListAdapter(this);
        mListView.setAdapter(mCommentAdapter);
        
        // Query the server for this clip's comments
        loadComments(clipId);
        
        // Attach the tokenizer to the text area
        mAddCommentField.setTokenizer(new SnipperContentTokenizer());
        // Attach the autocomplete adapter (that takes care of populating the text field with users as well)
        mAddCommentField.setAdapter(new FilteredUserListAdapter(this));
        
        // Make sure the comment field starts without focus
        mAddCommentField.clearFocus();
        
        // Register ourselves to listen for text changes
        mAddCommentField.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {} // Not used
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {} // Not used
            
            @Override
            public void afterTextChanged(Editable s)
            {
                checkCommentState();
            }
        });
        // Check the comment entry state
        checkCommentState();
        
        // Finally query the server for the clip's details
        fetchClip(clipId);
        mClipChangedReceiver.register(clipId);
        }
    }
    
    
    
    /**
     * find the views
     */
    private void findViews()
    {
        mListView = (ListView) findViewById(R.id.list);
        mAddCommentField = (MultiAutoCompleteTextView) findViewById(R.id.comment_input_field);
        mSubmitCommentButton = findViewById(R.id.submit_comment_button);
        mLikeButton = (ImageView)findViewById(R.id.like_button);
        mVideoOptionsButton = findViewById(R.id.video_options_button);
        
        mProgress = findViewById(R.id.progress);
    }
    
    private int mDeviceRotationDegrees=-1;
    
	@Override
	protected void onResume() 
	{
		super.onResume();
		mOrientationListener.enable();
	}
	
	/**
     * Do any required cleanup on destroy -
     * unregister broadcast, cancel sync tasks, etc.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        mClipChangedReceiver.unregister();
        
        // Make sure to cancel any pending tasks that
        // this activity is keeping track of
        
        mOrientationListener.disable();
        
        if (mLikeClipTask != null)
            mLikeClipTask.cancel(true);
        
        if (mClipSyncTask != null)
            mClipSyncTask.cancel(true);
           
        if (mFollowUserTask != null)
            mFollowUserTask.cancel(true);
        
        if (mUnfollowUserTask != null)
            mUnfollowUserTask.cancel(true);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        
        // Also, notify the view that we're leaving
        mOrientationListener.disable();
        if (mClipDetailsView != null)
            mClipDetailsView.onPause();
        
        
    }
	
	@Override
	public void onStop() {
		super.onStop();
		mOrientationListener.disable();
	    this.getSupportActionBar().show();

	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		final View followActionView = LayoutInflater.from(this).inflate(R.layout.action_bar_toggle_follow_button,null);
		mToggleFollowButton = (ToggleFollowButton) followActionView.findViewById(R.id.toggle_follow_button);
		mToggleFollowButton.setOnToggleListener(mOnToggleFollowListener);
		
		menu.add("Follow").setActionView(followActionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (mClip != null)
		    showFollowState();
		
		return true;
	}

    /** Shows whether one follows the clip's author on the action bar's toggle, once both are there. */
    private void showFollowState()
    {
        if (mToggleFollowButton != null) {
            if (mClip.mUser.mIsFollowing == null || (mUserMe != null && mUserMe.mId.equals(mClip.mUser.mId))) {
                mToggleFollowButton.setVisibility(View.GONE);
            } else {
                mToggleFollowButton.setState(mClip.mUser.mIsFollowing ? State.FOLLOWING : State.NOT_FOLLOWING);
            }
        }
    }
	
	/**
     * Forward the activity result to the active Facebook session.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        
    }
	
    /**
     * Kick off an asynchronous operation fetching clip
     * via syncing with the server.
     * @param clipId The ID of this clip
     */
	private void fetchClip(String clipId) 
    {
        if (mClipSyncTask != null)
            mClipSyncTask.cancel(true);
        
        // Sync this clip with the server 
        mClipSyncTask = new FetchClipDetailsTask(clipId, new HttpOutcomeListener() {
            
            @Override
            public void onResult(HttpResult result)
            {
                // The task is done (or was cancelled) - update the UI
                mProgress.setVisibility(View.GONE);
                
                if (result != HttpResult.OK)
                {
                    // Something went wrong - show an error message
                    // and bail
                    Toast.makeText(ClipDetailsActivity.this, R.string.video_unavailable, Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    // Displays the clip
                    mClip = mClipSyncTask.getClip();
                    
                 // to make sure that the app does not crash if the url to video doesn't exist
                    
                    if (mClip.getVideoUrl() == null )
                    {
                        Toast.makeText(ClipDetailsActivity.this, R.string.video_unavailable, Toast.LENGTH_LONG).show();
                        finish();
                        
                    }
                    else 
                    {
                    mClipDetailsView.apply(mClip);
                    
                    // Set the comment submission button
                    mSubmitCommentButton.setOnClickListener(mAddCommentClickListener);
                    mVideoOptionsButton.setOnClickListener(mOnClipOptionsClickListener);
                    checkCommentState();
                    
                    // Set click listener for like button
                    mLikeButton.setOnClickListener(mLikeButtonClickListener);
                    mLikeButton.setEnabled(true);
                    
                    showFollowState();
                    
                    if (mClip.mIsLiking)
                        mLikeButton.setImageResource(R.drawable.like_icon_red);
                    else
                        mLikeButton.setImageResource(R.drawable.like_icon_white);
                    
                    if (ACTION_ENTER_COMMENT.equals(mPendingAction))
                    {
                        mAddCommentField.requestFocus();
                        KeyboardPresenceHelper.showKeyboard(mAddCommentField, ClipDetailsActivity.this);
                    }
                    
                    mPendingAction = null;
                   
                    }
                    
                }
            }
            
        });
        
        // Kick off the task
        mClipSyncTask.execute();
    }
    
    
    
    /**
     * Load comments for this clip
     * @param clipId The clip ID
     */
    private void loadComments(String clipId)
    {
        // Clear the comment entry field
        mAddCommentField.setText("");
        
        // Query the server for comments
        CommentsRetriever.getComments(new CommentsRetriever.OnCommentsAvailableListener() {
            
            @Override
            public void onCommentsAvaiable(ArrayList<Comment> comments)
            {
                // Replace current comments
                // with new ones
                mCommentAdapter.clear();
                
                if (comments.isEmpty())
                {
                    // No comments...
                    Comment emptyComment = new Comment();
                    emptyComment.mMessage = getString(R.string.watch_clip__no_comments_here);
                    
                    mCommentAdapter.add(emptyComment);
                }
                
                for (Comment comment : comments)
                {
                    mCommentAdapter.add(comment);
                }
                
                if (mScrollToFirstComment)
                {
                    mListView.scrollTo(0, 0);
                    mScrollToFirstComment = false;
                }
            }
        }, clipId);
    }
    
    /**
     * click handler for the Add Comment button
     */
    private final View.OnClickListener mAddCommentClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Grab the comment
            String commentBody = mAddCommentField.getText().toString().trim();
            
            // Check if the comment is empty
            if (!TextUtils.isEmpty(commentBody))
            {
                // Otherwise, construct a new comment object
                Comment comment = new Comment();
                comment.setMessage(commentBody);
                
                // Queue up the task for posting to the server
                mSubmitCommentButton.setEnabled(false);
                
                CommentsRetriever.postComment(new CommentsRetriever.OnCommentPostedListener()
                {
                    @Override
                    public void onCommentPosted(ErrorCodes resultCode)
                    {
                        mSubmitCommentButton.setEnabled(true);
                        switch (resultCode)
                        {
                            case NO_ERROR:
                                Toast.makeText(getBaseContext(), R.string.comment_added, Toast.LENGTH_SHORT).show();
                                KeyboardPresenceHelper.dismissKeyboardIfPresent(ClipDetailsActivity.this);
                                mAddCommentField.clearFocus();
                                // Scroll to the latest comment
                                mScrollToFirstComment = true;
                                
                                // Force a reload of the comment ListView
                                loadComments(mClip.mId);
                                
                                // Dispatch a 'clip changed' broadcast to notify
                                // we've modified this clip (e.g. a comment has been posted)
                                Intent clipChangedBroadcast = BroadcastIntents.createClipChangedIntent(mClip.mId);
                                sendBroadcast(clipChangedBroadcast);
                                
                                break;
                            default:
                                // Flash an error message
                                Toast.makeText(getBaseContext(), R.string.general__server_error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                }, comment, mClip.getId());
                
            }
            else
            {
                Toast.makeText(getBaseContext(), R.string.comment_empty, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    /**
     * Check the comment field state - if it has text, the Send button is shown
     * and the video options button is hidden; otherwise the other way round
     */
    private void checkCommentState()
    {
        String commentBody = mAddCommentField.getText().toString().trim();
        
        // Is there a comment to send?
        if (!TextUtils.isEmpty(commentBody))
        {
            // Show the Send button
            mSubmitCommentButton.setEnabled(true);
            mSubmitCommentButton.setVisibility(View.VISIBLE);
            // Hide the video options button
            mVideoOptionsButton.setEnabled(false);
            mVideoOptionsButton.setVisibility(View.GONE);
        }
        else
        {
            // Hide the Send button
            mSubmitCommentButton.setEnabled(false);
            mSubmitCommentButton.setVisibility(View.GONE);
            // Show the video options button
            mVideoOptionsButton.setEnabled(true);
            mVideoOptionsButton.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Options next to the video
     */
    private final View.OnClickListener mOnClipOptionsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            final ClipOptionsDialog  clipOptionsDialog = new ClipOptionsDialog(ClipDetailsActivity.this,mClip);
            clipOptionsDialog.show();
        }
    };
    
    /**
     * Action handler for the like button
     */
    private final View.OnClickListener mLikeButtonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            mLikeButton.setEnabled(false);
            
            if(mLikeClipTask != null)
            	mLikeClipTask.cancel(true);
            
            mLikeClipTask = new LikeClipTask(mClip.mId, mLikeOutcomeListener, !(mClip.mIsLiking));
            mLikeClipTask.execute();
        }
    };
    
    /**
     * HTTP outcome listener for the like button
     * (on success, broadcasts that this clip has changed)
     */
    private final HttpOutcomeListener mLikeOutcomeListener = new HttpOutcomeListener() {
        
        @Override
        public void onResult(HttpResult result)
        {
            if (result == HttpResult.OK) {
                Intent clipChangedBroadcast = BroadcastIntents.createClipChangedIntent(mClip.mId);
                sendBroadcast(clipChangedBroadcast);
            } else {
                mLikeButton.setEnabled(true);
                Toast.makeText(ClipDetailsActivity.this, R.string.general__server_error, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    /**
     * Intent receiver class for receiving broadcasts
     * for this clip's change - so that we can reload/refresh the view when needed.
     */
    private final class ClipChangedReceiver extends BroadcastReceiver
    {
        private boolean mIsRegistered;
        private String mClipId;
        
        /**
         * Register the receiver
         * @param clipId The ID of the clip to register this receiver for
         */
        public void register(String clipId)
        {
            if (!mIsRegistered)
            {
                mClipId = clipId;
                final IntentFilter filter = new IntentFilter();
                
                // The action for CLIP_CHANGED broadcasts
                filter.addAction(BroadcastIntents.ACTION_CLIP_CHANGED);
                
                // The scheme for these intents - snipper://
                filter.addDataScheme(BroadcastIntents.SNIPPER_DATA_SCHEME);
                // The path for these intents - e.g. snipper://clips/XX-YYY-Z
                final String pathRegex = "//clips/" + clipId;
                filter.addDataPath(pathRegex, PatternMatcher.PATTERN_LITERAL);
                
                // Register the receiver
                registerReceiver(this, filter);
                // Register for FOLLOWEE_CHANGED broadcasts, which carry no data
                registerReceiver(this, new IntentFilter(BroadcastIntents.ACTION_FOLLOWEE_CHANGED));
                mIsRegistered = true;
            }
        }
        
        /**
         * Unregister the receiver
         */
        public void unregister()
        {
            if (mIsRegistered)
            {
                unregisterReceiver(this);
            }
        }
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The clip may not have come yet: reload it by the ID it was opened with
            fetchClip(mClipId);
        }
    }

    /**
     * Listener for the toggle follow button
     */
    private final ToggleFollowButton.OnToggleListener mOnToggleFollowListener = new ToggleFollowButton.OnToggleListener() 
    {        
        @Override
        public void onToggle(State newState)
        {
            if (mClip == null)
                return;            
            
            switch (newState) {
                case FOLLOWING:
                    // Start the follow user task
                    if (mFollowUserTask != null)
                        mFollowUserTask.cancel(true);
                    
                    mFollowUserTask = new FollowUserTask(mClip.mUser.mId, mFollowUserOutcomeListener);
                    mFollowUserTask.execute();
                    break;
                    
                case NOT_FOLLOWING:
                    // Start the unfollow user task
                    if (mUnfollowUserTask != null)
                        mUnfollowUserTask.cancel(true);
                    
                    mUnfollowUserTask = new UnfollowUserTask(mClip.mUser.mId, mUnfollowUserOutcomeListener);
                    mUnfollowUserTask.execute();
                    
                    break;
                    
                default:
                    // Not implemented
            }
        }
    };
    
    /**
     * Listener for the follow user task
     */
    private final HttpOutcomeListener mFollowUserOutcomeListener = new HttpOutcomeListener() 
    {
        @Override
        public void onResult(HttpResult result)
        {
            switch (result) {
                case OK:
                    Toast.makeText(ClipDetailsActivity.this, ClipDetailsActivity.this.getString(R.string.succesfully_following_user, mClip.mUser.mDisplayName), Toast.LENGTH_LONG).show();
                    mToggleFollowButton.setState(State.FOLLOWING);
                    
                    // Notify listeners that the followees have changed
                    
                    Intent clipFollowedBroadcast = new Intent(BroadcastIntents.ACTION_FOLLOWEE_CHANGED);
                    sendBroadcast(clipFollowedBroadcast);
                    
                    break;
                    
                default:
                    // Not implemented
            }
        }
    };
    
    /**
     * Listener for the unfollow user task
     */
    private final HttpOutcomeListener mUnfollowUserOutcomeListener = new HttpOutcomeListener() 
    {
        @Override
        public void onResult(HttpResult result)
        {
            switch (result) {
                case OK:
                    mToggleFollowButton.setState(State.NOT_FOLLOWING);
                    
                  // Notify listeners that the followees have changed
                    
                    Intent clipUnfollowedBroadcast = new Intent(BroadcastIntents.ACTION_FOLLOWEE_CHANGED);
                    sendBroadcast(clipUnfollowedBroadcast);

                    break;
                    
                default:
                    // Not implemented
            }
        }
    };
    
    /**
     * This will be called from the playing video when the user presses "BACK",
     * so that the activity can play the video and enable the orientation listener. 
     */
    public void onBackFromFullScreen() 
    {
    	mClipDetailsView.getVideoContainer().zenveVikVideoView().play();
    	
        mOrientationListener.enable();
    	
	}
    
    /**
     * This will be called from the orientation listener when the user 
     * rotates the phone to landscape mode, so that the video can play in full screen.
     */
    private void goToFullScreen()
    {  
    	if (mClipDetailsView.getVideoContainer().zenveVikVideoView() != null)
    	{
    		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        	   
        	// Hand the current video and its position over to the full screen fragment
        	Uri videoUri = mClipDetailsView.getVideoContainer().zenveVikVideoView().getUri();
        	if (mClipDetailsView.getVideoContainer().zenveVikVideoView().getMediaPlayer() != null && videoUri != null)
        	{            	 
        		Integer milisecsFromBeginningToPause = mClipDetailsView.getVideoContainer().zenveVikVideoView().getMediaPlayer().getCurrentPosition();
        		
        		// pause current video before going into landscape to display full screen
        		mClipDetailsView.getVideoContainer().zenveVikVideoView().getMediaPlayer().pause();
        	    mClipDetailsView.getVideoContainer().zenveVikVideoView().getMediaPlayer().seekTo(mClipDetailsView.getVideoContainer().zenveVikVideoView().getDuration());
        	    
        		if(milisecsFromBeginningToPause == null)
        		{
        			milisecsFromBeginningToPause = 0;
        		}  

        		FullScreenVideoFragment myFullScreenVideoFragment = new FullScreenVideoFragment(videoUri, milisecsFromBeginningToPause, mOrientationListener,mClipDetailsView.getVideoContainer().zenveVikVideoView());
				fragmentTransaction.add(R.id.clip_detail_frame_layout, myFullScreenVideoFragment);
        		fragmentTransaction.addToBackStack(null); 
        		this.mClipDetailsView.getVideoContainer().zenveVikVideoView().setVisibility(View.INVISIBLE);
        		this.mClipDetailsView.getVideoContainer().zenveVikVideoView().mCompletionListener.onCompletion(mClipDetailsView.getVideoContainer().zenveVikVideoView().getMediaPlayer());

        		fragmentTransaction.commit();
        		this.getSupportActionBar().hide();


        		
        	} 
    	}
    }
    
}
