/*
 * Stores the signed-in user's credentials in the Android AccountManager as one account of a custom
 * type. The account name is the access token, the password is the token secret, and the user data
 * records the realm and user name. Adding the account turns on automatic and periodic syncing for
 * the content authority, and setCredentials then asks for an immediate sync. The constructor
 * restores a Facebook session when the stored realm is facebook. Logging out removes every account
 * of the type along with its periodic sync, calls logout on the Facebook and Twitter controllers,
 * clears cached user info and deletes local database data.
 */
package com.zenvevik.snipper.controllers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.WelcomeFragmentActivity;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.providers.DatabaseHelper;

public class AccountController implements CredentialsProvider {
    /**
     * The content authority whose sync is enabled, scheduled and requested for the account.
     */
    public static final String AUTHORITY = "com.zenvevik.SnipperDataProvider";
    public static final String ACCOUNT_TYPE = "com.zenvevik.snipper.ACCOUNT";
    /**
     * User-data keys that addAccount stores with the account and that getRealm and the constructor
     * read back.
     */
    public static final String ACCOUNT_REALM = "realm";
	public static final String ACCOUNT_KEY_USER_NAME = "user_name";

    /**
     * Periodic sync interval in seconds: 60 * 3 = 180, which is three minutes.
     */
    private final static int UPLOAD_SYNC_INTERVAL_IN_SECOND = 60 * 3;
	
	private final static String TAG = AccountController.class.getSimpleName();
    private final Context mContext;
    private final AccountManager mAccountManager;

    /**
     * Passed to setCredentials. addAccount stores it as lowercase text, either facebook or
     * snipper.
     */
    public enum Realm
    {
        SNIPPER, FACEBOOK
    }

    public AccountController(final Context context)
    {
        mContext = context;
        mAccountManager = AccountManager.get(mContext);
        
        AccountManager manager = getAccountManager();
        Account account = getLoggedInAccount();       
        // The stored realm is compared with the lowercased enum name, which matches the lowercase
        // text addAccount writes. The user name and password passed on are the access token and
        // secret saved with the account.
        if (account != null && Realm.FACEBOOK.toString().toLowerCase().equals(manager.getUserData(account, ACCOUNT_REALM)))
        {
        	SnipperApp.getFacebookController().restoreSession(manager.getUserData(account, ACCOUNT_KEY_USER_NAME), manager.getPassword(account));
        }
    }
    
    /**
     * Returns the realm text of the first account of the type. Returns null when no account exists
     * or no realm was stored.
     */
    public String getRealm(){
    	Account account = getSingleAccount();
    	if (account != null) return mAccountManager.getUserData(account, ACCOUNT_REALM);
    	else return null; 
    }

    @Override
    public String getAuthRealm() {
        return getRealm();
    }

    @Override
    public String getAuthAccessToken() {
        Account account = getSingleAccount();
        // The access token is the account name itself, because addAccount builds the account that
        // way.
        return account != null ? account.name : null;
    }

    @Override
    public String getAuthAccessTokenSecret() {
        Account account = getSingleAccount();
        // The token secret is stored as the account password.
        return account != null ? mAccountManager.getPassword(account) : null;
    }

    public AccountManager getAccountManager() {
        return mAccountManager;
    }

    /**
     * Only the first account of the type is used; any further accounts are ignored here.
     */
    public Account getSingleAccount() {
        Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);

        if (accounts.length == 0)
            return null;

        return accounts[0];
    }

    /**
     * Stores the account, then requests an expedited sync. If addAccount creates nothing because
     * the realm, token or secret is null, triggerSync still runs against any account of the type
     * that already exists.
     */
    public void setCredentials(AccountController.Realm realm, String token, String tokenSecret) {
        addAccount(realm, token, tokenSecret);
        triggerSync();
    }

    /**
     * Replaces only the password, so the account name, and with it the access token, stays the
     * same. Does nothing when no account exists.
     */
    public void updateTokenSecret(String tokenSecret) {
        Account account = getSingleAccount();
        if (account != null) {
            mAccountManager.setPassword(account, tokenSecret);
        }
    }

    /**
     * True when at least one account of the type exists, whatever its realm.
     */
    public boolean isUserSignedIn() {
        Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
        return accounts.length > 0;
    }

    /**
     * Returns the same account as getSingleAccount: the first one of the type, or null.
     */
    public Account getLoggedInAccount() {
        Account account = null;
        Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }

    /**
     * Returns null without touching AccountManager when the realm, token or secret is null.
     * Otherwise it returns the new account object.
     */
    private Account addAccount(Realm realm, String accessToken, String accessTokenSecret) {
    	
        Account account = null;
        String realmVal = null;
        // A switch on a null enum throws a NullPointerException, so a null realm is rejected
        // before the switch.
        if (realm == null) return account;
        switch (realm)
        {
        case FACEBOOK:
        	realmVal = "facebook";
        	break;
        case SNIPPER:
        	realmVal = "snipper";
        	break;
        
        }
        if (accessToken != null && accessTokenSecret != null && realmVal != null) {
            // The token becomes the account name, so a different token produces a different
            // account.
            account = new Account(accessToken, ACCOUNT_TYPE);
            // Enables automatic sync for the authority and marks the account syncable (1), so the
            // sync framework will run for it.
            ContentResolver.setSyncAutomatically(account, AUTHORITY,
                    true);

            // add the new fresh account
            ContentResolver.setIsSyncable(account, AUTHORITY, 1);
            
            Bundle userData = new Bundle(); 
            userData.putString(ACCOUNT_REALM, realmVal);
            userData.putString(ACCOUNT_KEY_USER_NAME, accessToken);
            
            // addAccountExplicitly returns false if an account with this name already exists or
            // adding fails. The same account object is returned either way.
            mAccountManager.addAccountExplicitly(account, accessTokenSecret, userData);
            // Schedules a sync every 180 seconds with empty extras. Periodic syncs are identified
            // by account, authority and extras, so removeAccountAndSync passes equal empty extras
            // to cancel this one.
            ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), UPLOAD_SYNC_INTERVAL_IN_SECOND);
            

        }

        return account;
    }

    /**
     * Removes every account of the type, not only the first, together with its periodic sync.
     * removeAccount runs asynchronously and is not awaited here, since no callback or handler is
     * given.
     */
    private void removeAccountAndSync() {
        Account[] accounts = mAccountManager.getAccountsByType(ACCOUNT_TYPE);
         for (Account acc : accounts) {
             ContentResolver.removePeriodicSync(acc, AUTHORITY, new Bundle());
             mAccountManager.removeAccount(acc, null, null);
         }
    }
    
    /**
     * Accounts and syncs are removed first. The Facebook and Twitter controllers then log out,
     * cached user info is cleared, and all local database data is deleted.
     */
    public void logout()
    {
    	removeAccountAndSync();
    	SnipperApp.getFacebookController().logout();
    	SnipperApp.getTwitterController().logout();
    	SnipperApp.getUserContentController().clearUserMeInfo();
    	DatabaseHelper database = new DatabaseHelper(mContext);
        database.deleteAllData();
    }

    /**
     * Runs the same steps as logout(), then opens the welcome screen in a new task with CLEAR_TOP.
     */
    public void logout(ErrorCodes error)
    {
        removeAccountAndSync();
        SnipperApp.getFacebookController().logout();
        SnipperApp.getTwitterController().logout();
        SnipperApp.getUserContentController().clearUserMeInfo();
        DatabaseHelper database = new DatabaseHelper(mContext);
        database.deleteAllData();

        String action = null;
        // Only INVALID_CREDENTIALS sets an intent action, so the welcome screen can tell that case
        // apart. For example, NETWORK_ABSENT leaves the action null.
        switch (error){
            case INVALID_CREDENTIALS:
                action = ErrorCodes.INVALID_CREDENTIALS.toString();
                break;
        }
        Intent intent = new Intent(mContext, WelcomeFragmentActivity.class);
        // NEW_TASK allows the activity to start from a context that is not an activity, such as an
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(action);
        mContext.startActivity(intent);
    }

    public void triggerSync() {
        final Account account = getLoggedInAccount();

        if (account != null) {
            Bundle bundle = new Bundle();
            // EXPEDITED and MANUAL ask the sync framework to run right away, ignoring backoff and
            // the user's auto-sync setting.
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, AUTHORITY, bundle);
        }
    }
    /**
     * Returns the name of the first Google account on the device, or null when there is none.
     */
    public String getDefaultEmailInPhone(){
		Account[] accounts = mAccountManager.getAccountsByType("com.google");
		if(accounts.length==0){
			
			if (DBGConfig.allowLogs) Log.d(TAG,"  lenght == 0");
			return null;
		}
		return accounts[0].name;
		
	}
}
