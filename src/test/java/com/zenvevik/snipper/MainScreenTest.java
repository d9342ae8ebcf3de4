/*
 * Robolectric tests that drive the app from the welcome launcher to the main screen, its drawer,
 * news indicator, home timeline cells and clip details, against accounts and clips kept in the
 * store of the BackendRule rule. Each test signs in through the rule, builds
 * WelcomeFragmentActivity, polls until it starts MainActivity, and builds that activity from the
 * captured intent. Service starts are only recorded by Robolectric, so the helpers drain them and
 * run the TimelineIntentService or NewsIntentService starts by hand on the test thread.
 * Asynchronous results are awaited by polling with main-looper idles, and the @After step drains
 * the AsyncTask pool. The field mMe and the shadow application's queues of started services and
 * activities carry state between helpers within one test.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.fragment.DiscoverFragment;
import com.zenvevik.snipper.fragment.HomeTimelineFragment;
import com.zenvevik.snipper.fragment.MyTagsFragment;
import com.zenvevik.snipper.fragment.SuggestedUsersFragment;
import com.zenvevik.snipper.fragment.UserTimelineFragment;
import com.zenvevik.snipper.receivers.TimelineItemChangedReceiver;
import com.zenvevik.snipper.services.NewsIntentService;
import com.zenvevik.snipper.services.TimelineIntentService;
import com.zenvevik.snipper.views.TimelineCellView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * JUnit applies the rule around every test; each helper reaches backend data through its
     * getStore().
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    /**
     * The signed-in account, set by startSignedIn or directly by tests that sign in themselves;
     * postClip(mMe, ...) and the checks on mLikes need it set first.
     */
    private BackendStore.Account mMe;

    /** Lets the tasks a test started end within it, so that none of their results reach the next test. */
    @After
    public void settle() throws Exception {
        // The cast is needed for getActiveCount and getQueue, which the plain Executor type does
        // not offer.
        final ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Both checks are needed: a zero active count alone would pass while a task still
                // waits in the queue, and an empty queue alone would pass while a task still runs.
                return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
            }
        });
        // One more idle delivers anything the last task posted to the main thread before the next
        // test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- helpers

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 20000 ms deadline; with a 10 ms sleep per poll, a condition gets roughly 2000 checks
        // before the AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            // Idling after each sleep runs work posted to the main thread, such as results of
            // background tasks, so view-based conditions can become true while the test thread
            // waits.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private BackendStore.ClipRecord postClip(BackendStore.Account poster, String title) {
        // A three-byte file is stored first because postClip takes the id that putFile returns for
        // the video.
        String video = mBackend.getStore().putFile(new byte[] {1, 2, 3}, "video/mp4");
        return mBackend.getStore().postClip(poster, title, "5", null, null, video, null);
    }

    private BackendStore.Account otherUser() {
        return mBackend.getStore().createEmailUser("other@example.com", BackendRule.hash("x"), "Oth", "Er", "Other");
    }

    /** Starts the launcher signed in (with a complete profile) and follows it to the main screen. */
    private MainActivity startSignedIn() throws Exception {
        // The snipper name completes the profile; without it, MainActivity opens
        // EditProfileActivity first, as incompleteProfileIsEditedFirstAndCancellingSignsOut shows.
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        mBackend.getStore().setSnipperName(mMe, "me");
        return startFromLauncher();
    }

    private MainActivity startFromLauncher() throws Exception {
        // setup() runs the welcome screen through create and resume, but it starts MainActivity
        // later, hence the polling below.
        final Activity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so the captured start is
                // taken exactly once.
                next[0] = shadowOf(welcome).getNextStartedActivity();
                return next[0] != null;
            }
        });
        // Checking the target before building means a redirect to another screen fails here
        // instead of building MainActivity from a wrong intent.
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        // Building from the welcome screen's own intent keeps any action and extras it set.
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    /** Takes the TimelineIntentService starts the app made so far (other services are dropped). */
    private static List<Intent> takeTimelineServiceStarts() {
        // Idling first lets starts posted to the main thread be recorded before the queue is
        // drained.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> starts = new ArrayList<Intent>();
        Intent service;
        // Each getNextStartedService call removes the start it returns, so non-timeline starts are
        // lost and a later call sees only newer starts.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(TimelineIntentService.class.getName())) {
                starts.add(service);
            }
        }
        return starts;
    }

    private static void run(List<Intent> timelineServiceStarts) {
        for (Intent start : timelineServiceStarts) {
            // Each start runs synchronously through handleIntent, in the order the app made them.
            Robolectric.buildIntentService(TimelineIntentService.class, start).create().handleIntent();
        }
    }

    /** Runs the timeline fetches the app started and waits until the home list shows count cells. */
    private static List<TimelineCellView> syncAndShow(final Activity main, final int count) throws Exception {
        // Only starts made so far are run; the poll then waits for the list to rebind. With count
        // 0 it also passes when the list view is absent, since cells returns an empty list then.
        run(takeTimelineServiceStarts());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return cells(main).size() == count;
            }
        });
        return cells(main);
    }

    private static List<TimelineCellView> cells(Activity main) {
        List<TimelineCellView> found = new ArrayList<TimelineCellView>();
        View list = main.findViewById(R.id.timeline_horizontal_listview);
        if (list != null) {
            collectCells(list, found);
        }
        return found;
    }

    private static void collectCells(View view, List<TimelineCellView> found) {
        // Recursion stops at a cell, so nested views inside a cell are never searched.
        if (view instanceof TimelineCellView) {
            // Only visible cells count, so hidden cells still attached to the list do not inflate
            // the count.
            if (view.getVisibility() == View.VISIBLE) {
                found.add((TimelineCellView) view);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectCells(group.getChildAt(i), found);
            }
        }
    }

    private static Fragment content(MainActivity main) {
        // Returns null when no fragment has been committed to content_frame, which the
        // incomplete-profile test relies on.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Clicks the drawer row at position as a person would and returns the started activity, if any. */
    private static Intent clickDrawerRow(MainActivity main, int position) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // A fresh row view is built for the position, and the position doubles as the row id;
        // performItemClick then runs the drawer's click listener as a tap would.
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // Null when the row swapped the content fragment instead of starting an activity.
        return shadowOf(main).getNextStartedActivity();
    }

    private static int drawerRow(MainActivity main, int textRes) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        String text = main.getString(textRes);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Rows are matched by label text through freshly built views; rows without an
            // item_text view, such as the search row at position 0, fail the null check and are
            // skipped.
            TextView label = (TextView) drawer.getAdapter().getView(i, null, drawer).findViewById(R.id.item_text);
            if (label != null && text.contentEquals(label.getText())) {
                return i;
            }
        }
        // A renamed or removed drawer label makes the lookup fail here rather than clicking a
        // wrong row.
        throw new AssertionError("no drawer row " + text);
    }

    private static int likeIcon(TimelineCellView cell) {
        ImageView icon = (ImageView) cell.findViewById(R.id.like_button).findViewById(R.id.timeline_button_icon);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static List<Intent> clipChangedBroadcasts() {
        List<Intent> found = new ArrayList<Intent>();
        // The list holds every broadcast sent so far and reading it consumes nothing, which is why
        // the like test expects one and then two.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (BroadcastIntents.ACTION_CLIP_CHANGED.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static void tapAndWait(final View button) throws Exception {
        button.performClick();
        // The button must disable itself synchronously on click; its becoming enabled again is
        // taken as the end of the request.
        assertFalse(button.isEnabled());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return button.isEnabled();
            }
        });
    }

    // ---- job 1: the main screen

    @Test
    public void mainScreenDrawerRowsOpenTheirScreensAndBackReturnsHome() throws Exception {
        // A camera and mounted external storage are set up before the snipp button is clicked.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startSignedIn();
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);

        assertTrue(content(main) instanceof HomeTimelineFragment);
        // Row 3 is the home row, checked on start and again after the back press below.
        assertEquals(3, drawer.getCheckedItemPosition());
        // The api_mode label shows the base URL of the v3 retriever.
        assertEquals(SnipperApp.getApiV3Retriever().getBaseUrl(),
                ((TextView) main.findViewById(R.id.api_mode)).getText().toString());
        main.findViewById(R.id.snipp_button).performClick();
        assertEquals(CamcorderActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        View search = drawer.getAdapter().getView(0, null, drawer);
        ((EditText) search.findViewById(R.id.search_input)).setText("  ada ");
        search.findViewById(R.id.search_button).performClick();
        Intent searchIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchUsersFragmentActivity.class.getName(), searchIntent.getComponent().getClassName());
        assertEquals("ada", searchIntent.getStringExtra("query"));

        // Row 1 is found by position, not by label.
        assertEquals(EditProfileActivity.class.getName(), clickDrawerRow(main, 1).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(),
                clickDrawerRow(main, drawerRow(main, R.string.main__menu_settings)).getComponent().getClassName());
        assertEquals(HelpActivity.class.getName(),
                clickDrawerRow(main, drawerRow(main, R.string.settings__help)).getComponent().getClassName());

        clickDrawerRow(main, drawerRow(main, R.string.main__menu_my_snipper));
        assertTrue(content(main) instanceof UserTimelineFragment);
        clickDrawerRow(main, drawerRow(main, R.string.main__menu_recommended_timeline));
        assertTrue(content(main) instanceof DiscoverFragment);
        clickDrawerRow(main, drawerRow(main, R.string.main__menu_suggested_users));
        assertTrue(content(main) instanceof SuggestedUsersFragment);
        clickDrawerRow(main, drawerRow(main, R.string.main__menu_my_tags));
        assertTrue(content(main) instanceof MyTagsFragment);

        // The first back press returns from MyTagsFragment to HomeTimelineFragment, re-checks row
        // 3 and leaves the activity open; only the second one finishes it.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof HomeTimelineFragment);
        assertEquals(3, drawer.getCheckedItemPosition());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void newsIndicatorShowsUnreadCountAndOpensNews() throws Exception {
        final MainActivity main = startSignedIn();
        final TextView indicator = (TextView) main.findViewById(R.id.indicator_text);
        // The indicator starts INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, indicator.getVisibility());

        BackendStore.Account other = otherUser();
        // One like of my clip and one follow of me make the two news items counted as "2" below.
        mBackend.getStore().like(other, postClip(mMe, "mine"));
        mBackend.getStore().follow(other, mMe);
        // The fetch runs synchronously, but the indicator updates later, so the visibility is
        // polled.
        fetchNews(main);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return indicator.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("2", indicator.getText().toString());

        main.findViewById(R.id.action_bar_news_indicator_button).performClick();
        assertEquals(NewsFragmentActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Runs a news fetch of the news service, which stores the news in the app's provider. */
    private static void fetchNews(Activity activity) {
        // This call only queues a service start; the loop below finds that start and runs it by
        // hand.
        NewsIntentService.fetchNews(activity, 0, 20, null);
        Intent fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Starts queued before the news start are taken and discarded on the way.
        while (!fetch.getComponent().getClassName().equals(NewsIntentService.class.getName())) {
            fetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        Robolectric.buildIntentService(NewsIntentService.class, fetch).create().handleIntent();
    }

    @Test
    public void newsStoredBeforeTheActionBarIsBuiltShowsOnTheIndicator() throws Exception {
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        mBackend.getStore().setSnipperName(mMe, "me");
        // The welcome screen is built without startFromLauncher so MainActivity can be held at
        // create() while news is stored.
        Activity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent queued, so the next statement can
                // still take it.
                return shadowOf(welcome).peekNextStartedActivity() != null;
            }
        });
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, shadowOf(welcome).getNextStartedActivity()).create();
        mBackend.getStore().follow(otherUser(), mMe);
        // The news is fetched and stored while MainActivity is only created, so the indicator must
        // pick up stored news when it is built.
        fetchNews(controller.get());
        shadowOf(Looper.getMainLooper()).idle();

        MainActivity main = controller.start().postCreate(null).resume().visible().get();
        TextView indicator = (TextView) main.findViewById(R.id.indicator_text);
        assertEquals(View.VISIBLE, indicator.getVisibility());
        assertEquals("1", indicator.getText().toString());
    }

    @Test
    public void incompleteProfileIsEditedFirstAndCancellingSignsOut() throws Exception {
        // No snipper name is set, which leaves the profile incomplete.
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        MainActivity main = startFromLauncher();

        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        // The edit screen is opened with the update_profile action and no content fragment is
        // committed meanwhile.
        assertEquals("update_profile", edit.getAction());
        assertNull(content(main));

        // Cancelling the profile edit both finishes MainActivity and signs the user out.
        shadowOf(main).receiveResult(edit, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
        assertFalse(SnipperApp.getAccountController().isUserSignedIn());
    }

    // ---- job 2: the home timeline

    @Test
    public void homeTimelineLoadsPagesOnScrollAndRefreshes() throws Exception {
        BackendStore.Account other = otherUser();
        MainActivity main = startSignedIn();
        // The follow is made after start, before any fetch has run, so the first sync already
        // includes the other user's clips.
        mBackend.getStore().follow(mMe, other);
        for (int i = 0; i < 35; i++) {
            // Clips 0 to 34 alternate between posters: 18 mine (even i) and 17 the other's, 35 in
            // all.
            postClip(i % 2 == 0 ? mMe : other, "clip " + i);
        }
        // The stranger is not followed, so this clip must stay out of the 35 shown.
        postClip(mBackend.getStore().createEmailUser("stranger@example.com", "X", "S", "T", "Stranger"), "not followed");

        syncAndShow(main, 30);
        // A full first page of 30 makes no further fetch by itself.
        assertTrue(takeTimelineServiceStarts().isEmpty());

        View list = main.findViewById(R.id.timeline_horizontal_listview);
        // Scrolling three list widths right makes the list ask for the next page: offset 30,
        // max_items 20, which brings the remaining 5 for 35 in all.
        list.scrollTo(list.getWidth() * 3, 0);
        List<Intent> nextPage = takeTimelineServiceStarts();
        assertEquals(1, nextPage.size());
        assertEquals(30, nextPage.get(0).getIntExtra("offset", -1));
        assertEquals(20, nextPage.get(0).getIntExtra("max_items", -1));
        run(nextPage);
        syncAndShow(main, 35);

        postClip(other, "fresh");
        Toolbar toolbar = findToolbar(main.getWindow().getDecorView());
        MenuItem refresh = null;
        for (int i = 0; i < toolbar.getMenu().size(); i++) {
            // The item is matched by its literal title; if several match, the last one wins.
            if ("refresh".contentEquals(toolbar.getMenu().getItem(i).getTitle())) {
                refresh = toolbar.getMenu().getItem(i);
            }
        }
        assertTrue(main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh));
        // After refresh only a first page of 30 shows again, headed by the newest clip, "fresh".
        List<TimelineCellView> shown = syncAndShow(main, 30);
        assertEquals("fresh", ((TextView) shown.get(0).findViewById(R.id.timeline_item_info_desc)).getText().toString());
    }

    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Toolbar found = findToolbar(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void firstRunOverlayShowsOnce() throws Exception {
        MainActivity main = startSignedIn();
        // With no clips the list stays empty, so this waits only for the first fetch to settle.
        syncAndShow(main, 0);
        View explanation = main.findViewById(R.id.explanation);
        View overlay = (View) explanation.getParent();
        assertTrue(explanation.isShown());
        // Each tap on the overlay steps explanation, slide hint, watch hint; the third removes the
        // overlay.
        overlay.performClick();
        assertTrue(main.findViewById(R.id.slide_hint).isShown());
        overlay.performClick();
        assertTrue(main.findViewById(R.id.watch_hint).isShown());
        overlay.performClick();
        assertNull(main.findViewById(R.id.explanation));

        // A second launch by the same user in the same test must not show the overlay again, so
        // the shown-once state outlives the activity.
        MainActivity again = startFromLauncher();
        syncAndShow(again, 0);
        assertNull(again.findViewById(R.id.explanation));
    }

    @Test
    public void revokedCredentialsOnTimelineFetchSignOut() throws Exception {
        MainActivity main = startSignedIn();
        // Changing the stored hash makes the backend reject the credentials the app signed in with
        // when the fetch runs.
        mMe.mPasswordHash = BackendRule.hash("changed elsewhere");

        run(takeTimelineServiceStarts());

        assertFalse(SnipperApp.getAccountController().isUserSignedIn());
        // The welcome screen is started from the application, carrying the error code's string as
        // its action.
        Intent welcome = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WelcomeFragmentActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals(ErrorCodes.INVALID_CREDENTIALS.toString(), welcome.getAction());
    }

    // ---- job 3: a timeline cell

    @Test
    public void cellOpensClipAuthorOptionsAndComment() throws Exception {
        BackendStore.Account other = otherUser();
        MainActivity main = startSignedIn();
        mBackend.getStore().follow(mMe, other);
        BackendStore.ClipRecord clip = postClip(other, "theirs");
        TimelineCellView cell = syncAndShow(main, 1).get(0);

        cell.findViewById(R.id.timeline_tile_thumb).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(ClipDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(clip.mId, details.getStringExtra("clip_id"));
        // A thumb tap opens details with no action, unlike the comment button below, which adds
        // enter_comment.
        assertNull(details.getAction());

        cell.findViewById(R.id.profile_pic).performClick();
        Intent author = shadowOf(main).getNextStartedActivity();
        assertEquals(UserTimelineFragmentActivity.class.getName(), author.getComponent().getClassName());
        assertEquals(other.mId, author.getStringExtra("user_id"));

        cell.findViewById(R.id.comment_button).performClick();
        Intent comment = shadowOf(main).getNextStartedActivity();
        assertEquals(ClipDetailsActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals(clip.mId, comment.getStringExtra("clip_id"));
        assertEquals("enter_comment", comment.getAction());

        // A long click on the thumb is consumed and shows a ClipOptionsDialog.
        assertTrue(cell.findViewById(R.id.timeline_tile_thumb).performLongClick());
        Dialog options = ShadowDialog.getLatestDialog();
        assertTrue(options instanceof ClipOptionsDialog);
        assertTrue(options.isShowing());
    }

    @Test
    public void likeThenUnlikeFromACell() throws Exception {
        MainActivity main = startSignedIn();
        // Posted after start but before the first sync, so my own clip is the one cell shown.
        BackendStore.ClipRecord clip = postClip(mMe, "mine");
        TimelineCellView cell = syncAndShow(main, 1).get(0);
        View like = cell.findViewById(R.id.like_button);
        assertEquals(R.drawable.like_icon_grey, likeIcon(cell));

        tapAndWait(like);
        assertTrue(clip.mLikes.containsKey(mMe.mId));
        assertEquals(R.drawable.like_icon_red, likeIcon(cell));
        assertEquals(1, clipChangedBroadcasts().size());
        assertEquals("snipper://clips/" + clip.mId, clipChangedBroadcasts().get(0).getDataString());

        // The same cell, tapped again, unlikes.
        tapAndWait(like);
        assertFalse(clip.mLikes.containsKey(mMe.mId));
        assertEquals(R.drawable.like_icon_grey, likeIcon(cell));
        assertEquals(2, clipChangedBroadcasts().size());

        // The broadcasts reload the timeline: the stored item is liked no more.
        assertFalse(takeTimelineServiceStarts().isEmpty());
    }

    @Test
    public void failedLikeKeepsTheIconAndTellsNobody() throws Exception {
        MainActivity main = startSignedIn();
        BackendStore.ClipRecord clip = postClip(mMe, "soon gone");
        TimelineCellView cell = syncAndShow(main, 1).get(0);
        takeTimelineServiceStarts(); // the short list asked for its next page
        // Deleting the clip after it is shown makes the like request fail.
        mBackend.getStore().deleteClip(mMe, clip);

        tapAndWait(cell.findViewById(R.id.like_button));

        // On failure the icon stays grey, no CLIP_CHANGED is sent and no timeline fetch follows.
        assertEquals(R.drawable.like_icon_grey, likeIcon(cell));
        assertTrue(clipChangedBroadcasts().isEmpty());
        assertTrue(takeTimelineServiceStarts().isEmpty());
    }

    // ---- job 4: timelines follow changes

    @Test
    public void followeeChangedRefreshesTheOpenTimelineAndClipChangedOnlyAStoredClip() throws Exception {
        BackendStore.Account other = otherUser();
        MainActivity main = startSignedIn();
        syncAndShow(main, 0);
        // Both the clip and the follow come after the first sync, so only a refresh can show the
        // clip.
        BackendStore.ClipRecord clip = postClip(other, "new followee's clip");
        mBackend.getStore().follow(mMe, other);

        main.sendBroadcast(new Intent(BroadcastIntents.ACTION_FOLLOWEE_CHANGED));
        // One fetch from the open timeline, one from TimelineItemChangedReceiver.
        List<Intent> starts = takeTimelineServiceStarts();
        assertEquals(2, starts.size());
        run(starts);
        syncAndShow(main, 1);
        takeTimelineServiceStarts(); // the short list asked for its next page

        // Robolectric registers a manifest receiver with its actions only and drops the <data> of the
        // CLIP_CHANGED filter, so that broadcast is handed to the receiver here as Android would.
        TimelineItemChangedReceiver receiver = new TimelineItemChangedReceiver();
        // An id not held in the stored timeline makes no fetch; the stored clip's id makes exactly
        // one.
        receiver.onReceive(main, BroadcastIntents.createClipChangedIntent("no-such-clip"));
        assertTrue(takeTimelineServiceStarts().isEmpty());
        receiver.onReceive(main, BroadcastIntents.createClipChangedIntent(clip.mId));
        assertEquals(1, takeTimelineServiceStarts().size());
    }

    @Test
    public void clipDetailsFollowFolloweeChanges() throws Exception {
        BackendStore.Account other = otherUser();
        startSignedIn();
        BackendStore.ClipRecord clip = postClip(other, "theirs");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ClipDetailsActivity.class)
                .putExtra("clip_id", clip.mId);
        final ClipDetailsActivity details = Robolectric.buildActivity(ClipDetailsActivity.class, open).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // progress reaching GONE marks the end of the clip's first load, before the follow
                // changes.
                return details.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });

        mBackend.getStore().follow(mMe, other);
        details.sendBroadcast(new Intent(BroadcastIntents.ACTION_FOLLOWEE_CHANGED));

        // After the broadcast the follow toggle must switch to showing its unfollow button.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                View toggle = details.findViewById(R.id.toggle_follow_button);
                return toggle.findViewById(R.id.unfollow_button).getVisibility() == View.VISIBLE;
            }
        });
    }
}
