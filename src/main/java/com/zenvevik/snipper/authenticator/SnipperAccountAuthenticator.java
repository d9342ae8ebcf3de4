/*
 * Plugs the app into Android's AccountManager. Adding an account hands back an intent for the
 * login screen, and a token request is answered at once from the stored account without any
 * network call. Credential checks, property editing and features are not supported, each handled
 * in its own way.
 */
package com.zenvevik.snipper.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.zenvevik.snipper.LoginActivity;
import com.zenvevik.snipper.controllers.AccountController;

/**
 * Authenticator for accounts of type {@link AccountController#ACCOUNT_TYPE}. Adding an account
 * opens the login screen; the account's name is its access token.
 */
public class SnipperAccountAuthenticator extends AbstractAccountAuthenticator {

    private final Context mContext;

    public SnipperAccountAuthenticator(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        Intent intent = new Intent(mContext, LoginActivity.class);
        // Puts the response into the intent, so the login screen can report its outcome back to
        // AccountManager.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        // The token is the account name itself; an account named abc yields the token abc, and
        // nothing is fetched or checked.
        result.putString(AccountManager.KEY_AUTHTOKEN, account.name);
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Unlike confirmCredentials and updateCredentials, which return null, this throws for
        // every call.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // No feature is ever reported, whatever is asked for.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
