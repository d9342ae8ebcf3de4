/*
 * Parses a required "tags" array into Tag models. A missing key throws ApiException, while null
 * results from Tag.fromJson are logged and left out, so the list can be shorter than the array.
 */
package com.zenvevik.snipper.models.api.responses;

import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.models.api.Tag;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a JSONObject holding a list of tags
 */
public class TagResponse {
    private static final String TAG = TagResponse.class.getSimpleName();

    /**
     * Null until fromJson sets it; after a successful parse it is never null, though it may be
     * empty.
     */
    public List<Tag> mTagList;


    /**
     * Parses a supplied JSONObject and returns the TagResponse model
     */
    public static TagResponse fromJson(JSONObject responseObj) throws JSONException, ApiException {
        TagResponse response = new TagResponse();
        if(!responseObj.has("tags")) {
            throw new ApiException("JSON field [tags] missing");
        }
        JSONArray jsonTagList = responseObj.getJSONArray("tags");

        // Sized to the array length, since at most that many tags can be added.
        response.mTagList = new ArrayList<Tag>(jsonTagList.length());

        for(int i = 0; i < jsonTagList.length(); i++) {
            JSONObject tagObj = jsonTagList.getJSONObject(i);
            Tag tag = Tag.fromJson(tagObj);
            if(tag != null) {
                response.mTagList.add(tag);
            }
            else {
                if(DBGConfig.allowLogs) { Log.e(TAG, "Received a null value in the tag list"); }
            }
        }
        return response;
    }
}
