/*
 * Parses a news response into a Date timestamp and a list of news items. Each item goes through
 * NewsItem.fromJson. Items that throw ApiException are skipped, so one bad item does not drop the
 * rest, while a JSONException still ends the parse.
 */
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
    /**
     * Never assigned by fromJson, so it stays null for responses built here.
     */
    public User mUser;

    /**
     * Empty, not null, when the response has no news key or every item was skipped.
     */
    public ArrayList<NewsItem> mNewsItems = new ArrayList<>();

    /**
     * Creates and returns a new NewsResponse object from the given JSONObject.
     * Invalid news items are skipped.
     * @param jsonObject The JSONObject to turn into a NewsResponse object.
     * @return NewsResponse
     */
    public static NewsResponse fromJson(JSONObject jsonObject) throws JSONException, ApiException {
        NewsResponse response = new NewsResponse();

        if(jsonObject.has("timestamp")) {
            // Converted with DateFormatter.parse, unlike the timeline and feed responses, which
            // keep the raw string.
            response.mTimestamp = DateFormatter.parse(jsonObject.getString("timestamp"));
        }

        if(jsonObject.has("news")) {
            JSONArray newsJsonArray = jsonObject.getJSONArray("news");
            for(int i = 0; i < newsJsonArray.length(); i++) {
                JSONObject newsItem = newsJsonArray.getJSONObject(i);
                try {
                    response.mNewsItems.add(NewsItem.fromJson(newsItem));
                }
                catch (ApiException e) {
                    if(DBGConfig.allowLogs) { Log.w(TAG, "Repsonse contains invalid news item. Skipping. " + e.getMessage()); }
                }
            }
        }
        return response;
    }
}
