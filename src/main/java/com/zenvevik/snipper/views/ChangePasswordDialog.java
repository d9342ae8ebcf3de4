/*
 * Dialog that changes the logged-in user's password. On submit it validates the three fields. The
 * current password passes only if its uppercased SHA-1 hash matches the password stored in the
 * AccountManager. The new hash is then sent in an UpdateUserTask while a progress dialog is shown.
 * The task's listener closes the progress dialog. On success it stores the new hash as the token
 * secret and closes this dialog; on any other result it re-enables submit. dismiss cancels a
 * running task and closes any progress dialog.
 */
package com.zenvevik.snipper.views;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvevik.snipper.R;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.UpdateUserTask;
import com.zenvevik.snipper.helpers.SHA1Util;
import com.zenvevik.snipper.models.api.User;

public class ChangePasswordDialog extends Dialog {
    private EditText mCurrentPasswordField;
    private TextView mCurrentPasswordSubText;

    private EditText mNewPasswordField;
    private TextView mNewPasswordSubText;

    private EditText mConfirmPasswordField;
    private TextView mConfirmPasswordSubText;

    private View mSubmitButton;
    private String mUserMeId;

    private UpdateUserTask mUpdateUserTask;
    private ProgressDialog mProgressDialog;
    /**
     * Kept from submit so the success handler stores the same hash that was sent.
     */
    private String mNewPasswordHash;

    final View.OnClickListener mOnSubmitClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final boolean valid = checkFields();
            if (valid) {
                // Hashes the confirmation field, which checkNew has already found equal to the new
                // password. Upper case matches the form checkCurrent compares against.
                mNewPasswordHash = SHA1Util.SHA1hash(
                        mConfirmPasswordField.getText().toString()).toUpperCase();
                // Only the password is set on the User passed to the update task.
                User userToUpdate = new User();
                userToUpdate.mPassword = mNewPasswordHash;

                // A task already in flight is not replaced, so repeated submits never start a
                // second request while one is pending.
                if (mUpdateUserTask == null) {
                    mUpdateUserTask = new UpdateUserTask(mUserMeId, userToUpdate,
                            mUpdateUserOutcomeListener);
                    mUpdateUserTask.execute();
                    // The last argument makes the progress dialog cancelable by the user while the
                    // task runs.
                    mProgressDialog = ProgressDialog.show(getContext(),
                            getContext().getString(R.string.please_wait),
                            null, true, true);
                }
                // The button stays disabled until the listener reports a result other than OK.
                mSubmitButton.setEnabled(false);
            }
        }
    };

    public ChangePasswordDialog(Context context) {
        super(context);
        setTitle(R.string.change_password);
        setContentView(R.layout.change_password_dialog_layout);

        mCurrentPasswordField = (EditText) findViewById(R.id.current_password);
        mCurrentPasswordSubText = (TextView) findViewById(R.id.current_password_subtext);
        mCurrentPasswordSubText.setVisibility(View.INVISIBLE);

        mNewPasswordField = (EditText) findViewById(R.id.new_password);
        mNewPasswordSubText = (TextView) findViewById(R.id.new_password_subtext);
        mNewPasswordSubText.setVisibility(View.INVISIBLE);

        mConfirmPasswordField = (EditText) findViewById(R.id.password_confirm);
        mConfirmPasswordSubText = (TextView) findViewById(R.id.password_confirm_subtext);
        mConfirmPasswordSubText.setVisibility(View.INVISIBLE);

        mSubmitButton = findViewById(R.id.submit_button);
        mSubmitButton.setOnClickListener(mOnSubmitClickListener);

        // With no logged-in user the dialog dismisses itself at once and mUserMeId stays null.
        User me = SnipperApp.getUserContentController().getLoggedInUser();
        if (me == null) {
            Toast.makeText(context, R.string.not_logged_in, Toast.LENGTH_LONG).show();
            dismiss();
        } else {
            mUserMeId = me.mId;
        }
    }

    @Override
    public void dismiss() {
        // Cancels a pending update, allowing interruption, and closes any progress dialog before
        // the dialog itself goes away.
        if (mUpdateUserTask != null) {
            mUpdateUserTask.cancel(true);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.dismiss();
    }

    private boolean checkFields() {
        boolean valid = true;

        // Uses &= rather than && so checkNew still runs when checkCurrent fails, and every field's
        // hint text is updated on one submit.
        valid &= checkCurrent();
        valid &= checkNew();

        return valid;
    }

    /**
     * @return whether the current password is valid
     */
    private boolean checkCurrent() {
        boolean valid = false;

        String currentPw = mCurrentPasswordField.getText().toString();
        // An empty entry only shows a prompt; a non-empty one is hashed and compared with the
        // stored password.
        if (TextUtils.isEmpty(currentPw)) {
            mCurrentPasswordSubText.setVisibility(View.VISIBLE);
            mCurrentPasswordSubText.setText(R.string.profile__edit_password);
        } else {
            mCurrentPasswordSubText.setVisibility(View.INVISIBLE);

            String hashed = SHA1Util.SHA1hash(currentPw).toUpperCase();
            AccountManager accountManager = SnipperApp.getAccountController().getAccountManager();
            Account account = SnipperApp.getAccountController().getLoggedInAccount();
            // Any difference marks the entry invalid, including a null stored password, since
            // equals(null) is false.
            if (!hashed.equals(accountManager.getPassword(account))) {
                mCurrentPasswordSubText.setVisibility(View.VISIBLE);
                mCurrentPasswordSubText.setText(R.string.register__pass_invalid);
            } else {
                mCurrentPasswordSubText.setVisibility(View.INVISIBLE);
                valid = true;
            }
        }

        return valid;
    }

    /**
     * @return whether the new password and its confirmation are valid
     */
    private boolean checkNew() {
        // Checks run in order: new password present, at least 6 characters, confirmation present,
        // confirmation equal. The first failure sets its hint and stops. For example, a
        // 5-character new password shows the length hint and leaves the confirmation hint
        // unchanged.
        boolean valid = false;

        String newPw = mNewPasswordField.getText().toString();
        if (TextUtils.isEmpty(newPw)) {
            mNewPasswordSubText.setVisibility(View.VISIBLE);
            mNewPasswordSubText.setText(R.string.new_password);
        } else {
            mNewPasswordSubText.setVisibility(View.INVISIBLE);

            if (newPw.length() < 6) {
                mNewPasswordSubText.setVisibility(View.VISIBLE);
                mNewPasswordSubText.setText(R.string.register__pass_lenght);
            } else {
                mNewPasswordSubText.setVisibility(View.INVISIBLE);

                String confPw = mConfirmPasswordField.getText().toString();
                if (TextUtils.isEmpty(confPw)) {
                    mConfirmPasswordSubText.setVisibility(View.VISIBLE);
                    mConfirmPasswordSubText.setText(R.string.new_password_confirm);
                } else {
                    mConfirmPasswordSubText.setVisibility(View.INVISIBLE);

                    if (!newPw.equals(confPw)) {
                        mConfirmPasswordSubText.setVisibility(View.VISIBLE);
                        mConfirmPasswordSubText.setText(R.string.matchpass);
                    } else {
                        mConfirmPasswordSubText.setVisibility(View.INVISIBLE);
                        valid = true;
                    }
                }
            }
        }

        return valid;
    }

    private final HttpOutcomeListener mUpdateUserOutcomeListener = new HttpOutcomeListener() {

        @Override
        public void onResult(HttpResult result) {
            // Clearing the task lets a later submit start a new request after a failure.
            mUpdateUserTask = null;
            mProgressDialog.dismiss();
            mProgressDialog = null;

            // OK stores the new hash as the account's token secret and closes the dialog.
            // BAD_REQUEST and every other result show a message and re-enable submit so the user
            // can retry.
            switch (result) {
                case OK:
                    Toast.makeText(getContext(), R.string.password_updated, Toast.LENGTH_LONG).show();
                    SnipperApp.getAccountController().updateTokenSecret(mNewPasswordHash);
                    ChangePasswordDialog.this.dismiss();
                    break;
                case BAD_REQUEST:
                    Toast.makeText(getContext(), R.string.invalid_password, Toast.LENGTH_LONG).show();
                    mSubmitButton.setEnabled(true);
                    break;
                default:
                    Toast.makeText(getContext(),
                            R.string.general__server_error, Toast.LENGTH_LONG).show();
                    mSubmitButton.setEnabled(true);
                    break;
            }
        }
    };
}
