package com.zenvevik.snipper.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.consts.ErrorCodes;
import com.zenvevik.snipper.exceptions.ApiException;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A helper class for firing a Forgot Password request
 */
public class ForgotPasswordHelper {
	
	private static final String TAG = ForgotPasswordHelper.class.getSimpleName();

	/**
	 * An interface for the listener being notified when the result of the forgot password request i available
	 */
	public interface OnForgotPasswordRequestOutcomeListener {
		/**
		 * The result of the forgot password request becomes available; see {@link ErrorCodes}
		 * for the possible outcome values
		 */
		public void onForgotPasswordRequestOutcome(ErrorCodes outcome);
	}

	/**
	 * Fires a forgot password request to the server
	 * 
	 * @param listener the listener being notified when the result of the forgot password request i available
	 * @param email the e-mail of the account owner being forgot password for
	 */
	public static void sendForgotPasswordRequest(final OnForgotPasswordRequestOutcomeListener listener, String email) {
		if ( DBGConfig.allowLogs ) {
			Log.d(TAG, "sendForgotPasswordRequest, mail: " + email);
			Log.d(TAG, "  listener: " + listener.getClass().getSimpleName());
		}

		final ForgotPasswordTask fpTask = new ForgotPasswordTask(listener);
		fpTask.execute(email);
	}
	
	/**
	 * A task firing the forgot password request
	 */
	private static class ForgotPasswordTask extends AsyncTask<String, Void, ErrorCodes> {
		private final OnForgotPasswordRequestOutcomeListener mListener;

		/**
		 * Class constructor specifying the listener being notified when the result of the forgot password request becomes available
		 */
		public ForgotPasswordTask(OnForgotPasswordRequestOutcomeListener listener) {
			mListener = listener;
		}

		@Override
		protected ErrorCodes doInBackground(String... params) {
			ErrorCodes result;

			if (!SnipperApp.getNetworkStatusHelper().isOnline()) {
				result = ErrorCodes.NETWORK_ABSENT;
			}
			else {
				result = ErrorCodes.UNKNOWN_ERROR;

				try {
					int statusCode;

					ArrayList<NameValuePair> entityParams = new ArrayList<NameValuePair>(1);
					entityParams.add(new BasicNameValuePair("email", params[0]));

					HttpResponse response =
							SnipperApp.getApiV3Retriever().post("/actions/password/request",
																									HttpEntityFactory.getUrlEncodedFormEntity(entityParams));
					if (response != null) {
						statusCode = response.getStatusLine().getStatusCode();

						if (statusCode == HttpStatus.SC_OK) {
							result = ErrorCodes.NO_ERROR;
						}

					}
				} catch (ApiException e) {
					if ( DBGConfig.allowLogs ) Log.d(TAG, "ApiException: " + e.getMessage());
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(ErrorCodes result) {
			mListener.onForgotPasswordRequestOutcome(result);
		}
	}
}
