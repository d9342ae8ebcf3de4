/*
 * Login screen that signs a user in either with email and password or through a Facebook
 * authorization activity. Both paths store credentials in the account controller and then call
 * fetchMe, which runs a FetchUserMeTask; mLoginListener then reads the outcome. On success the
 * user is saved, the device is registered, RESULT_OK is set and the activity finishes, while
 * failures log the account out and show a message. One progress dialog field is shared: it is
 * shown before each network step and dismissed in onActivityResult, in the listener and in
 * onDestroy.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.consts.AnalyticEvent;
import com.zenvevik.snipper.controllers.AccountController;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.DialogTemplates;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;
import com.zenvevik.snipper.helpers.SHA1Util;
import com.zenvevik.snipper.models.api.User;

public class LoginActivity extends BaseFragmentActivity
{
    /** log tag */
    @SuppressWarnings("unused")
    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mEditEmail;

    private EditText mEditPassword;

    private View mLoginButton;

    private View mForgotPasswordButton;

    private View mLoginFacebookButton;

    /**
     * Current user fetch; kept so that a new login attempt or onDestroy can cancel it, and so the
     * listener can read the user it loaded.
     */
    private FetchUserMeTask mFetchUserMeTask;

    /**
     * Progress dialog shown while a login step runs; set to null after each dismiss so the null
     * checks prevent a second dismiss.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Request code that matches the Facebook authorization result in onActivityResult.
     */
    private static final int AUTHORIZE_FACEBOOK_REQUEST_CODE = 1;

    /**
     * Must run after setContentView, because findViewById only finds views in the inflated layout.
     */
    private void findViewsById()
    {
        mEditEmail = (EditText) findViewById(R.id.username_field);
        mEditPassword = (EditText) findViewById(R.id.password_field);
        mLoginButton = findViewById(R.id.login_button);
        mForgotPasswordButton = findViewById(R.id.forgot_password_button);
        mLoginFacebookButton = findViewById(R.id.login_facebook_button);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hides the action bar and locks the screen to portrait before a layout is chosen.
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Devices older than Honeycomb get a separate layout; both must define the same view ids
        // that findViewsById looks up.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            setContentView(R.layout.login_low);
        }
        else
        {
            setContentView(R.layout.login);
        }

        // Views must be found before listeners are set, because setOnClickListeners uses these
        // fields.
        findViewsById();
        setOnClickListeners();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dismisses any open dialog so it does not outlive its window, and cancels a running fetch
        // so its result is not delivered to a destroyed activity.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mFetchUserMeTask != null)
        {
            mFetchUserMeTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The dialog shown by doLoginFacebook is closed on every return, whether or not
        // authorization succeeded.
        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // Only a successful Facebook authorization continues; a cancel or any other request code
        // leaves the user on this screen.
        if (requestCode == AUTHORIZE_FACEBOOK_REQUEST_CODE && resultCode == Activity.RESULT_OK)
        {
            // The Facebook id and access token act as the username and password for the FACEBOOK
            // realm; fetchMe then checks them against the server.
            SnipperApp.getAccountController()
                    .setCredentials(AccountController.Realm.FACEBOOK,
                            SnipperApp.getFacebookController().getFacebookId(),
                            SnipperApp.getFacebookController().getAccessToken());
            fetchMe();
        }
    }

    /**
     * Handles the result of FetchUserMeTask. Every outcome except the default case logs the
     * account out when it fails, so rejected credentials are not kept.
     */
    private final HttpOutcomeListener mLoginListener = new HttpOutcomeListener()
    {
        @Override
        public void onResult(HttpResult result)
        {
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            switch (result)
            {
                case OK:
                    // Even with an OK result the server user must have both an email and an id;
                    // otherwise it is treated as a failed login.
                    final User userMe = mFetchUserMeTask.getUser();
                    if (userMe == null || TextUtils.isEmpty(userMe.mEmail)
                            || TextUtils.isEmpty(userMe.mId))
                    {
                        SnipperApp.getAccountController().logout();
                        Toast.makeText(getApplicationContext(), R.string.signIn__login_failed,
                                Toast.LENGTH_LONG).show();
                        AnalyticEvent.sendEvent(LoginActivity.this,
                                AnalyticEvent.Category.APP_EVENT, AnalyticEvent.Action.LOGIN_FAILED,
                                null);
                    }
                    else
                    {
                        SnipperApp.getUserContentController().setLoggedInUser(userMe);
                        SnipperApp.getDeviceContentController().registerDevice();
                        // RESULT_OK tells the calling activity that a user is now logged in.
                        setResult(RESULT_OK);
                        AnalyticEvent.sendEvent(LoginActivity.this,
                                AnalyticEvent.Category.APP_EVENT,
                                AnalyticEvent.Action.LOGIN_SUCCESSFUL, null);
                        finish();
                    }
                    break;
                case UNAUTHORIZED:
                    SnipperApp.getAccountController().logout();
                    Toast.makeText(getApplicationContext(), R.string.signIn__login_failed,
                            Toast.LENGTH_LONG).show();
                    AnalyticEvent.sendEvent(LoginActivity.this, AnalyticEvent.Category.APP_EVENT,
                            AnalyticEvent.Action.LOGIN_FAILED, "UNAUTHORIZED");
                    break;
                case NOT_FOUND:
                    SnipperApp.getAccountController().logout();
                    // account not found
                    Toast.makeText(getApplicationContext(), R.string.UandPexist, Toast.LENGTH_LONG)
                            .show();
                    AnalyticEvent.sendEvent(LoginActivity.this, AnalyticEvent.Category.APP_EVENT,
                            AnalyticEvent.Action.LOGIN_FAILED, "NOT_FOUND");
                    break;
                // Any other result shows a dialog instead of a toast and does not call logout.
                default:
                    DialogTemplates.getSimpleOkDialog(LoginActivity.this, R.string.UandPexist,
                            R.string.general__oops, R.string.general__ok).show();
                    AnalyticEvent.sendEvent(LoginActivity.this, AnalyticEvent.Category.APP_EVENT,
                            AnalyticEvent.Action.LOGIN_FAILED, "UNKNOWN");
                    break;
            }
        }
    };

    private void setOnClickListeners()
    {
        mLoginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doLoginSnipper();
            }
        });

        mLoginFacebookButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                doLoginFacebook();
            }
        });

        mForgotPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        // The keyboard's Done action on the password field starts the same login as the button.
        mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent)
            {
                if (id == EditorInfo.IME_ACTION_DONE)
                {
                    doLoginSnipper();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Returns false and shows one dialog when either field is empty. When both are empty, the
     * password message is shown, because the password is checked first; for example, an empty
     * email with password "x" shows the enter-email message.
     */
    private boolean validateInputFields()
    {
        // The keyboard is closed first so the error dialog is not hidden behind it.
        KeyboardPresenceHelper.dismissKeyboardIfPresent(LoginActivity.this);

        int errStrIndex = -1;

        String email = mEditEmail.getText().toString();
        String password = mEditPassword.getText().toString();

        boolean isEmailError = TextUtils.isEmpty(email);
        boolean isPasswordError = TextUtils.isEmpty(password);

        if (isPasswordError)
        {
            errStrIndex = R.string.profile__edit_password;
        }
        else
        {
            if (isEmailError)
            {
                errStrIndex = R.string.profile__enter_email;
            }
        }

        if (isEmailError || isPasswordError)
        {
            DialogTemplates.getSimpleOkDialog(this, errStrIndex,
                    R.string.general__oops, R.string.general__ok)
                    .show();
            return false;
        }

        return true;
    }

    private void doLoginSnipper()
    {
        if (!validateInputFields())
        {
            return;
        }

        if (DBGConfig.allowLogs)
        {
            Log.d(TAG, "doLoginSnipper");
        }

        String email = mEditEmail.getText().toString();
        String password = mEditPassword.getText().toString();
        // The SHA-1 result from SHA1Util, upper-cased, is stored as the password instead of the
        // typed text.
        password = SHA1Util.SHA1hash(password).toUpperCase();

        // Clears any earlier account before the new SNIPPER credentials are set.
        SnipperApp.getAccountController().logout();
        SnipperApp.getAccountController()
                .setCredentials(AccountController.Realm.SNIPPER, email, password);

        fetchMe();

    }

    private void doLoginFacebook()
    {
        if (DBGConfig.allowLogs)
        {
            Log.d(TAG, "doLoginFacebook");
        }

        // Shown here and dismissed in onActivityResult; it can be cancelled by the user, which
        // does not stop the authorization activity.
        mProgressDialog = ProgressDialog.show(this,
                getString(R.string.momentplz), getString(R.string.loging), true, true);

        SnipperApp.getAccountController().logout();

        final Intent authFacebook = new Intent(LoginActivity.this, AuthorizeFacebookActivity.class);
        // The result comes back through onActivityResult under AUTHORIZE_FACEBOOK_REQUEST_CODE.
        startActivityForResult(authFacebook, AUTHORIZE_FACEBOOK_REQUEST_CODE);
    }

    /**
     * proceed login
     */
    private void fetchMe()
    {
        // Overwrites the field with a new dialog; callers have already dismissed and cleared any
        // earlier one.
        mProgressDialog = ProgressDialog.show(this, getString(R.string.momentplz),
                getString(R.string.loging), true, true);

        // Cancels an earlier fetch before starting a new one, so repeated taps do not leave two
        // requests in flight.
        if (mFetchUserMeTask != null)
        {
            mFetchUserMeTask.cancel(true);
        }
        mFetchUserMeTask = new FetchUserMeTask(mLoginListener);
        // Runs asynchronously; mLoginListener receives the outcome and reads the user from this
        // same task.
        mFetchUserMeTask.execute();
    }
}
