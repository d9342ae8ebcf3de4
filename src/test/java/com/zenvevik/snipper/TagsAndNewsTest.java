/*
 * Drives the main screen, My tags, tag search, tag timelines, Discover, News, stats and the tag
 * cloud end to end under Robolectric, against the backend store that BackendRule provides. Each
 * test first seeds accounts, clips, tags, follows and likes through the store, then starts
 * activities and asserts on the views they show and on the store's records. Replies that don't
 * land within a single idle are awaited through waitUntil, which idles the main looper and polls
 * until a condition holds or twenty seconds pass. Started IntentServices are only recorded, so
 * runStartedServices or an explicit loop runs them, and the test decides when their work lands.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.fragment.MyNewsAndStatsFragment;
import com.zenvevik.snipper.services.NewsIntentService;
import com.zenvevik.snipper.services.SuggestionIntentService;
import com.zenvevik.snipper.views.CheckableTagView;
import com.zenvevik.snipper.views.CloudLayout;
import com.zenvevik.snipper.views.NewsItemView;
import com.zenvevik.snipper.views.PlaceHolderView;
import com.zenvevik.snipper.views.SquareTagTileView;
import com.zenvevik.snipper.views.TimelineCellView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TagsAndNewsTest {

    /**
     * Supplies the store used for seeding and checks, and signInNewUser, which createUsers uses to
     * set the account the screens open as.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    /**
     * Both are set by createUsers: mMe is the signed-in account and mAda is the account that
     * posts. Tests read their fields, such as subscribed tag ids and read news ids, after actions
     * to confirm what reached the store.
     */
    private BackendStore.Account mMe;
    private BackendStore.Account mAda;

    // ---- helpers

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted callbacks and delivered broadcasts
        // take effect before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is wall-clock time. Each round idles first, so main-thread work posted by a
        // reply runs before the condition is checked, and the 10 ms sleep leaves time for other
        // threads between rounds. On timeout it throws AssertionError, so the test fails instead
        // of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    private BackendStore store() {
        return mBackend.getStore();
    }

    private BackendStore.ClipRecord postClip(BackendStore.Account poster, String title) {
        // Every clip is given an uploaded video, here three bytes stored with an mp4 content type.
        // The returned reference is passed as the clip's video, and the remaining postClip
        // arguments are fixed for all tests.
        String video = store().putFile(new byte[] {1, 2, 3}, "video/mp4");
        return store().postClip(poster, title, "5", null, null, video, null);
    }

    private BackendStore.TagRecord tag(String text) {
        // Takes the first result of searchTags with the flag set. With no match, get(0) throws
        // IndexOutOfBoundsException, so callers only look up tags that a posted title already
        // carries, e.g. "cats" from "Purring #cats".
        return store().searchTags(text, true).get(0);
    }

    /** Registers the user the app signs in as, "me", and Ada, who posts; starts nothing. */
    private void createUsers() {
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        store().setSnipperName(mMe, "me");
        // mAda is created without signing in, so the app sees it only through what it posts, likes
        // and follows.
        mAda = store().createEmailUser("ada@example.com", BackendRule.hash("x"), "Ada", "L", "Ada L");
    }

    /** Starts the launcher signed in and follows it to the main screen. */
    private MainActivity startMain() throws Exception {
        // The welcome activity is built after sign-in and is expected to start MainActivity;
        // waitForStarted polls because that start can follow a reply. Robolectric only records
        // starts, so the recorded intent is used to build MainActivity by hand.
        final Activity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        Intent main = waitForStarted(welcome);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    private static Intent waitForStarted(final Activity activity) throws Exception {
        // A one-element array carries the intent out of the anonymous Callable, which cannot
        // assign a local. getNextStartedActivity removes what it returns, so later checks see only
        // the starts after this one.
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    private static void openDrawerRow(Activity main, int textRes) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        String text = main.getString(textRes);
        // Rows are built from the adapter instead of read from the ListView's children, so a row
        // is found even before layout. Each row is matched on its label text against the resource
        // string, and performItemClick goes through the drawer's item-click listener as a tap
        // would.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView label = (TextView) row.findViewById(R.id.item_text);
            if (label != null && text.contentEquals(label.getText())) {
                drawer.performItemClick(row, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** Picks an item of the action bar's menu (shown or in the overflow) as a tap would. */
    private static void clickAction(Activity activity, String title) {
        // Takes the first shown Toolbar in findAll's depth-first order and searches its whole
        // MenuBuilder, overflow items included. Titles are matched literally, e.g. "Add Tag" or
        // "refresh", and performItemAction runs the item's handler with no flags.
        MenuBuilder menu = (MenuBuilder) findAll(activity.getWindow().getDecorView(), Toolbar.class).get(0).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performItemAction(menu.getItem(i), 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + title);
    }

    private static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // Collects, parent before children, only views of the type that are shown, meaning visible
        // along with every ancestor. A hidden match is skipped, and its subtree then adds nothing
        // either, because isShown is false below it.
        if (type.isInstance(root) && root.isShown()) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    private static int shownCount(Activity activity, Class<? extends View> type) {
        return findAll(activity.getWindow().getDecorView(), type).size();
    }

    /** Runs the started IntentServices of the given class (the others are dropped), then idles. */
    private static int runStartedServices(Class<? extends IntentService> type) {
        // Drains the application's whole queue of service starts; intents for other classes are
        // removed and dropped. Each matching start is created, handled and destroyed in turn, so
        // the count is the number of matches since the queue was last drained, e.g. 1 after
        // opening Discover. The final idle delivers whatever the services posted or broadcast.
        int ran = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
                ran++;
            }
        }
        idle();
        return ran;
    }

    private static void waitForShown(final Activity activity, final Class<? extends View> type, final int count)
            throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The count must be equal, not merely reached. A list that overshoots, such as one
                // with doubled clips, never passes, and the wait times out.
                return shownCount(activity, type) == count;
            }
        });
    }

    // ---- 1. My tags

    @Test
    public void myTagsShowsSubscribedTagsFollowsChangesAndOpensATagTimeline() throws Exception {
        createUsers();
        postClip(mAda, "Purring #cats");
        postClip(mAda, "Barking #dogs");
        // The subscriptions go straight into the store before the app starts, so the first My tags
        // fetch already returns both tiles.
        store().subscribe(mMe, tag("cats"));
        store().subscribe(mMe, tag("dogs"));
        final MainActivity main = startMain();

        openDrawerRow(main, R.string.main__menu_my_tags);
        waitForShown(main, SquareTagTileView.class, 2);
        assertEquals(main.getString(R.string.main__menu_my_tags), main.getTitle().toString());
        GridView grid = (GridView) main.findViewById(R.id.grid);
        // The first tile is expected to be #cats, the first of the two subscribed tags.
        assertEquals("#cats", ((TextView) grid.getChildAt(0).findViewById(R.id.tag_text)).getText().toString());

        // Clicking a tile records a start of the tag timeline, whose tag id extra is compared with
        // a fresh lookup of the same tag.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent timeline = shadowOf(main).getNextStartedActivity();
        assertEquals(TagTimelineFragmentActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(tag("cats").mId, timeline.getStringExtra(TagTimelineFragmentActivity.EXTRA_TAG_ID));

        // unsubscribing on a tile tells TAG_SUBSCRIPTION_CHANGED, and the grid follows
        grid.getChildAt(1).findViewById(R.id.unfollow_button).performClick();
        waitForShown(main, SquareTagTileView.class, 1);
        // Reading mMe's own record confirms that the store dropped the dogs subscription, not just
        // the tile.
        assertFalse(mMe.mSubscribedTagIds.contains(tag("dogs").mId));
    }

    @Test
    public void aRefusedUnsubscribeOnATileKeepsItsToggleUsable() throws Exception {
        createUsers();
        postClip(mAda, "Purring #cats");
        store().subscribe(mMe, tag("cats"));
        MainActivity main = startMain();
        openDrawerRow(main, R.string.main__menu_my_tags);
        waitForShown(main, SquareTagTileView.class, 1);
        // After the stored hash is changed behind the app's back, the unsubscribe that follows is
        // expected to fail.
        mMe.mPasswordHash = BackendRule.hash("changed elsewhere");

        final View unfollow = ((GridView) main.findViewById(R.id.grid)).getChildAt(0).findViewById(R.id.unfollow_button);
        unfollow.performClick();
        // The click disables the toggle at once, while the request is pending. The wait passes
        // once the failure enables it again, and the tile must then still be shown with the
        // subscription kept.
        assertFalse(unfollow.isEnabled());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return unfollow.isEnabled();
            }
        });
        assertTrue(unfollow.isShown());
        assertTrue(mMe.mSubscribedTagIds.contains(tag("cats").mId));
    }

    @Test
    public void myTagsWithoutTagsShowsThePlaceholderAndTheFirstRunOverlayOnlyOnce() throws Exception {
        createUsers();
        MainActivity main = startMain();

        openDrawerRow(main, R.string.main__menu_my_tags);
        // With no subscriptions the grid shows one placeholder, and this first visit also lays an
        // explanation overlay over the page.
        waitForShown(main, PlaceHolderView.class, 1);
        View overlay = main.findViewById(R.id.explanation);
        assertTrue(overlay.isShown());
        View page = (View) overlay.getParent();
        // The first tap on the overlay's parent shows the add-interest hint. The second tap
        // removes the overlay from the hierarchy, so findViewById returns null rather than a
        // hidden view.
        page.performClick();
        assertTrue(main.findViewById(R.id.add_interest_hint).isShown());
        page.performClick();
        assertNull(main.findViewById(R.id.explanation));

        // Leaving for the own timeline and coming back must bring back the placeholder without the
        // overlay, so the overlay is shown only once.
        openDrawerRow(main, R.string.main__menu_own_timeline);
        openDrawerRow(main, R.string.main__menu_my_tags);
        waitForShown(main, PlaceHolderView.class, 1);
        assertNull(main.findViewById(R.id.explanation));
    }

    // ---- 2. Search tags

    @Test
    public void searchTagsFiltersTheQueryAndOpensTheFoundTag() throws Exception {
        createUsers();
        postClip(mAda, "Purring #cats");
        postClip(mAda, "Barking #dogs");
        MainActivity main = startMain();
        openDrawerRow(main, R.string.main__menu_my_tags);
        clickAction(main, "Add Tag");
        // The Add Tag action shows a DialogFragment under the tag add_tag_subscriptions, whose
        // view holds the search field, the button and the result list.
        final DialogFragment search = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_tag_subscriptions");
        View content = search.getView();

        EditText input = (EditText) content.findViewById(R.id.search_input);
        // The field filters text as it is set: from "#c a-t!" only "cat" remains. That query must
        // then list exactly one tag, cats and not dogs.
        input.setText("#c a-t!");
        assertEquals("cat", input.getText().toString());
        content.findViewById(R.id.search_button).performClick();
        final ListView list = (ListView) content.findViewById(R.id.list);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 1;
            }
        });

        // The item view comes from the adapter, so the click works without a layout pass.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent timeline = shadowOf(main).getNextStartedActivity();
        assertEquals(TagTimelineFragmentActivity.class.getName(), timeline.getComponent().getClassName());
        assertEquals(tag("cats").mId, timeline.getStringExtra(TagTimelineFragmentActivity.EXTRA_TAG_ID));
    }

    // ---- 3. A tag's timeline

    /**
     * Starts a tag's timeline as a user would on a fast network: the stand-in's reply arrives before the
     * first frame, when the action bar builds its menu.
     */
    private TagTimelineFragmentActivity startTagTimeline(String extra, String value) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagTimelineFragmentActivity.class);
        intent.putExtra(extra, value);
        ActivityController<TagTimelineFragmentActivity> controller = Robolectric.buildActivity(TagTimelineFragmentActivity.class, intent).create();
        final TagTimelineFragmentActivity activity = controller.get();
        // Only create() has run at this point. The lifecycle is held there until the progress view
        // is GONE, i.e. the first reply has been handled. Start, postCreate, resume and visible
        // run only after that, so the action bar builds its menu with the reply in place.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.progress).getVisibility() == View.GONE;
            }
        });
        controller.start().postCreate(null).resume().visible();
        idle();
        return activity;
    }

    @Test
    public void tagTimelineShowsTheFeedAndSubscribes() throws Exception {
        createUsers();
        postClip(mAda, "One #cats");
        postClip(mAda, "Two #cats");
        postClip(mAda, "No tag");
        // startMain runs the signed-in launch path once; its activity is finished because only the
        // tag timeline is under test.
        startMain().finish();

        final TagTimelineFragmentActivity activity = startTagTimeline(TagTimelineFragmentActivity.EXTRA_TAG_ID, tag("cats").mId);
        // Two cells, because the clip without #cats is not in the feed.
        waitForShown(activity, TimelineCellView.class, 2);
        assertEquals("#cats", activity.getTitle().toString());
        assertTrue(activity.findViewById(R.id.follow_button).isShown());

        // Follow is replaced by unfollow once the request succeeds. The store record and the
        // recorded broadcast actions are then checked, so the change must reach both the backend
        // and the listening screens.
        activity.findViewById(R.id.follow_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.unfollow_button).isShown();
            }
        });
        assertTrue(mMe.mSubscribedTagIds.contains(tag("cats").mId));
        List<String> broadcasts = new ArrayList<String>();
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            broadcasts.add(broadcast.getAction());
        }
        assertTrue(broadcasts.contains(BroadcastIntents.ACTION_TAG_SUBSCRIPTION_CHANGED));
    }

    @Test
    public void tagTimelineRefreshReplacesItsClipsInsteadOfDoublingThem() throws Exception {
        createUsers();
        postClip(mAda, "One #cats");
        postClip(mAda, "Two #cats");
        startMain().finish();

        final TagTimelineFragmentActivity activity = startTagTimeline(TagTimelineFragmentActivity.EXTRA_TAG_ID, tag("cats").mId);
        waitForShown(activity, TimelineCellView.class, 2);

        // a like tells CLIP_CHANGED and the timeline fetches again: the same two clips, one liked now
        activity.findViewById(R.id.like_button).performClick();
        // The count is read from the first cell's like button. After the refetch there must still
        // be two cells, not four.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                TextView likes = (TextView) activity.findViewById(R.id.like_button).findViewById(R.id.timeline_button_text);
                return "1".contentEquals(likes.getText());
            }
        });
        assertEquals(2, shownCount(activity, TimelineCellView.class));

        // a new clip comes first: the refresh replaces the items and appends only the rest
        BackendStore.ClipRecord three = postClip(mAda, "Three #cats");
        // The broadcast is sent by hand with the new clip's id, to trigger the same refresh that a
        // like causes.
        activity.sendBroadcast(BroadcastIntents.createClipChangedIntent(three.mId));
        waitForShown(activity, TimelineCellView.class, 3);

        // a deleted clip goes on the refresh, leaving no second copy of another
        store().deleteClip(mAda, three);
        // After the deletion the count must fall to exactly two; the exact match in waitForShown
        // fails if the refresh leaves a second copy of a clip.
        activity.sendBroadcast(BroadcastIntents.createClipChangedIntent(three.mId));
        waitForShown(activity, TimelineCellView.class, 2);
    }

    @Test
    public void tagTimelineByTextFindsTheExactTagOrSaysThereIsNone() throws Exception {
        createUsers();
        postClip(mAda, "Purring #cats");
        startMain().finish();

        final TagTimelineFragmentActivity found = startTagTimeline(TagTimelineFragmentActivity.EXTRA_TAG_TEXT, "cats");
        waitForShown(found, TimelineCellView.class, 1);
        assertEquals("#cats", found.getTitle().toString());

        // "cats" names an existing tag exactly. "cat" is only part of it and must give the empty
        // state, with the title still built from the text, the message formatted with "#cat", and
        // the follow toggle hidden.
        final TagTimelineFragmentActivity none = startTagTimeline(TagTimelineFragmentActivity.EXTRA_TAG_TEXT, "cat");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return none.findViewById(R.id.empty).isShown();
            }
        });
        assertEquals("#cat", none.getTitle().toString());
        assertEquals(none.getString(R.string.empty_tag_timeline_message, "#cat"),
                ((TextView) none.findViewById(R.id.empty)).getText().toString());
        assertFalse(none.findViewById(R.id.toggle_follow_button).isShown());
    }

    // ---- 4. Discover

    @Test
    public void discoverShowsSuggestedClipsAndRefreshReloadsThem() throws Exception {
        createUsers();
        postClip(mAda, "One");
        postClip(mAda, "Two");
        MainActivity main = startMain();

        openDrawerRow(main, R.string.main__menu_recommended_timeline);
        // Opening Discover must start exactly one SuggestionIntentService, and no cells appear
        // until it runs here. The refresh action starts one more, and its result includes the clip
        // posted in between, giving three cells.
        assertEquals(1, runStartedServices(SuggestionIntentService.class));
        waitForShown(main, TimelineCellView.class, 2);

        postClip(mAda, "Three");
        clickAction(main, "refresh");
        assertEquals(1, runStartedServices(SuggestionIntentService.class));
        waitForShown(main, TimelineCellView.class, 3);
    }

    // ---- 5. News

    @Test
    public void newsShowsItemsAndReadingOneMarksItRead() throws Exception {
        createUsers();
        // mMe posts, mAda likes the clip and then follows mMe, which gives two news items; the
        // comment below gives their order.
        BackendStore.ClipRecord clip = postClip(mMe, "Mine");
        store().like(mAda, clip);
        store().follow(mAda, mMe);
        MainActivity main = startMain();

        final TextView indicator = (TextView) main.findViewById(R.id.indicator_text);
        ((View) indicator.getParent()).performClick();
        Intent newsIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsFragmentActivity.class.getName(), newsIntent.getComponent().getClassName());
        NewsFragmentActivity news = Robolectric.buildActivity(NewsFragmentActivity.class, newsIntent).setup().get();
        // The news fetch waits for its IntentService, which only runs when called here.
        runStartedServices(NewsIntentService.class);
        waitForShown(news, NewsItemView.class, 2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "2".contentEquals(indicator.getText()) && indicator.getVisibility() == View.VISIBLE;
            }
        });

        // the latest first: Ada follows, then the like of my clip
        List<NewsItemView> rows = findAll(news.getWindow().getDecorView(), NewsItemView.class);
        // Row 1 is the like. Opening it starts clip details with the clip id, and marking it read
        // drops the count to "1" and stores one read id for mMe.
        rows.get(1).performClick();
        Intent opened = shadowOf(news).getNextStartedActivity();
        assertEquals(ClipDetailsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(clip.mId, opened.getStringExtra("clip_id"));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "1".contentEquals(indicator.getText());
            }
        });
        assertEquals(1, mMe.mReadNewsIds.size());

        rows = findAll(news.getWindow().getDecorView(), NewsItemView.class);
        // Row 0, the follow, opens the follower's timeline. With both items read, the indicator
        // turns INVISIBLE instead of showing 0.
        rows.get(0).performClick();
        opened = shadowOf(news).getNextStartedActivity();
        assertEquals(UserTimelineFragmentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mAda.mId, opened.getStringExtra("user_id"));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return indicator.getVisibility() == View.INVISIBLE;
            }
        });
    }

    @Test
    public void newsShowsThePlaceholderWhenEmptyAndFetchesPageAfterPage() throws Exception {
        createUsers();
        startMain().finish();
        // An empty News screen must show the placeholder. It is then torn down and the service
        // queue drained, so no leftover start is counted in the paging check below.
        ActivityController<NewsFragmentActivity> empty = Robolectric.buildActivity(NewsFragmentActivity.class).setup();
        runStartedServices(NewsIntentService.class);
        waitForShown(empty.get(), PlaceHolderView.class, 1);
        empty.pause().stop().destroy();
        runStartedServices(NewsIntentService.class);

        // 35 follows make 35 news items, more than one 30-item page, so filling the list takes two
        // fetches.
        for (int i = 0; i < 35; i++) {
            store().follow(store().createEmailUser("f" + i + "@example.com", BackendRule.hash("x"), "F", "" + i, "F " + i), mMe);
        }
        NewsFragmentActivity news = Robolectric.buildActivity(NewsFragmentActivity.class).setup().get();
        final ListView list = (ListView) news.findViewById(R.id.list);
        // nothing stored yet: the empty list asks for the next page at once
        waitForShown(news, PlaceHolderView.class, 1);
        final List<Integer> offsets = new ArrayList<Integer>();
        // Each round handles at most one queued news start, checks that it asks for 30 items and
        // records its offset. The list fills with 30 items and then 5, so the offsets must be 0
        // then 30, and the wait ends once all 35 are listed.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                if (intent != null) {
                    assertEquals(30, intent.getIntExtra(NewsIntentService.EXTRA_KEY_MAX_ITEMS, 0));
                    offsets.add(intent.getIntExtra(NewsIntentService.EXTRA_KEY_OFFSET, -1));
                    Robolectric.buildIntentService(NewsIntentService.class, intent).create().handleIntent().destroy();
                }
                return list.getCount() == 35;
            }
        });
        assertEquals(Integer.valueOf(0), offsets.get(0));
        assertEquals(Integer.valueOf(30), offsets.get(1));
        assertEquals(0, shownCount(news, PlaceHolderView.class));
    }

    @Test
    public void statsPageShowsTheSignedInUsersCounts() throws Exception {
        createUsers();
        postClip(mMe, "Mine");
        store().follow(mAda, mMe);
        MainActivity main = startMain();

        // The stats fragment is swapped into the content frame with commitNow, so its views exist
        // at once; page 1 of its pager holds the counts.
        main.getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, new MyNewsAndStatsFragment()).commitNow();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        idle();
        // The counts follow the seeded data: one clip by mMe, one follower (mAda) and no
        // followees. The name shown is not the snipper name "me" set in createUsers.
        assertEquals("Test User posted 1 clips", ((TextView) main.findViewById(R.id.nr_of_clips)).getText().toString());
        assertEquals("1 Followers", ((TextView) main.findViewById(R.id.followers_count)).getText().toString());
        assertEquals("0 Following", ((TextView) main.findViewById(R.id.followees_count)).getText().toString());
    }

    // ---- 6. Tag cloud

    @Test
    public void tagCloudOpensFromAnIntentAndLaysOutTheWordsOnRelease() throws Exception {
        // The activity is resolved through the package manager first, so the test fails if it
        // can't be reached by an intent naming its class.
        Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), SampleTagCloud.class.getName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        SampleTagCloud activity = Robolectric.buildActivity(SampleTagCloud.class, intent).setup().get();
        assertEquals("Amount of words: 20", ((TextView) activity.findViewById(R.id.amount_of_words_text)).getText().toString());

        SeekBar words = (SeekBar) activity.findViewById(R.id.amount_of_words);
        // The cloud follows the bar on release, so after setProgress the listener's
        // onStopTrackingTouch is called as a lifted finger would; the cloud then holds 12 words.
        words.setProgress(12);
        shadowOf(words).getOnSeekBarChangeListener().onStopTrackingTouch(words);
        idle();
        CloudLayout cloud = (CloudLayout) activity.findViewById(R.id.tag_cloud);
        assertEquals(12, cloud.getChildCount());
        // Every child must be a CheckableTagView placed wholly inside the cloud's bounds.
        for (int i = 0; i < cloud.getChildCount(); i++) {
            View word = cloud.getChildAt(i);
            assertTrue(word instanceof CheckableTagView);
            assertTrue(word.getLeft() >= 0 && word.getRight() <= cloud.getWidth());
            assertTrue(word.getTop() >= 0 && word.getBottom() <= cloud.getHeight());
        }
    }
}
