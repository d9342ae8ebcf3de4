package com.zenvevik.snipper.helpers;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONfunctions {
	
	private static final String TAG = JSONfunctions.class.getSimpleName();
	
	public static JSONObject getJSONfromURL(String result) {
		 
		JSONObject  jArray = null;
			
		//parse json data
		try {
			jArray = new JSONObject (result);
		} catch (JSONException e) {
			if ( DBGConfig.allowLogs ) Log.e(TAG, "Error parsing data " + e.getMessage());
		}
	      
		return jArray;
	}

}
