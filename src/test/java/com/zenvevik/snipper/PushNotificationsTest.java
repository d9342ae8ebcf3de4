/*
 * Robolectric tests that start the app signed in to a `BackendRule` account and check three
 * things: device registration, handling of pushes sent as the GCM receive broadcast, and re-sync
 * of the home timeline. `startSignedIn` must run first in each test, because it sets `mMe`, which
 * the other helpers and assertions read. `deliverPush` sends the broadcast, checks that it started
 * `PushNotificationIntentService`, and runs that service until it stops itself. `nextTimelineSync`
 * and `dropStartedServices` both take entries off the shared queue of recorded service starts, so
 * the order of those calls decides which starts a test sees. `waitUntil` polls background work
 * while draining the main looper, with a 20 second limit.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.consts.BroadcastIntents;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.TimelineSpec;
import com.zenvevik.snipper.providers.HomeTimelineItemTable;
import com.zenvevik.snipper.providers.helpers.NewsItemProviderHelper;
import com.zenvevik.snipper.receivers.TimelineItemChangedReceiver;
import com.zenvevik.snipper.services.NewsIntentService;
import com.zenvevik.snipper.services.PushNotificationIntentService;
import com.zenvevik.snipper.services.TimelineIntentService;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * [L] Device registration, pushes arriving as the GCM receive broadcast, and the background re-sync
 * of the home timeline, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushNotificationsTest.DeviceWithIdApp.class)
public class PushNotificationsTest {

    /** The app on a host that, as every device does, has an ANDROID_ID (Robolectric's has none). */
    public static class DeviceWithIdApp extends SnipperApp {
        /**
         * Stores an `ANDROID_ID` in the secure settings before the app starts.
         */
        @Override
        public void onCreate() {
            // The value is stored before `super.onCreate`, so it is already in place while
            // `SnipperApp`'s own start-up code runs.
            Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
            super.onCreate();
        }
    }

    /**
     * As a JUnit rule it is set up before each test and torn down after it; it provides the
     * backend store and the sign-in used by every test here.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Stays null until `startSignedIn` runs; `registeredDevice` and the follow and clip setups all
     * dereference it.
     */
    private BackendStore.Account mMe;

    // ---- helpers

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds of wall-clock time; the condition is checked before any
        // sleep, so one that already holds returns at once without idling the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The sleep gives the app's background threads time to work, and the idle then runs
            // whatever they posted to the main thread; without the idle, main-thread callbacks
            // stay queued and the condition may never become true.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Signs a new user in and starts the launcher, which fetches the user and registers the device. */
    private void startSignedIn() throws Exception {
        // Creates and signs in a fresh account for this test, then gives it the handle "me", which
        // the paths such as "users/me/news" resolve against.
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        mBackend.getStore().setSnipperName(mMe, "me");
        // `setup()` drives the launcher through create, start and resume; the user fetch and the
        // device registration finish later on other threads, hence the wait for both the finishing
        // screen and a stored device.
        final Activity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return welcome.isFinishing() && !mMe.mDevices.isEmpty();
            }
        });
    }

    private JSONObject registeredDevice() throws Exception {
        // Exactly one device must be stored, so a re-registration that added a second entry
        // instead of replacing the first fails here.
        assertEquals(1, mMe.mDevices.size());
        // The store keeps each device as a JSON string, so it is parsed back before its fields are
        // read.
        return new JSONObject(mMe.mDevices.values().iterator().next());
    }

    private BackendStore.Account otherUser() {
        // The other account is created directly in the store with a hashed password and is never
        // signed in; it only acts as the follower, liker or poster in the tests.
        BackendStore.Account other = mBackend.getStore().createEmailUser("other@example.com", BackendRule.hash("x"),
                "Oth", "Er", "Other");
        mBackend.getStore().setSnipperName(other, "other");
        return other;
    }

    /** The first element of the list the app's own API client gets for the path (as a push carries it). */
    private static JSONObject fetchFirst(String path, String listKey) throws Exception {
        // The body comes through the app's own API client, so the object has the same JSON shape a
        // push carries; for example `listKey` "news" takes element 0 of the "news" array returned
        // for "users/me/news".
        String body = StreamHelper.streamToString(SnipperApp.getApiV3Retriever().get(path).getEntity());
        return new JSONObject(body).getJSONArray(listKey).getJSONObject(0);
    }

    /** Delivers a push as the host does: the GCM receive broadcast, then the service it starts. */
    private void deliverPush(Intent push) throws Exception {
        // Uses the GCM receive action plus a category equal to the package name, so the app's
        // manifest receiver matches the broadcast.
        push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(mApp.getPackageName());
        mApp.sendBroadcast(push);
        // Idling runs the receiver; Robolectric only records the service start the receiver makes,
        // and that record is read on the next line.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(PushNotificationIntentService.class.getName(), start.getComponent().getClassName());
        // The service is built from the recorded start intent and given one start command (flags
        // 0, start id 1); the wait ends when it calls `stopSelf`, so all push handling is done
        // before the caller asserts.
        final ServiceController<PushNotificationIntentService> service =
                Robolectric.buildService(PushNotificationIntentService.class, start).create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(service.get()).isStoppedBySelf();
            }
        });
    }

    private void deliverPayload(String payload) throws Exception {
        deliverPush(new Intent().putExtra("payload", payload));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** What tapping the notification starts: the back stack, the tapped screen last. */
    private static List<Intent> tapTargets(Notification notification) {
        // The saved intents are the whole back stack of the `PendingIntent`, so the last one is
        // the screen the tap shows and the one before it is the screen below.
        return Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
    }

    private static String classOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    private TimelineSpec nextTimelineSync() {
        Intent start = shadowOf(mApp).getNextStartedService();
        // Skips recorded starts of other services until a `TimelineIntentService` start turns up;
        // each skipped entry is consumed, so a second call looks only at later starts.
        while (start != null && !TimelineIntentService.class.getName().equals(classOf(start))) {
            start = shadowOf(mApp).getNextStartedService();
        }
        // Returns null once the queue runs empty without a timeline start, which lets tests assert
        // that no sync was asked for.
        return start == null ? null : TimelineSpec.unpack(start.getExtras());
    }

    private void dropStartedServices() {
        // Empties the queue of recorded service starts, so a later `nextTimelineSync` only sees
        // starts made after this point.
        while (shadowOf(mApp).getNextStartedService() != null) {
            // dropped
        }
    }

    // ---- [L] 1: device registration

    @Test
    public void registerDevice_atTheSignedInStart_putsTheDeviceWithItsPushToken() throws Exception {
        startSignedIn();
        JSONObject device = registeredDevice();
        // Asks the GCM client for its token again; the backend must have received that same token
        // at start-up.
        String token = GoogleCloudMessaging.getInstance(mApp).register("any");
        assertEquals(token, device.getString("push_notification_token"));
        // Only checks that an id was sent, not what its value is.
        assertFalse(device.getString("device_id").isEmpty());
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals(mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0).versionCode,
                device.getInt("version_code"));
    }

    @Test
    public void registerDevice_reusesTheStoredIdUnlessTheAppVersionChanged() throws Exception {
        startSignedIn();
        String gcmToken = registeredDevice().getString("push_notification_token");
        SharedPreferences prefs = mApp.getSharedPreferences("DeviceContentController", Context.MODE_PRIVATE);

        // Puts an id into the registration preferences under "reg_id"; while the stored app
        // version still matches, `registerDevice` must send that stored id as the push token
        // instead of asking GCM.
        prefs.edit().putString("reg_id", "stored-id").commit();
        SnipperApp.getDeviceContentController().registerDevice();
        // Registration runs in the background, so the test polls; `registeredDevice` also checks
        // that the new registration replaced the single stored device.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "stored-id".equals(registeredDevice().getString("push_notification_token"));
            }
        });

        // A stored app version of -1 differs from the installed `versionCode`, so the stored id no
        // longer counts: the controller has to get the GCM token again, send it, and save it back
        // under "reg_id".
        prefs.edit().putInt("app_version", -1).commit();
        SnipperApp.getDeviceContentController().registerDevice();
        final String expected = gcmToken;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return expected.equals(registeredDevice().getString("push_notification_token"));
            }
        });
        assertEquals(gcmToken, prefs.getString("reg_id", null));
    }

    // ---- [L] 2: pushes

    @Test
    public void push_newsItem_isStoredAndPostedWithTheActorsPicture() throws Exception {
        startSignedIn();
        BackendStore.Account other = otherUser();
        // Gives the follower a stored PNG as its picture, so the notification has an image to load
        // as its large icon.
        other.mPictureKey = mBackend.getStore().putFile(pngBytes(), "image/png");
        // The other account follows me, which gives me a "new follower" news item for the fetch
        // below.
        mBackend.getStore().follow(other, mMe);
        JSONObject item = fetchFirst("users/me/news", "news");
        // The item is fetched only to build the push, so before delivery nothing is stored as
        // unread.
        assertEquals(0, NewsItemProviderHelper.getUnreadItemCount(mApp.getContentResolver()));

        deliverPayload(new JSONObject().put("news_item", item).toString());

        assertEquals(1, NewsItemProviderHelper.getUnreadItemCount(mApp.getContentResolver()));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(mApp.getString(R.string.notification_new_follower, "Other"),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(notification.getLargeIcon());
        List<Intent> targets = tapTargets(notification);
        // Tapping opens the news screen with the follower's timeline on top of it, keyed by the
        // follower's user id.
        assertEquals(NewsFragmentActivity.class.getName(), classOf(targets.get(targets.size() - 2)));
        Intent last = targets.get(targets.size() - 1);
        assertEquals(UserTimelineFragmentActivity.class.getName(), classOf(last));
        assertEquals(other.mId, last.getStringExtra("user_id"));
    }

    @Test
    public void push_timelineEvent_postsTheNewClipAndResyncsTheHomeTimeline() throws Exception {
        startSignedIn();
        BackendStore.Account other = otherUser();
        mBackend.getStore().follow(mMe, other);
        String video = mBackend.getStore().putFile(new byte[] {1, 2, 3}, "video/mp4");
        BackendStore.ClipRecord clip = mBackend.getStore().postClip(other, "Surfing", "5", null, null, video, null);
        JSONObject event = fetchFirst("users/me/timeline", "timeline");
        // Clears the service starts made during sign-in, so the sync found below is the one the
        // push caused.
        dropStartedServices();

        deliverPayload(new JSONObject().put("timeline_event", event).toString());

        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals(mApp.getString(R.string.notification_new_clip_from_followee, "Other"),
                notification.extras.getString(Notification.EXTRA_TITLE));
        List<Intent> targets = tapTargets(notification);
        Intent last = targets.get(targets.size() - 1);
        assertEquals(ClipDetailsActivity.class.getName(), classOf(last));
        assertEquals(clip.mId, last.getStringExtra("clip_id"));
        // The screen below the clip screen carries the poster's user id.
        assertEquals(other.mId, targets.get(targets.size() - 2).getStringExtra("user_id"));
        // Besides the notification, a timeline event push also requests a sync of my home
        // timeline.
        TimelineSpec sync = nextTimelineSync();
        assertEquals(TimelineSpec.Type.Home, sync.mType);
        assertEquals(mMe.mId, sync.mId);
    }

    @Test
    public void push_newsItemTheNewsScreenHasFetchedAlready_isPostedAndStoredOnce() throws Exception {
        startSignedIn();
        BackendStore.Account other = otherUser();
        mBackend.getStore().follow(other, mMe);
        JSONObject item = fetchFirst("users/me/news", "news");
        dropStartedServices();
        // Queues a news fetch the way the news screen does, then runs that recorded start by hand
        // until it stops itself.
        NewsIntentService.fetchNews(mApp, 0, 30, null);
        final ServiceController<NewsIntentService> news = Robolectric.buildService(NewsIntentService.class,
                shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(news.get()).isStoppedBySelf();
            }
        });
        // The fetch has already stored the item, so delivering the same item as a push must
        // neither add a second unread row nor skip the notification.
        assertEquals(1, NewsItemProviderHelper.getUnreadItemCount(mApp.getContentResolver()));

        deliverPayload(new JSONObject().put("news_item", item).toString());

        assertEquals(1, NewsItemProviderHelper.getUnreadItemCount(mApp.getContentResolver()));
        assertEquals(1, notifications().size());
    }

    @Test
    public void push_eachNotificationOpensItsOwnClip() throws Exception {
        startSignedIn();
        BackendStore.Account other = otherUser();
        mBackend.getStore().follow(mMe, other);
        String video = mBackend.getStore().putFile(new byte[] {1, 2, 3}, "video/mp4");
        BackendStore.ClipRecord mine = mBackend.getStore().postClip(mMe, "Mine", "5", null, null, video, null);
        // The other account's like on my clip gives me a news item; its later clip gives me a
        // timeline event, so the test ends with two notifications, each for a different clip.
        mBackend.getStore().like(other, mine);
        deliverPayload(new JSONObject().put("news_item", fetchFirst("users/me/news", "news")).toString());
        BackendStore.ClipRecord theirs = mBackend.getStore().postClip(other, "Theirs", "5", null, null, video, null);
        deliverPayload(new JSONObject().put("timeline_event", fetchFirst("users/me/timeline", "timeline")).toString());

        assertEquals(2, notifications().size());
        // Drains the activity starts left over from the launcher, so each `getNextStartedActivity`
        // below returns only the start caused by the notification just sent.
        while (shadowOf(mApp).getNextStartedActivity() != null) {
            // the start's screens, dropped
        }
        for (Notification notification : notifications()) {
            // The like notification must open my clip and the timeline notification theirs. Two
            // `PendingIntent`s whose intents differ only in extras are the same one on Android, so
            // a shared one would send both taps to the same clip.
            String expected = notification.extras.getString(Notification.EXTRA_TITLE)
                    .equals(mApp.getString(R.string.notification_new_like, "Other")) ? mine.mId : theirs.mId;
            notification.contentIntent.send();
            Intent started = shadowOf(mApp).getNextStartedActivity();
            assertEquals(ClipDetailsActivity.class.getName(), classOf(started));
            assertEquals(expected, started.getStringExtra("clip_id"));
        }
    }

    @Test
    public void push_ignoresOtherMessageTypesAndPayloadsItCannotUse() throws Exception {
        startSignedIn();
        BackendStore.Account other = otherUser();
        mBackend.getStore().follow(other, mMe);
        String payload = new JSONObject().put("news_item", fetchFirst("users/me/news", "news")).toString();

        // Both sends carry a valid news item payload, but their message types (send error and
        // deleted) are not ordinary messages, so neither may be shown or stored.
        deliverPush(new Intent().putExtra("payload", payload)
                .putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR));
        deliverPush(new Intent().putExtra("payload", payload)
                .putExtra("message_type", GoogleCloudMessaging.MESSAGE_TYPE_DELETED));
        // These cover an unknown top-level key, a payload that is not JSON, and a news item with
        // an id the backend does not know; none of them may post a notification or store a row.
        deliverPayload("{\"something_else\": {}}");
        deliverPayload("not json");
        deliverPayload(new JSONObject().put("news_item", new JSONObject().put("id", "missing")
                .put("timestamp", 1)).toString());

        assertTrue(notifications().isEmpty());
        assertEquals(0, NewsItemProviderHelper.getUnreadItemCount(mApp.getContentResolver()));
    }

    // ---- [L] 3: background re-sync of the home timeline

    @Test
    public void timelineItemChanged_resyncsTheHomeTimelineForAFollowAProfileAndAClipInIt() throws Exception {
        startSignedIn();
        dropStartedServices();

        // A followee change must request a sync of my home timeline.
        mApp.sendBroadcast(new Intent(BroadcastIntents.ACTION_FOLLOWEE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        TimelineSpec sync = nextTimelineSync();
        assertEquals(TimelineSpec.Type.Home, sync.mType);
        assertEquals(mMe.mId, sync.mId);

        mApp.sendBroadcast(new Intent(BroadcastIntents.ACTION_USER_DETAILS_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(nextTimelineSync());

        // A changed clip (delivered to the receiver itself: Robolectric matches manifest receivers by
        // action only, so it drops intents with data): only one in the home timeline re-syncs it
        TimelineItemChangedReceiver receiver = new TimelineItemChangedReceiver();
        // The receiver is called directly with clip "c9"; no home timeline row refers to that clip
        // yet, so no sync may be requested.
        receiver.onReceive(mApp, BroadcastIntents.createClipChangedIntent("c9"));
        assertNull(nextTimelineSync());
        ContentValues row = new ContentValues();
        // Inserts a home timeline row "e9" that refers to clip "c9"; after this, the same change
        // intent must request a sync.
        row.put(HomeTimelineItemTable.mId.mColName, "e9");
        row.put(HomeTimelineItemTable.mClipId.mColName, "c9");
        mApp.getContentResolver().insert(HomeTimelineItemTable.CONTENT_URI, row);
        receiver.onReceive(mApp, BroadcastIntents.createClipChangedIntent("c9"));
        assertNotNull(nextTimelineSync());
    }

    private static byte[] pngBytes() {
        // An 80x60 bitmap is encoded as PNG; PNG is lossless, so the quality argument of 100 has
        // no effect.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
