/*
 * GETs one page of a list endpoint. A zero-based page number and a page size become offset and
 * max_items query parameters, appended to the path the subclass supplies.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public abstract class PagingHttpAsyncTask extends HttpAsyncTask {
	private int mMaxItems = 30;
	/**
	 * Zero-based. Set the page and the size before execute, because both are read on the
	 * background thread.
	 */
	private int mPage = 0;
	
	public PagingHttpAsyncTask(HttpOutcomeListener listener) {
		super(listener);
	}

	protected abstract String getUrlPath();
	
	public void setMaxItems(int maxItems) {
		mMaxItems = maxItems;
	}
	
	public void setPage(int page){
		mPage = page;
	}
	
	/**
	 * Example: page 2 with the default 30 items gives offset 60.
	 */
	public int getOffset() {
		return mMaxItems * mPage;
	}
	
	@Override
	protected HttpResponse performHttpCall() throws ApiException {
		final List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("offset", String.valueOf(getOffset())));
		params.add(new BasicNameValuePair("max_items", String.valueOf(mMaxItems)));
		String url = getUrlPath();
		if (params.size() > 0) {
			// URLEncodedUtils form-encodes the pairs; page 2 with 30 items appends
			// ?offset=60&max_items=30.
			url += "?" + URLEncodedUtils.format(params, "utf-8");
		}
		return SnipperApp.getApiV3Retriever().get(url);
	}
}
