/*
 * Single no-argument callback; no state or result travels with it.
 */
package com.zenvevik.snipper.asynctasks;

public interface OnPageLoadedListener {
	void onPageLoaded();
}
