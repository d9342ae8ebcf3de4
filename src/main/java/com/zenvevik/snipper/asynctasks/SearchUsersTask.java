/*
 * Builds a user search request from a query, an exact-match flag and any scope fields, and sends
 * it as a GET through the API v3 retriever. The parent UserListTask turns the response into a user
 * list. Call setExactMatch and addScopeField before the task runs, because performHttpCall reads
 * both fields when it builds the URL.
 */
package com.zenvevik.snipper.asynctasks;

import android.net.Uri;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

/**
 * Async task for searching users.
 */
public class SearchUsersTask extends UserListTask {

    /**
     * Each constant is appended by its enum name, so EMAIL becomes scope=EMAIL.
     */
    public enum ScopedField {
        DISPLAY_NAME, EMAIL, SNIPPER_NAME
    }

    private final String mSearchQuery;
    /**
     * Scopes keep the order they were added in, and adding the same field twice sends the
     * parameter twice.
     */
    private final List<ScopedField> mScopes = new ArrayList<ScopedField>();
    private boolean mExactMatch = false;

    /**
     * Create a new {@link com.zenvevik.snipper.asynctasks.SearchUsersTask} object.
     *
     * @param query    The query to search with.
     * @param listener Outcome listener for this task.
     */
    public SearchUsersTask(final String query, final HttpOutcomeListener listener) {
        super(listener);
        mSearchQuery = query;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        // Example: query "a b", exact true and scopes DISPLAY_NAME then EMAIL give
        // users?q=a%20b&maxHits=50&exact=true&scope=DISPLAY_NAME&scope=EMAIL.
        StringBuilder urlbuilder = new StringBuilder("users?q=");
        // Encoding stops an '&' or '=' in the user's text from splitting into extra parameters.
        urlbuilder.append(Uri.encode(mSearchQuery));
        urlbuilder.append("&maxHits=50");
        urlbuilder.append("&exact=");
        urlbuilder.append(mExactMatch);
        for (ScopedField scope : mScopes) {
            urlbuilder.append("&scope=");
            urlbuilder.append(scope);
        }
        return SnipperApp.getApiV3Retriever().get(urlbuilder.toString());
    }

    public void setExactMatch(boolean exactMatch) {
        mExactMatch = exactMatch;
    }

    public void addScopeField(ScopedField scopedField) {
        mScopes.add(scopedField);
    }
}
