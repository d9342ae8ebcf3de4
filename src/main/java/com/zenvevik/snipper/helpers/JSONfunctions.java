/*
 * Parses a string into a JSONObject and returns null instead of throwing when the text is not a
 * valid JSON object, logging the error only when DBGConfig.allowLogs is on.
 */
package com.zenvevik.snipper.helpers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONfunctions {
	
	private static final String TAG = JSONfunctions.class.getSimpleName();
	
	public static JSONObject getJSONfromString(String json) {
		 
		JSONObject  jsonObject = null;
			
		//parse json data
		try {
			jsonObject = new JSONObject (json);
		} catch (JSONException e) {
			if ( DBGConfig.allowLogs ) Log.e(TAG, "Error parsing data " + e.getMessage());
		}
	      
		return jsonObject;
	}

}
