package com.zenvevik.snipper.helpers;

import android.util.Log;

import com.zenvevik.snipper.models.ClipUpload;
import com.zenvevik.snipper.models.api.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpEntityFactory {
	private static final String TAG = HttpEntityFactory.class.getSimpleName();

	public static HttpEntity getHttpEntity(JSONObject json) {
		return getHttpEntity(json.toString());
	}

	/**
	 * Creates an {@link org.apache.http.HttpEntity} containing an UTF-8 encoded
	 * string read from the param provided
	 * 
	 * @param json the string the {@link org.apache.http.HttpEntity} to be created should be containing
	 * @return an {@link org.apache.http.HttpEntity} containing an UTF-8 encoded string read from the param provided, or null if it cannot be created
	 */
	public static HttpEntity getHttpEntity(String json) {
		HttpEntity result = null;

		try {
			result = new StringEntity(json, "UTF-8");
			((StringEntity) result).setContentType("application/json");
		} catch (UnsupportedEncodingException e) {
			if ( DBGConfig.allowLogs ) Log.d(TAG, "UnsupportedEncodingException: " + e.getMessage());
		}

		return result;
	}

	/**
	 * Returns an {@link HttpEntity} of content type "application/x-www-form-urlencoded" and with specified parameters
	 * 
	 * @param params the parameters to be included in the URL-form-encoded parameters of the request
	 * @return an {@link HttpEntity} of content type "application/x-www-form-urlencoded" and with specified parameters
	 */
	public static HttpEntity getUrlEncodedFormEntity(List<NameValuePair> params) {
		HttpEntity result = null;

		try {
			result = new UrlEncodedFormEntity(params);
		} catch (UnsupportedEncodingException e) {
			if ( DBGConfig.allowLogs ) Log.d(TAG, "UnsupportedEncodingException: " + e.getMessage());
		}

		return result;
	}
	
	public static HttpEntity getClipUploadHttpEntity(final ClipUpload entry, 
													 ProgressListener listener) throws FileNotFoundException, 
																					   UnsupportedEncodingException, 
																					   JSONException {		
		
		final MultipartEntity mpEntity = new MultipartEntity();
		
		if (entry.mFile != null && entry.mFile.exists()) {
			mpEntity.addPart(new FormBodyPart("file", 
											 TrackedInputStreamBodyFactory.getInputStreamBody(listener, 
											 												  entry.mFile)));
		}
		
		String json = "";
		if (entry.mShareContainer != null) {
			json = entry.mShareContainer.toJson().toString();	
		}
		
		mpEntity.addPart(new FormBodyPart("social_share_info", new StringBody(json, "application/json", Charset.defaultCharset())));
			
		String jsonClip = entry.mClipInfo.toJson().toString();
		mpEntity.addPart(new FormBodyPart("clip", 
										   new StringBody(jsonClip, "application/json", Charset.defaultCharset())));
		
		return mpEntity;		
	}
	
	public static HttpEntity getUserWithPicHttpEntity(final User user, 
													  final File pictureFile,
													  ProgressListener listener) throws FileNotFoundException, 
																						UnsupportedEncodingException, 
																						JSONException {		
		
		final MultipartEntity mpEntity = new MultipartEntity();
		
		if (pictureFile != null) {
			mpEntity.addPart(new FormBodyPart("picture_file", 
											 TrackedInputStreamBodyFactory.getInputStreamBody(listener, 
											 												  pictureFile)));
		}
		
		if (user != null) {
			String json = user.toJson().toString();
	
			mpEntity.addPart(new FormBodyPart("user", new StringBody(json, "application/json", Charset.defaultCharset())));
		}
		
		return mpEntity;		
	}
	
	public interface ProgressListener {
		
		void onTransfer(long written, long total);
	}
	
	private static class TrackedInputStreamBodyFactory {
		
		public static InputStreamBody getInputStreamBody(ProgressListener listener, 
														 File file) throws FileNotFoundException {
			
			final InputStream inputStream = new FileInputStream(file);
			return new TrackedInputStreamBody(listener, 
											  file.length(), 
											  inputStream, 
											  file.getName());
		}
		
		private static class TrackedInputStreamBody extends InputStreamBody {

			private final long mFileSize;
			private final ProgressListener mListener;
			
			public TrackedInputStreamBody(ProgressListener listener, 
										  long filesize, 
										  InputStream in, 
										  String filename) {
				
				super(in, filename);
				mListener = listener;
				mFileSize = filesize;
			}
			
			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				super.writeTo(new OutputStreamWrapper(outstream, 
													  mListener, 
													  mFileSize));
			}
			
			/*
			 * The following code is a bit convoluted, but reuses as much of the InputStreamBody as possible.
			 * In writeTo() the code wraps the OutputStream given to it in an instance of OutputStreamWrapper. 
			 * Anything InputStreamBody now writes to this OutputStream is both written to the provided 
			 * OutputStream as well as reported to the ProgressListener, which in turn updates the UI for instance.
			 * */
			private static class OutputStreamWrapper extends FilterOutputStream {

				private final long mMaxLength;
				private final ProgressListener mListener;
				private long mTransferred;
			
				public OutputStreamWrapper(OutputStream out, 
										   ProgressListener listener, 
										   long maxLength) {
					super(out);
					mListener = listener;
					mTransferred = 0;
					mMaxLength = maxLength;
				}

				public void write(byte[] b, int off, int len) throws IOException {
					out.write(b, off, len);
					mTransferred += len;
					if (mListener != null) {
						mListener.onTransfer(mTransferred, mMaxLength);
					}
				}

				public void write(int b) throws IOException {
					out.write(b);
					mTransferred++;
					if (mListener != null) {
						mListener.onTransfer(mTransferred, mMaxLength);
					}
				}

			}
		}
	}
}
