/*
 * Feeds a user search list from the API. Each filter request turns the typed text into a query for
 * up to 25 users, matched on display name and snipper name. The request and the JSON parsing run
 * in performFiltering, which Android's Filter calls off the main thread. publishResults then
 * rewrites mUserList on the main thread and tells the list to redraw. Only users with a non-empty
 * snipper name are kept, and getItem hands back that name for each row.
 */
package com.zenvevik.snipper.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.asynctasks.HttpResult;
import com.zenvevik.snipper.asynctasks.SearchUsersTask;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.StreamHelper;
import com.zenvevik.snipper.models.api.User;
import com.zenvevik.snipper.models.api.responses.UsersResponse;
import com.zenvevik.snipper.views.UserListItemView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for user searches (filtered by the name).
 */
public class FilteredUserListAdapter extends BaseAdapter implements Filterable {

	private final Context mContext;
	/** The current list of users, updated asynchronously */
	private final List<User> mUserList = new ArrayList<>();


	public FilteredUserListAdapter(Context c) {
		mContext = c;
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			
			@Override
			protected void publishResults(CharSequence constraint,
					Filter.FilterResults results) {
				// The list is cleared first, so a failed or empty search leaves no rows.
				mUserList.clear();
				if (results.count > 0) {
					@SuppressWarnings("unchecked")
					List<User> users = (List<User>) results.values;
					for (User u : users) {
                        //Keeps only the users that have a snipper name
						if (!TextUtils.isEmpty(u.mSnippername)) {
							mUserList.add(u);
						}
					}
				}
				notifyDataSetChanged();
			}
			
			@Override
			protected Filter.FilterResults performFiltering(CharSequence constraint) {
				Filter.FilterResults results = new Filter.FilterResults();
				// A null constraint skips the request and returns zero results.
				if (constraint != null) {
					final String query = constraint.toString();

                    // For the text "ann lee", the path starts "users?q=ann%20lee&maxHits=25",
                    // followed by one scope parameter for each entry in SCOPES.
                    StringBuilder urlbuilder = new StringBuilder("users?q=");
                    urlbuilder.append(Uri.encode(query));
                    urlbuilder.append("&maxHits=25");
                    for (SearchUsersTask.ScopedField scope : SCOPES) {
                        urlbuilder.append("&scope=");
                        urlbuilder.append(scope.toString());
                    }
                    try {
                        HttpResponse response = SnipperApp.getApiV3Retriever().get(urlbuilder.toString());
                        // Any status other than OK leaves count at zero, so publishResults shows
                        // an empty list.
                        HttpResult result = HttpResult.fromHttpCode(response.getStatusLine().getStatusCode());
                        if (result == HttpResult.OK) {
                            //The call returned properly
                            HttpEntity entity = response.getEntity();
                            List<User> userList = processEntity(entity);
                            results.count = userList.size();
                            results.values= userList;
                        }
                    } catch (ApiException e) {
                        // An API failure is only printed, and the results stay empty.
                        e.printStackTrace();
                    }
				}
				return results;
			}

			// When the entity is null, or reading or parsing throws IllegalStateException or
			// JSONException, the empty list created here is returned instead.
			private List<User> processEntity(HttpEntity entity) {
				List<User> userList = new ArrayList<>();
				if (entity != null) {
					try {
						String responseString = StreamHelper.streamToString(entity);
						JSONObject jsonObj = new JSONObject(responseString);
						UsersResponse userResponse = UsersResponse.fromJson(jsonObj);

						userList = userResponse.getUserList();
					} catch (IllegalStateException e) {
						Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
					} catch (JSONException e) {
						Log.e(TAG, "HttpAsyncTask: " + e.getMessage());
					}

				}
				return userList;
			}
		};
	}

	@Override
	public String getItem(int position) {
		// Gives the snipper name rather than the User object, so text taken from a chosen row is
		// that name.
		return mUserList.get(position).mSnippername;
	}

	@Override
	public View getView(int position, View cView, ViewGroup parent) {
		UserListItemView rView;
		// A recycled view is taken to be a UserListItemView. The follow button is hidden only when
		// a view is first built, and recycled views keep that state.
		if (cView != null) {
			rView = (UserListItemView) cView;
		} else {
			rView = new UserListItemView(mContext);
			rView.showFollowButton(false);
		}
		// Odd positions are highlighted, which shades alternate rows.
		rView.setHighlighted(position % 2 != 0);
		rView.apply(mUserList.get(position));
		return rView;
	}

	public int getCount() {
		return mUserList.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Fields the search matches against. Each entry adds one scope parameter to the query.
	 */
	private static final SearchUsersTask.ScopedField[] SCOPES = new SearchUsersTask.ScopedField[] {
            SearchUsersTask.ScopedField.DISPLAY_NAME,
            SearchUsersTask.ScopedField.SNIPPER_NAME
    };

    protected final static String TAG = FilteredUserListAdapter.class.getSimpleName();

}
