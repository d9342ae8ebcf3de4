/*
 * Exposes the app's account authenticator to the system: the authenticator is built in onCreate
 * and every bind returns its binder, so onCreate must run before onBind.
 */
package com.zenvevik.snipper.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zenvevik.snipper.authenticator.SnipperAccountAuthenticator;
import com.zenvevik.snipper.helpers.DBGConfig;

public class SnipperAuthenticationService extends Service {
    private static final String TAG = "SnipperAuthenticationService";
    private SnipperAccountAuthenticator mSnipperAuthenticator;

    @Override
    public void onCreate() {
        mSnipperAuthenticator = new SnipperAccountAuthenticator(this);
    }

    @Override
    public void onDestroy() {
        if (DBGConfig.allowLogs) Log.d(TAG, "authentication service stopped");
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (DBGConfig.allowLogs) Log.d(TAG, "getBinder()...  returning the AccountAuthenticator binder for intent "
                + intent);
        // Each client gets the binder of the single authenticator that was created for this
        // service instance.
        return mSnipperAuthenticator.getIBinder();
    }
}
