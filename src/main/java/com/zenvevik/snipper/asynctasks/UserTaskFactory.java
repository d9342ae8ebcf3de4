/*
 * Groups user tasks that extend AsyncTask directly instead of HttpAsyncTask. One creates a user
 * and maps the HTTP status to an ErrorCodes value; the other fetches suggested users and parses
 * them into a list. Both do their network work in doInBackground and pass a plain result to their
 * listener in onPostExecute on the main thread. Failures never reach the listener as exceptions:
 * they are logged when DBGConfig.allowLogs is set and leave the default result, UNKNOWN_ERROR or
 * an empty list.
 */
package com.zenvevik.snipper.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.UsersResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;

/**
 * Factory for Tasks which are related to users.
 */
public class UserTaskFactory {

    private static final String TAG = UserTaskFactory.class.getSimpleName();

    /**
     * Creates a user with a POST to users. The body is the user's JSON, or the entity from
     * getUserWithPicHttpEntity when a picture file is given.
     */
    public static class CreateUserTask extends AsyncTask<Void, Void, ErrorCodes> {

        private final User mUser;
        private final File mPictureFile;
        private final UserOperationOutcomeListener mListener;

        /**
         * Create a new <code>CreateUserTask</code> object.
         *
         * @param user         The user object being used to create the new user in the database.
         * @param pictureFile  Picture to set as the new user's Profile picture.
         * @param createlistener User listener that will be called once the user operation has been completed.
         */
        public CreateUserTask(final User user, final File pictureFile,
                              final UserOperationOutcomeListener createlistener) {
            // onPostExecute calls this listener without a null check, so it must be non-null.
            mListener = createlistener;
            mUser = user;
            mPictureFile = pictureFile;
        }

        @Override
        protected ErrorCodes doInBackground(final Void... v) {

            HttpResponse response;
            // This default is kept when an exception is thrown and for any status other than 200
            // or 400.
            ErrorCodes result = ErrorCodes.UNKNOWN_ERROR;
            try {
                HttpEntity userEntity;
                if (mPictureFile != null) {
                    userEntity = HttpEntityFactory.getUserWithPicHttpEntity(mUser, mPictureFile, null);
                } else {
                    userEntity = HttpEntityFactory.getHttpEntity(mUser.toJson());
                }

                response = SnipperApp.getApiV3Retriever().post("users", userEntity);
                int statusCode = response.getStatusLine().getStatusCode();
                // Example: status 200 gives NO_ERROR, 400 gives MISSING_CREDENTIALS, and 201
                // matches no case, so the result stays UNKNOWN_ERROR.
                switch (statusCode) {
                    case HttpStatus.SC_OK:
                        result = ErrorCodes.NO_ERROR;
                        break;
                    case HttpStatus.SC_BAD_REQUEST:
                        result = ErrorCodes.MISSING_CREDENTIALS;
                        break;
                }

            } catch (ApiException e) {
                if (DBGConfig.allowLogs) Log.d(TAG, "ApiException: " + e.getMessage());
            } catch (JSONException e) {
                if (DBGConfig.allowLogs) Log.d(TAG, "JSONException: " + e.getMessage());
            } catch (IllegalStateException e) {
                // Catching IllegalStateException alongside the checked exceptions means this
                // failure also ends as UNKNOWN_ERROR instead of crashing the background thread.
                if (DBGConfig.allowLogs) Log.d(TAG, "IllegalStateException: " + e.getMessage());
            } catch (FileNotFoundException e) {
                if (DBGConfig.allowLogs) Log.d(TAG, "FileNotFoundException: " + e.getMessage());
            } catch (UnsupportedEncodingException e) {
                if (DBGConfig.allowLogs) Log.d(TAG, "UnsupportedEncodingException: " + e.getMessage());
            }

            return result;
        }

        @Override
        protected void onPostExecute(final ErrorCodes result) {
            // Runs on the main thread with the value that doInBackground returned.
            mListener.onResult(result);
        }
    }

    public interface GetSuggestedUserOutcomeListener {
        public void onSuggestedUserAvailable(ArrayList<User> suggestedUsers);
    }

    /**
     * Only constructs the task; the caller must still call execute.
     */
    public static GetSuggestedUsersTask getSuggestedUsersTask(final GetSuggestedUserOutcomeListener listener) {
        return new GetSuggestedUsersTask(listener);
    }

    public static class GetSuggestedUsersTask extends AsyncTask<Void, Void, ArrayList<User>> {

        private final GetSuggestedUserOutcomeListener mListener;

        public GetSuggestedUsersTask(GetSuggestedUserOutcomeListener listener) {
            mListener = listener;
        }

        @Override
        protected ArrayList<User> doInBackground(Void ... unused) {
            // Starts empty, so the listener gets this empty list when the request throws or the
            // status is not 200.
            ArrayList<User> suggestedUsers = new ArrayList<User>();

            try {
                HttpResponse response = SnipperApp.getApiV3Retriever().get("users/suggested");
                // Any status other than 200 skips parsing and keeps the empty list.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    InputStream responseEntityStream = response.getEntity().getContent();
                    // Parses straight from the entity's content stream; an IOException from
                    // reading it is handled below.
                    UsersResponse userResponse = UsersResponse.fromJson(responseEntityStream);
                    suggestedUsers = userResponse.getUserList();
                }
            } catch (ApiException e) {
                if (DBGConfig.allowLogs) Log.d(TAG, "ApiException: " + e.getMessage());
            } catch (JSONException e) {
                if (DBGConfig.allowLogs) Log.d(TAG, "JSONException: " + e.getMessage());
            } catch (IOException e) {
                // IO failures are printed whether or not allowLogs is set, and the current list is
                // still returned.
                e.printStackTrace();
            }

            return suggestedUsers;
        }

        @Override
        protected void onPostExecute(final ArrayList<User> suggestedUsers) {
            // Called without a null check, so the listener passed to the constructor must be
            // non-null.
            mListener.onSuggestedUserAvailable(suggestedUsers);
        }

    }

}
