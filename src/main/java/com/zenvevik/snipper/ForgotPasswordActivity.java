/*
 * Lets a user request a password reset by email, and offers a support email for recovering a
 * login. Submit checks that the address is present and well formed. It then disables the button,
 * shows a progress dialog and starts ResetPasswordTask. The task's listener closes the dialog,
 * enables the button again and reports the outcome; after a success or a network failure, the
 * dialog shown also finishes the activity. onRecoverLoginClick builds a message body from device
 * details and passes it to the user content controller to send.
 */
package com.zenvevik.snipper;

import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.ResetPasswordTask;
import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.DialogTemplates;
import com.zenvevik.snipper.helpers.EmailValidator;
import com.zenvevik.snipper.helpers.KeyboardPresenceHelper;

import java.util.Locale;

/**
 * Forgot password activity
 */
public class ForgotPasswordActivity
    extends BaseFragmentActivity
{
    private static final String TAG = ForgotPasswordActivity.class.getSimpleName();

    /**
     * The current reset request; it is cancelled when a new one starts or the activity is
     * destroyed.
     */
    private ResetPasswordTask mTask;

    private EditText mEmailText;
    private View mSubmitButton;

    private ProgressDialog mProgress;

    public void onCreate(Bundle savedInstanceState)
    {
        if (DBGConfig.allowLogs)
        {
            Log.d(TAG, "onCreate");
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgotpassword);

        mEmailText = (EditText) findViewById(R.id.resetPasswordEmail);
        mSubmitButton = findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(mSubmitButtonClickListener);
    }

    /**
     * Dismisses this activity's progress dialog.
     */
    private void dismissProgress()
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
            mProgress = null;
        }
    }

    /**
     * Displays this activity's progress dialog.
     */
    private void showProgress()
    {
        // Any dialog already shown is closed first, so at most one progress dialog exists at a
        // time.
        dismissProgress();

        mProgress = new ProgressDialog(this);
        mProgress.setMessage(getString(R.string.momentplz));
        mProgress.setIcon(0);
        mProgress.show();
    }

    protected void onDestroy()
    {
        // Cancelled before the progress dialog is closed, so the listener is not expected to act
        // on a destroyed activity.
        if (mTask != null)
        {
            mTask.cancel(true);
        }

        dismissProgress();
        super.onDestroy();
    }

    /**
     * Method handling "submit" button clicks.
     */
    private final View.OnClickListener mSubmitButtonClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            if (DBGConfig.allowLogs)
            {
                Log.d(TAG, "recover password button pressed");
            }

            final String email = mEmailText.getText().toString();

            // The empty check runs before the format check, so a blank field gets its own message
            // instead of "invalid email".
            if (TextUtils.isEmpty(email))
            {
                Toast.makeText(ForgotPasswordActivity.this,
                        R.string.profile__enter_email, Toast.LENGTH_LONG)
                        .show();
            } else if (!EmailValidator.isEmailValid(email))
            {
                Toast.makeText(ForgotPasswordActivity.this, R.string.invalidEmail,
                        Toast.LENGTH_LONG).show();
            } else
            {
                // Disable submit button while we wait
                v.setEnabled(false);
                v.setClickable(false);

                // Show progress
                showProgress();

                if (mTask != null)
                {
                    mTask.cancel(true);
                }

                mTask = new ResetPasswordTask(email, mListener);
                mTask.execute();

                KeyboardPresenceHelper
                        .dismissKeyboardIfPresent(ForgotPasswordActivity.this);
            }
        }
    };

    private final HttpOutcomeListener mListener = new HttpOutcomeListener()
    {
        public void onResult(final HttpResult result)
        {
            if (DBGConfig.allowLogs)
            {
                Log.d(TAG, "  result: " + result);
            }

            // The progress dialog is closed and the button restored before the outcome is handled,
            // so a failure leaves the form usable.
            dismissProgress();

            // Re-enable submit button
            mSubmitButton.setEnabled(true);
            mSubmitButton.setClickable(true);

            switch (result)
            {
                case OK:
                    // Show success message and finish
                    DialogTemplates.getSimpleOkDialogWithFinish(
                            ForgotPasswordActivity.this,
                            R.string.forgot_pass__success, null, R.string.general__ok)
                            .show();
                    break;

                case CANNOT_REACH:
                    DialogTemplates.getNoNetworkDialogAndFinish(
                            ForgotPasswordActivity.this).show();
                    break;

                // The server's BAD_REQUEST is reported as an invalid address, the same message as
                // the local check.
                case BAD_REQUEST:
                    Toast.makeText(ForgotPasswordActivity.this, R.string.invalidEmail,
                            Toast.LENGTH_LONG).show();
                    break;

                default:
                    Toast.makeText(ForgotPasswordActivity.this,
                            R.string.general__server_error, Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    /**
     * Method handing "recover login" click.
     * 
     * @param v View
     */
    public void onRecoverLoginClick(final View v)
    {

        if (DBGConfig.allowLogs)
        {
            Log.d(TAG, "recover login button pressed");
        }

        // Stays null if the package lookup fails; the version line is then left out of the body.
        String appVersion = null;
        try
        {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        final String email = getString(R.string.settings__team_mail);
        final String emailChooserTitle = getString(R.string.emailSendTitle);
        final String emailSubject = getString(R.string.emailSubject);
        String emailBody = getString(R.string.emailBodyBegin);

        // The body is built by appending formatted resource strings in order: manufacturer, model,
        // API level, app version if known, then the default locale's display language.
        emailBody = emailBody
                + getString(R.string.emailPhoneManufacturer, Build.MANUFACTURER);
        emailBody = emailBody
                + getString(R.string.emailPhoneModel, Build.MODEL);
        emailBody = emailBody
                + getString(R.string.emailAndroidAPI, Build.VERSION.SDK_INT);

        if (appVersion != null)
        {
            emailBody = emailBody
                    + getString(R.string.emailSnipperVersion, appVersion);
        }

        emailBody = emailBody + getString(R.string.emailLocale, Locale.getDefault().getDisplayLanguage());

        SnipperApp.getUserContentController().sendEmail(this, email,
                emailChooserTitle, emailSubject, emailBody);
    }
}
