/*
 * Unregisters a device by sending DELETE to users/{userId}/devices/{deviceId} through the API v3
 * retriever. Both ids come from the caller rather than from the logged-in user, and the response
 * goes back to the HttpAsyncTask base.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;

import org.apache.http.HttpResponse;

/**
 * Task for unregistering a device.
 */
public class UnregisterDeviceTask extends HttpAsyncTask {

    private final String mUserId;
    private final String mDeviceId;

    /**
     * Constructor.
     *
     * @param userId   the ID of the user who owns the device.
     * @param deviceId the ID of the device to unregister.
     * @param listener Outcome listener for this task.
     */
    public UnregisterDeviceTask(final String userId, final String deviceId, final HttpOutcomeListener listener) {
        super(listener);
        mUserId = userId;
        mDeviceId = deviceId;
    }

    @Override
    protected HttpResponse performHttpCall() throws ApiException {
        // Example: user "u1" and device "d9" give users/u1/devices/d9.
        String url = "users/" + mUserId + "/devices/" + mDeviceId;
        HttpResponse response = SnipperApp.getApiV3Retriever().delete(url);
        return response;
    }


}
