/*
 * Parses a comment-list response into the clip it belongs to and its comments in array order. Both
 * keys are optional: a missing clip leaves mClip null, and missing comments leave the list empty,
 * never null.
 */
package com.zenvevik.snipper.models.api.responses;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.Comment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentResponse {

    private static final String JSON_KEY_CLIP = "clip";
    private static final String JSON_KEY_COMMENTS = "comments";

    public Clip mClip;
    public ArrayList<Comment> mCommentsArray = new ArrayList<>();


    /**
     * Parses a supplied JSONObject and returns the CommentResponse model
     */
    public static CommentResponse fromJson(JSONObject jsonResponse) throws JSONException, ApiException {
        CommentResponse cr = new CommentResponse();

        //parse the clip
        if(jsonResponse.has(JSON_KEY_CLIP)) {
            cr.mClip = Clip.fromJson(jsonResponse.getJSONObject(JSON_KEY_CLIP));
        }

        //parse all the comments
        if(jsonResponse.has(JSON_KEY_COMMENTS)) {
            JSONArray jsonCommentsArray = jsonResponse.getJSONArray(JSON_KEY_COMMENTS);
            // One failing comment, whether through ApiException or JSONException, aborts the whole
            // parse; unlike the feed and news responses, bad entries are not skipped.
            for (int i = 0; i < jsonCommentsArray.length(); i++) {
                // getJSONObject throws JSONException when an element is not an object, for example
                // a null entry.
                JSONObject jsonComment = jsonCommentsArray.getJSONObject(i);
                Comment comment = Comment.fromJson(jsonComment);
                cr.mCommentsArray.add(comment);
            }
        }
        return cr;
    }
}
