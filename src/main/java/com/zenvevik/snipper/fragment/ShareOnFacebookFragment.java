/*
 * Dialog fragment with no content view of its own; when its view is created and no Facebook
 * session is open, it starts a login through the app's shared FacebookController. Because
 * onCreateView returns null, the fragment displays nothing itself. The session callback is a final
 * field, so it is already set when onCreateView passes it to login.
 */
package com.zenvevik.snipper.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.baseclasses.BaseDialogFragment;
import com.zenvevik.snipper.controllers.FacebookController;

public class ShareOnFacebookFragment extends BaseDialogFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		if (!SnipperApp.getFacebookController().isSessionOpened()) {
			SnipperApp.getFacebookController().login(this, mFacebookSessionCallback);
		}

		return null;
	}

	private final FacebookController.OnSessionAuthorisationOutcomeListener mFacebookSessionCallback = new FacebookController.OnSessionAuthorisationOutcomeListener() {

		@Override
		public void onFailed() {

		}

		@Override
		public void onSessionOpened() {

			String authToken = SnipperApp.getFacebookController().getFacebookId();
			authToken = SnipperApp.getFacebookController().getAccessToken();

		}

	};

}
