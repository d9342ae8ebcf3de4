/*
 * Shared base for the sign-in screens: onCreate defaults the result to canceled, records the
 * intent action, shows a progress dialog at once and finds the web view. Subclasses later call
 * showWebView to load a page through their own WebViewClient, and changeDialog or dismissDialog to
 * update that same dialog.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;

/**
 * Base activity for the Facebook and Twitter authorization flows.
 */
public abstract class AuthorizeActivity extends BaseFragmentActivity {

	private static final String LOG = AuthorizeActivity.class.getSimpleName();

    public static final int RESULT_UNKNOWN_ERROR = -1000;
    public static final String ACTION_AUTO_LOGIN = "com.zenvevik.snipper.action.AUTO_LOGIN";

	protected String mAction;

	private ProgressDialog mProgressDialog;
	private WebView mWebView;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Defaulting to canceled means any finish before a subclass sets a result reports
        // cancellation to the caller.
        setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.auth);

		mAction = getIntent().getAction();

		mProgressDialog = new ProgressDialog(this);
		// The dialog is visible from the start; it stays up until dismissDialog is called or
		// onDestroy hides it.
		changeDialog(getString(R.string.momentplz));

		mWebView = (WebView) findViewById(R.id.webview);

		CookieManager.getInstance().setAcceptCookie(true);
	}

	protected void changeDialog(final String title) {
		mProgressDialog.setMessage(title);
		mProgressDialog.setIcon(0);
		mProgressDialog.show();
	}

	protected void dismissDialog() {
		mProgressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWebView.stopLoading();
		mProgressDialog.dismiss();		
	}

	/**
	 * Disables caching, reveals the view and installs the client before loading, so the given
	 * client receives the callbacks for this url.
	 */
	public void showWebView(final String url, final WebViewClient webViewClient) {
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setVisibility(View.VISIBLE);
		mWebView.setWebViewClient(webViewClient);
		mWebView.requestFocus(View.FOCUS_DOWN);
		mWebView.loadUrl(url);
	}

}
