/*
 * Base for intent services that report back to a caller: onHandleIntent runs the subclass's
 * handleIntent, then sends its return code together with any bundle set through setResultData to
 * the ResultReceiver stored under EXTRA_RESULT_RECEIVER, if there is one.
 */
package com.zenvevik.snipper.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

public abstract class ObservableIntentService extends IntentService {
    public static final int RESULT_VALUE_OK = 0;
    public static final int RESULT_VALUE_NO_NETWORK = 1;
    public static final int RESULT_VALUE_ERROR = -1;
    public static final String EXTRA_RESULT_RECEIVER = "result_receiver";

    private Bundle mResultData;

    public ObservableIntentService(String name) {
        super(name);
    }

    protected void setResultData(Bundle data) {
        mResultData = data;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared for each intent so that a bundle from an earlier intent is never sent with a
        // later result.
        mResultData = null;
        int result = handleIntent(intent);

        ResultReceiver callback = intent.getParcelableExtra(EXTRA_RESULT_RECEIVER);
        if (callback != null) {
            callback.send(result, mResultData);
        }
    }

    protected abstract int handleIntent(Intent intent);
}
