/*
 * Comment model converted from and to API JSON under the optional keys "message", "user" and
 * "date". fromJson turns "date" into display text via DateFormatter.formatEpochDate. mDatePosted
 * therefore holds that text, and toJson writes the text back under "date" rather than the value
 * first received.
 */
package com.zenvevik.snipper.models.api;

import android.text.TextUtils;
import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.DateFormatter;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements JSONSerializable {
    private static final String TAG = Comment.class.getSimpleName();

    private static final String JSON_KEY_MESSAGE = "message";
    private static final String JSON_KEY_USER = "user";
    private static final String JSON_KEY_DATE = "date";

    public String mMessage;
    public User mUser;
    public String mDatePosted;

    /**
     * No key is required, so an empty object yields a Comment with every field null. A failure in
     * User.fromJson propagates.
     */
    public static Comment fromJson(JSONObject jsonComment) throws JSONException, ApiException {
        Comment comment = new Comment();

        if (jsonComment.has(JSON_KEY_MESSAGE))
            comment.mMessage = jsonComment.getString(JSON_KEY_MESSAGE);

        if (jsonComment.has(JSON_KEY_USER))
            comment.mUser = User.fromJson(jsonComment.getJSONObject(JSON_KEY_USER));

        if (jsonComment.has(JSON_KEY_DATE))
            comment.mDatePosted = DateFormatter.formatEpochDate(jsonComment.getString(JSON_KEY_DATE));

        return comment;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    /**
     * Omits null or empty fields. A JSONException is caught and logged only when
     * DBGConfig.allowLogs is set, and the partly filled object is still returned.
     */
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if(!TextUtils.isEmpty(this.mMessage))
                json.put(JSON_KEY_MESSAGE, this.mMessage);

            if(this.mUser != null)
                json.put(JSON_KEY_USER, this.mUser.toJson());

            if(!TextUtils.isEmpty(this.mDatePosted))
                json.put(JSON_KEY_DATE, this.mDatePosted);
        }
        catch (JSONException ex) {
            if (DBGConfig.allowLogs) Log.e(TAG,"JSONException: " + ex);
        }
        return json;
    }
}
