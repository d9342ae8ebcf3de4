package com.zenvevik.snipper.models.api.responses;

import android.util.Log;

import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.DateFormatter;
import com.zenvevik.snipper.models.api.NewsItem;
import com.zenvevik.snipper.models.api.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Json response:
    timestamp:
    news: []
*/


public class NewsResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = NewsResponse.class.getSimpleName();

    public Date mTimestamp;
    public User mUser;

    public ArrayList<NewsItem> mNewsItems = new ArrayList<>();

    /**
     * Creates and returns a new NewsResponse object from the given JSONObject.
     * Invalid news items are skipped.
     * @param jsonObject The JSONObject to turn into a NewsResponse object.
     * @return NewsResponse
     */
    public static NewsResponse fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        NewsResponse tr = new NewsResponse();

        String tempString = null;
        if(jsonObject.has("timestamp")) {
            tempString = jsonObject.getString("timestamp");
            tr.mTimestamp = DateFormatter.parse(tempString);
        }

        if(jsonObject.has("news")) {
            JSONArray timelineJsonArray = jsonObject.getJSONArray("news");
            for(int i = 0; i < timelineJsonArray.length(); i++) {
                JSONObject newsItem = timelineJsonArray.getJSONObject(i);
                try {
                    tr.mNewsItems.add(NewsItem.fromJson(newsItem));
                }
                catch (ApiException e) {
                    if(DBGConfig.allowLogs) { Log.w(TAG, "Repsonse contains invalid news item. Skipping. " + e.getMessage()); }
                }
            }
        }
        return tr;
    }
}
