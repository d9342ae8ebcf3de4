/*
 * Reads and posts comments on a clip through the v3 API retriever. Each request runs on its own
 * AsyncTask, so the network call happens in the background and the listener is called back on the
 * main thread from onPostExecute. getComments and postComment are the entry points: each builds a
 * one-shot task holding the listener and clip id, and both tasks use the relative path
 * clips/<clipId>/comments. Reading never reports failure, because any error leaves the default
 * CommentResponse's list as the result. Posting reduces every outcome to NO_ERROR or
 * UNKNOWN_ERROR.
 */
package com.zenvevik.snipper.retrievers;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.api.Comment;
import com.zenvevik.snipper.models.api.responses.CommentResponse;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsRetriever {
    public static interface OnCommentsAvailableListener {
        public void onCommentsAvaiable(ArrayList<Comment> comments);
    }

    public static interface OnCommentPostedListener {
        public void onCommentPosted(ErrorCodes errorCode);
    }

    /**
     * The clip id comes in through the constructor and the varargs params of doInBackground are
     * ignored, which is why getComments calls execute() with no arguments.
     */
    private static class GetCommentsV3Task extends AsyncTask<String, Void, ArrayList<Comment>> {
        private final OnCommentsAvailableListener mListener;
        private final String mClipId;

        public GetCommentsV3Task(OnCommentsAvailableListener listener, String clipId) {
            this.mClipId = clipId;
            this.mListener = listener;
        }

        @Override
        protected ArrayList<Comment> doInBackground(String... params) {
            // Starting from a default response means a failed request, a non-200 status or a parse
            // error all return that default's mCommentsArray instead of throwing.
            CommentResponse commentResponse = new CommentResponse();
            String commentUrl = "clips/" + mClipId + "/comments";
            try {
                HttpResponse response = SnipperApp.getApiV3Retriever().get(commentUrl);
                // Only a 200 reply is read and parsed; any other status code leaves the default
                // response in place.
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String responseString = StreamHelper.streamToString(response.getEntity());
                    JSONObject jsonResponseObject = new JSONObject(responseString);
                    commentResponse = CommentResponse.fromJson(jsonResponseObject);
                }
            } catch (ApiException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return commentResponse.mCommentsArray;
        }

        @Override
        protected void onPostExecute(ArrayList<Comment> comments) {
            // The listener gets whatever doInBackground returned, including the default list after
            // a failure.
            mListener.onCommentsAvaiable(comments);
        }
    }

    private static class PostCommentV3Task extends AsyncTask<String, Void, ErrorCodes> {
        private final OnCommentPostedListener mListener;
        private final String mClipId;
        private final Comment mComment;

        public PostCommentV3Task(OnCommentPostedListener listener, Comment comment, String clipId) {
            this.mComment = comment;
            this.mClipId = clipId;
            this.mListener = listener;
        }

        @Override
        protected ErrorCodes doInBackground(String... params) {
            // The result stays NO_ERROR only when the post returns exactly 200; any other status,
            // for example 404, or an ApiException turns it into UNKNOWN_ERROR.
            ErrorCodes result = ErrorCodes.NO_ERROR;
            String commentUrl = "clips/" + mClipId + "/comments";
            try {
                // The comment is serialised with toJson, and HttpEntityFactory wraps that as the
                // request body.
                HttpResponse response = SnipperApp.getApiV3Retriever().post(commentUrl, HttpEntityFactory.getHttpEntity(mComment.toJson()));
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    result = ErrorCodes.UNKNOWN_ERROR;
                }
            } catch (ApiException e) {
                result = ErrorCodes.UNKNOWN_ERROR;
            }
            return result;
        }

        @Override
        protected void onPostExecute(ErrorCodes errorCode) {
            mListener.onCommentPosted(errorCode);
        }
    }

    private static final String TAG = CommentsRetriever.class.getSimpleName();

    public static void getComments(OnCommentsAvailableListener listener, String clipId) {
        GetCommentsV3Task getCommentsTask = new GetCommentsV3Task(listener, clipId);
        getCommentsTask.execute();
    }

    public static void postComment(OnCommentPostedListener listener, Comment comment, String clipId) {
        // These log lines are written only when DBGConfig.allowLogs is set.
        if (DBGConfig.allowLogs) {
            Log.d(TAG, "postComment");
            Log.d(TAG, "  listener: " + listener.getClass().getSimpleName());
        }

        // A new task is built on every call because an AsyncTask instance can be executed only
        // once.
        PostCommentV3Task postCommentTask = new PostCommentV3Task(listener, comment, clipId);
        postCommentTask.execute();
    }
}
