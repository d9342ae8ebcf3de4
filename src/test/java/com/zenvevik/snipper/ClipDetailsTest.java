/*
 * Robolectric tests that drive the clip details screen, timeline cells, the clip options dialog
 * and the share screen against the backend that BackendRule starts. Before each test, signIn
 * registers and loads the signed-in user and creates a second user, Ada, who posts most clips.
 * Tests put records into BackendStore, open activities, click views, then call settle() so the
 * app's queued AsyncTasks and main-looper messages run. Each test then checks both the views and
 * the store's records. Sensor events, shadow media players, dialogs and toasts stand for device
 * input and output.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.FacebookStubSettings;
import com.facebook.widget.FacebookDialog;
import com.zenvevik.snipper.asynctasks.FetchClipDetailsTask;
import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.backend.TwitterStandIn;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.models.TimelineEventDao;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.views.CommentItemView;
import com.zenvevik.snipper.views.SnipperVideoView;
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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClipDetailsTest {

    @Rule
    public final BackendRule mBackend = new BackendRule();

    /** The app's AsyncTasks run here, on the test thread, when settle() says so. */
    private final PausedExecutorService mTasks = new PausedExecutorService();

    /**
     * Set in signIn before each test: the store of that test's backend, the signed-in account, and
     * the second account that most tests use as the clip author.
     */
    private BackendStore mStore;
    private BackendStore.Account mMe;
    private BackendStore.Account mAda;

    @Before
    public void signIn() {
        // This must come first: every AsyncTask executed after this line, including
        // FetchUserMeTask below, is queued on mTasks and only runs inside settle().
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
        mStore = mBackend.getStore();
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        // The app's own FetchUserMeTask loads the user just signed in. settle() runs it, so
        // getUser() has the fetched user to hand to setLoggedInUser.
        FetchUserMeTask me = new FetchUserMeTask(null);
        me.execute();
        settle();
        SnipperApp.getUserContentController().setLoggedInUser(me.getUser());
        // Ada is created directly in the store, so the app stays signed in as the first user. Her
        // snipper name gives the @ada handle the tests expect in titles, mentions and the
        // broadcaster row.
        mAda = mStore.createEmailUser("ada@example.com", BackendRule.hash("secret2"), "Ada", "Lovelace", "Ada Lovelace");
        mStore.setSnipperName(mAda, "ada");
    }

    /** Runs the queued background work and what it hands to the main thread, until all is done. */
    private void settle() {
        // Each pass lets the main looper advance 50 ms and run what falls due, then runs every
        // queued background task. The loop repeats while runAll found tasks, because results
        // delivered on the main looper can queue further tasks. It ends only after a pass that ran
        // none.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (mTasks.runAll() > 0);
    }

    private BackendStore.ClipRecord postClip(BackendStore.Account poster, String title) {
        // Stores a small byte array as the clip's video file and posts a clip that refers to it.
        // Tests later read likes, comments and hidden state from the returned record or from the
        // store.
        String video = mStore.putFile(new byte[] {0, 0, 0, 24}, "video/mp4");
        return mStore.postClip(poster, title, "5", null, null, video, null);
    }

    /** A home timeline cell showing the clip, in a screen of the app. */
    private TimelineCellView cellOf(Activity host, BackendStore.ClipRecord clip) {
        // Only the clip id, title and user id of the event are filled in. The tests use the cell
        // for nothing but clicks on its thumbnail, which start activities from host.
        TimelineEventDao event = new TimelineEventDao();
        event.mClipId = clip.mId;
        event.mClipTitle = clip.mTitle;
        event.mUserId = clip.mUserId;
        TimelineCellView cell = new TimelineCellView(host);
        cell.apply(event);
        return cell;
    }

    private ClipDetailsActivity open(Intent intent) {
        // setup() runs create, start, resume and visible. settle() then runs the background work
        // the screen queued, so its views are filled when the test reads them.
        ClipDetailsActivity activity = Robolectric.buildActivity(ClipDetailsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    private static Intent nextStarted(Activity activity) {
        // Pops the next intent the activity started, so successive calls see successive starts. It
        // returns null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickLink(TextView text, String word) {
        Spanned spanned = (Spanned) text.getText();
        // Clicks the first ClickableSpan that overlaps the word's first occurrence. The text must
        // be a Spanned, as a TextView holding links is.
        int start = spanned.toString().indexOf(word);
        ClickableSpan[] spans = spanned.getSpans(start, start + word.length(), ClickableSpan.class);
        spans[0].onClick(text);
    }

    @Test
    public void openClipFromTimelineCellShowsItsDetails() {
        BackendStore.ClipRecord clip = postClip(mAda, "Goal #football by @ada");
        mStore.comment(mAda, clip, "Nice one");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A click on the thumbnail starts the details screen from the plain host activity. open()
        // then builds that started intent into a real ClipDetailsActivity.
        cellOf(home, clip).findViewById(R.id.timeline_tile_thumb).performClick();

        ClipDetailsActivity details = open(nextStarted(home));

        TextView title = (TextView) details.findViewById(R.id.cliptitle);
        assertEquals("Goal #football by @ada", title.getText().toString());
        assertEquals("Ada Lovelace", ((TextView) details.findViewById(R.id.broadcaster_name)).getText().toString());
        assertEquals("@ada", ((TextView) details.findViewById(R.id.snippername)).getText().toString());
        assertEquals("0 Like", ((TextView) details.findViewById(R.id.clipstats_likes)).getText().toString());
        assertEquals("1 comments", ((TextView) details.findViewById(R.id.comments_nr)).getText().toString());
        ListView list = (ListView) details.findViewById(R.id.list);
        // In this list's adapter the first comment is at position 1, not 0.
        CommentItemView comment = (CommentItemView) list.getAdapter().getView(1, null, list);
        assertEquals("Nice one", ((TextView) comment.findViewById(R.id.comment_message)).getText().toString());
        assertEquals("Ada Lovelace", ((TextView) comment.findViewById(R.id.comment_author_name)).getText().toString());

        // The #football span opens the tag timeline, and the extra carries the tag text without
        // the hash sign.
        clickLink(title, "#football");
        Intent tag = nextStarted(details);
        assertEquals(TagTimelineFragmentActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("football", tag.getStringExtra(TagTimelineFragmentActivity.EXTRA_TAG_TEXT));

        // The link text holds only the name, yet the started intent must carry Ada's id. The
        // intent is therefore read only after settle() has run the queued work.
        clickLink(title, "@ada");
        settle();
        Intent user = nextStarted(details);
        assertEquals(UserTimelineFragmentActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(mAda.mId, user.getStringExtra(UserTimelineFragmentActivity.EXTRA_KEY_USER_ID));

        // The broadcaster row opens the same user timeline without a background step, so no
        // settle() is needed here.
        details.findViewById(R.id.broadcaster_container).performClick();
        assertEquals(mAda.mId, nextStarted(details).getStringExtra(UserTimelineFragmentActivity.EXTRA_KEY_USER_ID));
    }

    private ClipDetailsActivity openClip(BackendStore.ClipRecord clip, String action) {
        return openClip(clip.mId, action);
    }

    private ClipDetailsActivity openClip(String clipId, String action) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipDetailsActivity.class);
        intent.putExtra(ClipDetailsActivity.CLIP_ID_EXTRA_ARG, clipId);
        intent.setAction(action);
        return open(intent);
    }

    @Test
    public void aChangeAnnouncedWhileTheClipLoadsLoadsItAgain() {
        BackendStore.ClipRecord clip = postClip(mAda, "Goal");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipDetailsActivity.class)
                .putExtra(ClipDetailsActivity.CLIP_ID_EXTRA_ARG, clip.mId);
        // Without settle(), the screen's first load is still queued in mTasks when the broadcast
        // below arrives.
        ClipDetailsActivity details = Robolectric.buildActivity(ClipDetailsActivity.class, intent).setup().get();
        // another screen likes the clip before its details have come
        details.sendBroadcast(BroadcastIntents.createClipChangedIntent(clip.mId));
        settle();

        // After settle() has run every queued load, the screen must show the clip's title and must
        // not have closed itself.
        assertEquals("Goal", ((TextView) details.findViewById(R.id.cliptitle)).getText().toString());
        assertFalse(details.isFinishing());
    }

    @Test
    public void likeUnlikeAndTheLikersList() {
        BackendStore.ClipRecord clip = postClip(mAda, "Goal");
        ClipDetailsActivity details = openClip(clip, null);
        TextView likes = (TextView) details.findViewById(R.id.clipstats_likes);

        // Each like_button click toggles the signed-in user's like. settle() runs the request,
        // then both the store record and the count text are checked.
        details.findViewById(R.id.like_button).performClick();
        settle();
        assertTrue(clip.mLikes.containsKey(mMe.mId));
        assertEquals("1 Like", likes.getText().toString());

        // Clicking the like bar opens an AlertDialog titled Like. Its list holds User items, here
        // only the signed-in user.
        details.findViewById(R.id.like_bar).performClick();
        settle();
        AlertDialog likers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Like", shadowOf(likers).getTitle().toString());
        ListView list = (ListView) shadowOf(likers).getView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(mMe.mId, ((User) list.getAdapter().getItem(0)).mId);
        likers.dismiss();

        // A second click on the same button removes the like and brings the count back to 0.
        details.findViewById(R.id.like_button).performClick();
        settle();
        assertFalse(clip.mLikes.containsKey(mMe.mId));
        assertEquals("0 Like", likes.getText().toString());
    }

    @Test
    public void writeACommentWithANameCompleted() throws Exception {
        BackendStore.ClipRecord clip = postClip(mAda, "Goal");
        // ACTION_ENTER_COMMENT opens the screen with the comment field focused. While the field is
        // empty, the send button is gone and the options button shows.
        ClipDetailsActivity details = openClip(clip, ClipDetailsActivity.ACTION_ENTER_COMMENT);
        MultiAutoCompleteTextView field = (MultiAutoCompleteTextView) details.findViewById(R.id.comment_input_field);
        View send = details.findViewById(R.id.submit_comment_button);
        View options = details.findViewById(R.id.video_options_button);
        assertTrue(field.hasFocus());
        assertEquals(View.GONE, send.getVisibility());
        assertEquals(View.VISIBLE, options.getVisibility());

        field.setText("Great ");
        // The cursor is moved to the end before appending, so "@ad" extends the existing text and
        // the tokenizer sees a partial name at the cursor.
        field.setSelection(field.length());
        field.append("@ad");
        awaitNames(field);
        // Robolectric keeps the window's visibility GONE, so the view leaves its drop-down closed: open it as it does on a device
        field.showDropDown();
        ListView names = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        // Picks the first suggestion. The field then holds "Great @ada" plus a trailing space, and
        // the non-empty text swaps the send and options buttons.
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        assertEquals("Great @ada ", field.getText().toString());
        assertEquals(View.VISIBLE, send.getVisibility());
        assertEquals(View.GONE, options.getVisibility());

        send.performClick();
        settle();
        // The field held "Great @ada " but the stored message is "Great @ada", so the trailing
        // space is dropped on the way to the backend.
        assertEquals("Great @ada", clip.mComments.get(0).mMessage);
        ListView list = (ListView) details.findViewById(R.id.list);
        CommentItemView comment = (CommentItemView) list.getAdapter().getView(1, null, list);
        assertEquals("Great @ada", ((TextView) comment.findViewById(R.id.comment_message)).getText().toString());
        assertEquals("Test User", ((TextView) comment.findViewById(R.id.comment_author_name)).getText().toString());
        // After a successful send the field is cleared, and the comment count reads 1.
        assertEquals("", field.getText().toString());
        assertEquals("1 comments", ((TextView) details.findViewById(R.id.comments_nr)).getText().toString());
    }

    /** Waits for the names the field's adapter looks up on its filter thread. */
    private static void awaitNames(MultiAutoCompleteTextView field) throws InterruptedException {
        // The adapter filters on its own thread, outside mTasks, so this polls. Every 20 ms it
        // idles the main looper, where filter results are published, and it stops once the adapter
        // has an item or 10 s have passed. On timeout it simply returns.
        long end = System.currentTimeMillis() + 10000;
        while (field.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void followTheAuthorFromTheActionBar() {
        // the stand-in's reply arrives before the first frame builds the action bar's menu
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipDetailsActivity.class)
                .putExtra(ClipDetailsActivity.CLIP_ID_EXTRA_ARG, postClip(mAda, "Goal").mId);
        // Only create() runs before settle(), so the clip's data is in place before start, resume
        // and visible.
        ActivityController<ClipDetailsActivity> controller = Robolectric.buildActivity(ClipDetailsActivity.class, intent).create();
        settle();
        ClipDetailsActivity details = controller.start().postCreate(null).resume().visible().get();
        View toggle = details.findViewById(R.id.toggle_follow_button);
        // The follow button shows first because the signed-in user does not yet follow Ada.
        assertEquals(View.VISIBLE, toggle.findViewById(R.id.follow_button).getVisibility());

        toggle.findViewById(R.id.follow_button).performClick();
        settle();
        // Each tap is checked twice: in the store's follow relation, and by which of the two
        // buttons is visible afterwards.
        assertTrue(mStore.isFollowing(mMe, mAda));
        assertEquals(View.VISIBLE, toggle.findViewById(R.id.unfollow_button).getVisibility());

        toggle.findViewById(R.id.unfollow_button).performClick();
        settle();
        assertFalse(mStore.isFollowing(mMe, mAda));
        assertEquals(View.VISIBLE, toggle.findViewById(R.id.follow_button).getVisibility());
    }

    @Test
    public void landscapeShowsTheClipFullScreenAndBackReturnsToTheDetails() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the shadow sensor manager so the screen has a
        // sensor to listen to. The events sent in turnToLandscape reach only listeners registered
        // on it.
        shadowOf(sensors).addSensor(accelerometer);
        ClipDetailsActivity details = openClip(postClip(mAda, "Goal"), null);
        // The inline video view is taken before the turn, so it can be checked once full screen
        // has ended.
        SnipperVideoView video = details.getClipDetailsView().getVideoContainer().zenveVikVideoView();
        turnToLandscape(details, sensors, accelerometer);
        VideoView fullScreen = (VideoView) details.findViewById(R.id.fullscreen_video_view);
        // The full-screen view starts at 1200 ms, where the inline player stood, and the action
        // bar is hidden.
        assertEquals(1200, fullScreen.getCurrentPosition());
        assertFalse(details.getSupportActionBar().isShowing());

        details.onBackPressed();
        // Back ends full screen: the full-screen view is removed, the action bar and the inline
        // video show again, and the inline video is back at 1200 ms.
        settle();
        assertNull(details.findViewById(R.id.fullscreen_video_view));
        assertTrue(details.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(1200, video.getCurrentPosition());
    }

    /** The inline player prepared at 1.2 s, then the device held upright and turned to landscape. */
    private void turnToLandscape(ClipDetailsActivity details, SensorManager sensors, Sensor accelerometer) throws Exception {
        SnipperVideoView video = details.getClipDetailsView().getVideoContainer().zenveVikVideoView();
        // The shadow's prepared listener is SnipperVideoView's own, which keeps the MediaPlayer it
        // is given and passes it on. Calling it by hand with a player at 1200 ms gives the view a
        // position to hand over.
        shadowOf(video).getOnPreparedListener().onPrepared(playerAt(1200));
        // The first reading has gravity of 9.8 along y, the device upright. The second has -9.8
        // along x, the device on its side. Sent in this order, they make a turn from portrait to
        // landscape.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {0f, 9.8f, 0f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {-9.8f, 0f, 0f}).build());
        settle();
    }

    @Test
    public void fullScreenEndsWhenTheScreenIsMadeAgainOrTheClipEnds() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipDetailsActivity.class)
                .putExtra(ClipDetailsActivity.CLIP_ID_EXTRA_ARG, postClip(mAda, "Goal").mId);
        ActivityController<ClipDetailsActivity> controller = Robolectric.buildActivity(ClipDetailsActivity.class, intent).setup();
        settle();
        // Full screen is entered before recreation, so the recreated screen has that state to
        // start from.
        turnToLandscape(controller.get(), sensors, accelerometer);
        assertFalse(controller.get().getSupportActionBar().isShowing());

        // Android makes the screen again (say the language changed), full screen part and all
        controller.recreate();
        settle();
        // After recreate(), controller.get() returns the new instance, so the views must be looked
        // up on it and not on the old one.
        ClipDetailsActivity details = controller.get();
        // The recreated screen comes up without the full-screen view and with the action bar
        // shown.
        assertNull(details.findViewById(R.id.fullscreen_video_view));
        assertTrue(details.getSupportActionBar().isShowing());

        // full screen again, until the clip ends
        turnToLandscape(details, sensors, accelerometer);
        VideoView fullScreen = (VideoView) details.findViewById(R.id.fullscreen_video_view);
        // The completion listener is called with a null player, so ending full screen on
        // completion must not depend on the player argument.
        shadowOf(fullScreen).getOnCompletionListener().onCompletion(null);
        settle();
        // When the clip ends, the screen leaves full screen just as Back does: the view is
        // removed, the action bar shows and the inline video is visible.
        assertNull(details.findViewById(R.id.fullscreen_video_view));
        assertTrue(details.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, details.getClipDetailsView().getVideoContainer().zenveVikVideoView().getVisibility());
    }

    /** A player the device prepared for the clip, paused at the given position. */
    private static MediaPlayer playerAt(int millis) throws Exception {
        // ShadowMediaPlayer prepares only data sources it has info for. This registers "clip.mp4"
        // with a 5000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip.mp4"), new ShadowMediaPlayer.MediaInfo(5000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("clip.mp4");
        // prepare, start and pause take the shadow player through the states in which seekTo is
        // allowed. Seeking while paused leaves the position at millis, here 1200.
        player.prepare();
        player.start();
        player.pause();
        player.seekTo(millis);
        // Runs any callbacks the shadow player posted to the main looper before the player is
        // handed to the view.
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    private static ClipOptionsDialog latestOptions() {
        // The latest dialog must be a ClipOptionsDialog, or the cast throws.
        return (ClipOptionsDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the options row with the given caption. */
    private static void tapOption(ClipOptionsDialog dialog, String caption) {
        // Builds each row from the adapter and compares its caption. performItemClick runs the
        // list's item listener with that row and position. An unknown caption fails the test with
        // the caption in the message.
        ListView rows = (ListView) dialog.findViewById(R.id.list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            if (caption.equals(((TextView) row.findViewById(R.id.image_text_button_text)).getText().toString())) {
                rows.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("No option " + caption);
    }

    private static List<String> captions(ClipOptionsDialog dialog) {
        // Captions are collected in adapter order, so assertions on them also check the order of
        // the options.
        ListView rows = (ListView) dialog.findViewById(R.id.list);
        List<String> captions = new ArrayList<String>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            captions.add(((TextView) row.findViewById(R.id.image_text_button_text)).getText().toString());
        }
        return captions;
    }

    @Test
    public void optionsOfSomeoneElsesClip() {
        BackendStore.ClipRecord clip = postClip(mAda, "Goal #football");
        ClipDetailsActivity details = openClip(clip, null);
        View optionsButton = details.findViewById(R.id.video_options_button);

        // For a clip posted by someone else, exactly these five options appear, in this order.
        optionsButton.performClick();
        assertEquals(Arrays.asList("repost", "Share on Twitter", "Share by e-mail", "Report clip", "Hide from my timeline"),
                captions(latestOptions()));
        tapOption(latestOptions(), "repost");
        settle();
        // The repost is the signed-in user's first clip in the store, and the store links it back
        // to the original record.
        BackendStore.ClipRecord repost = mStore.getClipsOf(mMe).get(0);
        assertEquals(clip, mStore.getRepostedClip(repost));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());

        optionsButton.performClick();
        // Share on Twitter starts ShareClipActivity with the Twitter action and the clip itself as
        // a serializable extra. The next taps go to the latest options dialog without another
        // button click.
        tapOption(latestOptions(), "Share on Twitter");
        Intent twitter = nextStarted(details);
        assertEquals(ShareClipActivity.ACTION_SHARE_ON_TWITTER, twitter.getAction());
        assertEquals(clip.mId, ((Clip) twitter.getSerializableExtra(ShareClipActivity.EXTRA_KEY_CLIP)).mId);
        tapOption(latestOptions(), "Share by e-mail");
        assertEquals(ShareClipActivity.ACTION_SHARE_BY_EMAIL, nextStarted(details).getAction());

        // Report clip starts an ACTION_SEND intent with a support address, and its text includes
        // the clip id.
        tapOption(latestOptions(), "Report clip");
        Intent report = nextStarted(details);
        assertEquals(Intent.ACTION_SEND, report.getAction());
        assertEquals("support@zenvevik.com", report.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains(clip.mId));

        // Pending main-thread work runs before the broadcast count is taken, so get(changes) below
        // is the first broadcast sent after the hide option is tapped.
        ShadowLooper.idleMainLooper();
        int changes = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        tapOption(latestOptions(), "Hide from my timeline");
        settle();
        // Hiding records the clip id in the signed-in user's hidden list. It then announces a
        // change whose data equals that of createClipChangedIntent for this clip.
        assertTrue(mMe.mHiddenClipIds.contains(clip.mId));
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertEquals(BroadcastIntents.createClipChangedIntent(clip.mId).getData(),
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(changes).getData());
    }

    @Test
    public void deleteOwnClipFromACellsLongPress() {
        BackendStore.ClipRecord clip = postClip(mMe, "Mine");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A long press on the signed-in user's own clip opens the options after settle(). Repost,
        // report and hide are absent, and Delete clip is offered instead.
        cellOf(home, clip).findViewById(R.id.timeline_tile_thumb).performLongClick();
        settle();
        assertEquals(Arrays.asList("Share on Twitter", "Share by e-mail", "Delete clip"), captions(latestOptions()));

        tapOption(latestOptions(), "Delete clip");
        // Delete asks first in an AlertDialog, and only its positive button runs the delete.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(mStore.getClipsOf(mMe).isEmpty());
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
    }

    /** The share screen as the clip options start it for the given action. */
    private ShareClipActivity share(BackendStore.ClipRecord record, String action) {
        // The app's own FetchClipDetailsTask fetches the clip, so the extra holds the Clip as the
        // app loads it. settle() after setup runs whatever the share screen queued for the given
        // action.
        FetchClipDetailsTask fetch = new FetchClipDetailsTask(record.mId, null);
        fetch.execute();
        settle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareClipActivity.class);
        intent.putExtra(ShareClipActivity.EXTRA_KEY_CLIP, fetch.getClip());
        intent.setAction(action);
        ShareClipActivity activity = Robolectric.buildActivity(ShareClipActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** The user presses a button of Twitter's authorisation page; returns where it redirects. */
    private static String pressOnTwitterPage(String page, boolean cancel) throws Exception {
        // The page URL must contain '?'. The part before it is where the form posts, and the query
        // becomes the form body, with cancel=Cancel appended when cancelling. For example, p?x=1
        // posts x=1&cancel=Cancel to p. Redirects are not followed, so the returned Location
        // header is the redirect target.
        HttpURLConnection connection = (HttpURLConnection) new URL(page.substring(0, page.indexOf('?'))).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write((page.substring(page.indexOf('?') + 1) + (cancel ? "&cancel=Cancel" : "")).getBytes("UTF-8"));
        }
        return connection.getHeaderField("Location");
    }

    /** Follows the Twitter sign-in ShareClipActivity started, through the page, and hands its result back. */
    private void signInToTwitter(ShareClipActivity share, boolean cancel) throws Exception {
        // ShareClipActivity must have started AuthorizeTwitterActivity for a result. That same
        // intent is built into a real activity so its web page can be driven.
        ShadowActivity.IntentForResult started = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(AuthorizeTwitterActivity.class.getName(), started.intent.getComponent().getClassName());
        AuthorizeTwitterActivity authorize = Robolectric.buildActivity(AuthorizeTwitterActivity.class, started.intent).setup().get();
        settle();
        WebView page = (WebView) authorize.findViewById(R.id.webview);
        // The form is posted by hand to the last URL the web view was asked to load. The redirect
        // target is then passed to onPageFinished, as the web view would report after following
        // it.
        String callback = pressOnTwitterPage(shadowOf(page).getLastLoadedUrl(), cancel);
        shadowOf(page).getWebViewClient().onPageFinished(page, callback);
        settle();
        // The authorise screen's result code is handed to the share screen as its activity result,
        // with no data. settle() then runs the work the share screen starts from it.
        shadowOf(share).receiveResult(started.intent, shadowOf(authorize).getResultCode(), null);
        settle();
    }

    @Test
    public void shareOnTwitterAfterSigningIn() throws Exception {
        // startTwitter points the app's Twitter controller at the test service, so it must run
        // before the share screen opens.
        TwitterStandIn twitter = mBackend.startTwitter();
        BackendStore.ClipRecord clip = postClip(mAda, "Goal #football");
        ShareClipActivity share = share(clip, ShareClipActivity.ACTION_SHARE_ON_TWITTER);

        signInToTwitter(share, false);
        // After sign-in, a dialog offers the tweet text prefilled with the clip title. The test
        // replaces that text before pressing the positive button.
        AlertDialog tweet = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText text = (EditText) shadowOf(tweet).getView();
        assertEquals("Goal #football", text.getText().toString());
        text.setText("What a goal");
        tweet.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Exactly one tweet is sent. It holds the edited text, a space, then the share sentence
        // with the clip link ending in the clip id.
        assertEquals(Arrays.asList("What a goal Watch this clip on Snipper: http://www.zenvevik.com/?clipId=" + clip.mId),
                twitter.getTweets());
        assertEquals("Tweet sent", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }

    @Test
    public void shareByEmailOffersTheMailApps() {
        // Two activities answer text/plain sends, with the notes app listed first. The asserts
        // below expect the chooser's intent to target the mail app's package.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.example.gmail";
        gmail.activityInfo.name = "com.example.gmail.Compose";
        gmail.activityInfo.nonLocalizedLabel = "Gmail";
        ResolveInfo notes = new ResolveInfo();
        notes.activityInfo = new ActivityInfo();
        notes.activityInfo.packageName = "com.example.notes";
        notes.activityInfo.name = "com.example.notes.Add";
        notes.activityInfo.nonLocalizedLabel = "Notes";
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(send, Arrays.asList(notes, gmail));
        BackendStore.ClipRecord clip = postClip(mAda, "Goal");

        ShareClipActivity share = share(clip, ShareClipActivity.ACTION_SHARE_BY_EMAIL);

        // The share screen starts a chooser straight away and finishes. EXTRA_INTENT carries the
        // subject and text, and EXTRA_INITIAL_INTENTS is an empty array.
        Intent chooser = nextStarted(share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.gmail", mail.getComponent().getPackageName());
        assertEquals("A clip on Snipper", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Watch this clip on Snipper: http://www.zenvevik.com/?clipId=" + clip.mId, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
        assertTrue(share.isFinishing());
    }

    @Test
    public void shareOnFacebookThroughItsAppOrElseTheFeedDialog() {
        // Writes a user id and access token into the preferences named by FacebookStubSettings, so
        // the share screen finds a signed-in Facebook user.
        RuntimeEnvironment.getApplication().getSharedPreferences(FacebookStubSettings.PREFS_NAME, 0).edit()
                .putString(FacebookStubSettings.KEY_USER_ID, "fb-me")
                .putString(FacebookStubSettings.KEY_ACCESS_TOKEN, "token-of-fb-me").commit();
        BackendStore.ClipRecord clip = postClip(mAda, "Goal");

        ShareClipActivity share = share(clip, ShareClipActivity.ACTION_SHARE_ON_FACEBOOK);
        // With those preferences set, the share screen first starts an intent for the Facebook
        // app's package, for a result.
        ShadowActivity.IntentForResult dialog = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(FacebookDialog.FACEBOOK_APP_PACKAGE, dialog.intent.getPackage());
        // The Facebook app answers as when the user pressed "post"
        shadowOf(share).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
                .putExtra(FacebookDialog.RESULT_DID_COMPLETE, true).putExtra(FacebookDialog.RESULT_POST_ID, "fb-me_1"));
        // A result that reports a completed post gives the Done toast and finishes the share
        // screen.
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());

        // Without the Facebook app, the web feed dialog shares it
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting the Facebook app's intent fails as if the app were not
        // installed. The toast count taken here shows that the feed-dialog path finishes without a
        // new toast while the app's Facebook session is open.
        int toasts = ShadowToast.shownToastCount();
        share = share(clip, ShareClipActivity.ACTION_SHARE_ON_FACEBOOK);
        assertTrue(SnipperApp.getFacebookController().isSessionOpened());
        assertTrue(share.isFinishing());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void aClipThatCannotBeShownClosesTheDetails() {
        // An intent without a clip id closes the screen at once. An id the backend does not know
        // shows the not-available toast and closes the screen as well.
        assertTrue(open(new Intent(RuntimeEnvironment.getApplication(), ClipDetailsActivity.class)).isFinishing());

        ClipDetailsActivity details = openClip("no-such-clip", null);
        assertEquals("This video is not available.", ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }

    @Test
    public void commentAndHideFailOnAClipDeletedMeanwhile() {
        BackendStore.ClipRecord clip = postClip(mAda, "Goal");
        ClipDetailsActivity details = openClip(clip, null);
        // The clip is deleted in the store after the screen loaded it, so the screen still shows
        // it while later requests about it fail.
        mStore.deleteClip(mAda, clip);

        TextView field = (TextView) details.findViewById(R.id.comment_input_field);
        field.setText("Still there?");
        View send = details.findViewById(R.id.submit_comment_button);
        send.performClick();
        settle();
        // A failed comment shows the generic server-error toast, keeps the typed text and leaves
        // the send button enabled.
        assertEquals("The server could not handle the request. Please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals("Still there?", field.getText().toString());
        assertTrue(send.isEnabled());

        field.setText("");
        details.findViewById(R.id.video_options_button).performClick();
        tapOption(latestOptions(), "Hide from my timeline");
        settle();
        // A failed hide shows the error code in a toast and leaves the options dialog open.
        assertEquals("Oops NOT_FOUND", ShadowToast.getTextOfLatestToast());
        assertTrue(latestOptions().isShowing());
    }

    @Test
    public void shareEndsWithoutPostingWhenSignInFails() throws Exception {
        TwitterStandIn twitter = mBackend.startTwitter();
        BackendStore.ClipRecord clip = postClip(mAda, "Goal");

        ShareClipActivity share = share(clip, ShareClipActivity.ACTION_SHARE_ON_TWITTER);
        // Pressing cancel on the authorisation page finishes the share screen, and no tweet
        // reaches the Twitter service.
        signInToTwitter(share, true);
        assertTrue(share.isFinishing());
        assertTrue(twitter.getTweets().isEmpty());

        // Nobody signed in to Facebook: no share dialog, and the login fails
        share = share(clip, ShareClipActivity.ACTION_SHARE_ON_FACEBOOK);
        // With no Facebook user in the preferences, the share screen tries to log in. The login
        // fails with the generic server-error toast, and the screen finishes.
        assertEquals("The server could not handle the request. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }
}
