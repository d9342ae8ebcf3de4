package com.zenvevik.snipper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.zenvevik.snipper.backend.BackendServer;
import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.backend.GravatarStandIn;
import com.zenvevik.snipper.backend.TwitterStandIn;
import com.zenvevik.snipper.controllers.AccountController;
import com.zenvevik.snipper.helpers.SHA1Util;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the backend stand-in (stubs/backend) for a Robolectric test, points the app at it through
 * its api_base setting and signs users in the way the app does. Starts the Gravatar stand-in too, which
 * points the JVM's HTTP proxy setting at itself.
 */
public class BackendRule extends ExternalResource {

    private BackendServer mServer;
    private TwitterStandIn mTwitter;
    private final GravatarStandIn mGravatar = new GravatarStandIn();

    @Override
    protected void before() throws Throwable {
        mServer = new BackendServer();
        SnipperApp.getApiV3Retriever().setBaseUrl(mServer.start());
        mGravatar.start();
    }

    @Override
    protected void after() {
        mServer.stop();
        mGravatar.stop();
        if (mTwitter != null) {
            mTwitter.stop();
        }
    }

    /** Starts the Twitter stand-in (stubs/backend) and points the app's TwitterController at it through its api_base setting. */
    public TwitterStandIn startTwitter() throws IOException {
        mTwitter = new TwitterStandIn();
        RuntimeEnvironment.getApplication().getSharedPreferences("TwitterController", Context.MODE_PRIVATE)
                .edit().putString("api_base", mTwitter.start()).commit();
        return mTwitter;
    }

    public BackendStore getStore() {
        return mServer.getStore();
    }

    public GravatarStandIn getGravatar() {
        return mGravatar;
    }

    /** The secret of the "snipper" realm: the upper-case hex SHA-1 of the password, as the app sends it. */
    public static String hash(String password) {
        return SHA1Util.SHA1hash(password).toUpperCase();
    }

    /** Registers a user with e-mail and password in the stand-in and signs the app in as that user. */
    public BackendStore.Account signInNewUser(String email, String password) {
        BackendStore.Account account = getStore().createEmailUser(email, hash(password), "Test", "User", "Test User");
        SnipperApp.getAccountController().setCredentials(AccountController.Realm.SNIPPER, email, hash(password));
        return account;
    }

    /** Waits for an executed task's background part, then runs its onPostExecute on the main looper. */
    public static void await(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
