/*
 * Robolectric tests that take a clip from recording through sharing and upload, starting from the
 * app's launcher. `setUpDevice` makes the app's AsyncTasks queue in `mTasks` and registers two
 * cameras with 480p profiles, mounted storage, `DeviceMediaStore` under the "media" authority, and
 * an accelerometer. `settle` then alternates idling the main looper with running the queued tasks
 * until none remain. The `DeviceCamera` and `FailingRecorder` shadows apply only in tests that
 * list them in `@Config`. `submit` fills in the share screen and queues an upload row; `runSync`
 * binds `ClipSyncService` and drives its sync adapter to completion, which is how the uploads
 * reach the backend.
 */
package com.zenvevik.snipper;

import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.controllers.AccountController;
import com.zenvevik.snipper.controllers.CameraRecorder;
import com.zenvevik.snipper.providers.ClipsToUploadTable;
import com.zenvevik.snipper.providers.helpers.ClipsToUploadProviderHelper;
import com.zenvevik.snipper.services.ClipSyncService;
import com.zenvevik.snipper.views.BottomBarView;
import com.zenvevik.snipper.views.CameraPreview;
import com.zenvevik.snipper.views.PlaceHolderView;
import com.zenvevik.snipper.views.SnipperVideoContainer;
import com.zenvevik.snipper.views.SuggestedTagView;

import it.sephiroth.android.library.widget.HListView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Issue [I]: record a clip (the system camera app or the app's own recorder), share it, upload it
 * through the sync adapter and follow it in the outbox, from the app's start against the backend
 * stand-in. Robolectric's shadows stand in for the cameras, the recorder and the storage; a small
 * provider stands in for the device's media store.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAndUploadTest {

    /**
     * Set up before each test; provides the backend store and the sign-in used by `launch`.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    /** The app's AsyncTasks run here, on the test thread, when settle() says so. */
    private final PausedExecutorService mTasks = new PausedExecutorService();

    /**
     * Created per test instance, so rows inserted in one test are gone in the next.
     */
    private final DeviceMediaStore mMediaStore = new DeviceMediaStore();
    private BackendStore mStore;
    private BackendStore.Account mMe;
    /**
     * The application context; it is set in `setUpDevice` before any test body runs.
     */
    private Context mContext;

    @Before
    public void setUpDevice() {
        // From here on, every AsyncTask the app executes waits in `mTasks` and runs only when
        // `settle` calls `runAll`.
        ShadowPausedAsyncTask.overrideExecutor(mTasks);
        mContext = RuntimeEnvironment.getApplication();
        mStore = mBackend.getStore();
        // A phone with a back and a front camera, mounted storage and a media store.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the provider under the "media" authority, so `MediaStore` Uris resolve to
        // `mMediaStore`.
        ShadowContentResolver.registerProviderInternal("media", mMediaStore);
        // The recorder needs an accelerometer to track how the phone is held; `holdUpright` feeds
        // events to whatever listeners the app registers on it.
        shadowOf((SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // Each camera's sensor is mounted at 90 degrees, which the recorder turns into the
        // orientation hint checked in `recordAgainAfterTheRecorderFailedToStart`.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        // Each camera gets a 480p profile recording 720x480 H.264 video with AAC audio in an
        // MPEG-4 file.
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_480P, ShadowCamcorderProfile.createProfile(
                60, CamcorderProfile.QUALITY_480P, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 720, 480, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
    }

    // ---- the device

    /** The cameras of the phone: they record HD video too; the last one opened is kept. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera {
        /**
         * Static, so the tests can read it after the activity has opened the camera; it is
         * overwritten on every `open`.
         */
        static Camera sOpened;

        @Implementation
        protected static Camera open(int cameraId) {
            // Delegates to the `ShadowCamera` open and keeps the returned camera.
            sOpened = ShadowCamera.open(cameraId);
            return sOpened;
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Adds 1080p, 720p and 480p to the supported video sizes on top of the base shadow's
            // parameters, so the recorder offers HD.
            parameters.set("video-size-values", "1920x1080,1280x720,640x480");
            return parameters;
        }
    }

    /**
     * The phone's recorder, whose first start fails: it then takes nothing but a reset, which also clears the
     * limits and the orientation set on it. The last recorder given a camera is kept.
     */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        static FailingRecorder sLast;
        /**
         * `mFailed` is true once the first start has thrown, so only that first start fails;
         * `mBroken` stays true until a reset.
         */
        boolean mFailed;
        boolean mBroken;
        int mOrientationHint;

        @Implementation
        protected void setCamera(Camera camera) {
            // While broken, the recorder refuses a camera, so a retry has to reset it before
            // configuring it again.
            if (mBroken) {
                throw new IllegalStateException("setCamera called in an invalid state");
            }
            sLast = this;
            super.setCamera(camera);
        }

        @Implementation
        protected void start() {
            if (!mFailed) {
                // Sets both flags before throwing, so the next start after a reset succeeds.
                mFailed = mBroken = true;
                throw new RuntimeException("start failed.");
            }
            super.start();
        }

        @Implementation
        protected void reset() {
            // Besides clearing `mBroken`, a reset zeroes the max duration, max file size and
            // orientation hint, so the test can see whether a retry sets them again.
            super.reset();
            mBroken = false;
            setMaxDuration(0);
            setMaxFileSize(0);
            mOrientationHint = 0;
        }

        @Implementation
        protected void setOrientationHint(int degrees) {
            // Only records the degrees for the test; the base shadow is not called.
            mOrientationHint = degrees;
        }
    }

    /** The media store of the phone: each inserted row is found again under the Uri it got. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Row index i is found again under id i + 1.
         */
        final List<ContentValues> mRows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            mRows.add(values);
            // For example, the first insert into the external video Uri returns that Uri with id 1
            // appended.
            return ContentUris.withAppendedId(uri, mRows.size());
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Turns the id back into a list index; an id with no row throws. A projection is
            // required: each named column is read from the stored values, and columns never stored
            // come back as null.
            ContentValues row = mRows.get((int) ContentUris.parseId(uri) - 1);
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri reports the MP4 video type.
            return "video/mp4";
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes and updates change nothing and report 0 rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** A video on the phone's storage, as a camera writes it. */
    private static File video(String name, int size) throws IOException {
        // The public DCIM folder on the shadow's external storage; `mkdirs` creates it on first
        // use.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        return write(new File(dir, name), size);
    }

    private static File write(File file, int size) throws IOException {
        // Fills the file with bytes 0, 1, 2 and so on, wrapping past 255 (byte 256 is 0 again), so
        // uploaded bytes can be compared exactly; a size of 0 gives an empty file.
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            bytes[i] = (byte) i;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static byte[] bytes(File file) throws IOException {
        return java.nio.file.Files.readAllBytes(file.toPath());
    }

    // ---- driving the app

    /** Runs the queued background work and what it hands to the main thread, until all is done. */
    private void settle() {
        // Each pass advances the main looper's clock by 50 ms and runs what is due, then runs
        // every queued AsyncTask. The loop repeats while any task ran, because finished tasks post
        // results to the main thread, and those results may queue new tasks.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } while (mTasks.runAll() > 0);
    }

    /** Signs in and starts the app at its launcher; returns what the launcher started. */
    private Intent launch(Intent launcherIntent) {
        // Creates and signs in a new account on every call, so each test calls this at most once.
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        mStore.setSnipperName(mMe, "me");
        Activity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class, launcherIntent).setup().get();
        settle();
        // Returns the first screen the launcher started, or null if it started none.
        return shadowOf(welcome).getNextStartedActivity();
    }

    private MainActivity startMain() {
        Intent main = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Builds the main screen from the intent the launcher produced, then settles its
        // background loading.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        settle();
        return activity;
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void assertStarts(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /**
     * Runs the activity through `setup()` and then settles, so its AsyncTasks and their results
     * have run before the test looks at it.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The share screen for a clip at a path, as the recorder opens it. */
    private BroadcastActivity share(File clip) {
        return open(BroadcastActivity.class, new Intent(mContext, BroadcastActivity.class)
                .putExtra(BroadcastActivity.EXTRA_VIDEO_FILE_PATH, clip.getAbsolutePath()));
    }

    /** The phone is held upright: its accelerometer feels gravity along the screen's long side. */
    private void holdUpright() {
        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Gravity of 9.81 along the y axis only means the phone is held upright in portrait.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0f, 9.81f, 0f}).build());
    }

    /** The surface of the camera preview becomes ready, as the device's window system makes it. */
    private static void surfaceReady(CameraPreview preview) {
        // The preview's first child is its `SurfaceView`. The callbacks are copied before the
        // loop, because a callback can add or remove callbacks while `surfaceCreated` runs.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) preview.getChildAt(0)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Reports a surface of format 0 at 480x800, which completes the sequence the preview waits
        // for before starting the camera preview.
        holder.emitSurfaceChanged(0, 480, 800);
    }

    private static int syncRequests() {
        Account account = SnipperApp.getAccountController().getLoggedInAccount();
        // Counts the sync requests the shadow resolver recorded for the signed-in account and the
        // app's authority; tests compare counts before and after an action.
        return ShadowContentResolver.getStatus(account, AccountController.AUTHORITY).syncRequests;
    }

    /** Runs the requested sync as the sync manager does: binds the sync service and starts the adapter. */
    private void runSync() throws Exception {
        // Binding with the "android.content.SyncAdapter" action returns the adapter's binder, as
        // the platform's sync manager receives it.
        IBinder binder = Robolectric.buildService(ClipSyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter"));
        final CountDownLatch finished = new CountDownLatch(1);
        final Thread[] syncThread = new Thread[1];
        // `startSync` is called with the system uid as the caller, as the platform's sync manager
        // makes it; the uid is set back right after, so later calls run as the app again.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(binder).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                // Records the thread that reported the end of the sync, so it can be joined below.
                syncThread[0] = Thread.currentThread();
                finished.countDown();
            }
        }, AccountController.AUTHORITY, SnipperApp.getAccountController().getLoggedInAccount(), new Bundle());
        ShadowBinder.setCallingUid(Process.myUid());
        // Fails the test if the sync has not finished within 20 seconds.
        assertTrue(finished.await(20, TimeUnit.SECONDS));
        syncThread[0].join(); // the adapter takes the sync off its running list after onFinished
        // The adapter's work can post to the main thread and queue tasks, which `settle` runs
        // before the assertions.
        settle();
    }

    private static void setNetwork(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes a connected, available network of the given type (subtype 0) the active one, which
        // the upload checks for its Wi-Fi-only rule.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
                true, NetworkInfo.State.CONNECTED));
    }

    private Cursor uploads() {
        // Sorted by `_id`, so the oldest queued upload comes first and `moveToLast` reaches the
        // newest.
        return mContext.getContentResolver().query(ClipsToUploadTable.CONTENT_URI, null, null, null, "_id");
    }

    private int uploadCount() {
        Cursor rows = uploads();
        int count = rows.getCount();
        rows.close();
        return count;
    }

    private List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    // ---- jobs

    @Test
    public void recordButtonOpensTheRecorderTheSettingChooses() throws Exception {
        MainActivity main = startMain();
        View record = main.findViewById(R.id.snipp_button);
        // A device with a camera and storage shows the record button; with the default setting it
        // opens the app's own recorder.
        assertEquals(View.VISIBLE, record.getVisibility());
        record.performClick();
        assertStarts(CamcorderActivity.class, next(main));

        // With the built-in recorder setting on, the button opens
        // `NativeCameraAppWrapperActivity`, which asks the system camera app for a capture into a
        // file Uri of its own choosing.
        SnipperApp.getUserContentController().setUseBuiltInVideoRecorder(true);
        record.performClick();
        NativeCameraAppWrapperActivity wrapper = open(NativeCameraAppWrapperActivity.class, next(main));
        Intent capture = next(wrapper);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes the 100 bytes the camera app would have saved at the requested path.
        write(new File(output.getPath()), 100);
        shadowOf(wrapper).receiveResult(capture, Activity.RESULT_OK, null);
        Intent shareIntent = next(wrapper);
        assertStarts(BroadcastActivity.class, shareIntent);
        // After a successful capture, the wrapper passes the file Uri to the share screen as data
        // and finishes; the share screen accepts the file and stays open.
        assertEquals(output, shareIntent.getData());
        assertTrue(wrapper.isFinishing());
        assertFalse(open(BroadcastActivity.class, shareIntent).isFinishing());
    }

    @Test
    public void recordingNeedsStorageAndACameraAndACanceledCaptureLeavesNoFile() throws Exception {
        // Storage is removed before start: the main screen shows a toast, and the record button
        // starts nothing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity main = startMain();
        assertEquals("No storage available to record a clip.", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.snipp_button).performClick();
        assertNull(next(main));
        // With no cameras, a `BottomBarView` built afterwards hides its record button.
        ShadowCamera.clearCameraInfo();
        assertEquals(View.GONE, new BottomBarView(main, null).findViewById(R.id.snipp_button).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        NativeCameraAppWrapperActivity wrapper = open(NativeCameraAppWrapperActivity.class,
                new Intent(mContext, NativeCameraAppWrapperActivity.class));
        Intent capture = next(wrapper);
        File output = write(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 10);
        // A canceled capture must delete the file prepared for the camera app, start nothing, and
        // finish the wrapper.
        shadowOf(wrapper).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertFalse(output.exists());
        assertNull(next(wrapper));
        assertTrue(wrapper.isFinishing());
    }

    @Test
    public void theCameraAppsClipReachesTheShareScreenWhenTheWrapperWasStoppedMeanwhile() throws Exception {
        ActivityController<NativeCameraAppWrapperActivity> controller = Robolectric.buildActivity(
                NativeCameraAppWrapperActivity.class, new Intent(mContext, NativeCameraAppWrapperActivity.class)).setup();
        NativeCameraAppWrapperActivity wrapper = controller.get();
        Intent capture = next(wrapper);
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        write(new File(output.getPath()), 100);
        // The camera app covered the wrapper, which restarts before it gets the result
        controller.pause().stop().restart();
        shadowOf(wrapper).receiveResult(capture, Activity.RESULT_OK, null);

        Intent shareIntent = next(wrapper);
        assertStarts(BroadcastActivity.class, shareIntent);
        assertEquals(output, shareIntent.getData());
        // Exactly one share start comes out of the restart and the result, with no second one.
        assertNull(next(wrapper));
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void recordInTheAppWithPreviewTimerHdAndCameraSwitch() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.snipp_button).performClick();
        Intent recorderIntent = next(main);
        CamcorderActivity recorder = open(CamcorderActivity.class, recorderIntent);
        holdUpright();
        CameraPreview preview = (CameraPreview) recorder.findViewById(R.id.camera_preview);
        surfaceReady(preview);
        // The camera is opened when the recorder starts, and its preview runs once the surface is
        // ready.
        assertTrue(shadowOf(DeviceCamera.sOpened).isPreviewing());

        Button hd = (Button) recorder.findViewById(R.id.high_definition_button);
        assertEquals("HD OFF", hd.getText().toString());
        hd.performClick();
        assertEquals("HD ON", hd.getText().toString());
        // Turning HD on adds a `PlaceHolderView` hint as the preview's last child; tapping the
        // hint removes it, leaving only the surface view.
        View hdHint = preview.getChildAt(preview.getChildCount() - 1);
        assertTrue(hdHint instanceof PlaceHolderView);
        hdHint.performClick();
        assertEquals(1, preview.getChildCount());

        View switchCamera = recorder.findViewById(R.id.switch_camera_button);
        switchCamera.performClick();
        // Switching opens camera 1, the front camera, and hides the HD button; switching back
        // opens camera 0 and shows it again.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(DeviceCamera.sOpened).isPreviewing());
        assertEquals(View.INVISIBLE, hd.getVisibility());
        switchCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, hd.getVisibility());

        View record = recorder.findViewById(R.id.record_button);
        record.performClick();
        // The camera switch is disabled while recording.
        assertFalse(switchCamera.isEnabled());
        Thread.sleep(1100); // the recorder's timer reads the wall clock
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // After a little over one second the timer reads "01".
        assertEquals("01", ((TextView) recorder.findViewById(R.id.timer_text)).getText().toString());
        record.performClick();
        settle();
        Intent shareIntent = next(recorder);
        assertStarts(BroadcastActivity.class, shareIntent);
        String path = shareIntent.getStringExtra(BroadcastActivity.EXTRA_VIDEO_FILE_PATH);
        // The recording is inserted into the media store with the file path as its data column, as
        // row 1.
        assertEquals(path, mMediaStore.mRows.get(0).getAsString(MediaStore.Video.Media.DATA));
        write(new File(path), 100); // what the camera recorded; the shadow recorder writes nothing
        assertFalse(open(BroadcastActivity.class, shareIntent).isFinishing());

        // Opens a second recorder from the same intent to test picking from the gallery. The
        // picked Uri, id 1, is the row inserted above, which the share screen must resolve back to
        // the same path through `DeviceMediaStore.query`.
        CamcorderActivity picker = open(CamcorderActivity.class, recorderIntent);
        picker.findViewById(R.id.chooseImageFromGalleryButton).performClick();
        Intent pick = next(picker);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1)));
        assertEquals(path, next(picker).getStringExtra(BroadcastActivity.EXTRA_VIDEO_FILE_PATH));
    }

    @Test
    @Config(shadows = {DeviceCamera.class, FailingRecorder.class})
    public void recordAgainAfterTheRecorderFailedToStart() throws Exception {
        MainActivity main = startMain();
        main.findViewById(R.id.snipp_button).performClick();
        CamcorderActivity recorder = open(CamcorderActivity.class, next(main));
        holdUpright();
        View record = recorder.findViewById(R.id.record_button);
        record.performClick();
        // The failed first start surfaces as the general error toast.
        assertEquals(recorder.getString(R.string.general_error), ShadowToast.getTextOfLatestToast());

        // The second try succeeds: the switch is disabled because recording runs. The max duration
        // and the 90-degree hint are set again after the reset that `FailingRecorder` requires,
        // which had zeroed them.
        record.performClick();
        assertFalse(recorder.findViewById(R.id.switch_camera_button).isEnabled());
        assertEquals(CameraRecorder.MAX_RECORDING_DURATION_MS, FailingRecorder.sLast.getMaxDuration());
        assertEquals(90, FailingRecorder.sLast.mOrientationHint);
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void leavingTheRecorderStopsItsSensorAndComingBackReturnsToTheBackCamera() throws Exception {
        SensorManager sensors = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        ActivityController<CamcorderActivity> controller = Robolectric.buildActivity(CamcorderActivity.class).setup();
        CamcorderActivity recorder = controller.get();
        holdUpright();
        surfaceReady((CameraPreview) recorder.findViewById(R.id.camera_preview));
        recorder.findViewById(R.id.switch_camera_button).performClick();
        View hd = recorder.findViewById(R.id.high_definition_button);
        assertEquals(View.INVISIBLE, hd.getVisibility());

        controller.pause().stop();
        // Pausing and stopping the recorder unregisters every sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        controller.restart().resume();
        // Coming back reopens camera 0 rather than the front camera chosen before, so HD shows
        // again and the accelerometer is listened to once more.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, hd.getVisibility());
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void shareAClipWithSuggestedTagsAndSocials() throws Exception {
        startMain();
        // Both clips carry #beach and one also carries #surf, which gives the two suggested tags,
        // #beach first.
        mStore.postClip(mMe, "Waves #surf #beach", "5", null, null, mStore.putFile(new byte[] {1}, "video/mp4"), null);
        mStore.postClip(mMe, "Sand #beach", "5", null, null, mStore.putFile(new byte[] {1}, "video/mp4"), null);
        // Stored tokens in the "TwitterController" and "facebook_stub" preferences make both
        // social buttons act as signed in.
        mContext.getSharedPreferences("TwitterController", Context.MODE_PRIVATE).edit()
                .putString("oauth_token", "tw-token").putString("oauth_token_secret", "tw-secret").commit();
        mContext.getSharedPreferences("facebook_stub", Context.MODE_PRIVATE).edit()
                .putString("user_id", "fb1").putString("access_token", "fb-token").commit();
        File clip = video("new.mp4", 100);
        BroadcastActivity share = share(clip);

        HListView tags = (HListView) share.findViewById(R.id.list_view);
        assertEquals(2, tags.getCount());
        SuggestedTagView first = (SuggestedTagView) ((ViewGroup) tags.getChildAt(0)).getChildAt(0);
        assertEquals("#beach", first.getText().toString());
        first.performClick();
        EditText description = (EditText) share.findViewById(R.id.video_desc_edittext);
        // Tapping a suggested tag inserts it followed by a space, so the next text typed stays a
        // separate word.
        assertEquals("#beach ", description.getText().toString());
        description.append("at dawn");
        EditorInfo keyboard = new EditorInfo();
        // The description field's keyboard action is "done", and the no-enter-action flag is not
        // set.
        description.onCreateInputConnection(keyboard);
        assertEquals(EditorInfo.IME_ACTION_DONE, keyboard.actionId);
        assertEquals(0, keyboard.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        share.findViewById(R.id.twitter_button).performClick();
        share.findViewById(R.id.facebook_button).performClick();
        // Lets the background work started by the two social buttons finish before submitting.
        settle();
        int requests = syncRequests();
        share.findViewById(R.id.submit_button).performClick();

        assertTrue(share.isFinishing());
        // Submitting finishes the screen, requests exactly one sync, and queues one upload row
        // holding the description, file path, social flags, tokens and the text for Twitter.
        assertEquals(requests + 1, syncRequests());
        Cursor row = uploads();
        assertEquals(1, row.getCount());
        row.moveToFirst();
        assertEquals("#beach at dawn", row.getString(row.getColumnIndex("title")));
        assertEquals(clip.getAbsolutePath(), row.getString(row.getColumnIndex("file")));
        assertEquals(1, row.getInt(row.getColumnIndex("post_to_twitter")));
        assertEquals("tw-token", row.getString(row.getColumnIndex("twitter_oauth_token")));
        assertEquals("#beach at dawn", row.getString(row.getColumnIndex("twitter_text")));
        assertEquals(1, row.getInt(row.getColumnIndex("post_to_facebook")));
        assertEquals("fb-token", row.getString(row.getColumnIndex("facebook_token")));
        row.close();
    }

    @Test
    public void facebookSharingWorksAfterAFailedSignInAndTheSocialsGetTheFinalDescription() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        mContext.getSharedPreferences("TwitterController", Context.MODE_PRIVATE).edit()
                .putString("oauth_token", "tw-token").putString("oauth_token_secret", "tw-secret").commit();
        BroadcastActivity share = share(video("new.mp4", 100));
        View facebook = share.findViewById(R.id.facebook_button);
        facebook.performClick();
        settle();
        // With no Facebook session stored, the first tap fails with "Oops" but leaves the button
        // enabled, so the user can try again.
        assertEquals("Oops", ShadowToast.getTextOfLatestToast());
        assertTrue(facebook.isEnabled());

        mContext.getSharedPreferences("facebook_stub", Context.MODE_PRIVATE).edit()
                .putString("user_id", "fb1").putString("access_token", "fb-token").commit();
        facebook.performClick();
        share.findViewById(R.id.twitter_button).performClick();
        settle();
        ((EditText) share.findViewById(R.id.video_desc_edittext)).setText("Sunset #beach");
        share.findViewById(R.id.submit_button).performClick();

        Cursor row = uploads();
        row.moveToFirst();
        assertEquals(1, row.getInt(row.getColumnIndex("post_to_facebook")));
        assertEquals("fb-token", row.getString(row.getColumnIndex("facebook_token")));
        assertEquals("Sunset #beach", row.getString(row.getColumnIndex("facebook_text")));
        assertEquals("Sunset #beach", row.getString(row.getColumnIndex("twitter_text")));
        row.close();
    }

    @Test
    public void leavingTheShareScreenStopsScrollingTheSuggestedTags() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        mStore.postClip(mMe, "Waves #surf", "5", null, null, mStore.putFile(new byte[] {1}, "video/mp4"), null);
        ActivityController<BroadcastActivity> controller = Robolectric.buildActivity(BroadcastActivity.class,
                new Intent(mContext, BroadcastActivity.class)
                        .putExtra(BroadcastActivity.EXTRA_VIDEO_FILE_PATH, video("new.mp4", 100).getAbsolutePath())).setup();
        settle();
        // One earlier clip with one tag gives exactly one suggestion.
        assertEquals(1, ((HListView) controller.get().findViewById(R.id.list_view)).getCount());

        controller.pause().stop().destroy();
        // After the screen is destroyed and 10 seconds pass, nothing is left scheduled on the main
        // looper; a `Duration.ZERO` next task time means the tag scrolling was not left posting
        // work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void shareScreenFindsTheClipByUriAndRefusesAMissingOrPrivateFile() throws Exception {
        startMain();
        File clip = video("gallery.mp4", 100);
        ContentValues stored = new ContentValues();
        stored.put(MediaStore.Video.Media.DATA, clip.getAbsolutePath());
        // The media store row gets id 1. Both its content Uri and a plain file Uri must load the
        // clip into the player as the file Uri.
        Uri inMediaStore = mContext.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, stored);
        for (Uri uri : new Uri[] {inMediaStore, Uri.fromFile(clip)}) {
            BroadcastActivity share = open(BroadcastActivity.class, new Intent(mContext, BroadcastActivity.class).setData(uri));
            SnipperVideoContainer container = (SnipperVideoContainer) share.findViewById(R.id.video_container);
            assertEquals(Uri.fromFile(clip).toString(), shadowOf(container.zenveVikVideoView()).getVideoURIString());
        }

        // A path that does not exist, and a file in the app's private files folder, are both
        // refused with "Oops" and the screen finishes; the toast is reset between the two cases,
        // so the second assertion sees a toast of its own.
        assertTrue(share(new File(clip.getParentFile(), "missing.mp4")).isFinishing());
        assertEquals("Oops", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        assertTrue(share(write(new File(mContext.getFilesDir(), "private.mp4"), 100)).isFinishing());
        assertEquals("Oops", ShadowToast.getTextOfLatestToast());

        BroadcastActivity share = share(clip);
        // The clip is deleted after the screen opened: submitting then shows "Clip file not
        // found", keeps the screen open and queues no upload.
        clip.delete();
        share.findViewById(R.id.submit_button).performClick();
        assertEquals("Clip file not found", ShadowToast.getTextOfLatestToast());
        assertFalse(share.isFinishing());
        assertEquals(0, uploadCount());
    }

    @Test
    public void videoSharedFromAnotherAppOpensTheShareScreen() throws Exception {
        File clip = video("shared.mp4", 100);
        // Another app sends the video to the launcher as an `ACTION_SEND` with the file Uri as
        // `EXTRA_STREAM`; the launcher must pass it on to the share screen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip));
        Intent shareIntent = launch(send);
        assertStarts(BroadcastActivity.class, shareIntent);
        BroadcastActivity share = open(BroadcastActivity.class, shareIntent);
        assertFalse(share.isFinishing());
        SnipperVideoContainer container = (SnipperVideoContainer) share.findViewById(R.id.video_container);
        assertEquals(Uri.fromFile(clip).toString(), shadowOf(container.zenveVikVideoView()).getVideoURIString());
    }

    @Test
    public void launcherForwardsAVideoFilePathToTheShareScreen() throws Exception {
        File clip = video("recorded.mp4", 100);
        // The launcher forwards a video file path extra straight to the share screen.
        Intent shareIntent = launch(new Intent(Intent.ACTION_MAIN)
                .putExtra(BroadcastActivity.EXTRA_VIDEO_FILE_PATH, clip.getAbsolutePath()));
        assertStarts(BroadcastActivity.class, shareIntent);
        assertFalse(open(BroadcastActivity.class, shareIntent).isFinishing());
    }

    /** Shares a clip with a description through the share screen; returns the sync requests made so far. */
    private int submit(File clip, String description) {
        // Each call opens a new share screen, so calls can be repeated to queue several uploads.
        BroadcastActivity share = share(clip);
        ((EditText) share.findViewById(R.id.video_desc_edittext)).setText(description);
        share.findViewById(R.id.submit_button).performClick();
        // Returns the total count, so the caller compares it with the count taken before.
        return syncRequests();
    }

    @Test
    public void uploadRunsInTheSyncAdapterAndTheClipShowsOnMyTimeline() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // 3000 bytes of the known pattern, compared byte for byte with what the backend stored.
        File clip = video("upload.mp4", 3000);
        int requests = syncRequests();
        assertEquals(requests + 1, submit(clip, "Morning #run"));

        runSync();

        List<BackendStore.ClipRecord> timeline = mStore.getTimeline(mMe, true, null);
        assertEquals(1, timeline.size());
        assertEquals("Morning #run", timeline.get(0).mTitle);
        assertArrayEquals(bytes(clip), mStore.getFile(timeline.get(0).mVideoKey).mBytes);
        // A successful upload removes its row from the queue.
        assertEquals(0, uploadCount());
        ContentValues lastUpdate = null;
        // Walks all recorded updates in order, keeping the last one that set
        // `percentage_uploaded`; that final value must be 100.
        for (ShadowContentResolver.UpdateStatement update : shadowOf(mContext.getContentResolver()).getUpdateStatements()) {
            if (update.getContentValues().containsKey("percentage_uploaded")) {
                lastUpdate = update.getContentValues();
            }
        }
        assertEquals(100, (int) lastUpdate.getAsInteger("percentage_uploaded"));
        // One notification reports the upload, with the clip's description as its text.
        assertEquals(1, notifications().size());
        assertEquals("Clip uploaded", shadowOf(notifications().get(0)).getContentTitle().toString());
        assertEquals("Morning #run", shadowOf(notifications().get(0)).getContentText().toString());
    }

    @Test
    public void uploadWaitsForWifiWhenAskedAndAnEmptyClipFails() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Wi-Fi-only uploads on a mobile connection: the sync leaves the row queued and posts
        // nothing.
        SnipperApp.getUserContentController().saveOnlyOnWifiPref(true);
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        submit(video("empty.mp4", 0), "Nothing");

        runSync();
        assertEquals(1, uploadCount());
        assertEquals(0, notifications().size());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the sync tries the empty clip; nothing reaches the timeline, and an "Upload
        // failed" notification is posted.
        runSync();
        assertEquals(0, mStore.getTimeline(mMe, true, null).size());
        assertEquals(1, notifications().size());
        assertEquals("Upload failed", shadowOf(notifications().get(0)).getContentTitle().toString());
        assertEquals("The upload of the clip failed.",
                shadowOf(notifications().get(0)).getContentText().toString());
    }

    @Test
    public void anUploadThatFailsOfflineStaysQueuedAndGoesUpOnTheNextSync() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        submit(video("offline.mp4", 100), "Offline");
        String api = SnipperApp.getApiV3Retriever().getBaseUrl();
        SnipperApp.getApiV3Retriever().setBaseUrl("http://127.0.0.1:1"); // no server answers there

        // The failed upload is reported, but its row stays queued; after the base URL is restored,
        // the next sync uploads it and empties the queue.
        runSync();
        assertEquals("Upload failed", shadowOf(notifications().get(0)).getContentTitle().toString());
        assertEquals(1, uploadCount());

        SnipperApp.getApiV3Retriever().setBaseUrl(api);
        runSync();
        assertEquals("Offline", mStore.getTimeline(mMe, true, null).get(0).mTitle);
        assertEquals(0, uploadCount());
    }

    @Test
    public void outboxRowsFollowOnlyTheirOwnClipAfterScrolling() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        // Twelve rows make the outbox list longer than the screen, so it scrolls and reuses row
        // views.
        for (int i = 0; i < 12; i++) {
            submit(video("clip" + i + ".mp4", 100), "Clip " + i);
        }
        Cursor rows = uploads();
        rows.moveToFirst();
        // Builds the item Uri of the oldest row, which scrolling moves off screen.
        Uri first = ContentUris.withAppendedId(ClipsToUploadTable.CONTENT_ID_URI_BASE, rows.getLong(0));
        rows.close();
        OutboxActivity outbox = open(OutboxActivity.class, new Intent(mContext, OutboxActivity.class));
        ListView list = (ListView) outbox.findViewById(R.id.clips_to_upload_list);
        // Scrolls by three rows' height, so the first row is no longer shown.
        list.scrollListBy(list.getChildAt(0).getHeight() * 3);
        settle();
        assertTrue(list.getFirstVisiblePosition() > 0);

        // The off-screen first row gets 70% progress; every visible row must still show 0, so a
        // reused row view must not take over another row's progress.
        ClipsToUploadProviderHelper.updateClipUploadProgress(mContext.getContentResolver(), first, 70);
        settle();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(0, ((ProgressBar) list.getChildAt(i).findViewById(R.id.progress)).getProgress());
        }
    }

    @Test
    public void outboxOpensFromTheUploadNotificationAndSyncsAnIdleUploadOnTap() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        submit(video("first.mp4", 100), "First");
        runSync();
        // The notification posted after the first upload opens the outbox.
        Intent outboxIntent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertStarts(OutboxActivity.class, outboxIntent);

        submit(video("second.mp4", 100), "Second");
        int requests = submit(video("third.mp4", 100), "Third");
        Cursor rows = uploads();
        rows.moveToLast();
        Uri uploading = ContentUris.withAppendedId(ClipsToUploadTable.CONTENT_ID_URI_BASE, rows.getLong(0));
        rows.close();
        // The newest row is marked as uploading at 40%; "Second" stays idle.
        ClipsToUploadProviderHelper.updateClipUploadStatus(mContext.getContentResolver(), uploading, true);
        ClipsToUploadProviderHelper.updateClipUploadProgress(mContext.getContentResolver(), uploading, 40);

        OutboxActivity outbox = open(OutboxActivity.class, outboxIntent);
        ListView list = (ListView) outbox.findViewById(R.id.clips_to_upload_list);
        // "First" was uploaded and removed, so the outbox lists two rows, oldest first.
        assertEquals(2, list.getChildCount());
        assertEquals("Second", ((TextView) list.getChildAt(0).findViewById(R.id.label)).getText().toString());
        assertEquals("Third", ((TextView) list.getChildAt(1).findViewById(R.id.label)).getText().toString());
        ProgressBar progress = (ProgressBar) list.getChildAt(1).findViewById(R.id.progress);
        assertEquals(40, progress.getProgress());
        // A progress update reaches the bar already on screen after `settle`.
        ClipsToUploadProviderHelper.updateClipUploadProgress(mContext.getContentResolver(), uploading, 60);
        settle();
        assertEquals(60, progress.getProgress());

        // Tapping the row that is uploading requests no sync, while tapping the idle row requests
        // exactly one.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        assertEquals(requests, syncRequests());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        assertEquals(requests + 1, syncRequests());
    }
}
