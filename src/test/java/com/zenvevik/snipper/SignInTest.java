/*
 * Drives the app's sign-in, register, forgot-password and authenticator flows end to end under
 * Robolectric. Each test seeds the backend held by the rule, builds the welcome screen or a screen
 * reached from it, clicks views and typed fields, then checks started intents, result codes,
 * toasts, dialogs and backend records. Background work is awaited by polling: waitFor idles the
 * main looper and rechecks a condition until it holds or twenty seconds pass, and the other
 * waitFor helpers wrap it for a started activity, a finishing activity, a toast or a register
 * step. Each screen opened by a click is built by start from the exact intent the shadow recorded,
 * so a flow follows the app's own navigation. Results going back to a calling screen are handed
 * over explicitly through receiveResult.
 */
package com.zenvevik.snipper;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvevik.snipper.adapters.TagLinearArrayAdapter;
import com.zenvevik.snipper.authenticator.SnipperAccountAuthenticator;
import com.zenvevik.snipper.backend.BackendStore;
import com.zenvevik.snipper.controllers.AccountController;
import com.zenvevik.snipper.fragment.RegisterFollowInterestsFragment;
import com.zenvevik.snipper.fragment.RegisterUpdateProfileFragment;
import com.zenvevik.snipper.services.SnipperAuthenticationService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign in, register, forgot password, the signed-in start and the account authenticator, driven
 * through the app's screens against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets its own
     * BackendRule and its own store, sign-in helpers and Gravatar pictures.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    /**
     * A predicate polled by waitFor; it may be called many times, so any side effect in met
     * repeats on each call.
     */
    private interface Condition {
        boolean met();
    }

    /** Lets background tasks run and the main looper deliver their results until the condition holds. */
    private static void waitFor(Condition condition) throws InterruptedException {
        // The deadline uses wall-clock time, because the background tasks being awaited run on
        // real threads, not on the paused main looper.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs anything worker threads have posted to the main thread, such as a
            // task's result callback, before the condition looks at the screens.
            ShadowLooper.idleMainLooper();
            if (condition.met()) {
                return;
            }
            // The condition has already been checked once after the deadline passed, so a result
            // that lands on the last round still counts.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Sleeping briefly gives worker threads real time to make progress; at this step the
            // loop makes up to about a thousand rounds before failing.
            Thread.sleep(20);
        }
    }

    /**
     * Returns the next intent the activity started that no earlier call has taken, waiting until
     * one exists.
     */
    private static Intent waitForStarted(final Activity activity) throws InterruptedException {
        // A one-element array lets the anonymous condition hand the intent back, since captured
        // locals must be final.
        final Intent[] started = new Intent[1];
        waitFor(new Condition() {
            public boolean met() {
                // getNextStartedActivity removes the intent from the shadow's queue, so it has to
                // be kept here or it is lost on the next poll.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /**
     * isFinishing turns true once the activity calls finish, which is the point where its result
     * code has been set.
     */
    private static void waitForFinish(final Activity activity) throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return activity.isFinishing();
            }
        });
    }

    /**
     * The latest toast text stays set until ShadowToast.reset, so a toast from earlier in the same
     * test satisfies this wait at once; tests reset between checks for that reason.
     */
    private static String waitForToast() throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Resolving the resource against the app keeps assertions in step with the app's own strings
     * instead of copied literals.
     */
    private static String text(int resId) {
        return RuntimeEnvironment.getApplication().getString(resId);
    }

    /**
     * Text is set directly on the field, with no key events, which is enough because the screens
     * read the fields when the button is clicked.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /**
     * Seeds the shared preferences the Facebook tests use with a user id, a fixed name and an
     * access token; commit writes synchronously, so the values are in place before the next click
     * reads them.
     */
    private static void setFacebookUser(String id, String token) {
        RuntimeEnvironment.getApplication().getSharedPreferences("facebook_stub", Context.MODE_PRIVATE).edit()
                .putString("user_id", id).putString("user_name", "Face Book").putString("access_token", token).commit();
    }

    /**
     * Checks first that the intent targets the expected class, then builds that screen from the
     * same intent and runs it through setup to the resumed state; a null intent, meaning nothing
     * was started, fails at getComponent.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The welcome screen of a user who is not signed in, and the login screen it opens. */
    private LoginActivity openLogin(WelcomeFragmentActivity welcome) {
        // The click starts the login screen, and the shadow records that intent for the next line
        // to take.
        welcome.findViewById(R.id.login_layout).performClick();
        return start(LoginActivity.class, shadowOf(welcome).getNextStartedActivity());
    }

    /**
     * Each attempt builds a fresh welcome and login screen and returns right after the click,
     * without waiting for any reply.
     */
    private LoginActivity loginWith(String email, String password) {
        LoginActivity login = openLogin(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());
        type(login, R.id.username_field, email);
        type(login, R.id.password_field, password);
        login.findViewById(R.id.login_button).performClick();
        return login;
    }

    // ---- 1. the signed-in start

    @Test
    public void signedInStartFetchesMeThenOpensMain() throws Exception {
        // Setting a snipper name is what separates this case from the incomplete-profile test,
        // where the same kind of account without one makes the main screen open profile editing.
        BackendStore.Account account = mBackend.signInNewUser("ada@example.com", "secret1");
        account.mSnipperName = "ada_l";

        // No login click is made: with a signed-in account the welcome screen starts the main
        // screen by itself.
        WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();

        assertEquals(MainActivity.class.getName(), waitForStarted(welcome).getComponent().getClassName());
        assertTrue(welcome.isFinishing());
        // The logged-in user's id matching the backend record shows the user was fetched from the
        // backend before the main screen opened.
        assertEquals(account.mId, SnipperApp.getUserContentController().getLoggedInUser().mId);
    }

    @Test
    public void startShowsTheIntroWithoutAnAccountOrWithARefusedOne() throws Exception {
        // With no account the intro pager gets its adapter during setup and nothing is started.
        WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        assertNotNull(((ViewPager) welcome.findViewById(R.id.pager)).getAdapter());
        assertNull(shadowOf(welcome).getNextStartedActivity());

        // The stored credentials carry the hash of a different password, so the welcome screen's
        // automatic sign-in is refused by the backend.
        mBackend.getStore().createEmailUser("bob@example.com", BackendRule.hash("secret2"), "Bob", "B", "Bob B");
        SnipperApp.getAccountController().setCredentials(AccountController.Realm.SNIPPER, "bob@example.com", BackendRule.hash("wrong"));
        // This time the pager adapter appears only after the refused request returns, hence the
        // wait.
        final WelcomeFragmentActivity refused = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        waitFor(new Condition() {
            public boolean met() {
                return ((ViewPager) refused.findViewById(R.id.pager)).getAdapter() != null;
            }
        });
        // A refused automatic sign-in leaves the user signed out and starts no screen.
        assertFalse(SnipperApp.getAccountController().isUserSignedIn());
        assertNull(shadowOf(refused).getNextStartedActivity());
    }

    @Test
    public void signedInStartWithAnIncompleteProfileOpensEditProfileFirst() throws Exception {
        mBackend.signInNewUser("bob@example.com", "secret2");
        WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        // The main screen is built from the welcome screen's own intent; its setup is what starts
        // profile editing.
        MainActivity main = start(MainActivity.class, waitForStarted(welcome));
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    // ---- 2. sign in with e-mail and password

    @Test
    public void signInWithPasswordGoesOnToMain() throws Exception {
        // The password is stored in the same hashed form the registration test finds after the app
        // creates an account.
        mBackend.getStore().createEmailUser("ada@example.com", BackendRule.hash("secret1"), "Ada", "L", "Ada L");
        WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        LoginActivity login = openLogin(welcome);
        type(login, R.id.username_field, "ada@example.com");
        type(login, R.id.password_field, "secret1");
        login.findViewById(R.id.login_button).performClick();

        // The login screen finishes with RESULT_OK and the account controller now holds the
        // signed-in user.
        waitForFinish(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("ada@example.com", SnipperApp.getUserContentController().getLoggedInUser().mEmail);

        // An intent with the same target class identifies the request the welcome screen made, so
        // receiving RESULT_OK for it makes the welcome screen start the main screen.
        shadowOf(welcome).receiveResult(new Intent(welcome, LoginActivity.class), Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRefusals() throws Exception {
        mBackend.getStore().createEmailUser("ada@example.com", BackendRule.hash("secret1"), "Ada", "L", "Ada L");

        // A wrong password shows the failed-login toast, keeps the login screen open and signs no
        // one in.
        LoginActivity login = loginWith("ada@example.com", "wrong1");
        assertEquals(text(R.string.signIn__login_failed), waitForToast());
        assertFalse(login.isFinishing());
        assertFalse(SnipperApp.getAccountController().isUserSignedIn());

        // Without this reset the next waitForToast would return at once with the previous toast.
        ShadowToast.reset();
        loginWith("nobody@example.com", "secret1");
        // An unknown address gets its own message, different from the wrong-password one.
        assertEquals(text(R.string.UandPexist), waitForToast());

        // An empty password is caught before any request: the alert is already showing after the
        // click, so nothing is awaited.
        loginWith("ada@example.com", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.profile__edit_password), shadowOf(dialog).getMessage().toString());
        // An empty e-mail is likewise refused locally, with the enter-email message.
        loginWith("", "secret1");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.profile__enter_email), shadowOf(dialog).getMessage().toString());
    }
    // ---- 3. sign in with Facebook

    private AuthorizeFacebookActivity clickFacebookLogin(LoginActivity login) {
        // The Facebook button starts the authorize screen, which the helper builds from the
        // recorded intent.
        login.findViewById(R.id.login_facebook_button).performClick();
        return start(AuthorizeFacebookActivity.class, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInWithFacebookSendsTheNewTokenThenSignsIn() throws Exception {
        // The backend knows this Facebook id with an old token while the preferences hold a new
        // one, so a passing test shows the authorize screen sent the new token.
        BackendStore.Account account = mBackend.getStore().createFacebookUser("fb42", "token-old");
        setFacebookUser("fb42", "token-new");
        LoginActivity login = openLogin(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());

        AuthorizeFacebookActivity authorize = clickFacebookLogin(login);
        waitForFinish(authorize);
        assertEquals(Activity.RESULT_OK, shadowOf(authorize).getResultCode());
        assertEquals("token-new", account.mFacebookToken);

        // Handing RESULT_OK back to the login screen makes it complete the sign-in and finish with
        // RESULT_OK itself.
        shadowOf(login).receiveResult(new Intent(login, AuthorizeFacebookActivity.class), Activity.RESULT_OK, null);
        waitForFinish(login);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(account.mId, SnipperApp.getUserContentController().getLoggedInUser().mId);
    }

    @Test
    public void facebookSignInRefusals() throws Exception {
        // No backend account exists for this Facebook id, so authorization ends cancelled with the
        // server-error toast.
        setFacebookUser("fb7", "token7");
        LoginActivity login = openLogin(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());
        AuthorizeFacebookActivity authorize = clickFacebookLogin(login);
        waitForFinish(authorize);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authorize).getResultCode());
        assertEquals(text(R.string.general__server_error), ShadowToast.getTextOfLatestToast());
        // Back on the login screen, its "logging in" spinner (the first dialog shown) is gone.
        shadowOf(login).receiveResult(new Intent(login, AuthorizeFacebookActivity.class), Activity.RESULT_CANCELED, null);
        // Shown dialogs are listed in the order they appeared, so the first entry is the login
        // screen's spinner.
        assertFalse(ShadowDialog.getShownDialogs().get(0).isShowing());

        ShadowToast.reset();
        // Clearing the preferences leaves no Facebook user at all, which also ends in a cancelled
        // result and the same server-error toast.
        RuntimeEnvironment.getApplication().getSharedPreferences("facebook_stub", Context.MODE_PRIVATE).edit().clear().commit();
        authorize = clickFacebookLogin(login);
        waitForFinish(authorize);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(authorize).getResultCode());
        assertEquals(text(R.string.general__server_error), ShadowToast.getTextOfLatestToast());
        assertFalse(SnipperApp.getAccountController().isUserSignedIn());
    }

    // ---- 4. register

    private RegisterActivity openRegister(WelcomeFragmentActivity welcome) {
        // The register entry starts the register screen, built here from the recorded intent.
        welcome.findViewById(R.id.register_layout).performClick();
        return start(RegisterActivity.class, shadowOf(welcome).getNextStartedActivity());
    }

    /**
     * Picks the e-mail path, then fills every field with matching password and repeat so local
     * checks pass, and submits.
     */
    private void registerWithEmail(RegisterActivity register, String email) {
        register.findViewById(R.id.register_email_layout).performClick();
        type(register, R.id.edit_email_field, email);
        type(register, R.id.edit_fullname_field, "Ada Lovelace");
        type(register, R.id.edit_password_field, "secret1");
        type(register, R.id.edit_password_repeat_field, "secret1");
        register.findViewById(R.id.button_container).performClick();
    }

    /**
     * A register step is identified by the class of the fragment in the container, so this waits
     * until the transaction showing that step has run.
     */
    private static void waitForStep(final RegisterActivity register, final Class<?> step) throws InterruptedException {
        waitFor(new Condition() {
            public boolean met() {
                return step.isInstance(register.getSupportFragmentManager().findFragmentById(R.id.container));
            }
        });
    }

    @Test
    public void registerWithEmailRunsAllStepsThenOpensMain() throws Exception {
        WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        RegisterActivity register = openRegister(welcome);

        registerWithEmail(register, "ada@example.com");
        // Reaching the profile step means the account now exists in the backend.
        waitForStep(register, RegisterUpdateProfileFragment.class);
        BackendStore.Account account = mBackend.getStore().findByEmail("ada@example.com");
        // The backend holds the hashed form of the typed password.
        assertEquals(BackendRule.hash("secret1"), account.mPasswordHash);
        // The step indicator reads 2/4 on the profile step and 3/4 on the interests step.
        assertEquals("2/4", ((TextView) register.findViewById(R.id.register_step_text)).getText().toString());

        type(register, R.id.profile_snippername, "ada_l");
        type(register, R.id.profile_about, "Counting engines");
        // Going on saves the profile, so the snipper name is in the backend by the time the
        // interests step shows.
        register.findViewById(R.id.next_step_layout).performClick();
        waitForStep(register, RegisterFollowInterestsFragment.class);
        assertEquals("ada_l", account.mSnipperName);
        assertEquals("3/4", ((TextView) register.findViewById(R.id.register_step_text)).getText().toString());

        // The interests step's next starts the connect-profile screen as the last step.
        register.findViewById(R.id.next_step_layout).performClick();
        ConnectYourProfileFragmentActivity connect = start(ConnectYourProfileFragmentActivity.class,
                shadowOf(register).getNextStartedActivity());
        // Its next finishes it with RESULT_OK during the click itself, with no wait.
        connect.findViewById(R.id.next_step_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(connect).getResultCode());

        // Returning RESULT_OK to the register screen makes it finish; whatever code it set is then
        // passed on to the welcome screen, which opens the main screen.
        shadowOf(register).receiveResult(new Intent(register, ConnectYourProfileFragmentActivity.class), Activity.RESULT_OK, null);
        assertTrue(register.isFinishing());
        shadowOf(welcome).receiveResult(new Intent(welcome, RegisterActivity.class), shadowOf(register).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerRefusesADuplicateEmailAndItsLoginEntryOpensLogin() throws Exception {
        // An account with this address already exists, so registration is refused with the
        // user-exists toast and no sign-in.
        mBackend.getStore().createEmailUser("ada@example.com", BackendRule.hash("other1"), "Ada", "L", "Ada L");
        WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        RegisterActivity register = openRegister(welcome);

        registerWithEmail(register, "ada@example.com");
        assertEquals(text(R.string.userexists), waitForToast());
        assertFalse(SnipperApp.getAccountController().isUserSignedIn());

        // The login entry finishes registration with RESULT_FIRST_USER, and the welcome screen
        // answers that code by opening the login screen.
        register.findViewById(R.id.login).performClick();
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(register).getResultCode());
        assertTrue(register.isFinishing());
        shadowOf(welcome).receiveResult(new Intent(welcome, RegisterActivity.class), Activity.RESULT_FIRST_USER, null);
        assertEquals(LoginActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registerWithAFacebookAccountThatExistsUpdatesItsToken() throws Exception {
        // The backend already knows this Facebook id with an old token.
        BackendStore.Account account = mBackend.getStore().createFacebookUser("fb42", "token-old");
        setFacebookUser("fb42", "token-new");
        RegisterActivity register = openRegister(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());

        // Registering through Facebook for a known id updates its token and moves to the profile
        // step with that same account as the registered user.
        register.findViewById(R.id.register_facebook_layout).performClick();
        waitForStep(register, RegisterUpdateProfileFragment.class);
        assertEquals("token-new", account.mFacebookToken);
        assertEquals(account.mId, register.getRegisteredUser().mId);
    }

    /** Opens the profile step's picture chooser, picks Gravatar and lets its fetch finish; returns the chooser. */
    private static Dialog chooseGravatar(RegisterActivity register) {
        // The click opens the picture chooser, which is the latest dialog.
        register.findViewById(R.id.profile_image).performClick();
        Dialog chooser = ShadowDialog.getLatestDialog();
        // The paused executor must be installed before the Gravatar click so the fetch is queued
        // on it.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        chooser.findViewById(R.id.gravatar_button).performClick();
        // runAll runs the queued fetch to completion before returning; the default executor is
        // then restored and idling delivers the result to the main thread.
        tasks.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        ShadowLooper.idleMainLooper();
        return chooser;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void gravatarInTheProfileStepShowsAndUploadsTheHeldPictureElseLeavesTheChooser() throws Exception {
        // no picture for Bob's address: the chooser stays and the saved profile uploads none
        RegisterActivity bob = openRegister(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());
        // The first address has no Gravatar picture held.
        registerWithEmail(bob, "bobby@example.com");
        waitForStep(bob, RegisterUpdateProfileFragment.class);
        Dialog chooser = chooseGravatar(bob);
        // With no picture found the chooser stays open and must be dismissed by hand.
        assertTrue(chooser.isShowing());
        chooser.dismiss();
        bob.findViewById(R.id.next_step_layout).performClick();
        waitForStep(bob, RegisterFollowInterestsFragment.class);
        // The saved profile of the first user has no picture key, so nothing was uploaded.
        assertNull(mBackend.getStore().findByEmail("bobby@example.com").mPictureKey);
        // Logging out lets the second registration start from a signed-out state.
        SnipperApp.getAccountController().logout();

        // an 80x60 red picture for Augusta's: shown, and uploaded as the fetch decodes it, at half size
        Bitmap red = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        // PNG is lossless, so the quality argument has no effect and the stored bytes decode to
        // exactly this solid red 80x60 picture.
        red.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        red.compress(Bitmap.CompressFormat.PNG, 100, png);
        mBackend.getGravatar().putPicture("augusta@example.com", png.toByteArray());
        RegisterActivity augusta = openRegister(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());
        registerWithEmail(augusta, "augusta@example.com");
        waitForStep(augusta, RegisterUpdateProfileFragment.class);
        // A picture found closes the chooser.
        assertFalse(chooseGravatar(augusta).isShowing());
        final ImageView shown = (ImageView) augusta.findViewById(R.id.profile_image);
        waitFor(new Condition() {
            public boolean met() {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); // the frame, and Picasso's batch delay
                // A red channel above 200 at the corner shows the fetched picture itself is drawn,
                // not some other drawable.
                return shown.getDrawable() instanceof BitmapDrawable
                        && Color.red(((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0)) > 200;
            }
        });
        augusta.findViewById(R.id.next_step_layout).performClick();
        waitForStep(augusta, RegisterFollowInterestsFragment.class);
        String key = mBackend.getStore().findByEmail("augusta@example.com").mPictureKey;
        // The upload is read back from the stored file's bytes.
        BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(mBackend.getStore().getFile(key).mBytes));
        // 40x30 is half of 80x60 on each side; the pixel at the centre has its red channel taken
        // from bits 16 to 23 of the ARGB value.
        assertEquals(40, uploaded.getWidth());
        assertEquals(30, uploaded.getHeight());
        assertTrue((uploaded.getRGB(20, 15) >> 16 & 0xFF) > 200);
    }

    @Test
    public void cameraInTheProfileStepThatGivesOnlyAThumbnailMakesItThePicture() throws Exception {
        RegisterActivity register = openRegister(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());
        registerWithEmail(register, "cydney@example.com");
        waitForStep(register, RegisterUpdateProfileFragment.class);
        register.findViewById(R.id.profile_image).performClick();
        // The camera button starts the capture activity, whose intent is taken on the next line.
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_button).performClick();
        Intent capture = shadowOf(register).getNextStartedActivity();
        Bitmap thumbnail = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The capture result carries only a small bitmap under the data extra, with no file.
        shadowOf(register).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        // Nothing further is started after the thumbnail arrives; the thumbnail alone becomes the
        // picture.
        assertNull(shadowOf(register).getNextStartedActivity());

        register.findViewById(R.id.next_step_layout).performClick();
        waitForStep(register, RegisterFollowInterestsFragment.class);
        // A picture key on the saved profile shows the thumbnail was uploaded.
        assertNotNull(mBackend.getStore().findByEmail("cydney@example.com").mPictureKey);
    }

    @Test
    public void interestsStepReturnedToShowsTheSuggestionsAsTheyAreNow() throws Exception {
        BackendStore store = mBackend.getStore();
        BackendStore.Account ada = store.createEmailUser("ada@example.com", BackendRule.hash("other1"), "Ada", "L", "Ada L");
        // One stored file serves both clips; the two captions give the interest suggestions the
        // tags cats and dogs.
        String video = store.putFile(new byte[] {0, 0, 0, 24}, "video/mp4");
        store.postClip(ada, "Purr #cats", "5", null, null, video, null);
        BackendStore.ClipRecord dogs = store.postClip(ada, "Woof #dogs", "5", null, null, video, null);
        WelcomeFragmentActivity welcome = Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get();
        welcome.findViewById(R.id.register_layout).performClick();
        // The controller is kept so the register screen can later be sent through its lifecycle.
        ActivityController<RegisterActivity> controller =
                Robolectric.buildActivity(RegisterActivity.class, shadowOf(welcome).getNextStartedActivity()).setup();
        registerWithEmail(controller.get(), "bobby@example.com");
        waitForStep(controller.get(), RegisterUpdateProfileFragment.class);
        controller.get().findViewById(R.id.next_step_layout).performClick();
        waitForStep(controller.get(), RegisterFollowInterestsFragment.class);
        final ListView tags = (ListView) controller.get().findViewById(R.id.list);
        waitFor(new Condition() {
            public boolean met() {
                // Both tags are suggested at first.
                return tags.getAdapter().getCount() == 2;
            }
        });

        // the #dogs clip goes while the user is away
        store.deleteClip(ada, dogs);
        // Pausing, stopping, starting and resuming acts out leaving the screen and coming back.
        controller.pause().stop().start().resume();
        waitFor(new Condition() {
            public boolean met() {
                // On return the suggestions are loaded again, so the deleted clip's tag is gone
                // and only one remains.
                return tags.getAdapter().getCount() == 1;
            }
        });
        assertEquals("cats", ((TagLinearArrayAdapter) tags.getAdapter()).getItem(0).mTagText);
    }

    // ---- 5. forgot password

    private ForgotPasswordActivity openForgotPassword() {
        // The forgot-password screen is reached from the login screen's button.
        LoginActivity login = openLogin(Robolectric.buildActivity(WelcomeFragmentActivity.class).setup().get());
        login.findViewById(R.id.forgot_password_button).performClick();
        return start(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void forgotPasswordRequestsAReset() throws Exception {
        mBackend.getStore().createEmailUser("ada@example.com", BackendRule.hash("secret1"), "Ada", "L", "Ada L");
        ForgotPasswordActivity forgot = openForgotPassword();
        type(forgot, R.id.resetPasswordEmail, "ada@example.com");
        forgot.findViewById(R.id.submit_button).performClick();

        waitFor(new Condition() {
            public boolean met() {
                // ProgressDialog is a kind of AlertDialog, so while the request runs the latest
                // alert is the spinner; the wait ends once a plain alert has been shown after it.
                return !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
            }
        });
        assertEquals(text(R.string.forgot_pass__success),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The backend records the reset request under the typed address.
        assertEquals("ada@example.com", mBackend.getStore().getPasswordResetRequests().get(0));
    }

    @Test
    public void forgotPasswordRefusesAnInvalidEmailAndOffersLoginRecovery() throws Exception {
        ForgotPasswordActivity forgot = openForgotPassword();
        // An address without the e-mail form is refused locally with a toast and no request is
        // sent.
        type(forgot, R.id.resetPasswordEmail, "not-an-email");
        forgot.findViewById(R.id.submit_button).performClick();
        assertEquals(text(R.string.invalidEmail), ShadowToast.getTextOfLatestToast());
        assertTrue(mBackend.getStore().getPasswordResetRequests().isEmpty());

        // The layout binds onRecoverLoginClick: it offers a mail to the team.
        ViewGroup form = (ViewGroup) forgot.findViewById(R.id.submit_button).getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
        Intent chooser = shadowOf(forgot).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the part before any query is compared, so the mail's address must be the team
        // address while subject or body may vary.
        assertEquals("mailto:" + text(R.string.settings__team_mail), mail.getData().toString().split("\\?")[0]);
    }

    // ---- 6. the account authenticator

    @Test
    public void authenticationServiceBindsTheAuthenticatorThatAddsAccountsThroughLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The bind intent uses the system's authenticator action limited to the app's package, and
        // must resolve to the service declared for it.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(context.getPackageName());
        assertEquals(SnipperAuthenticationService.class.getName(),
                context.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        // Binding the created service must give a binder.
        IBinder binder = Robolectric.buildService(SnipperAuthenticationService.class).create().get().onBind(bind);
        assertNotNull(binder);

        // Adding an account returns no account directly but an intent that opens the login screen,
        // where the account is then made by signing in.
        Bundle added = new SnipperAccountAuthenticator(context).addAccount(null, AccountController.ACCOUNT_TYPE, null, null, null);
        Intent intent = added.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
