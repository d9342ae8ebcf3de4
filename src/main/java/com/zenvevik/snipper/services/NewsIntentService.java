/*
 * Fetches a page of news for the logged-in user, stores it through the content provider and
 * reports the stored row count to the caller. fetchNews packs offset, page size and a
 * ResultReceiver into an intent. The base class then runs handleIntent on its worker thread, which
 * builds the request path; getNews performs the GET and checks the status, processEntity parses
 * the JSON, and storeItems writes the rows and sets the result bundle that the base class sends
 * back. A missing user, a non-OK status, a null entity or a parse failure yields
 * RESULT_VALUE_ERROR with no result bundle.
 */
package com.zenvevik.snipper.services;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.NewsResponse;
import com.zenvevik.snipper.providers.helpers.NewsItemProviderHelper;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsIntentService extends ObservableIntentService {
    public static final String TAG = NewsIntentService.class.getSimpleName();

    public static final String EXTRA_KEY_OFFSET = "offset";
    public static final String EXTRA_KEY_MAX_ITEMS = "max_items";
    /**
     * Key of the int in the result bundle holding the row count returned by the provider helper.
     */
    public static final String RESULT_NR_OF_ITEMS_RETREIVED = "nr_of_items";
    

    public NewsIntentService() {
        super(TAG);
    }

    /**
     * Returns at once; the work runs later on the service thread, and a null receiver means the
     * result is simply not delivered.
     */
    public static void fetchNews(Context context, int offset, int maxItems, ResultReceiver receiver) {
        Intent intent = new Intent(context, NewsIntentService.class);

        intent.putExtra(EXTRA_KEY_OFFSET, offset);
        intent.putExtra(EXTRA_KEY_MAX_ITEMS, maxItems);
        intent.putExtra(EXTRA_RESULT_RECEIVER, receiver);

        context.startService(intent);
    }

    @Override
    protected int handleIntent(Intent intent) {
        int result = RESULT_VALUE_ERROR;

        // Without a logged-in user there is no id for the path, so the error code is returned
        // before any network call.
        User user = SnipperApp.getUserContentController().getLoggedInUser();
        if (user == null) {
            return result;
        }

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        // The extra key names double as query keys; e.g. offset 20 and max 30 for user id 42 give
        // users/42/news?offset=20&max_items=30.
        params.add(new BasicNameValuePair(EXTRA_KEY_OFFSET, getOffset(intent)));
        params.add(new BasicNameValuePair(EXTRA_KEY_MAX_ITEMS, getMaxItems(intent)));

        String reqPath = "users/" + user.mId + "/news";
        // Two parameters were just added, so the query string is always appended.
        if (params.size() > 0) {
            reqPath += "?" + URLEncodedUtils.format(params, "utf-8");
        }

        result = getNews(reqPath);

        return result;
    }

    private int getNews(String reqPath) {
        int result = RESULT_VALUE_ERROR;

        try {
            // An ApiException from the retriever is logged and leaves the error result.
            HttpResponse response = SnipperApp.getApiV3Retriever().get(reqPath);
            HttpResult httpResult = HttpResult.fromHttpCode(response.getStatusLine().getStatusCode());
            if (httpResult == HttpResult.OK) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    result = processEntity(entity);
                }
            }
        } catch (ApiException e) {
            Log.e(TAG, "getNews: " + e.getMessage());
        }

        return result;
    }

    private String getMaxItems(Intent intent) {
        // Keeps the value in 0..30: a missing extra, 50 or -1 all become 30, while 0 stays 0.
        int maxItems = intent.getIntExtra(EXTRA_KEY_MAX_ITEMS, 30);
        if (maxItems > 30 || maxItems < 0) {
            maxItems = 30;
        }

        return String.valueOf(maxItems);
    }

    private String getOffset(Intent intent) {
        // A missing extra defaults to 0, and negative values are raised to 0.
        int offset = intent.getIntExtra(EXTRA_KEY_OFFSET, 0);
        if (offset < 0) {
            offset = 0;
        }

        return String.valueOf(offset);
    }

    /**
     * Reads the whole entity as a string and parses it into a NewsResponse; IllegalStateException,
     * JSONException and ApiException are logged and give the error code.
     */
    protected int processEntity(HttpEntity entity) {
        int result = RESULT_VALUE_ERROR;

        if (entity != null) {
            try {
                String responseString = StreamHelper.streamToString(entity);
                JSONObject jsonObj = new JSONObject(responseString);
                NewsResponse response = NewsResponse.fromJson(jsonObj);
                result = storeItems(response);
            } catch (IllegalStateException e) {
                Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
            } catch (JSONException e) {
                Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
            } catch (ApiException e) {
                Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
            }
        }
        return result;
    }

    private int storeItems(NewsResponse response) {
        int nrOfRows = NewsItemProviderHelper.storeNewsItems(getContentResolver(), response.mNewsItems);

        Bundle resultData = new Bundle();
        // The bundle is set before OK is returned, so the base class sends both together.
        resultData.putInt(RESULT_NR_OF_ITEMS_RETREIVED, nrOfRows);
        setResultData(resultData);

        return RESULT_VALUE_OK;
    }
}
