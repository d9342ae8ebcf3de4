/*
 * Robolectric tests that start the app at WelcomeFragmentActivity, follow it to MainActivity, and
 * then check user timelines, follow and unfollow, follower and followee dialogs, user search,
 * suggested users and the connect-your-profile list. Each test seeds accounts, follows and clips
 * straight into the BackendStore from BackendRule, then drives the screens. Because the app's
 * backend work finishes later, assertions wait through waitUntil, which idles the main looper
 * until a condition holds or 20 seconds pass. TimelineIntentService intents the app starts are not
 * run on their own, so tests call runTimelineServices before reading timeline data. Rows are read
 * through fresh adapter views, and navigation is checked by taking the next started activity
 * intent.
 */
package com.zenvevik.snipper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.providers.HomeTimelineItemTable;
import com.zenvevik.snipper.services.TimelineIntentService;
import com.zenvevik.snipper.views.TimelineCellView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue [F], people: user timelines, following, follower lists, user search and suggested users, driven
 * from the app's start against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * Adapter positions in MainActivity's left drawer; drawerRowView turns them into child indexes
     * by subtracting the first visible position.
     */
    private static final int DRAWER_SEARCH = 0;
    private static final int DRAWER_MY_SNIPPER = 4;
    private static final int DRAWER_SUGGESTED_USERS = 8;

    /**
     * Each test gets the BackendStore and the sign-in helper from this rule, so accounts made here
     * are what the app sees once started.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    private BackendStore mStore;
    /**
     * The signed-in account; tests swap its mPasswordHash to make the app's follow and unfollow
     * calls end in the error toast, then put the saved value back.
     */
    private BackendStore.Account mMe;

    @Before
    public void setUp() {
        mStore = mBackend.getStore();
        // Signing in before any activity starts is what lets startMain's welcome screen move on to
        // MainActivity; the tests expect this account to show as Test User.
        mMe = mBackend.signInNewUser("me@example.com", "secret");
        mStore.setSnipperName(mMe, "me_snip");
    }

    // ---- jobs

    @Test
    public void userTimelineShowsTheUserAndTheClipsAndMyOverlayOnce() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        ann.mAbout = "Loves clips";
        postClip(ann, "Sunset");
        // follow(a, b) makes a follow b, so Ann follows me: my Snipper then shows 1 follower and
        // Ann's header shows 1 followee.
        mStore.follow(ann, mMe);
        MainActivity main = startMain();

        clickDrawerRow(main, DRAWER_MY_SNIPPER);
        assertEquals("My Snipper", main.getTitle().toString());
        assertEquals("Test User", text(main, R.id.user_timeline_name));
        assertEquals("1", text(main, R.id.followers_count));
        // The follow toggle is hidden on the signed-in user's own timeline.
        assertEquals(View.GONE, main.findViewById(R.id.toggle_follow_button).getVisibility());
        View explanation = main.findViewById(R.id.explanation);
        assertTrue(explanation.isShown());
        // Clicks go to the explanation's parent: the first one moves the overlay on to the
        // record-button hint, the second removes it.
        View overlay = (View) explanation.getParent();
        overlay.performClick();
        assertTrue(main.findViewById(R.id.record_button_hint).isShown());
        overlay.performClick();
        assertNull(main.findViewById(R.id.explanation));
        // Reopening My Snipper must not bring the overlay back, since it is shown only once.
        clickDrawerRow(main, DRAWER_MY_SNIPPER);
        assertEquals("Test User", text(main, R.id.user_timeline_name));
        assertNull(main.findViewById(R.id.explanation));

        // openTimeline runs the timeline services, so the header and clips are loaded before the
        // checks below.
        UserTimelineFragmentActivity timeline = openTimeline(ann.mId);
        assertEquals("Ann Smith", timeline.getTitle().toString());
        assertEquals("Ann Smith", text(timeline, R.id.user_timeline_name));
        assertEquals("@ann", text(timeline, R.id.snippername));
        assertEquals("Loves clips", text(timeline, R.id.user_timeline_description));
        assertEquals("Ann Smith posted 1 clips", text(timeline, R.id.nr_of_clips));
        assertEquals("0", text(timeline, R.id.followers_count));
        assertEquals("1", text(timeline, R.id.followees_count));
        assertEquals("Sunset", text(timeline, R.id.timeline_item_info_desc));
        // The overlay belongs only to the signed-in user's own timeline.
        assertNull(timeline.findViewById(R.id.explanation));
    }

    @Test
    public void followAndUnfollowFromTheHeaderReachTheHomeTimeline() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        BackendStore.ClipRecord clip = postClip(ann, "Sunset");
        startMain();
        UserTimelineFragmentActivity timeline = openTimeline(ann.mId);

        // The header swaps follow for unfollow only after the backend answers, so the wait is on
        // the unfollow button becoming visible.
        clickAndWait(timeline, R.id.follow_button, R.id.unfollow_button);
        assertTrue(mStore.isFollowing(mMe, ann));
        // Following starts TimelineIntentService work; the home timeline table gains Ann's clip
        // only after it runs.
        runTimelineServices();
        assertEquals(1, homeTimelineRows(clip.mId));

        clickAndWait(timeline, R.id.unfollow_button, R.id.follow_button);
        assertFalse(mStore.isFollowing(mMe, ann));
        runTimelineServices();
        // After unfollowing and running the services again, the clip's rows leave the home
        // timeline.
        assertEquals(0, homeTimelineRows(clip.mId));
    }

    @Test
    public void followerAndFolloweeListsOpenTheUser() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        BackendStore.Account bob = newUser("bob@example.com", "Bob Jones", "bob");
        mStore.follow(bob, ann);
        mStore.follow(ann, mMe);
        startMain();
        UserTimelineFragmentActivity timeline = openTimeline(ann.mId);

        // The followers count opens an AlertDialog whose list fills in later; Bob is Ann's only
        // follower.
        timeline.findViewById(R.id.followers_count_layout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Followers", shadowOf(dialog).getTitle().toString());
        ListView list = waitForRows(dialog, 1);
        assertEquals("Bob Jones", rowText(list, 0, R.id.display_name));
        // Picking a row starts that user's timeline and dismisses the dialog.
        clickRow(list, 0);
        assertStartedTimelineOf(timeline, bob);
        assertFalse(dialog.isShowing());

        timeline.findViewById(R.id.followee_count_layout).performClick();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Following", shadowOf(dialog).getTitle().toString());
        list = waitForRows(dialog, 1);
        // Ann follows only me, so the Following dialog lists Test User.
        assertEquals("Test User", rowText(list, 0, R.id.display_name));
        clickRow(list, 0);
        assertStartedTimelineOf(timeline, mMe);
    }

    @Test
    public void searchFromTheDrawerListsTheMatchesAndOpensTheUser() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        newUser("bob@example.com", "Bob Jones", "bob");
        MainActivity main = startMain();

        // Drawer row 0 holds the search input and button, so they are looked up inside that row.
        View searchRow = drawerRowView(main, DRAWER_SEARCH);
        EditText input = (EditText) searchRow.findViewById(R.id.search_input);
        input.setText("smith");
        searchRow.findViewById(R.id.search_button).performClick();
        // Submitting clears the input and starts SearchUsersFragmentActivity with the typed text
        // as the query extra.
        assertEquals("", input.getText().toString());
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchUsersFragmentActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("smith", search.getStringExtra("query"));

        // Built from the intent main started, so the results screen gets the same query extra;
        // only Ann matches smith.
        SearchUsersFragmentActivity results = Robolectric.buildActivity(SearchUsersFragmentActivity.class, search).setup().get();
        ListView list = waitForRows((ListView) results.findViewById(R.id.list), 1);
        assertEquals("Users", results.getTitle().toString());
        assertEquals("Ann Smith", rowText(list, 0, R.id.display_name));
        assertEquals("@ann", rowText(list, 0, R.id.snippername));
        clickRow(list, 0);
        assertStartedTimelineOf(results, ann);
    }

    @Test
    public void suggestedUsersFromTheDrawerAreFollowedOnceAndOpenTheUser() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting fine location and setting a last-known GPS fix lets the location controller
        // build a query string with latitude 52.5 and longitude 4.25.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(4.25);
        here.setTime(System.currentTimeMillis());
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        BackendStore.Account bob = newUser("bob@example.com", "Bob Jones", "bob");
        mStore.follow(bob, ann);
        MainActivity main = startMain();
        assertTrue(SnipperApp.getLocationController().returnLocationWithLocaleForGet()
                .startsWith("?latitude=52.5&longitude=4.25&locale="));

        clickDrawerRow(main, DRAWER_SUGGESTED_USERS);
        assertEquals("Suggested users", main.getTitle().toString());
        // Bob follows Ann, and both are listed as suggestions, Ann first.
        ListView list = waitForRows((ListView) main.findViewById(R.id.list), 2);
        assertEquals("Ann Smith", rowText(list, 0, R.id.display_name));
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return mStore.getFollowees(mMe).size() == 2;
            }
        });
        clickRow(list, 0);
        assertStartedTimelineOf(main, ann);

        BackendStore.Account cid = newUser("cid@example.com", "Cid Young", "cid");
        SuggestedUsersFragmentActivity again = Robolectric.buildActivity(SuggestedUsersFragmentActivity.class).setup().get();
        list = waitForRows((ListView) again.findViewById(R.id.list), 1);
        assertEquals("Cid Young", rowText(list, 0, R.id.display_name));
        assertFalse(mStore.isFollowing(mMe, cid));
        // Continue closes the screen with RESULT_OK.
        again.findViewById(R.id.continue_button).performClick();
        assertTrue(again.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
    }

    // ---- rules and error paths

    @Test
    public void userRowsFollowAndUnfollow() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        BackendStore.Account bob = newUser("bob@example.com", "Bob Jones", "bob");
        startMain();

        // The query ann matches one row, whose follow button switches to unfollow once the backend
        // answers.
        SearchUsersFragmentActivity results = Robolectric.buildActivity(SearchUsersFragmentActivity.class,
                new Intent().putExtra("query", "ann")).setup().get();
        ListView list = waitForRows((ListView) results.findViewById(R.id.list), 1);
        clickAndWait(list.getChildAt(0), R.id.follow_button, R.id.unfollow_button);
        assertTrue(mStore.isFollowing(mMe, ann));
        assertEquals("You are now following Ann Smith", ShadowToast.getTextOfLatestToast());

        // Ann is already followed, so connect-your-profile lists only Bob, and, like suggested
        // users, it follows him on its own.
        ConnectYourProfileFragmentActivity connect = Robolectric.buildActivity(ConnectYourProfileFragmentActivity.class).setup().get();
        list = waitForRows((ListView) connect.findViewById(R.id.list), 1);
        assertEquals("Bob Jones", rowText(list, 0, R.id.display_name));
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return mStore.getFollowees(mMe).size() == 2;
            }
        });
        // Unfollowing from the row swaps the button back to follow.
        clickAndWait(list.getChildAt(0), R.id.unfollow_button, R.id.follow_button);
        assertFalse(mStore.isFollowing(mMe, bob));
    }

    @Test
    public void refusedFollowOrUnfollowShowsTheErrorAndKeepsTheButtonUsable() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        startMain();
        UserTimelineFragmentActivity timeline = openTimeline(ann.mId);
        // The real hash is saved so it can be put back; with the changed hash the app's calls
        // fail, and the generic error toast is expected.
        String password = mMe.mPasswordHash;
        mMe.mPasswordHash = BackendRule.hash("changed elsewhere");

        clickAndWaitForError(timeline.findViewById(R.id.follow_button));
        assertFalse(mStore.isFollowing(mMe, ann));
        // After a failure the same button must stay shown and enabled so the user can retry.
        assertTrue(timeline.findViewById(R.id.follow_button).isShown());
        assertTrue(timeline.findViewById(R.id.follow_button).isEnabled());

        // Restoring the hash lets the follow go through, so the next failure is tested on
        // unfollow.
        mMe.mPasswordHash = password;
        clickAndWait(timeline, R.id.follow_button, R.id.unfollow_button);
        mMe.mPasswordHash = BackendRule.hash("changed elsewhere");
        clickAndWaitForError(timeline.findViewById(R.id.unfollow_button));
        assertTrue(mStore.isFollowing(mMe, ann));
        assertTrue(timeline.findViewById(R.id.unfollow_button).isShown());
        assertTrue(timeline.findViewById(R.id.unfollow_button).isEnabled());
    }

    @Test
    public void refusedFollowOrUnfollowInAUserRowKeepsTheButtonUsable() throws Exception {
        newUser("ann@example.com", "Ann Smith", "ann");
        newUser("bob@example.com", "Bob Jones", "bob");
        startMain();
        String password = mMe.mPasswordHash;
        SearchUsersFragmentActivity results = Robolectric.buildActivity(SearchUsersFragmentActivity.class,
                new Intent().putExtra("query", "ann")).setup().get();
        // Search row for ann, kept so its buttons can be checked after the failed follow.
        View row = waitForRows((ListView) results.findViewById(R.id.list), 1).getChildAt(0);
        mMe.mPasswordHash = BackendRule.hash("changed elsewhere");
        clickAndWaitForError(row.findViewById(R.id.follow_button));
        assertTrue(row.findViewById(R.id.follow_button).isEnabled());

        mMe.mPasswordHash = password;
        ConnectYourProfileFragmentActivity connect = Robolectric.buildActivity(ConnectYourProfileFragmentActivity.class).setup().get();
        // The failed follow left both users unfollowed, so connect-your-profile lists two rows and
        // then follows both.
        row = waitForRows((ListView) connect.findViewById(R.id.list), 2).getChildAt(0);
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return mStore.getFollowees(mMe).size() == 2;
            }
        });
        // Breaking the hash again makes the unfollow in row 0 fail.
        mMe.mPasswordHash = BackendRule.hash("changed elsewhere");
        clickAndWaitForError(row.findViewById(R.id.unfollow_button));
        assertTrue(row.findViewById(R.id.unfollow_button).isEnabled());
    }

    @Test
    public void userListDialogLoadsTheNextPageAtTheEnd() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        // 31 followers is one more than the first page: 30 rows come first, with a loading footer.
        for (int i = 0; i < 31; i++) {
            mStore.follow(newUser("fan" + i + "@example.com", "Fan " + i, "fan" + i), ann);
        }
        startMain();
        UserTimelineFragmentActivity timeline = openTimeline(ann.mId);

        timeline.findViewById(R.id.followers_count_layout).performClick();
        ListView list = waitForRows(ShadowAlertDialog.getLatestAlertDialog(), 30);
        assertEquals(1, list.getFooterViewsCount());
        // Selecting row 29, the last of the first page, asks for the next page; once all 31 are
        // in, the footer is removed.
        list.setSelection(29);
        waitForRows(list, 31);
        assertEquals(0, list.getFooterViewsCount());
        // Fan 0 followed first and is listed last, at position 30.
        assertEquals("Fan 0", rowText(list, 30, R.id.display_name));
    }

    @Test
    public void searchSkipsAnEmptyQueryAndShowsNoResultsForAnUnmatchedOne() throws Exception {
        MainActivity main = startMain();
        View searchRow = drawerRowView(main, DRAWER_SEARCH);
        EditText input = (EditText) searchRow.findViewById(R.id.search_input);

        // A whitespace-only query starts nothing, whether sent by the button or by the keyboard's
        // search action.
        input.setText("   ");
        searchRow.findViewById(R.id.search_button).performClick();
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertNull(shadowOf(main).getNextStartedActivity());

        input.setText("nobody");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals("nobody", search.getStringExtra("query"));
        // A query with no match ends with the No results placeholder and an empty adapter.
        final SearchUsersFragmentActivity results = Robolectric.buildActivity(SearchUsersFragmentActivity.class, search).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return results.findViewById(R.id.placeholder_title) != null;
            }
        });
        assertEquals("No results", text(results, R.id.placeholder_title));
        assertEquals(0, ((ListView) results.findViewById(R.id.list)).getAdapter().getCount());
    }

    @Test
    public void leavingBeforeTheRepliesDoesNotStopThem() throws Exception {
        BackendStore.Account ann = newUser("ann@example.com", "Ann Smith", "ann");
        startMain();
        // a user timeline left before the timeline service answers
        ActivityController<UserTimelineFragmentActivity> timeline = Robolectric.buildActivity(UserTimelineFragmentActivity.class,
                new Intent().putExtra(UserTimelineFragmentActivity.EXTRA_KEY_USER_ID, ann.mId)).setup();
        // The timeline is destroyed before its service intent runs; running it afterwards must
        // still finish without the activity.
        timeline.pause().stop().destroy();
        runTimelineServices();

        // suggested users, left before the first run's follows end: they are made and told
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        ActivityController<SuggestedUsersFragmentActivity> suggested = Robolectric.buildActivity(SuggestedUsersFragmentActivity.class).setup();
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        suggested.pause().stop().destroy();
        // The second runAll finishes the follows after destroy; Ann is then followed, and the last
        // broadcast is the followee-changed one.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mStore.isFollowing(mMe, ann));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals(BroadcastIntents.ACTION_FOLLOWEE_CHANGED, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void myDeletedClipGoesFromMyTimelineOnItsRefresh() throws Exception {
        postClip(mMe, "One");
        BackendStore.ClipRecord two = postClip(mMe, "Two");
        startMain();
        UserTimelineFragmentActivity timeline = openTimeline(mMe.mId);
        // Clips are listed newest first, so Two comes before One.
        assertEquals(Arrays.asList("Two", "One"), shownClipTitles(timeline.getWindow().getDecorView()));

        mStore.deleteClip(mMe, two);
        // Deleting in the store alone changes nothing on screen; the clip-changed broadcast, once
        // the looper idles, starts a refresh that the services then run.
        timeline.sendBroadcast(BroadcastIntents.createClipChangedIntent(two.mId));
        shadowOf(Looper.getMainLooper()).idle();
        runTimelineServices();
        assertEquals(Arrays.asList("One"), shownClipTitles(timeline.getWindow().getDecorView()));
    }

    // ---- helpers

    private interface Condition {
        boolean holds();
    }

    /**
     * Polls with a 20-second limit, idling the main looper each round so callbacks posted from
     * background threads run; a condition true on the first check returns at once.
     */
    private static void waitUntil(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) {
                return;
            }
            // A condition that never holds fails the test with timed out rather than hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The short sleep gives background threads time between checks.
            Thread.sleep(10);
        }
    }

    /** Runs the TimelineIntentService calls the app started, as Android would, then idles the main looper. */
    private static void runTimelineServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains every started-service intent, dropping those for other services; intents started
        // while handling one are picked up by the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(TimelineIntentService.class.getName())) {
                Robolectric.buildIntentService(TimelineIntentService.class, intent).create().handleIntent();
            }
        }
        // Idling delivers results that the service posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher, signed in, and follows it to the main screen. */
    private static MainActivity startMain() throws Exception {
        // The welcome screen chooses its next screen later, so the test waits until it has started
        // one.
        final WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                // peek leaves the intent queued so the get below can take it and check it is
                // MainActivity.
                return shadowOf(welcome).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the services MainActivity started, so its timeline data is loaded before the test
        // goes on.
        runTimelineServices();
        return main;
    }

    private BackendStore.Account newUser(String email, String displayName, String snipperName) {
        // Every seeded user has the password pw and the fixed names F and L; only email, display
        // name and snipper name differ.
        BackendStore.Account account = mStore.createEmailUser(email, BackendRule.hash("pw"), "F", "L", displayName);
        mStore.setSnipperName(account, snipperName);
        return account;
    }

    private BackendStore.ClipRecord postClip(BackendStore.Account poster, String title) {
        // A three-byte file is stored as video/mp4, and its id is posted with fixed values for the
        // other clip fields.
        String video = mStore.putFile(new byte[] {1, 2, 3}, "video/mp4");
        return mStore.postClip(poster, title, "5", null, null, video, null);
    }

    private static UserTimelineFragmentActivity openTimeline(String userId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserTimelineFragmentActivity.class)
                .putExtra(UserTimelineFragmentActivity.EXTRA_KEY_USER_ID, userId);
        // setup takes the activity through its start, and the services it started are run before
        // returning.
        UserTimelineFragmentActivity activity = Robolectric.buildActivity(UserTimelineFragmentActivity.class, intent).setup().get();
        runTimelineServices();
        return activity;
    }

    private static View drawerRowView(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // A ListView's children are only its laid-out rows, so the adapter position is shifted by
        // the first visible one; a row off screen gives null.
        return drawer.getChildAt(position - drawer.getFirstVisiblePosition());
    }

    private static void clickDrawerRow(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The position doubles as the item id; the idle lets the screen change finish before the
        // services it started are run.
        drawer.performItemClick(drawerRowView(main, position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        runTimelineServices();
    }

    private static void clickAndWait(Activity activity, int buttonId, int shownAfterId) throws Exception {
        // Starts from the content view so the button and the view waited for are searched only
        // there.
        clickAndWait(activity.findViewById(android.R.id.content), buttonId, shownAfterId);
    }

    private static void clickAndWait(final View root, int buttonId, final int shownAfterId) throws Exception {
        root.findViewById(buttonId).performClick();
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                // The wait ends only when the view is VISIBLE, so a button that stays hidden times
                // out.
                return root.findViewById(shownAfterId).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static void clickAndWaitForError(View button) throws Exception {
        // Clearing earlier toasts keeps an old error from ending the wait at once.
        ShadowToast.reset();
        button.performClick();
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                return ShadowToast.showedToast("Something went wrong. Please try again.");
            }
        });
    }

    private static ListView waitForRows(AlertDialog dialog, int count) throws Exception {
        // The dialog's list is found by walking its window's views, since no id is used.
        return waitForRows(findList(dialog.getWindow().getDecorView()), count);
    }

    private static List<String> shownClipTitles(View view) {
        List<String> titles = new ArrayList<String>();
        // Collects titles depth-first, so rows come in on-screen order; a cell is not walked into,
        // and hidden cells are skipped.
        if (view instanceof TimelineCellView && view.isShown()) {
            titles.add(((TextView) view.findViewById(R.id.timeline_item_info_desc)).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                titles.addAll(shownClipTitles(((ViewGroup) view).getChildAt(i)));
            }
        }
        return titles;
    }

    private static ListView findList(View view) {
        // Depth-first search returning the first ListView found, or null if the tree has none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    private static ListView waitForRows(final ListView list, final int count) throws Exception {
        waitUntil(new Condition() {
            @Override
            public boolean holds() {
                // Adding a footer makes the ListView count it in its adapter, so footers are
                // subtracted: 30 rows plus the loading footer give 31 - 1 = 30. The match must be
                // exact.
                return list.getAdapter() != null
                        && list.getAdapter().getCount() - list.getFooterViewsCount() == count;
            }
        });
        return list;
    }

    private static String rowText(ListView list, int position, int id) {
        // A fresh view from the adapter works for rows not laid out on screen, such as position
        // 30.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void clickRow(ListView list, int position) {
        // Clicks with a freshly built row view and uses the position as the id, then idles so the
        // click's work runs.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStartedTimelineOf(Activity from, BackendStore.Account user) {
        // Takes the next started intent, so each call checks a different start.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(UserTimelineFragmentActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(user.mId, started.getStringExtra(UserTimelineFragmentActivity.EXTRA_KEY_USER_ID));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int homeTimelineRows(String clipId) {
        // Counts home timeline rows whose clip id column equals clipId; the cursor is closed in
        // finally even when counting throws.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(HomeTimelineItemTable.CONTENT_URI,
                null, HomeTimelineItemTable.mClipId.mColName + " = ?", new String[] {clipId}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
