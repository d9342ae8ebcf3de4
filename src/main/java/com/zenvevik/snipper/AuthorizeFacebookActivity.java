/*
 * Signs the user in to Facebook and registers the resulting id and access token with the server.
 * If a session is already open the activity finishes at once with RESULT_OK. Otherwise it logs
 * out, starts login with a listener, and forwards activity results to the active Facebook session
 * so login can complete. When the session opens, a task uploads the credentials and its outcome
 * decides the result before the activity ends.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.Session;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UpdateFacebookAccessTokenTask;
import com.zenvevik.snipper.controllers.FacebookController;

/**
 * An activity to start the Facebook authorizing flow.
 */
public class AuthorizeFacebookActivity extends AuthorizeActivity {
    
    private static final String TAG = AuthorizeFacebookActivity.class.getSimpleName();

    /**
     * Sends the Facebook id and access token to the server once the session is opened.
     */
    private UpdateFacebookAccessTokenTask mUpdateFacebookAccessTokenTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An existing session skips the whole flow, so nothing is sent to the server in that case.
        if(SnipperApp.getFacebookController().isSessionOpened()) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Start from a clean session before logging in.
            SnipperApp.getFacebookController().logout();
            SnipperApp.getFacebookController().login(this, mOnFacebookAuthorisationStateChangeListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any credential upload still running when the activity is destroyed.
        if(mUpdateFacebookAccessTokenTask != null) {
            mUpdateFacebookAccessTokenTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Login returns through this activity's result, which is handed to the active Facebook
        // session so it can finish opening.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);

    }

    private final FacebookController.OnSessionAuthorisationOutcomeListener mOnFacebookAuthorisationStateChangeListener = new FacebookController.OnSessionAuthorisationOutcomeListener() {

        @Override
        public void onSessionOpened() {
            // A repeated open event replaces any earlier upload rather than running two at once.
            if(mUpdateFacebookAccessTokenTask != null) {
                mUpdateFacebookAccessTokenTask.cancel(true);
            }

            final String facebookId = SnipperApp.getFacebookController().getFacebookId();
            final String accessToken = SnipperApp.getFacebookController().getAccessToken();

            mUpdateFacebookAccessTokenTask = new UpdateFacebookAccessTokenTask(facebookId, accessToken);
            mUpdateFacebookAccessTokenTask.setOutcomeListener(new HttpOutcomeListener() {

                @Override
                public void onResult(HttpResult result) {
                    // Only OK sets RESULT_OK; BAD_REQUEST shows the cause reported by the task and
                    // any other outcome shows a generic server error, both keeping the
                    // RESULT_CANCELED set in the base class. Every branch then finishes.
                    switch(result) {
                        case OK:
                            setResult(Activity.RESULT_OK);
                            break;
                        case BAD_REQUEST:
                            Toast.makeText(AuthorizeFacebookActivity.this, getString(R.string.signIn__oops) + ": " + mUpdateFacebookAccessTokenTask.getCause(), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            Toast.makeText(AuthorizeFacebookActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();
                            break;
                    }
                    finish();
                }

            });
            mUpdateFacebookAccessTokenTask.execute();
        }

        @Override
        public void onFailed() {
            // A failed login tells the user and finishes with the default RESULT_CANCELED.
            Toast.makeText(AuthorizeFacebookActivity.this, R.string.general__server_error, Toast.LENGTH_LONG).show();
            finish();
        }

    };

}
