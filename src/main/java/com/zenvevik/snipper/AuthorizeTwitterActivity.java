/*
 * Runs the Twitter OAuth sign-in inside the embedded web view. Unless already signed in, it logs
 * out, fetches a request token for CALLBACK_URL and loads the returned authorization page. The web
 * view client watches for a redirect to the callback address, clears cookies and extracts
 * oauth_verifier. A second task redeems that verifier for an access token, and its outcome sets
 * RESULT_OK or RESULT_UNKNOWN_ERROR before finishing; onDestroy cancels and clears both tasks.
 */
package com.zenvevik.snipper;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.controllers.TwitterController;
import com.zenvevik.snipper.helpers.DBGConfig;

/**
 * An activity to start the Twitter authorizing flow.
 */
public class AuthorizeTwitterActivity extends AuthorizeActivity {

	private static final String TAG = AuthorizeTwitterActivity.class.getSimpleName();

    /**
     * Callback URL the Twitter OAuth flow redirects to.
     */
	private static final String CALLBACK_URL = "http://www.callback-host.example/";

    /**
     * Both tasks are held in fields so onDestroy can cancel whichever is still running.
     */
    private TwitterController.OauthRequestTokenTask mOauthRequestTokenTask;
    private TwitterController.RedeemAccessTokenTask mRedeemAccessTokenTask;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(SnipperApp.getTwitterController().isSignedInToTwitter()) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Start from a clean session before logging in.
            SnipperApp.getTwitterController().logout();

            mOauthRequestTokenTask = SnipperApp.getTwitterController().getOauthRequestTokenTask(CALLBACK_URL);
            mOauthRequestTokenTask.setOutcomeListener(new HttpOutcomeListener() {
                @Override
                public void onResult(HttpResult result) {
                    // On OK the authorization page from the request-token task is loaded with
                    // mWebViewClient; any failure ends the activity without ever showing the web
                    // view.
                    switch(result) {
                        case OK:
                            showWebView(mOauthRequestTokenTask.getAuthUrl(), mWebViewClient);
                            break;
                        default:
                            // Any other outcome is reported as an unknown error.
                            setResult(RESULT_UNKNOWN_ERROR);
                            finish();
                            break;
                    }
                }
            });
            mOauthRequestTokenTask.execute();

        }
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mOauthRequestTokenTask != null) {
            mOauthRequestTokenTask.cancel(true);
            mOauthRequestTokenTask = null;
        }
        if(mRedeemAccessTokenTask != null) {
            mRedeemAccessTokenTask.cancel(true);
            mRedeemAccessTokenTask = null;
        }
    }


    /**
     * Create Web View Client which will intercept the page rendering process to catch Twitter session
     * redirect and get the <code>oauth_verifier</code> parameter.
     */
    private final WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            if (DBGConfig.allowLogs) Log.i(TAG, "onPageFinished:" + url);

            // Each finished page hides the progress dialog, so the first Twitter page becomes
            // usable once it has loaded.
            dismissDialog();
            // A prefix match on the callback address marks the end of authorization; for example,
            // CALLBACK_URL followed by a query string carrying oauth_verifier matches and is
            // handed to parseCallback, while Twitter's own pages pass through untouched.
            if (url.startsWith(CALLBACK_URL)) {
                final Uri uri = Uri.parse(url);

                changeDialog(getString(R.string.momentplz));

                // Destroy cookies
                CookieManager.getInstance().removeAllCookie();

                // Hiding the view leaves only the progress dialog on screen while the token is
                // redeemed.
                view.setVisibility(View.GONE);
                parseCallback(uri);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            super.shouldOverrideUrlLoading(view, url);
            if (DBGConfig.allowLogs) Log.i(TAG, "shouldOverrideUrlLoading:" + url);

            // Hides the view as soon as navigation to the callback starts; returning false still
            // lets the web view load it, so onPageFinished then processes the callback.
            if (url.startsWith(CALLBACK_URL)) {
                view.setVisibility(View.GONE);
            }
            return false;
        }
    };

    /**
     * Reads oauth_verifier from the callback; without it the activity finishes with
     * RESULT_CANCELED, the result set by the base class.
     */
    private void parseCallback(final Uri uri) {

        // Get the OAuth verifier
        final String code = uri.getQueryParameter("oauth_verifier");
        if (code != null) {
            // Redeem the access token
            changeDialog(getString(R.string.registering));
            // Any earlier redeem task is cancelled so only one listener can end the activity.
            if(mRedeemAccessTokenTask != null) {
                mRedeemAccessTokenTask.cancel(true);
            }
            mRedeemAccessTokenTask = SnipperApp.getTwitterController().createRedeemAccessTokenTask();
            mRedeemAccessTokenTask.setCode(code);
            mRedeemAccessTokenTask.setOutcomeListener(mRedeemAccessTokenOutcomeListener);
            mRedeemAccessTokenTask.execute();
        } else {
            finish();
        }

    }

    private final HttpOutcomeListener mRedeemAccessTokenOutcomeListener = new HttpOutcomeListener() {

        @Override
        public void onResult(HttpResult result) {
            // Only OK reports success; every other HttpResult becomes RESULT_UNKNOWN_ERROR, and
            // either way the activity finishes.
            switch(result) {
                case OK:
                    setResult(RESULT_OK);
                    finish();
                    break;
                default:
                    setResult(RESULT_UNKNOWN_ERROR);
                    finish();
                    break;
            }
        }
    };
}
