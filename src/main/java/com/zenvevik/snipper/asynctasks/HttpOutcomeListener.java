/*
 * Receives a finished request's HttpResult; the tasks here call it from onPostExecute.
 */
package com.zenvevik.snipper.asynctasks;

public interface HttpOutcomeListener {
	public void onResult(HttpResult result);
}
