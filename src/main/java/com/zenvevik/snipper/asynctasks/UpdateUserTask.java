/*
 * Updates a user record with a PUT to users/{userId} through the API v3 retriever. When a picture
 * file is given, HttpEntityFactory.getUserWithPicHttpEntity builds the body from the user and the
 * file; otherwise the body is the user's JSON alone. File, encoding and JSON errors from building
 * the body are rethrown as ApiException, so the HttpAsyncTask base only ever sees that one checked
 * exception type.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;

/**
 * Asynchronous task for updating a user object.
 */
public class UpdateUserTask extends HttpAsyncTask {

    private final String mUserId;
    private final User mUser;
    /**
     * Null means the picture is not changing, and this choice decides which body builder
     * performHttpCall uses.
     */
    private final File mPictureFile;

    /**
     * Create a new <code>UpdateUserTask</code> object.
     *
     * @param userId         The user that this task is being called on behalf of.
     * @param userToUpdate   The user object that is to be updated in the database.
     * @param pictureFile    Picture File for the user object, if the user is updating their picture. This should be
     *                       null otherwise.
     * @param updatelistener User listener that will be called once the user has been updated.
     */
    public UpdateUserTask(final String userId, final User userToUpdate, final File pictureFile,
                          final HttpOutcomeListener updatelistener) {
        super(updatelistener);
        mUserId = userId;
        mUser = userToUpdate;
        mPictureFile = pictureFile;
    }

    /**
     * Create a new <code>UpdateUserTask</code> object.
     *
     * @param userId         The user that this task is being called on behalf of.
     * @param userToUpdate   The user object that is to be updated in the database.
     * @param updatelistener User listener that will be called once the user has been updated.
     */
    public UpdateUserTask(final String userId, final User userToUpdate,
                          final HttpOutcomeListener updatelistener) {
        // Behaves like the four-argument constructor with a null picture file, so the JSON-only
        // body is always used.
        super(updatelistener);
        mUserId = userId;
        mUser = userToUpdate;
        mPictureFile = null;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {

        try {
            HttpEntity userEntity;
            if (mPictureFile != null) {
                // Chosen only when a picture was given; a missing file shows up as the
                // FileNotFoundException handled below.
                userEntity = HttpEntityFactory.getUserWithPicHttpEntity(mUser, mPictureFile, null);
            } else {
                userEntity = HttpEntityFactory.getHttpEntity(mUser.toJson());
            }

            HttpResponse response = SnipperApp.getApiV3Retriever().put("users/" + mUserId, userEntity);
            return response;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // The original exception is passed into the ApiException, so the reason for the file,
            // encoding or JSON failure travels with it.
            throw new ApiException(e);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new ApiException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new ApiException(e);
        }
    }

}
