package com.zenvevik.snipper.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.zenvevik.snipper.AuthorizeFacebookActivity;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.adapters.UserLinearListAdapter;
import com.zenvevik.snipper.asynctasks.FetchFacebookFriendsOnSnipperTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.models.api.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fragment that displays the fragment to 
 * follow friends from facebook.
 */
public class RegisterFacebookFriendsFragment extends Fragment {
	
	/** Log tag */
	@SuppressWarnings("unused")
	private String TAG = RegisterFacebookFriendsFragment.class.getSimpleName();
	
	private LinearLayout mFacebookLayout;
	
	private View mProgress;
	
	private ListView mListView;
	private UserLinearListAdapter mAdapter;

	/** The layout with no facebook results. */
	private ScrollView mEmptyListView;
	
	/** Request code for the facebook authorization activity. */
	private static final int AUTHORIZE_FACEBOOK_REQUEST_CODE = 134;

	/** The facebook friends. */
	private List<GraphUser> mGraphUsers;
	
	private List<User> mSnipperUsers;
	
	private List<User> mFacebookUsers;

	private FetchFacebookFriendsOnSnipperTask mFindFriendsOnSnipperTask;
	
	/** Permissions needed for facebook posts. */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	/** The constant to retain info across sessions. */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

	/** The variable that knows if we are in the middle of a permission operation on facebook. */
	static public boolean pendingPublishReauthorization = false;

	
	//The following is a Helper to get the correct photo for a certain Facebook ID
	/** The Constant FACEBOOK_IMAGE_URL. */
	public static final String FACEBOOK_IMAGE_URL = "https://graph.facebook.com/%s/picture?";

	//For Facebook: Whenever you use a Session, set up a Session 
	//status callback which will handle state changes and other events which occur during the Session lifecycle
	
	/** The facebook uihelper. */
	private UiLifecycleHelper uiHelper;
	
	/** The Facebook Session callback. */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	
	/**
	 * Registers for the facebook uihelper
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//register for facebook
	    uiHelper = new UiLifecycleHelper(getActivity(), callback);
	    uiHelper.onCreate(savedInstanceState);
	}
	
	/**
	 * Inflate the views and setup them
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		View v=null;
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			v = inflater.inflate(R.layout.register_connect_facebook_fragment_layout_low,
					null, false);
		} else {
			v = inflater.inflate(R.layout.register_connect_facebook_fragment_layout,
					null, false);
		}
		findViews(v);
		setOnClickListeners();
		return v;
	}
	
    /**
     * Notifies the current session state and resumes the facebook helper.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        // For scenarios where the main activity is launched and user
        // session is not null, the session state change notification
        // may not be triggered. Trigger it if it's open/closed.
        Session session = Session.getActiveSession();
        if (session != null && (session.isOpened() || session.isClosed()) ) {
            onSessionStateChange(session, session.getState(), null);
        }

        uiHelper.onResume();
    }	
	
    /**
     * When the activity result arrives, we handle resuming the AuthorizeFacebookActivity
     * or handle the facebook Response.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == AUTHORIZE_FACEBOOK_REQUEST_CODE)) {
			if (SnipperApp.getFacebookController().isSessionOpened()) {
				requestSharingPermissions();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode != AUTHORIZE_FACEBOOK_REQUEST_CODE) {
			getFacebookFriends();
		}
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }	
	
	/**
	 * Pause the facebook helper
	 */
	@Override
	public void onPause() {
		super.onPause();
		uiHelper.onPause();
	}

	/**
	 * Destroy the facebook helper and stop the search of the friends on Snipper
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
        uiHelper.onDestroy();
		if (mFindFriendsOnSnipperTask != null) {
			mFindFriendsOnSnipperTask.cancel(true);
		}
	}
	
	/**
	 * Save the pending publish state and the facebook helper state
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
		uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * Finds the correct views
	 */
	private void findViews(View v) {
		mListView = (ListView) v.findViewById(R.id.list);
		mAdapter = new UserLinearListAdapter(getActivity());
		mListView.setAdapter(mAdapter);
		mListView.setVisibility(View.GONE);
		mProgress = v.findViewById(R.id.progress);
		mFacebookLayout = (LinearLayout) v.findViewById(R.id.facebook_button);
		mEmptyListView = (ScrollView) v.findViewById(R.id.with_no_results);
	}

	/**
	 * Sets the on click listeners for the views
	 */
	private void setOnClickListeners() {
		mFacebookLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				checkIfIsLoggedWithFB();
			}
		});

	}
	
	/**
	 * First we check if we are logged into facebook if not we perform
	 * a login. If we are then we check if we have the needed permissions
	 */
	private void checkIfIsLoggedWithFB() {
		if (SnipperApp.getFacebookController().isSessionOpened()) {
			requestSharingPermissions();
		} else {
			doLoginFB();
		}
	}
	
	/**
	 * Performs the login with facebook
	 * by calling the AuthorizeFacebookActivity
	 */
	private void doLoginFB() {
		Intent authFacebook = new Intent(getActivity(), AuthorizeFacebookActivity.class);
		startActivityForResult(authFacebook, AUTHORIZE_FACEBOOK_REQUEST_CODE);
	}
	
	/**
	 * We request the permission to share a photo on facebook
	 */
	private void requestSharingPermissions() {
		Session session = Session.getActiveSession();
		if (session != null) {
			pendingPublishReauthorization = true;
			Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this,
					PERMISSIONS);
			session.requestNewPublishPermissions(newPermissionsRequest);
		}
	}
	
	/**
	 * Retrieves the facebook friends's of this user
	 */
	private void getFacebookFriends() {
		mProgress.setVisibility(View.VISIBLE);
		SnipperApp.getFacebookController().getFacebookFriends(mOnFriendsRequestListener);
	}
	
	private OnFriendsRequestListener mOnFriendsRequestListener = new OnFriendsRequestListener() {
		
		@Override
		public void onComplete(List<GraphUser> graphUsers) {
			if (graphUsers != null && graphUsers.size() > 0) { 
				mGraphUsers = graphUsers;
				mFacebookUsers = convertToSnipperUsers(mGraphUsers);
				List<String> facebookIds = getIdsFromFBUsers(graphUsers);
				if (mFindFriendsOnSnipperTask != null) {
        			mFindFriendsOnSnipperTask.cancel(true);
        		}
				mFindFriendsOnSnipperTask = new FetchFacebookFriendsOnSnipperTask(mFacebokSnipperFriendsListener, facebookIds);
				mFindFriendsOnSnipperTask.execute();
			} else {
				mProgress.setVisibility(View.GONE);
				// no friends is no error
				if (graphUsers == null) {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.general__server_error), Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	
	/**
	 * We transform the facebook friend's list to our model, so we can
	 * query the snipper backend about which of this users is already 
	 * on snipper.
	 * @param list the facebook friends, sorted by name in place
	 * @return the friends as snipper users
	 */
	private List<User> convertToSnipperUsers(List<GraphUser> list) {
		List<User> snipperUsers = new ArrayList<User>();

		Collections.sort(list, new GraphUserComparator());
		for (GraphUser u : list) {
			User user = new User();
			// Create the Snipper Object fromm the facebook User List
			user.setFacebookId(u.getId());
			user.setDisplayName(u.getName());
			String url = String.format(FACEBOOK_IMAGE_URL, u.getId());
			user.setProfilePicUrl(url);
			snipperUsers.add(user);
		}

		return snipperUsers;
	}
	
	private List<String> getIdsFromFBUsers(List<GraphUser> facebookUsers) {
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < facebookUsers.size(); i++) {
			list.add(facebookUsers.get(i).getId());
		}
		return list;
	}
	/**
	 * Compares two {@link GraphUser} by name.
	 */
	private class GraphUserComparator implements Comparator<GraphUser> {
		@Override
		public int compare(GraphUser c1, GraphUser c2) {
			return c1.getName().compareTo(c2.getName());
		}
	}	
	
	/**
	 * Listener about the status of the Request to Facebook
	 * for the retrieval of the friends.
	 */
	public interface OnFriendsRequestListener {
		 
	    /**
	     * When the operation completes
	     * @param graphUsers the facebook friends received
	     */
	    public void onComplete(List<GraphUser> graphUsers);
	}	
	
	/**
	 * Needed to determine if the client has granted publish permissions.
	 */
	public boolean hasPublishPermissions = false;
	
	/**
	 * When session is opened to facebook, we need the published permissions 
	 */
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened() && pendingPublishReauthorization
				&& state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
			pendingPublishReauthorization = false;
		}
	}	 
	
	private HttpOutcomeListener mFacebokSnipperFriendsListener = new HttpOutcomeListener() {
		
		@Override
		public void onResult(HttpResult result) {
			if (result == HttpResult.OK) {
				mSnipperUsers = mFindFriendsOnSnipperTask.getUserList();
				// Merge the Lists of both facebook friends and Snipper users
				if (mSnipperUsers != null && mSnipperUsers.size() > 0) {
					// Remove the facebook friends that are already Snipper users
					for (User u : mSnipperUsers) {
						String fbId = u.mFacebookId;
						for (int i = 0; i < mFacebookUsers.size(); i++) {
							if (fbId.equalsIgnoreCase(mFacebookUsers.get(i).mFacebookId)) {
								mFacebookUsers.remove(i);
							}
						}
					}
				}
				// fill the Users
				mEmptyListView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);
				mAdapter.clear();
				for (User user : mSnipperUsers) {
					mAdapter.add(user);
				}
				for (User user : mFacebookUsers) {
					mAdapter.add(user);
				}
				mProgress.setVisibility(View.GONE);
				mAdapter.notifyDataSetChanged();
			} else {
				mProgress.setVisibility(View.GONE);
				Toast.makeText(getActivity(), R.string.general__server_error, Toast.LENGTH_SHORT).show();
			}
		}
	};	
	
	

}
