/*
 * Registers a device's details for a user by PUTting the device JSON to users/{userId}/devices and
 * reports only the status.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.HttpEntityFactory;
import com.zenvevik.snipper.models.api.UserDevice;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class RegisterDeviceTask extends HttpAsyncTask {

	private final UserDevice mDeviceInfo;

	private final String mUserId;

	public RegisterDeviceTask(String userId, UserDevice deviceInfo, HttpOutcomeListener listener) {
		super(listener);
		mUserId = userId;
		mDeviceInfo = deviceInfo;
	}
	
	@Override
	protected HttpResponse performHttpCall() throws ApiException {
		// No entity handler is set, so the reply body is ignored and a 401 or 403 does not trigger
		// a logout.
		final String url = "users/" + mUserId + "/devices";
				

		final JSONObject json = mDeviceInfo.toJson();
		final HttpResponse response = SnipperApp.getApiV3Retriever()
				.put(url, HttpEntityFactory.getHttpEntity(json));
		return response;
		
	}

}
