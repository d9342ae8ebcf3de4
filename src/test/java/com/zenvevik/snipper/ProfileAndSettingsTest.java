/*
 * Drives the profile, password, settings, sign-out, push-settings and help screens under
 * Robolectric, with a BackendRule holding the server-side accounts. Most tests begin in
 * startSignedIn, which signs a fresh user in, follows the welcome screen to MainActivity and keeps
 * the account in mMe. They then reach each screen by clicking drawer rows or preference rows, as a
 * person would. Finally they check both the backend account fields and the app's own controllers.
 * Work that finishes on the main thread is reached by polling helpers that idle the main looper
 * between checks, so waits must go through waitUntil rather than plain assertions.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevik.snipper.asynctasks.FetchUserMeTask;
import com.zenvevik.snipper.asynctasks.HttpOutcomeListener;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.consts.ApiConstants;
import com.zenvevik.snipper.helpers.ApiV3Retriever;
import com.zenvevik.snipper.providers.NewsItemTable;
import com.zenvevik.snipper.providers.helpers.NewsItemProviderHelper;
import com.zenvevik.snipper.views.BottomBarView;
import com.zenvevik.snipper.views.ChangePasswordDialog;
import com.zenvevik.snipper.views.CheckIndicator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * [K] Profile, settings, push settings, help and sign out, driven through the app's screens against
 * the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushNotificationsTest.DeviceWithIdApp.class)
public class ProfileAndSettingsTest {

    /**
     * JUnit makes a new test instance for each test, so every test gets its own BackendRule and
     * backend store. Tests read the account objects from this store back (display name, password
     * hash, devices, push settings) to see exactly what a screen sent to the server.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    /**
     * Null until startSignedIn runs; every test that reads account fields must first go through
     * startSignedIn or openSettings, which calls it.
     */
    private BackendStore.Account mMe;

    // ---- helpers

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls the condition every 10 ms and idles the main looper after each miss, so results
        // posted back to the main thread get delivered. It fails with an AssertionError after
        // 20000 ms. If the condition already holds on the first call, the method returns without
        // idling the looper at all.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * A one-slot array is used because the anonymous Callable can only capture effectively final
     * locals. getNextStartedActivity removes the intent from the shadow's queue, so each started
     * activity is returned exactly once. A later call sees the next one, or null.
     */
    private static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(activity).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /**
     * Only valid for explicit intents: an intent without a component makes getComponent() return
     * null and this throws.
     */
    private static String classOf(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** Signs a new user in and follows the launcher to the main screen; complete gives it a snipper name. */
    private ActivityController<MainActivity> startSignedIn(boolean complete) throws Exception {
        // The password "secret1" is what the change-password tests later type as the current
        // password. With complete false the account has no snipper name, and the edit-profile test
        // expects MainActivity to send the user straight to profile editing.
        mMe = mBackend.signInNewUser("me@example.com", "secret1");
        if (complete) {
            mBackend.getStore().setSnipperName(mMe, "me");
        }
        // The welcome screen, seeing a signed-in user, is expected to start MainActivity. That
        // exact intent is then used to build MainActivity, so any extras it carries reach the new
        // activity.
        Activity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        Intent main = waitForStarted(welcome);
        assertEquals(MainActivity.class.getName(), classOf(main));
        // Returns the controller rather than the activity, so the sign-out test can later pause,
        // stop, deliver a new intent and restart it.
        return Robolectric.buildActivity(MainActivity.class, main).setup();
    }

    /** Clicks the drawer row labelled textRes (or the user card for 0) and returns the activity it started. */
    private static Intent clickDrawer(MainActivity main, int textRes) throws Exception {
        // Builds a fresh row view for every adapter position and compares its item_text label with
        // the string for textRes; the first match is clicked. For textRes 0, the match is by item
        // type (UserInfoMenuItem) instead, because the user card row is what opens the profile.
        // Rows without an item_text view are skipped through the null check. If nothing matches,
        // the test fails here.
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            TextView label = (TextView) row.findViewById(R.id.item_text);
            if (textRes == 0 ? drawer.getAdapter().getItem(i) instanceof UserInfoMenuItem
                    : label != null && main.getString(textRes).equals(label.getText().toString())) {
                drawer.performItemClick(row, i, i);
                return waitForStarted(main);
            }
        }
        throw new AssertionError("no drawer row " + textRes);
    }

    /**
     * Checks the intent really targets the expected class before building it. setup() takes the
     * activity through create, start and resume, so views and preferences are ready on return.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertEquals(type.getName(), classOf(intent));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The signed-in user here has a snipper name, so the intent returned by clickDrawer is
     * expected to be the settings screen itself.
     */
    private SettingsActivity openSettings() throws Exception {
        return open(SettingsActivity.class, clickDrawer(startSignedIn(true).get(), R.string.main__menu_settings));
    }

    /** Clicks the preference row with the key as a person would. */
    private static void clickPreference(PreferenceActivity activity, String key) {
        // Idling first lets the preference list's adapter reflect any pending changes before it is
        // searched. Rows are matched by preference key, not by title. Idling after the click runs
        // whatever the click posted, such as showing a dialog or starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Only works on an AlertDialog, since it fetches the button by its DialogInterface constant
     * (for example BUTTON_POSITIVE). The looper is idled so the button's listener and its
     * follow-up work run before the caller asserts.
     */
    private static void clickButton(Dialog dialog, int which) {
        ((AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Giving the field focus and then moving focus to another view makes the field lose focus. In
     * the edit-profile test, this focus loss is what sets off the snipper-name availability check.
     */
    private static void leaveField(EditText field, View next) {
        field.requestFocus();
        next.requestFocus();
    }

    /**
     * Reads, through the Robolectric shadow, which drawable resource the indicator's image was
     * created from. It reaches into the indicator's mImageView field directly.
     */
    private static int iconOf(CheckIndicator indicator) {
        return shadowOf(indicator.mImageView.getDrawable()).getCreatedFromResId();
    }

    // ---- [K] 1: edit profile

    @Test
    public void editProfile_fromTheMainScreen_checksTheNameAndSavesWithAPicture() throws Exception {
        // A second account owns the snipper name "taken", so the availability check for that name
        // must come back denied.
        BackendStore.Account other = mBackend.getStore().createEmailUser("o@example.com", BackendRule.hash("x"), "O", "T", "Other");
        mBackend.getStore().setSnipperName(other, "taken");
        // With an incomplete profile, MainActivity is expected to start profile editing on its
        // own, with the update-profile action, without any drawer click.
        MainActivity main = startSignedIn(false).get();
        Intent edit = waitForStarted(main);
        assertEquals(EditProfileActivity.ACTION_UPDATE_PROFILE_REQUEST, edit.getAction());
        final EditProfileActivity profile = open(EditProfileActivity.class, edit);

        EditText displayName = (EditText) profile.findViewById(R.id.displayname_field);
        EditText snipperName = (EditText) profile.findViewById(R.id.snippername_field);
        EditText about = (EditText) profile.findViewById(R.id.profileTextResult);
        final CheckIndicator indicator = (CheckIndicator) profile.findViewById(R.id.snippername_check_indicator);
        displayName.setText("New Name");
        about.setText("About me");

        snipperName.setText("taken");
        leaveField(snipperName, about);
        // The indicator image becoming visible marks that the availability answer has arrived.
        // Only then is its icon compared.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return indicator.mImageView.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(R.drawable.indicator_denied_icon, iconOf(indicator));
        snipperName.setText("newname");
        leaveField(snipperName, about);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return indicator.mImageView.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals(R.drawable.indicator_allowed_icon, iconOf(indicator));

        // A picture from the gallery, cropped by the crop screen into profile_pic.jpg
        profile.findViewById(R.id.profile_image).performClick();
        // Tapping the profile picture opens a dialog offering gallery and camera; the gallery
        // button is used here.
        ShadowDialog.getLatestDialog().findViewById(R.id.gallery_button).performClick();
        Intent gallery = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // The gallery pick comes back with a content address. The activity then starts the crop
        // action rather than using the picture as it is.
        shadowOf(profile).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result is delivered with a null data intent. So the 40x40 JPEG (quality 90) is
        // written to profile_pic.jpg on external storage beforehand, where the activity looks for
        // the cropped picture.
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "profile_pic.jpg"))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(crop, Activity.RESULT_OK, null);

        // Submitting saves the profile and finishes the activity with RESULT_OK. The checks after
        // the wait cover all three layers: the backend account (names, about text, a picture key),
        // the locally cached logged-in user, and the profile-complete flag.
        profile.findViewById(R.id.submit_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return profile.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertEquals("New Name", mMe.mDisplayName);
        assertEquals("newname", mMe.mSnipperName);
        assertEquals("About me", mMe.mAbout);
        assertNotNull(mMe.mPictureKey);
        assertEquals("newname", SnipperApp.getUserContentController().getLoggedInUser().mSnippername);
        assertTrue(SnipperApp.getUserContentController().isProfileComplete());
        boolean announced = false;
        // The OR-assignment scans every broadcast sent during the test; a single
        // USER_DETAILS_CHANGED action among them is enough.
        for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            announced |= "com.zenvevik.snipper.action.USER_DETAILS_CHANGED".equals(broadcast.getAction());
        }
        assertTrue(announced);
    }

    @Test
    public void editProfile_aPhotoFromTheCameraGoesToTheCropScreen() throws Exception {
        // Passing 0 makes clickDrawer pick the user card row, which opens profile editing.
        EditProfileActivity profile = open(EditProfileActivity.class, clickDrawer(startSignedIn(true).get(), 0));
        profile.findViewById(R.id.profile_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_button).performClick();
        Intent camera = shadowOf(profile).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app takes the photo and answers with no picture address
        shadowOf(profile).receiveResult(camera, Activity.RESULT_OK, new Intent());

        // An empty result intent carries no picture address. The crop step must therefore work
        // from the file address the activity itself put in EXTRA_OUTPUT, and the two assertions
        // below check that both intents use the same profile_pic.jpg address.
        Intent crop = shadowOf(profile).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri photo = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "profile_pic.jpg"));
        assertEquals(photo, camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertEquals(photo, crop.getData());
    }

    @Test
    public void editProfile_refusesMissingNamesAndATakenSnipperName() throws Exception {
        // The name "taken" is claimed by this other account, so the third submission is refused by
        // the server rather than by local checks.
        BackendStore.Account other = mBackend.getStore().createEmailUser("o@example.com", BackendRule.hash("x"), "O", "T", "Other");
        mBackend.getStore().setSnipperName(other, "taken");
        MainActivity main = startSignedIn(true).get();
        EditProfileActivity profile = open(EditProfileActivity.class, clickDrawer(main, 0));
        EditText displayName = (EditText) profile.findViewById(R.id.displayname_field);
        EditText snipperName = (EditText) profile.findViewById(R.id.snippername_field);
        View submit = profile.findViewById(R.id.submit_button);

        // The empty-name checks happen locally: the toast and the hint are already shown right
        // after the click, with no waiting.
        displayName.setText("");
        submit.performClick();
        assertEquals(profile.getString(R.string.please_fill_in_display_name), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.display_name_hint).getVisibility());

        displayName.setText("Name");
        snipperName.setText("");
        submit.performClick();
        assertEquals(profile.getString(R.string.please_fill_in_snippername), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.snippername_hint).getVisibility());

        // The toast record is cleared so the wait below only ends on the toast caused by the
        // server's refusal, not on the earlier one.
        ShadowToast.reset();
        snipperName.setText("taken");
        submit.performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        // A taken name produces the same message as an empty snipper name. The activity stays
        // open, and the account keeps both "me" and the display name it was created with.
        assertEquals(profile.getString(R.string.please_fill_in_snippername), ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());
        assertEquals("me", mMe.mSnipperName);
        assertEquals("Test User", mMe.mDisplayName);
    }

    // ---- [K] 2: change password

    @Test
    public void changePassword_fromSettings_keepsTheNewSecretForTheNextRequests() throws Exception {
        // The change-password preference shows a ChangePasswordDialog. The user enters the current
        // password "secret1" and the same new password twice.
        SettingsActivity settings = openSettings();
        clickPreference(settings, "change_password");
        final ChangePasswordDialog dialog = (ChangePasswordDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.current_password)).setText("secret1");
        ((EditText) dialog.findViewById(R.id.new_password)).setText("better1");
        ((EditText) dialog.findViewById(R.id.password_confirm)).setText("better1");
        dialog.findViewById(R.id.submit_button).performClick();
        // The dialog closing is the sign that the change went through.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing();
            }
        });
        assertEquals(settings.getString(R.string.password_updated), ShadowToast.getTextOfLatestToast());
        // Both the backend hash and the locally kept token secret must equal the hash of the new
        // password. The request below is then made with the app's current credentials and must
        // still answer OK.
        assertEquals(BackendRule.hash("better1"), mMe.mPasswordHash);
        assertEquals(BackendRule.hash("better1"), SnipperApp.getAccountController().getAuthAccessTokenSecret());

        final HttpResult[] result = new HttpResult[1];
        // BackendRule.await blocks until the task has finished. The listener stores the outcome in
        // a one-slot array so it can be read afterwards.
        BackendRule.await(new FetchUserMeTask(new HttpOutcomeListener() {
            public void onResult(HttpResult r) {
                result[0] = r;
            }
        }).execute());
        assertEquals(HttpResult.OK, result[0]);
    }

    @Test
    public void changePassword_refusesAWrongCurrentPasswordAShortOneAndAMismatch() throws Exception {
        SettingsActivity settings = openSettings();
        clickPreference(settings, "change_password");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText current = (EditText) dialog.findViewById(R.id.current_password);
        EditText next = (EditText) dialog.findViewById(R.id.new_password);
        EditText confirm = (EditText) dialog.findViewById(R.id.password_confirm);
        View submit = dialog.findViewById(R.id.submit_button);

        // Each bad submission lights up a different subtext: a wrong current password, then a new
        // password of five characters ("short", where the seven-character "better1" is accepted),
        // then a confirmation that differs from the new password.
        current.setText("wrong");
        next.setText("better1");
        confirm.setText("better1");
        submit.performClick();
        assertSubtext(dialog, R.id.current_password_subtext, R.string.register__pass_invalid);

        current.setText("secret1");
        next.setText("short");
        confirm.setText("short");
        submit.performClick();
        assertSubtext(dialog, R.id.new_password_subtext, R.string.register__pass_lenght);

        next.setText("better1");
        confirm.setText("better2");
        submit.performClick();
        assertSubtext(dialog, R.id.password_confirm_subtext, R.string.matchpass);

        // After all three refusals the dialog is still open, submit is still enabled for another
        // try, and the stored hash is still that of "secret1".
        assertTrue(dialog.isShowing());
        assertTrue(submit.isEnabled());
        assertEquals(BackendRule.hash("secret1"), mMe.mPasswordHash);
    }

    /**
     * Checks that the subtext under a dialog field is shown and reads exactly the given string
     * resource.
     */
    private static void assertSubtext(Dialog dialog, int id, int textRes) {
        TextView subtext = (TextView) dialog.findViewById(id);
        assertEquals(View.VISIBLE, subtext.getVisibility());
        assertEquals(dialog.getContext().getString(textRes), subtext.getText().toString());
    }

    // ---- [K] 3: settings

    @Test
    public void settings_openTheirScreensAndKeepTheChoices() throws Exception {
        SettingsActivity settings = openSettings();

        // Each started activity is taken off the queue right after its click, so each assertion
        // only sees the activity that click started.
        clickPreference(settings, "snipper_settings_my_profile");
        assertEquals(EditProfileActivity.class.getName(), classOf(shadowOf(settings).getNextStartedActivity()));
        clickPreference(settings, "push_notification_settings");
        assertEquals(PushSettingsActivity.class.getName(), classOf(shadowOf(settings).getNextStartedActivity()));
        clickPreference(settings, "manage_socials");
        assertEquals(ManageSocialsSettingsDialogWrapper.class.getName(),
                classOf(shadowOf(settings).getNextStartedActivity()));

        // Share: only the allowed apps are offered, each with the prefilled text
        addShareTarget("Gmail", "com.google.android.gm");
        addShareTarget("Notes", "com.example.notes");
        clickPreference(settings, "share_with_friends");
        // Two apps are registered as text share targets, but the chooser's main intent targets
        // only the first package, and EXTRA_INITIAL_INTENTS is empty. So the second app is
        // filtered out, and the allowed one gets the prefilled text.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.google.android.gm", target.getComponent().getPackageName());
        assertEquals(settings.getString(R.string.tell_friend_prefilled), target.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        // Video only on Wi-Fi: off Wi-Fi, video may no longer use the network
        assertTrue(SnipperApp.getUserContentController().canUseNetworkForVideoOps());
        // Choosing the first item in the Wi-Fi dialog switches on the Wi-Fi-only rule. The active
        // network is confirmed to be mobile, so video operations must now be refused the network.
        clickPreference(settings, "only_video_network_when_wifi");
        AlertDialog wifi = (AlertDialog) ShadowDialog.getLatestDialog();
        wifi.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ConnectivityManager.TYPE_MOBILE,
                ((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo().getType());
        assertFalse(SnipperApp.getUserContentController().canUseNetworkForVideoOps());

        // The built-in recorder checkbox
        assertFalse(((CheckBoxPreference) settings.getPreferenceScreen().findPreference("video_recorder")).isChecked());
        // The recorder checkbox starts unchecked. A single click ticks it, and the content
        // controller then reports the built-in recorder as chosen.
        clickPreference(settings, "video_recorder");
        assertTrue(SnipperApp.getUserContentController().getUseBuiltInVideoRecorder());
    }

    /**
     * Registers an activity with the shadow package manager for ACTION_SEND with type text/plain.
     * Package-manager queries for that same intent then list it as a share target under the given
     * label.
     */
    private static void addShareTarget(String label, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        info.activityInfo.nonLocalizedLabel = label;
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    // ---- [K] 4: sign out

    @Test
    public void signOut_afterConfirming_unregistersLogsOutAndReturnsToTheWelcomeScreen() throws Exception {
        // The wait ensures the device has been registered with the backend account after sign-in.
        // Sign-out can then be shown to remove it.
        ActivityController<MainActivity> main = startSignedIn(true);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !mMe.mDevices.isEmpty();
            }
        });
        final SettingsActivity settings = open(SettingsActivity.class,
                clickDrawer(main.get(), R.string.main__menu_settings));
        // MainActivity is paused and stopped as if settings covered it. It is brought back later
        // with the intent settings sends.
        main.pause().stop();
        // One unread news item is stored locally: the count goes from 1 before sign-out to 0
        // after, showing that local news data is cleared.
        ContentValues news = new ContentValues();
        news.put(NewsItemTable.mId.mColName, "n1");
        news.put(NewsItemTable.mIsRead.mColName, 0);
        RuntimeEnvironment.getApplication().getContentResolver().insert(NewsItemTable.CONTENT_URI, news);
        assertEquals(1, NewsItemProviderHelper.getUnreadItemCount(RuntimeEnvironment.getApplication().getContentResolver()));

        // "No" keeps everything
        clickPreference(settings, "logout");
        // Answering "No" in the confirmation dialog leaves the user signed in. The preference is
        // then clicked again and confirmed.
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(SnipperApp.getAccountController().isUserSignedIn());

        clickPreference(settings, "logout");
        clickButton(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return settings.isFinishing();
            }
        });
        assertTrue(mMe.mDevices.isEmpty());
        assertFalse(SnipperApp.getAccountController().isUserSignedIn());
        assertNull(SnipperApp.getUserContentController().getLoggedInUser());
        assertEquals(0, NewsItemProviderHelper.getUnreadItemCount(RuntimeEnvironment.getApplication().getContentResolver()));

        // Settings returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP. When MainActivity
        // receives that intent with nobody signed in, it finishes and starts the welcome screen.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), classOf(back));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        main.newIntent(back).restart();
        assertTrue(main.get().isFinishing());
        assertEquals(WelcomeFragmentActivity.class.getName(), classOf(shadowOf(main.get()).getNextStartedActivity()));
    }

    // ---- [K] 5: push settings

    @Test
    public void pushSettings_showTheStoredSetAndSendTheWholeSetOnEachClick() throws Exception {
        SettingsActivity settings = openSettings();
        // The setting is changed on the backend before the push screen opens, so the fetched set
        // must show it unticked. user_mentioned_you keeps its default and shows ticked.
        mMe.mPushSettings.put("user_liked_your_clip", false);
        clickPreference(settings, "push_notification_settings");
        final PushSettingsActivity push = open(PushSettingsActivity.class, shadowOf(settings).getNextStartedActivity());
        // The preference screen stays disabled while the settings load and is enabled once they
        // arrive; the progress view is hidden by then.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return push.getPreferenceScreen().isEnabled();
            }
        });
        assertEquals(View.GONE, push.findViewById(R.id.progress).getVisibility());
        assertFalse(checkbox(push, "user_liked_your_clip").isChecked());
        assertTrue(checkbox(push, "user_mentioned_you").isChecked());

        // Unticking one box sends the settings. The wait ends when the screen is enabled again and
        // the backend holds false for that key. The other keys keeping their values (false and
        // true) shows the whole set was sent, not just the changed key.
        clickPreference(push, "user_mentioned_you");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return push.getPreferenceScreen().isEnabled() && !mMe.mPushSettings.get("user_mentioned_you");
            }
        });
        assertEquals(Boolean.FALSE, mMe.mPushSettings.get("user_liked_your_clip"));
        assertEquals(Boolean.TRUE, mMe.mPushSettings.get("followee_posted_new_clip"));
    }

    @Test
    public void pushSettings_stayDisabledWhenTheSettingsCannotBeFetched() throws Exception {
        openSettings();
        // Appending "/missing" to the base address makes the fetch fail. The screen must then show
        // the server-error toast, hide its progress view and stay disabled.
        SnipperApp.getApiV3Retriever().setBaseUrl(SnipperApp.getApiV3Retriever().getBaseUrl() + "/missing");
        final PushSettingsActivity push = Robolectric.buildActivity(PushSettingsActivity.class).setup().get();
        assertFalse(push.getPreferenceScreen().isEnabled());
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowToast.getLatestToast() != null;
            }
        });
        assertEquals(push.getString(R.string.general__server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, push.findViewById(R.id.progress).getVisibility());
        assertFalse(push.getPreferenceScreen().isEnabled());
    }

    private static CheckBoxPreference checkbox(PreferenceActivity activity, String key) {
        return (CheckBoxPreference) activity.getPreferenceScreen().findPreference(key);
    }

    // ---- [K] 6: help

    @Test
    public void help_opensItsPagesMailAndForgotPassword() throws Exception {
        // Each row pairs a preference key with the address string it must open in an ACTION_VIEW
        // intent.
        HelpActivity help = open(HelpActivity.class, clickDrawer(startSignedIn(true).get(), R.string.settings__help));
        String[][] pages = {{"snipper_settings_about", help.getString(R.string.settings__about_link)},
                {"snipper_settings_privacy", help.getString(R.string.settings__privacy_link)},
                {"snipper_settings_terms", help.getString(R.string.register__terms_link)},
                {"faq", help.getString(R.string.settings__faq_link)}};
        for (String[] page : pages) {
            clickPreference(help, page[0]);
            Intent view = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(page[1], view.getDataString());
        }

        // Contact opens a chooser around a mailto intent. The address starts with the team mail
        // address, the decoded body includes the device model, and the subject comes from
        // emailSubject.
        clickPreference(help, "snipper_settings_contactus");
        Intent mail = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Uri mailTo = ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("mailto", mailTo.getScheme());
        assertTrue(mailTo.toString().startsWith("mailto:" + help.getString(R.string.settings__team_mail)));
        assertTrue(Uri.decode(mailTo.toString()).contains(Build.MODEL));
        assertEquals(help.getString(R.string.emailSubject), MailTo.parse(mailTo.toString()).getSubject());

        clickPreference(help, "forgot_password");
        assertEquals(ForgotPasswordActivity.class.getName(), classOf(shadowOf(help).getNextStartedActivity()));

        // Without a network the pages are not opened
        shadowOf((ConnectivityManager) help.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Once the active network is set to null, clicking a page starts no activity and shows a
        // dialog instead.
        clickPreference(help, "snipper_settings_about");
        assertNull(shadowOf(help).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void help_theDefaultAddressIsOneConstantAndSixTapsUnlockTheAddressList() throws Exception {
        // The address the test app currently uses is kept in standIn so it can be typed back in at
        // the end, leaving the app on its starting address.
        String standIn = SnipperApp.getApiV3Retriever().getBaseUrl();
        // Clearing the preferences file named after ApiV3Retriever leaves a new retriever with no
        // saved address, so it falls back to DEFAULT_BASE_URL_V3. That default is also the first
        // entry of the selectable address list.
        RuntimeEnvironment.getApplication().getSharedPreferences(ApiV3Retriever.class.getSimpleName(),
                Context.MODE_PRIVATE).edit().clear().commit();
        ApiV3Retriever fresh = new ApiV3Retriever(RuntimeEnvironment.getApplication());
        assertEquals(ApiConstants.DEFAULT_BASE_URL_V3, fresh.getBaseUrl());
        String[] listed = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.pref_array_api_base_values);
        assertEquals(ApiConstants.DEFAULT_BASE_URL_V3, listed[0]);

        // With the default address in use, the bottom bar's API-mode label is hidden.
        SnipperApp.getApiV3Retriever().setBaseUrl(ApiConstants.DEFAULT_BASE_URL_V3);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        BottomBarView bottomBar = new BottomBarView(help);
        TextView apiMode = (TextView) bottomBar.findViewById(R.id.api_mode);
        assertEquals(View.GONE, apiMode.getVisibility());
        PreferenceScreen screen = help.getPreferenceScreen();
        // Five taps on the version row do not add the change_api preference; the sixth tap does.
        for (int tap = 0; tap < 5; tap++) {
            clickPreference(help, "snipper_settings_version");
        }
        assertNull(screen.findPreference("change_api"));
        clickPreference(help, "snipper_settings_version");
        assertNotNull(screen.findPreference("change_api"));

        // Choosing another address moves the app there and the bottom bar shows it
        clickPreference(help, "change_api");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Picking list item 1 switches the retriever to listed[1]. The bottom bar created earlier
        // updates itself: its label becomes visible and shows that address.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(listed[1], SnipperApp.getApiV3Retriever().getBaseUrl());
        assertEquals(View.VISIBLE, apiMode.getVisibility());
        assertEquals(listed[1], apiMode.getText().toString());

        // A custom address is typed in
        clickPreference(help, "change_api");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // List item 3 opens a text prompt. Confirming it sets the typed address as the base
        // address.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input)).setText(standIn);
        clickButton(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(standIn, SnipperApp.getApiV3Retriever().getBaseUrl());
    }
}
