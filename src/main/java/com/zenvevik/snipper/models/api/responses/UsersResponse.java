/*
 * Parses a list of users from a stream, a string or a JSONObject. The stream and string overloads
 * only build a JSONObject and hand it to the JSONObject overload, which does all the parsing.
 * Users that throw ApiException are skipped, so the list keeps only the users that parsed.
 */
package com.zenvevik.snipper.models.api.responses;

import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.User;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersResponse {
    private static final String TAG = UsersResponse.class.getSimpleName();

    private final ArrayList<User> mUserList = new ArrayList<User>();

    public ArrayList<User> getUserList() {
        return mUserList;
    }


    /**
     * Reads the supplied InputStream as JSON and returns a UsersResponse
     */
    public static UsersResponse fromJson(InputStream inputStream) throws JSONException, IOException {
        // The stream is not closed here, so closing it stays with the caller, and bytes are
        // decoded with the platform default charset.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // readLine drops line breaks, so lines are joined directly; JSON needs no newlines
            // between tokens, so "{" followed by "\"users\": []}" still parses.
            sb.append(line);
        }

        JSONObject jsonResponseObject = new JSONObject(sb.toString());
        return fromJson(jsonResponseObject);
    }


    /**
     * Parses the supplied JSON string and returns a UsersResponse
     */
    public static UsersResponse fromJson(String responseString) throws JSONException {
        JSONObject jsonObj = new JSONObject(responseString);
        return fromJson(jsonObj);
    }

    /**
     * Parses the supplied JSONObject and returns a UsersResponse.
     * Invalid users are skipped.
     */
    public static UsersResponse fromJson(JSONObject jsonObj) throws JSONException {
        UsersResponse response = new UsersResponse();

        if(jsonObj.has("users")) {
            JSONArray jsonUsers = jsonObj.getJSONArray("users");

            for (int i = 0; i < jsonUsers.length(); i++){
                try {
                    User parsedUser = User.fromJson(jsonUsers.getJSONObject(i));
                    response.mUserList.add(parsedUser);
                }
                catch (ApiException e) {
                    // Logged without the DBGConfig.allowLogs check used by other responses, so
                    // every skipped user is logged.
                    Log.e(TAG, "UsersResponse: Invalid user." + e.getMessage());
                }
            }
        }
        return response;
    }
}
