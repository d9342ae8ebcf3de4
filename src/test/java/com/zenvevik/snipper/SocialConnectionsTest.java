/*
 * Robolectric tests for linking Facebook and Twitter to the signed-in account, for the settings
 * dialog that shows and toggles those links, and for the registration steps that list Facebook
 * friends and phone contacts. Before each test, signIn sends every AsyncTask to a paused executor,
 * signs a new user in through the backend rule and loads that user with FetchUserMeTask. settle()
 * then drains both that executor and the main looper, so results are in place before anything is
 * asserted. Helpers post the Twitter authorisation form directly and feed the redirect to the
 * activity's WebViewClient. PhoneContacts blocks on one contact so a test can look at a half-read
 * list.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.facebook.FacebookStubSettings;
import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.backend.TwitterStandIn;
import com.zenvevik.snipper.controllers.TwitterController;
import com.zenvevik.snipper.fragment.RegisterContactsFragment;
import com.zenvevik.snipper.fragment.RegisterFacebookFriendsFragment;
import com.zenvevik.snipper.views.UserLinearListItemView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SocialConnectionsTest {

    /**
     * JUnit applies this rule around each test; the tests use it for the backend store, for
     * signing a user in and for starting the Twitter server.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    /** The app's AsyncTasks run here, on the test thread, when settle() says so. */
    private final PausedExecutorService mTasks = new PausedExecutorService();

    /**
     * The backend's records, used to create accounts and to check follows and links made by the
     * app.
     */
    private BackendStore mStore;
    /**
     * The account signed in by signIn; tests read its fields back to see what the backend stored,
     * for example mFacebookId.
     */
    private BackendStore.Account mMe;

    @Before
    public void signIn() {
        // Must come before the first execute() so that every AsyncTask, including the one below,
        // waits on mTasks and runs only inside settle().
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
        mStore = mBackend.getStore();
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        // No listener is passed; the loaded user is read with getUser() once settle() has run the
        // task.
        FetchUserMeTask me = new FetchUserMeTask(null);
        me.execute();
        settle();
        // Later activities find this as the logged-in user.
        SnipperApp.getUserContentController().setLoggedInUser(me.getUser());
    }

    /** Runs the queued background work and what it hands to the main thread, until all is done. */
    private void settle() {
        // The do-while idles at least once even when nothing is queued. idleFor advances the main
        // looper's clock by 50 ms and runs the messages that are due. runAll then runs the queued
        // tasks, and the loop goes round again while it ran any, because a task's callback can
        // start another task. A pass that runs none ends the loop.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (mTasks.runAll() > 0);
    }

    /** The Facebook user the stand-in signs in (its "facebook_stub" setting), with friends as JSON. */
    private static void setFacebookUser(String id, String friends) {
        // Mode 0 opens the preferences as private. commit() writes synchronously, so an activity
        // built right after reads the new values. Friends is a JSON array, "[]" for none, and the
        // token is always "token-of-" plus the id, which the tests check.
        RuntimeEnvironment.getApplication().getSharedPreferences(FacebookStubSettings.PREFS_NAME, 0).edit()
                .putString(FacebookStubSettings.KEY_USER_ID, id)
                .putString(FacebookStubSettings.KEY_USER_NAME, "Me on Facebook")
                .putString(FacebookStubSettings.KEY_ACCESS_TOKEN, "token-of-" + id)
                .putString(FacebookStubSettings.KEY_FRIENDS, friends)
                .commit();
    }

    /**
     * setup() creates, starts and resumes the activity; settle() then finishes any task it started
     * in the process.
     */
    private <T extends Activity> T run(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Settings, then a tap on "Manage social networks": the wrapper activity it starts. */
    private ActivityController<ManageSocialsSettingsDialogWrapper> openManageSocials() {
        // The settings list is read at once, without settle().
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        ListAdapter items = list.getAdapter();
        // The loop finds the "manage_socials" preference by identity among the adapter's items.
        // The loop does not stop at a match, so it clicks every matching item.
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i) == settings.getPreferenceScreen().findPreference("manage_socials")) {
                // ListView positions count header views, but adapter indexes do not: with one
                // header, the item at index 3 is clicked at position 4.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
            }
        }
        // The wrapper is built from the intent that settings started, so it gets the same extras.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        ActivityController<ManageSocialsSettingsDialogWrapper> wrapper =
                Robolectric.buildActivity(ManageSocialsSettingsDialogWrapper.class, intent).setup();
        settle();
        return wrapper;
    }

    private static View socialsButton(ActivityController<ManageSocialsSettingsDialogWrapper> wrapper, int id) {
        // Looks up the dialog fragment by its tag; if the tag does not match, dialog is null and
        // the next line throws.
        Fragment dialog = wrapper.get().getSupportFragmentManager().findFragmentByTag("manage socials");
        return dialog.getView().findViewById(id);
    }

    private static int shownImage(View button) {
        // getCreatedFromResId gives the drawable resource the image came from, so it can be
        // compared with R.drawable ids.
        return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
    }

    /** The Twitter sign-in up to its authorisation page, shown in the activity's WebView. */
    private AuthorizeTwitterActivity openTwitterAuthorizePage() {
        return run(AuthorizeTwitterActivity.class, new Intent(RuntimeEnvironment.getApplication(), AuthorizeTwitterActivity.class));
    }

    /** Presses a button of the page the WebView shows, as a person would; returns where it redirects. */
    private static String press(AuthorizeTwitterActivity activity, String button) throws Exception {
        // The URL last loaded into the WebView is the authorisation page, with the request token
        // in its query.
        String page = shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
        // Takes everything after "oauth_token=" up to the end, so the token must be the last
        // parameter: ".../authorize?oauth_token=abc" gives "abc".
        String token = page.substring(page.indexOf("oauth_token=") + "oauth_token=".length());
        // The form is posted to the page's URL with its query string removed.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
        // The redirect is not followed, so the 302 and its Location header stay readable.
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // "Cancel" adds the cancel=Cancel field; any other button name posts only the token.
            out.write(("oauth_token=" + token + (button.equals("Cancel") ? "&cancel=Cancel" : "")).getBytes("UTF-8"));
        }
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The WebView reaching a URL, told to the activity's own WebViewClient as the WebView would. */
    private void reach(AuthorizeTwitterActivity activity, String url) {
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // shouldOverrideUrlLoading and then onPageFinished, the order a WebView reports them in;
        // the return value is ignored. settle() then finishes any token exchange started by the
        // client.
        client.shouldOverrideUrlLoading(webView, url);
        client.onPageFinished(webView, url);
        settle();
    }

    @Test
    public void connectFacebookLinksItToTheAccount() {
        // "[]" means the Facebook user has no friends.
        setFacebookUser("fb-me", "[]");

        AuthorizeFacebookActivity activity = run(AuthorizeFacebookActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AuthorizeFacebookActivity.class));

        // A single run finishes the activity with RESULT_OK, opens the session, and stores the
        // Facebook id and token on the backend account.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(SnipperApp.getFacebookController().isSessionOpened());
        assertEquals("fb-me", SnipperApp.getFacebookController().getFacebookId());
        assertEquals("fb-me", mMe.mFacebookId);
        assertEquals("token-of-fb-me", mMe.mFacebookToken);
    }

    @Test
    public void connectTwitterThroughItsAuthorizePageThenTweet() throws Exception {
        // The Twitter server must be running before the page opens, because opening the page makes
        // the request-token call.
        TwitterStandIn twitter = mBackend.startTwitter();

        AuthorizeTwitterActivity activity = openTwitterAuthorizePage();
        WebView webView = (WebView) activity.findViewById(R.id.webview);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // press returns the redirect's Location, and reach hands it to the activity the way the
        // WebView would.
        reach(activity, press(activity, "Authorize app"));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        TwitterController controller = SnipperApp.getTwitterController();
        assertTrue(controller.isSignedInToTwitter());
        // The access token the controller keeps starts with the server's USER_ID followed by "-".
        assertTrue(controller.getOauthToken().startsWith(TwitterStandIn.USER_ID + "-"));

        // A one-element array lets the anonymous listener store the outcome for the assertions
        // below.
        final HttpResult[] result = new HttpResult[1];
        // The text holds "%" and "&", and the assertion below checks that it reaches the server
        // unchanged.
        controller.createSendTweetTask("My new clip: 100% fun & games", new HttpOutcomeListener() {
            @Override
            public void onResult(HttpResult outcome) {
                result[0] = outcome;
            }
        }).execute();
        settle();
        assertEquals(HttpResult.OK, result[0]);
        assertEquals(Collections.singletonList("My new clip: 100% fun & games"), twitter.getTweets());
    }

    @Test
    public void manageSocialsShowsConnectionsAndTogglesThem() {
        setFacebookUser("fb-me", "[]");
        ActivityController<ManageSocialsSettingsDialogWrapper> wrapper = openManageSocials();
        View facebook = socialsButton(wrapper, R.id.facebook_button);
        View twitter = socialsButton(wrapper, R.id.twitter_button);
        // With nothing linked yet, both buttons show their not-selected images.
        assertEquals(R.drawable.facebook_not_selected_button, shownImage(facebook));
        assertEquals(R.drawable.twitter_not_selected_button, shownImage(twitter));

        // Tapping Twitter only starts the authorise activity; the test never runs it, so Twitter
        // stays unlinked.
        twitter.performClick();
        assertEquals(AuthorizeTwitterActivity.class.getName(),
                shadowOf(wrapper.get()).getNextStartedActivity().getComponent().getClassName());

        facebook.performClick();
        // The Twitter intent was already taken by getNextStartedActivity above, so this one is the
        // Facebook authorise activity, which links the account.
        run(AuthorizeFacebookActivity.class, shadowOf(wrapper.get()).getNextStartedActivity());
        // The wrapper is paused and resumed before its image is checked again.
        wrapper.pause().resume();
        assertEquals(R.drawable.facebook_selected_button, shownImage(facebook));

        // While Facebook is linked, a tap closes the session and starts no activity.
        facebook.performClick();
        assertFalse(SnipperApp.getFacebookController().isSessionOpened());
        assertEquals(R.drawable.facebook_not_selected_button, shownImage(facebook));
        assertNull(shadowOf(wrapper.get()).getNextStartedActivity());
    }

    @Test
    public void registrationFriendsStepFollowsAndInvitesFacebookFriends() {
        // Ada is on Snipper with "fb-ada" linked, so of the two Facebook friends below only Bob is
        // missing from Snipper.
        BackendStore.Account ada = mStore.createEmailUser("ada@example.com", BackendRule.hash("secret2"), "Ada", "Lovelace", "Ada Lovelace");
        mStore.updateFacebookToken(ada, "fb-ada", "token-of-ada");
        setFacebookUser("fb-me", "[{\"id\": \"fb-bob\", \"name\": \"Bob Friend\"}, {\"id\": \"fb-ada\", \"name\": \"Ada L\"}]");
        // The Facebook friends tab is made beside the first one, which the step opens on.
        ConnectYourProfileFragmentActivity host = run(ConnectYourProfileFragmentActivity.class, null);
        // The loop keeps the last match; step stays null if there is none, and the click below
        // would throw.
        RegisterFacebookFriendsFragment step = null;
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof RegisterFacebookFriendsFragment) {
                step = (RegisterFacebookFriendsFragment) fragment;
            }
        }
        // The first tab follows every suggested user: Ada is unfollowed there again.
        mStore.unfollow(mMe, ada);

        step.getView().findViewById(R.id.facebook_button).performClick();
        // The step starts authorisation for a result. The code is handed back through
        // receiveResult with null data, as the system would do when the activity finishes.
        Intent authorize = shadowOf(host).getNextStartedActivityForResult().intent;
        AuthorizeFacebookActivity activity = run(AuthorizeFacebookActivity.class, authorize);
        shadowOf(host).receiveResult(authorize, shadowOf(activity).getResultCode(), null);
        settle();

        ListView list = (ListView) step.getView().findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        // One row per friend. Ada, who is on Snipper, comes first even though the JSON lists her
        // second.
        assertEquals(2, list.getAdapter().getCount());
        UserLinearListItemView onSnipper = (UserLinearListItemView) list.getAdapter().getView(0, null, list);
        UserLinearListItemView notOnSnipper = (UserLinearListItemView) list.getAdapter().getView(1, null, list);
        assertEquals(ada.mId, onSnipper.getUser().mId);
        assertEquals("fb-bob", notOnSnipper.getUser().getFacebookId());

        // Ada was unfollowed above, so her row offers the follow button, and the click follows her
        // on the backend.
        assertEquals(View.VISIBLE, onSnipper.findViewById(R.id.follow_button).getVisibility());
        onSnipper.findViewById(R.id.follow_button).performClick();
        settle();
        assertTrue(mStore.isFollowing(mMe, ada));

        notOnSnipper.findViewById(R.id.invite_button).performClick();
        settle();
        // Inviting Bob posts a story as "fb-me", reports its id in a toast and switches the row to
        // the invited button.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Posted story, id: fb-me_"));
        assertEquals(View.VISIBLE, notOnSnipper.findViewById(R.id.invited_button).getVisibility());
    }

    /**
     * Returns the first fragment of the given type, or null when the host has none.
     */
    private static <T extends Fragment> T stepOf(ConnectYourProfileFragmentActivity host, Class<T> type) {
        for (Fragment fragment : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    @Test
    public void registrationFriendsStepStopsWaitingWithoutFriendsOrWhenTheirSearchFails() {
        setFacebookUser("fb-me", "[]");
        ConnectYourProfileFragmentActivity host = run(ConnectYourProfileFragmentActivity.class, null);
        View step = stepOf(host, RegisterFacebookFriendsFragment.class).getView();
        step.findViewById(R.id.facebook_button).performClick();
        Intent authorize = shadowOf(host).getNextStartedActivityForResult().intent;
        AuthorizeFacebookActivity activity = run(AuthorizeFacebookActivity.class, authorize);
        shadowOf(host).receiveResult(authorize, shadowOf(activity).getResultCode(), null);
        settle();
        // With no friends, the step hides its progress and shows no toast.
        assertEquals(View.GONE, step.findViewById(R.id.progress).getVisibility());
        assertNull(ShadowToast.getLatestToast());

        setFacebookUser("fb-me", "[{\"id\": \"fb-bob\", \"name\": \"Bob Friend\"}]");
        // Appending "/missing" to the base URL makes the friends lookup fail; with one friend set,
        // a lookup is now made, and it ends with the server-error toast.
        SnipperApp.getApiV3Retriever().setBaseUrl(SnipperApp.getApiV3Retriever().getBaseUrl() + "/missing");
        step.findViewById(R.id.facebook_button).performClick();
        settle();
        assertEquals(View.GONE, step.findViewById(R.id.progress).getVisibility());
        assertEquals(host.getString(R.string.general__server_error), ShadowToast.getTextOfLatestToast());
    }

    /** The phone's contacts, an e-mail address each; reading the third one's waits until sGo opens. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Three contacts; each row's index is also its contact id.
         */
        static final String[][] PEOPLE = {{"Ada", "ada@example.com"}, {"Bob", "bob@example.com"}, {"Cy", "cy@example.com"}};
        /**
         * Opened by the reader when the third contact is queried; the test waits on it.
         */
        static final CountDownLatch sReached = new CountDownLatch(1);
        /**
         * Opened by the test; until then the third contact's query blocks.
         */
        static final CountDownLatch sGo = new CountDownLatch(1);

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The contact-list query returns the id, the name and two zero columns. The projection
            // must have four columns, or addRow throws.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor contacts = new MatrixCursor(projection);
                for (int i = 0; i < PEOPLE.length; i++) {
                    contacts.addRow(new Object[] {i, PEOPLE[i][0], 0, 0});
                }
                return contacts;
            }
            // Every other query is an e-mail lookup for one contact: args[0] holds its id as a
            // decimal string, for example "2" for Cy.
            int i = Integer.parseInt(args[0]);
            // Cy, id 2, signals sReached and then blocks on the thread running the task.
            if (i == 2) {
                sReached.countDown();
                try {
                    sGo.await();
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked, because query cannot throw checked
                    // exceptions.
                    throw new IllegalStateException(e);
                }
            }
            // One e-mail row per contact, with no photo.
            MatrixCursor emails = new MatrixCursor(new String[] {Email.DATA, Email.PHOTO_THUMBNAIL_URI});
            emails.addRow(new Object[] {PEOPLE[i][1], null});
            return emails;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Test
    public void registrationContactsStepShowsTheContactsOnceAllReadEvenWhenTheirSearchFails() throws Exception {
        // Registered under the contacts authority, so the app's contact queries reach
        // PhoneContacts.
        Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
        ConnectYourProfileFragmentActivity host = run(ConnectYourProfileFragmentActivity.class, null);
        ViewPager pager = (ViewPager) host.findViewById(R.id.pager);
        // Page 2 is the contacts step.
        pager.setCurrentItem(2, false);
        // Only the main looper is idled, not settle(), so the contact-reading task stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        // The contacts are read in the background; two are in when the page is left and shown again.
        Thread reader = new Thread(new Runnable() {
            public void run() {
                // runNext runs on its own thread because the provider blocks at Cy. On the test
                // thread it would wait on sGo, which only the test opens, so the test would never
                // continue.
                mTasks.runNext();
            }
        });
        reader.start();
        // Returns once Ada and Bob are read and Cy's query is blocked.
        PhoneContacts.sReached.await();
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        View step = stepOf(host, RegisterContactsFragment.class).getView();
        // After the step is left and shown again mid-read, it still shows progress and hides the
        // list.
        assertEquals(View.VISIBLE, step.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, step.findViewById(R.id.list).getVisibility());

        // All read; looking them up on Snipper fails.
        SnipperApp.getApiV3Retriever().setBaseUrl(SnipperApp.getApiV3Retriever().getBaseUrl() + "/missing");
        // Opening sGo lets Cy be read; join waits for the reader, and settle() runs the lookup
        // that follows it.
        PhoneContacts.sGo.countDown();
        reader.join();
        settle();
        assertEquals(View.GONE, step.findViewById(R.id.progress).getVisibility());
        // All three contacts are shown although the lookup failed.
        assertEquals(3, ((ListView) step.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void facebookConnectFailsWithoutFacebookUserOrWhenLinkedToAnother() {
        // The same intent is reused for both attempts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AuthorizeFacebookActivity.class);
        String serverError = RuntimeEnvironment.getApplication().getString(R.string.general__server_error);

        // Nobody signs in to Facebook.
        AuthorizeFacebookActivity activity = run(AuthorizeFacebookActivity.class, intent);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(serverError, ShadowToast.getTextOfLatestToast());

        // The Facebook account belongs to another user: the backend answers 409.
        mStore.createFacebookUser("fb-taken", "token-of-other");
        setFacebookUser("fb-taken", "[]");
        // Without this reset, the first attempt's toast would satisfy the next assertion.
        ShadowToast.reset();
        activity = run(AuthorizeFacebookActivity.class, intent);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(serverError, ShadowToast.getTextOfLatestToast());
        // The failed link leaves mMe with no Facebook id.
        assertNull(mMe.mFacebookId);
    }

    @Test
    public void twitterConnectEndsWithoutSignInWhenRefusedCancelledOrNotVerified() throws Exception {
        // A server that is no Twitter: the request token call fails.
        RuntimeEnvironment.getApplication().getSharedPreferences("TwitterController", 0).edit()
                .putString("api_base", SnipperApp.getApiV3Retriever().getBaseUrl()).commit();
        AuthorizeTwitterActivity activity = openTwitterAuthorizePage();
        assertTrue(activity.isFinishing());
        assertEquals(AuthorizeActivity.RESULT_UNKNOWN_ERROR, shadowOf(activity).getResultCode());

        mBackend.startTwitter();
        // The user cancels on the authorisation page.
        activity = openTwitterAuthorizePage();
        reach(activity, press(activity, "Cancel"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // The redirect carries a verifier Twitter did not issue: the access token is refused.
        activity = openTwitterAuthorizePage();
        String redirect = press(activity, "Authorize app");
        // Keeps the redirect up to "oauth_verifier=" and puts "forged" as the value, which only
        // works when the verifier is the last parameter.
        reach(activity, redirect.substring(0, redirect.indexOf("oauth_verifier=")) + "oauth_verifier=forged");
        assertTrue(activity.isFinishing());
        assertEquals(AuthorizeActivity.RESULT_UNKNOWN_ERROR, shadowOf(activity).getResultCode());

        // None of the three attempts leaves the controller signed in.
        assertFalse(SnipperApp.getTwitterController().isSignedInToTwitter());
    }
}
