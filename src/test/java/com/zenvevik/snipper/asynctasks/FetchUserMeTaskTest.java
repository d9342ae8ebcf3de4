/*
 * Runs FetchUserMeTask under Robolectric against the BackendRule backend and checks what it
 * reports in three cases: a registered account with the right secret, a wrong secret, and an email
 * with no account. Each test first puts credentials on the app's AccountController. The fetchMe
 * helper then starts the task and waits for it. The shared listener appends every HttpResult to
 * mResults in the order it is reported, so the assertions read results by index.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.BackendRule;
import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.controllers.AccountController;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FetchUserMeTaskTest {

    /**
     * A JUnit rule, so each test gets its own backend; tests also reach its store directly to seed
     * or look up accounts.
     */
    @Rule
    public final BackendRule mBackend = new BackendRule();

    /**
     * Shared by every task a test starts: in the first test, index 0 is the registration's result
     * and index 1 is the fetch's result.
     */
    private final List<HttpResult> mResults = new ArrayList<HttpResult>();

    private final HttpOutcomeListener mListener = new HttpOutcomeListener() {
        @Override
        public void onResult(HttpResult result) {
            mResults.add(result);
        }
    };

    /**
     * Waits on the task through BackendRule.await before returning, so callers read mResults and
     * getUser only after the task has been waited on.
     */
    private FetchUserMeTask fetchMe() throws Exception {
        FetchUserMeTask task = new FetchUserMeTask(mListener);
        task.execute();
        BackendRule.await(task);
        return task;
    }

    @Test
    public void rightSecretGivesTheRegisteredUser() throws Exception {
        RegisterWithEmailTask register = new RegisterWithEmailTask("ada@example.com", BackendRule.hash("secret1"), "Ada", "Lovelace");
        register.setOutcomeListener(mListener);
        register.execute();
        BackendRule.await(register);
        // Set after registration finishes and before fetching; the same hash of "secret1" is used
        // on both sides so the stored secret matches.
        SnipperApp.getAccountController().setCredentials(AccountController.Realm.SNIPPER, "ada@example.com", BackendRule.hash("secret1"));

        FetchUserMeTask task = fetchMe();

        assertEquals(HttpResult.OK, mResults.get(0));
        assertEquals(HttpResult.OK, mResults.get(1));
        assertEquals("ada@example.com", task.getUser().mEmail);
        // Registration was given only "Ada" and "Lovelace", so the display name checked here is
        // those two joined by a space.
        assertEquals("Ada Lovelace", task.getUser().mDisplayName);
        assertEquals(mBackend.getStore().findByEmail("ada@example.com").mId, task.getUser().mId);
    }

    @Test
    public void wrongSecretIsUnauthorized() throws Exception {
        // The account is seeded straight into the store, skipping the registration task, so the
        // fetch's result lands at index 0.
        mBackend.getStore().createEmailUser("bob@example.com", BackendRule.hash("secret2"), "Bob", "B", "Bob B");
        SnipperApp.getAccountController().setCredentials(AccountController.Realm.SNIPPER, "bob@example.com", BackendRule.hash("wrong"));

        FetchUserMeTask task = fetchMe();

        assertEquals(HttpResult.UNAUTHORIZED, mResults.get(0));
        assertEquals(null, task.getUser());
    }

    @Test
    public void unknownAccountIsNotFound() throws Exception {
        // No account is created at all; unlike the wrong-secret case, this expects NOT_FOUND
        // rather than UNAUTHORIZED.
        SnipperApp.getAccountController().setCredentials(AccountController.Realm.SNIPPER, "nobody@example.com", BackendRule.hash("secret3"));

        fetchMe();

        assertEquals(HttpResult.NOT_FOUND, mResults.get(0));
    }
}
