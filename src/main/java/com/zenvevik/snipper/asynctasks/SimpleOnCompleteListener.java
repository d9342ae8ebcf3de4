/*
 * No-argument callback that UnregisterGCMTask calls from onPostExecute when its work ends.
 */
package com.zenvevik.snipper.asynctasks;

/**
* Provides a simple callback mechanism where, if an async task completes
* it simply calls back to the main thread.
*/
public interface SimpleOnCompleteListener {
    void onComplete();
}
