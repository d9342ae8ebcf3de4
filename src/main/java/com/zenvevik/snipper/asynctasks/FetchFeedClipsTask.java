/*
 * Fetches one page of clips for a feed from the v3 API. setPagination must be called before
 * performHttpCall runs for offset and max_items to reach the URL; without it, the request carries
 * neither parameter. handleEntity stores the parsed clip list for getClipList.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.responses.FeedClipResponse;

import java.util.List;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchFeedClipsTask extends HttpAsyncTask implements HttpAsyncTask.JSONEntityHandler {
    private Integer mOffset;
    private Integer mMaxItems;
    private List<Clip> mClipList;
    private final String mFeedId;

    public FetchFeedClipsTask(String feedId, HttpOutcomeListener listener) {
        super(listener);
        mFeedId = feedId;
        setJSONEntityHandler(this);
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        StringBuilder urlBuilder = new StringBuilder("feeds/");
        urlBuilder.append(mFeedId);
        urlBuilder.append("/snipper/clips");
        // The first parameter added takes ? and any later one takes &: offset 20 with max 10 gives
        // feeds/<id>/snipper/clips?offset=20&max_items=10, while offset 0 with max 10 gives only
        // ?max_items=10.
        String separator = "?";

        if (mOffset != null && mOffset > 0) {
            urlBuilder.append(separator);
            separator = "&";
            urlBuilder.append("offset=");
            urlBuilder.append(mOffset);
        }

        if (mMaxItems != null && mMaxItems > 0) {
            urlBuilder.append(separator);
            urlBuilder.append("max_items=");
            urlBuilder.append(mMaxItems);
        }

        return SnipperApp.getApiV3Retriever().get(urlBuilder.toString());
    }

    public void handleEntity(JSONObject entity) throws JSONException, ApiException {
        FeedClipResponse feedResponse = FeedClipResponse.fromJson(entity);
        mClipList = feedResponse.mFeedClips;
    }

    public List<Clip> getClipList() {
        return mClipList;
    }

    public void setPagination(int offset, int maxItems) {
        mOffset = offset;
        mMaxItems = maxItems;
    }

    /**
     * Reports 0 when no pagination was set, which matches the request, since it leaves out the
     * offset in that case.
     */
    public int getOffset() {
        return mOffset != null ? mOffset : 0;
    }
}
