/*
 * Builds a fresh paging user task for each request, since an AsyncTask instance can execute only
 * once.
 */
package com.zenvevik.snipper.asynctasks;

public abstract class PagingUserHttpAsyncTaskFactory {
	public abstract PagingUserHttpAsyncTask construct(HttpOutcomeListener listener);
}
