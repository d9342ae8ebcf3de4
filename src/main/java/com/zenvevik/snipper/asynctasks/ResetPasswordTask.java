/*
 * Asks the API to start a password reset for an email address and reports only the status.
 */
package com.zenvevik.snipper.asynctasks;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.exceptions.ApiException;
import com.zenvevik.snipper.helpers.HttpEntityFactory;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ResetPasswordTask  extends HttpAsyncTask{

	private final String mEmail;
	public ResetPasswordTask(String email,HttpOutcomeListener listener) {
		super(listener);
		mEmail = email;
	}

	@Override
	protected HttpResponse performHttpCall() throws ApiException {
		final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(1);
		params.add(new BasicNameValuePair("email", mEmail));
		// Sends the email as a form-encoded body (email=...) rather than JSON. No entity handler
		// is set, so the reply body is ignored.
		return SnipperApp.getApiV3Retriever().post("/actions/password/request",HttpEntityFactory.getUrlEncodedFormEntity(params));
	}	
}
