/*
 * Downloads the Gravatar avatar for an email address on a background thread. It hands the listener
 * the bitmap, or null on any failure, together with the URL it used.
 */
package com.zenvevik.snipper.asynctasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.MD5Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RetrieveBitmaFromGravatarTask extends AsyncTask<Void, Void, Bitmap> {

	private final String TAG = RetrieveBitmaFromGravatarTask.class.getSimpleName();

	private final OnBitmapRetrievedListener mListener;
	private final String mUrl;
	
	public interface OnBitmapRetrievedListener {
		public void onBitmapRetrieved(String url, Bitmap bitmap);
	}
	
	public RetrieveBitmaFromGravatarTask(String email, OnBitmapRetrievedListener listener) {
		mListener = listener;
		// The address is trimmed and lower-cased before hashing, so letter case and surrounding
		// spaces do not change the URL.
		final String emailHash = MD5Util.md5Hex(email.toLowerCase().trim());
		if (DBGConfig.allowLogs) {
			Log.d(TAG, "  email: " + email);
			Log.d(TAG, "  emailHash: " + emailHash);
		}
		// s=400 asks for a 400-pixel image. d=404 asks for an error instead of a default picture;
		// getContent raises that as an IOException, leaving the bitmap null.
		mUrl = "http://www.gravatar.com/avatar/" + emailHash + "?s=400&d=404";
	}
	
	@Override
	protected Bitmap doInBackground(Void... ignore) {
		Bitmap bitmap = null;
		if (DBGConfig.allowLogs) {
			Log.d(TAG, "getting image from the network :(");
		}
		try { 
			final InputStream is = (InputStream) new URL(mUrl).getContent();
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half the width and height, so 400 pixels become 200 and the bitmap uses a
			// quarter of the memory.
			options.inSampleSize = 2;
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (MalformedURLException e) {
			if (DBGConfig.allowLogs) {
				Log.d(TAG, "MalformedURLException " + e.getMessage());
			}
		} catch (IOException e) {
			if (DBGConfig.allowLogs) {
				Log.d(TAG, "IOException " + e.getMessage());
			}			
		}
		return bitmap;
	}
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The URL goes along with the bitmap so a listener shared by several tasks can tell the
		// results apart.
		mListener.onBitmapRetrieved(mUrl, bitmap);
	}
}
