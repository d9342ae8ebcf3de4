/*
 * Runs the sign-up screen, which offers three paths: Facebook registration, an email form, or a
 * switch to the login screen. The email path checks the form locally, sends a registration task
 * with a hashed password, and on success stores credentials, clears the preferences of several
 * other fragments and fetches the current user. The Facebook path opens a session if needed and
 * registers with the Facebook id and token; if the server answers CONFLICT, it sends an
 * access-token update instead. Every successful path ends in the same user fetch, which hands off
 * to the parent activity's profile editor. One progress dialog field and one field per task are
 * reused across steps and are cleared in onDestroy.
 */
package com.zenvevik.snipper.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.RegisterActivity;
import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.RegisterWithEmailTask;
import com.zenvevik.snipper.asynctasks.RegisterWithFacebookUserTask;
import com.zenvevik.snipper.asynctasks.UpdateFacebookAccessTokenTask;
import com.zenvevik.snipper.baseclasses.BaseFragment;
import com.zenvevik.snipper.consts.AnalyticEvent;
import com.zenvevik.snipper.consts.AnalyticEvent.Action;
import com.zenvevik.snipper.consts.AnalyticEvent.Category;
import com.zenvevik.snipper.controllers.AccountController;
import com.zenvevik.snipper.controllers.FacebookController;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;
import com.zenvevik.snipper.helpers.SHA1Util;
import com.zenvevik.snipper.models.api.User;

import java.util.ArrayList;
import java.util.Iterator;

public class RegisterFragment extends BaseFragment {

    private final static String TAG = RegisterFragment.class.getSimpleName();

    private View mContentView;

    private View mRegisterFacebookRL;
    private View mRegisterEmailRL;

    private EditText mEmailEditText;
    private EditText mFullnameEditText;
    private EditText mPasswordEditText;
    private EditText mPasswordRepeatEditText;

    private View mSubmitButton;

    private View mLoginView;

    /**
     * createAccount rejects any password shorter than this: a 6-character password passes and a
     * 5-character one is refused with a toast.
     */
    public final static int MIN_PASSWORD_LENGTH = 6;

    /**
     * Each task field holds the latest instance of its kind, so it can be cancelled before being
     * replaced and again in onDestroy; tasks that were never started stay null and are skipped.
     */
    private RegisterWithFacebookUserTask mRegisterWithFacebookTask;
    private UpdateFacebookAccessTokenTask mUpdateFacebookAccessTokenTask;
    private RegisterWithEmailTask mRegisterWithEmailTask;
    private FetchUserMeTask mFetchUserMeTask;
    private RegisterActivity mParent;
    /**
     * A single dialog is shared by every step, so each listener cancels it before showing the next
     * one.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The hosting activity must be a RegisterActivity; any other host makes this cast throw
        // ClassCastException.
        mParent = (RegisterActivity) getActivity();
        WindowManager wm = (WindowManager) mParent.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // 720x720 screens get a dedicated square layout
        if (width == 720 && height == 720) {
            mContentView = inflater.inflate(R.layout.welcome_fragment_square_screen, null);
        } else {
            mContentView = inflater.inflate(R.layout.welcome_fragment, null);
        }
        // findViews must run before the email prefill and the listeners, because both dereference
        // the view fields it assigns.
        findViews();

        // Prefills the email field with the device's default account email when one exists; the
        // field stays hidden until the email option is chosen.
        String deviceEmail = SnipperApp.getAccountController().getDefaultEmailInPhone();
        if (!TextUtils.isEmpty(deviceEmail)) {
            mEmailEditText.setText(deviceEmail);
        }

        setOnClickListeners();

        return mContentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the shared dialog and cancels every task this fragment may have started.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.cancel();
        }
        if (mRegisterWithFacebookTask != null) {
            mRegisterWithFacebookTask.cancel(true);
        }
        if (mRegisterWithEmailTask != null) {
            mRegisterWithEmailTask.cancel(true);
        }
        if (mUpdateFacebookAccessTokenTask != null) {
            mUpdateFacebookAccessTokenTask.cancel(true);
        }
        if (mFetchUserMeTask != null) {
            mFetchUserMeTask.cancel(true);
        }
    }

    /**
     * Finishes by collapsing the email form, so the screen first shows only the registration
     * choices and the login link.
     */
    public void findViews() {
        mRegisterFacebookRL = mContentView.findViewById(R.id.register_facebook_layout);
        mRegisterEmailRL = mContentView.findViewById(R.id.register_email_layout);
        mLoginView = mContentView.findViewById(R.id.login);

        mEmailEditText = (EditText) mContentView.findViewById(R.id.edit_email_field);

        mFullnameEditText = (EditText) mContentView.findViewById(R.id.edit_fullname_field);
        mPasswordEditText = (EditText) mContentView.findViewById(R.id.edit_password_field);
        mPasswordRepeatEditText = (EditText) mContentView.findViewById(R.id.edit_password_repeat_field);

        mSubmitButton = mContentView.findViewById(R.id.button_container);

        setIsSigningUpWithEmail(false);
    }

    /**
     * true shows the four text fields and the submit button and hides the email-option row; false
     * does the reverse. The Facebook row is never touched here.
     */
    private void setIsSigningUpWithEmail(boolean isSigningUp) {
        int fieldsVisibility = isSigningUp ? View.VISIBLE : View.GONE;
        mEmailEditText.setVisibility(fieldsVisibility);
        mFullnameEditText.setVisibility(fieldsVisibility);
        mPasswordEditText.setVisibility(fieldsVisibility);
        mPasswordRepeatEditText.setVisibility(fieldsVisibility);
        mSubmitButton.setVisibility(fieldsVisibility);

        mRegisterEmailRL.setVisibility(isSigningUp ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the active Facebook Session, so a login started from this
        // fragment through FacebookController.login can complete.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
    }

    public void setOnClickListeners() {

        // Each entry point below calls logout on the account controller before it starts its own
        // flow.
        mRegisterFacebookRL.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SnipperApp.getAccountController().logout();
                KeyboardPresenceHelper.dismissKeyboardIfPresent(getActivity());
                setIsSigningUpWithEmail(false);
                // With a session already open, the Facebook login UI is skipped and registration
                // starts through the same callback that login would fire.
                if (SnipperApp.getFacebookController().isSessionOpened()) {
                    mFacebookSessionCallback.onSessionOpened();
                } else {
                    SnipperApp.getFacebookController().login(RegisterFragment.this, mFacebookSessionCallback);
                }
            }
        });

        mRegisterEmailRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnipperApp.getAccountController().logout();
                KeyboardPresenceHelper.dismissKeyboardIfPresent(getActivity());
                setIsSigningUpWithEmail(true);
            }
        });

        mLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnipperApp.getAccountController().logout();
                KeyboardPresenceHelper.dismissKeyboardIfPresent(getActivity());
                mParent.launchLogin();
            }
        });

        // The Done key on the repeat-password field submits the form just like the button;
        // returning true consumes that action, and any other action returns false for default
        // handling.
        mPasswordRepeatEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    SnipperApp.getAccountController().logout();
                    createAccount();
                    return true;
                }

                return false;
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SnipperApp.getAccountController().logout();
                createAccount();
            }
        });
    }

    @SuppressLint("DefaultLocale")
    private void createAccount() {
        KeyboardPresenceHelper.dismissKeyboardIfPresent(getActivity());

        String email = mEmailEditText.getText().toString();
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(getActivity(), R.string.profile__enter_email, Toast.LENGTH_LONG).show();
            return;
        }

        String fullname = mFullnameEditText.getText().toString();
        if (TextUtils.isEmpty(fullname)) {
            Toast.makeText(getActivity(), R.string.please_fill_in_display_name, Toast.LENGTH_LONG).show();
            return;
        }

        String password = mPasswordEditText.getText().toString();
        String repeatPass = mPasswordRepeatEditText.getText().toString();

        if (TextUtils.isEmpty(password)) {
            Toast.makeText(getActivity(), R.string.profile__edit_password, Toast.LENGTH_LONG).show();
            return;
        }

        if (password.length() < MIN_PASSWORD_LENGTH) {
            Toast.makeText(getActivity(), R.string.register__pass_lenght, Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(repeatPass) || !password.equals(repeatPass)) {
            Toast.makeText(getActivity(), R.string.matchpass, Toast.LENGTH_LONG).show();
            return;
        }

        // The upper-cased hash is what the task sends, and on success the same value is stored as
        // the credential.
        String hashedPassword = SHA1Util.SHA1hash(password);
        hashedPassword = hashedPassword.toUpperCase();

        // The name is split at the first space only: "  Ana Maria Lopez " trims to "Ana Maria
        // Lopez" and gives first "Ana" and last "Maria Lopez"; "Ana" alone gives a one-element
        // array, so the last name becomes "".
        String[] names = fullname.trim().split(" ", 2);
        mRegisterWithEmailTask = new RegisterWithEmailTask(email, hashedPassword, names[0], names.length > 1 ? names[1] : "");
        mRegisterWithEmailTask.setOutcomeListener(mRegisterWithEmailOutcomeListener);
        // The dialog is indeterminate and cancelable; cancelling it sets no listener, so the task
        // keeps running.
        mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), "", true, true);
        mRegisterWithEmailTask.execute();
    }

    private void deletePreviousPrefferences() {
        deleteFirstTimeFlowPreferences();
    }

    /**
     * Clears every key in four SharedPreferences files named after other fragments' simple class
     * names, so those screens find empty preferences for the new account; commit writes each one
     * synchronously on the calling thread.
     */
    private void deleteFirstTimeFlowPreferences() {
        ArrayList<SharedPreferences> firstTimeFlowPrefs = new ArrayList<>();
        SharedPreferences suggestedUserSharedPrefs = getActivity().getSharedPreferences(SuggestedUsersFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        firstTimeFlowPrefs.add(suggestedUserSharedPrefs);
        SharedPreferences homeTimeLineSharedPrefs = getActivity().getSharedPreferences(HomeTimelineFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        firstTimeFlowPrefs.add(homeTimeLineSharedPrefs);
        SharedPreferences mySnipperSharedPrefs = getActivity().getSharedPreferences(UserTimelineFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        firstTimeFlowPrefs.add(mySnipperSharedPrefs);
        SharedPreferences myInterestSharedPrefs = getActivity().getSharedPreferences(MyTagsFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        firstTimeFlowPrefs.add(myInterestSharedPrefs);
        Iterator<SharedPreferences> iterator = firstTimeFlowPrefs.iterator();
        while (iterator.hasNext()) {
            SharedPreferences.Editor editor = iterator.next().edit();
            editor.clear().commit();
        }
    }

    /**
     * Shared last step of every successful path. OK with a user stores it, registers the device
     * and opens profile editing. OK with a null user logs out, shows an error and finishes the
     * activity. Any other result only shows an error, leaving the credentials set just before.
     */
    private final HttpOutcomeListener mRetrieveUserMeOutcomeListener = new HttpOutcomeListener() {

        @Override
        public void onResult(HttpResult result) {
            switch (result) {
                case OK:
                    // The user is read from mFetchUserMeTask, which is why each starter cancels
                    // and replaces that field before executing, so it points at the task that
                    // reported.
                    User userMe = mFetchUserMeTask.getUser();
                    if (userMe != null) {
                        SnipperApp.getUserContentController().setLoggedInUser(userMe);
                        SnipperApp.getDeviceContentController().registerDevice();
                        mParent.launchEditProfile();
                    } else {
                        SnipperApp.getAccountController().logout();
                        Toast.makeText(getActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
                        getActivity().finish();
                    }
                    break;
                default:
                    Toast.makeText(getActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Reached only after a Facebook registration CONFLICT. On OK it stores Facebook credentials
     * and fetches the user, but unlike fresh registration it does not clear the first-time-flow
     * preferences.
     */
    private final HttpOutcomeListener mUpdateFacebookAccessTokenOutcomeListener = new HttpOutcomeListener() {

        @Override
        public void onResult(HttpResult result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            switch (result) {
                case OK:
                    // The id and token are read again from the Facebook controller rather than
                    // taken from the task.
                    SnipperApp.getAccountController().setCredentials(AccountController.Realm.FACEBOOK, SnipperApp.getFacebookController().getFacebookId(), SnipperApp.getFacebookController().getAccessToken());
                    if (mFetchUserMeTask != null) {
                        mFetchUserMeTask.cancel(true);
                    }
                    mFetchUserMeTask = new FetchUserMeTask(mRetrieveUserMeOutcomeListener);
                    mFetchUserMeTask.execute();
                    break;
                default:
                    Toast.makeText(getActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private final HttpOutcomeListener mRegisterWithEmailOutcomeListener = new HttpOutcomeListener() {

        @Override
        public void onResult(HttpResult result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            switch (result) {
                case OK:
                    AnalyticEvent.sendEvent(getActivity(), Category.APP_EVENT, Action.REGISTER_SNIPPER_SUCCESSFUL, null);
                    // Uses the email and hash kept on the task, so edits made to the form after
                    // submitting do not change the stored credentials.
                    SnipperApp.getAccountController().setCredentials(AccountController.Realm.SNIPPER, mRegisterWithEmailTask.mEmail, mRegisterWithEmailTask.mHashedPassword);
                    deletePreviousPrefferences();
                    if (mFetchUserMeTask != null) {
                        mFetchUserMeTask.cancel(true);
                    }
                    mFetchUserMeTask = new FetchUserMeTask(mRetrieveUserMeOutcomeListener);
                    mFetchUserMeTask.execute();
                    break;
                // The server reports the account already exists; the user sees a message and the
                // form stays open for another attempt.
                case CONFLICT:
                    AnalyticEvent.sendEvent(getActivity(), Category.APP_EVENT, Action.REGISTER_SNIPPER_FAILED, "CONFILCT");
                    Toast.makeText(getActivity(), R.string.userexists, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(getActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
                    AnalyticEvent.sendEvent(getActivity(), Category.APP_EVENT, Action.REGISTER_SNIPPER_FAILED, "UNKNOWN");
                    break;
            }
        }
    };

    private final HttpOutcomeListener mRegisterWithFacebookOutcomeListener = new HttpOutcomeListener() {

        @Override
        public void onResult(HttpResult result) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            switch (result) {
                case OK:
                    AnalyticEvent.sendEvent(getActivity(), Category.APP_EVENT, Action.REGISTER_FACEBOOK_SUCCESSFUL, null);
                    SnipperApp.getAccountController().setCredentials(AccountController.Realm.FACEBOOK, SnipperApp.getFacebookController().getFacebookId(), SnipperApp.getFacebookController().getAccessToken());
                    deletePreviousPrefferences();
                    if (mFetchUserMeTask != null) {
                        mFetchUserMeTask.cancel(true);
                    }
                    mFetchUserMeTask = new FetchUserMeTask(mRetrieveUserMeOutcomeListener);
                    mFetchUserMeTask.execute();
                    break;
                // An existing account for this Facebook id is not treated as an error: the current
                // access token is sent instead, and mUpdateFacebookAccessTokenOutcomeListener
                // continues to the user fetch.
                case CONFLICT:
                    AnalyticEvent.sendEvent(getActivity(), Category.APP_EVENT, Action.REGISTER_FACEBOOK_FAILED, "CONFLICT");
                    if (mUpdateFacebookAccessTokenTask != null) {
                        mUpdateFacebookAccessTokenTask.cancel(true);
                    }
                    mUpdateFacebookAccessTokenTask = new UpdateFacebookAccessTokenTask(SnipperApp.getFacebookController().getFacebookId(), SnipperApp.getFacebookController().getAccessToken());
                    mUpdateFacebookAccessTokenTask.setOutcomeListener(mUpdateFacebookAccessTokenOutcomeListener);
                    // The new dialog replaces the one cancelled at the top of this method and is
                    // closed by the update listener.
                    mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), "", true, true);
                    mUpdateFacebookAccessTokenTask.execute();
                    break;
                default:
                    AnalyticEvent.sendEvent(getActivity(), Category.APP_EVENT, Action.REGISTER_FACEBOOK_FAILED, "UNKNOWN");
                    Toast.makeText(getActivity(), R.string.general_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Passed to FacebookController.login and also called directly when a session is already open,
     * so both cases converge on the same registration step.
     */
    protected FacebookController.OnSessionAuthorisationOutcomeListener mFacebookSessionCallback = new FacebookController.OnSessionAuthorisationOutcomeListener() {

        @Override
        public void onSessionOpened() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
            // Id and token are taken from the controller at the moment the session opens and
            // passed to the registration task.
            String facebookUserId = SnipperApp.getFacebookController().getFacebookId();
            String facebookAccessToken = SnipperApp.getFacebookController().getAccessToken();

            if (mRegisterWithFacebookTask != null) {
                mRegisterWithFacebookTask.cancel(true);
            }
            mRegisterWithFacebookTask = new RegisterWithFacebookUserTask(facebookUserId, facebookAccessToken);
            mRegisterWithFacebookTask.setOutcomeListener(mRegisterWithFacebookOutcomeListener);
            mProgressDialog = ProgressDialog.show(getActivity(), getString(R.string.please_wait), "", true, true);
            mRegisterWithFacebookTask.execute();
        }

        @Override
        public void onFailed() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
            }
        }
    };

}
