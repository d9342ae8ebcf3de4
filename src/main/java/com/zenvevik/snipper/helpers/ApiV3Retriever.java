/*
 * Sends JSON-accepting GET, POST, DELETE and PUT requests to a base URL that can be changed at
 * runtime, and returns the raw HttpResponse. The base URL is read from private SharedPreferences
 * when the object is built, falling back to ApiConstants.DEFAULT_BASE_URL_V3. Each verb method
 * joins the base and the relative path, sets the Accept header and hands the request to
 * fireRequest, which signs it through SecurityHelper and runs it. setBaseUrl changes the URL used
 * by later requests, saves it and notifies the registered listeners.
 */
package com.zenvevik.snipper.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenvevik.snipper.consts.ApiConstants;
import com.zenvevik.snipper.exceptions.ApiException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

public class ApiV3Retriever {
	private static final String TAG = ApiV3Retriever.class.getSimpleName();
	private static final String PREF_API_BASE = "api_base";

	/**
	 * Preferences file named after the class's simple name; it holds only the base URL under
	 * PREF_API_BASE.
	 */
	private final SharedPreferences mSharedPrefs;
	private String mBaseUrl;
	/**
	 * A HashSet, so a listener added twice is notified once, in no fixed order.
	 */
	private final Set<OnBaseUrlChangeListener> mOnBaseUrlChangeListeners;

	public ApiV3Retriever(Context context) {
		mOnBaseUrlChangeListeners = new HashSet<ApiV3Retriever.OnBaseUrlChangeListener>();
		mSharedPrefs = context.getSharedPreferences(TAG,
				Context.MODE_PRIVATE);
		mBaseUrl = mSharedPrefs.getString(PREF_API_BASE,
				ApiConstants.DEFAULT_BASE_URL_V3);
	}

	public HttpResponse get(String relativeResource) throws ApiException {
		// A slash is added only when the relative path lacks one, so "clips" and "/clips" give the
		// same URL.
		HttpGet httpGet = new HttpGet(
				mBaseUrl
						+ (relativeResource.startsWith("/") ? "" : "/")
						+ relativeResource);

		httpGet.setHeader("Accept", "application/json");

		return fireRequest(httpGet);
	}

	public HttpResponse post(String relativeResource, HttpEntity entity)
			throws ApiException {
		HttpPost httpPost = new HttpPost(
				mBaseUrl
						+ (relativeResource.startsWith("/") ? "" : "/")
						+ relativeResource);

		httpPost.setHeader("Accept", "application/json");
		// HttpEntityFactory returns null when encoding fails, so a null entity sends the request
		// with no body instead of failing here.
		if (entity != null) {
			httpPost.setEntity(entity);
		}

		return fireRequest(httpPost);
	}

	public HttpResponse delete(String relativeResource) throws ApiException {
		HttpDelete httpDelete = new HttpDelete(
				mBaseUrl
						+ (relativeResource.startsWith("/") ? "" : "/")
						+ relativeResource);

		httpDelete.setHeader("Accept", "application/json");

		return fireRequest(httpDelete);
	}

	public HttpResponse put(String relativeResource, HttpEntity entity)
			throws ApiException {
		HttpPut httpPut = new HttpPut(
				mBaseUrl
						+ (relativeResource.startsWith("/") ? "" : "/")
						+ relativeResource);

		httpPut.setHeader("Accept", "application/json");
		if (entity != null) {
			httpPut.setEntity(entity);
		}

		return fireRequest(httpPut);
	}

	private HttpResponse fireRequest(HttpRequestBase httpRequest)
			throws ApiException {
		// A new client per call, so no connection or state is shared between requests.
		HttpClient httpClient = new DefaultHttpClient();
		try {
			// Signing must come before execute so that the request sent is the signed one.
			SecurityHelper.signRequest(httpRequest);

			// Any HTTP status comes back as a response; callers such as ForgotPasswordHelper check
			// the status code themselves.
			return httpClient.execute(httpRequest);
		} catch (ClientProtocolException e) {
			if ( DBGConfig.allowLogs ) Log.e(TAG, e.getMessage());
			// Protocol and I/O failures are both wrapped in ApiException with the original as
			// cause, so callers catch one type.
			throw new ApiException(e);
		} catch (IOException e) {
			if ( DBGConfig.allowLogs ) Log.e(TAG, e.getMessage());
			throw new ApiException(e);
		}
	}

	public String getBaseUrl() {
		return mBaseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.mBaseUrl = baseUrl;
		// commit writes synchronously, so the new value is stored before listeners run and is what
		// the next constructor loads.
		mSharedPrefs.edit().putString(PREF_API_BASE, baseUrl).commit();

		// Listeners run synchronously on the caller's thread; one that adds or removes listeners
		// inside onChange changes the HashSet mid-iteration and gets
		// ConcurrentModificationException.
		for (OnBaseUrlChangeListener listener : mOnBaseUrlChangeListeners) {
			listener.onChange(baseUrl);
		}
	}

	public void addOnBaseUrlChangeListener(OnBaseUrlChangeListener listener) {
		mOnBaseUrlChangeListeners.add(listener);
	}

	public void removeOnBaseUrlChangeListener(OnBaseUrlChangeListener listener) {
		mOnBaseUrlChangeListeners.remove(listener);
	}

	public interface OnBaseUrlChangeListener {
		void onChange(String newBase);
	}
}
