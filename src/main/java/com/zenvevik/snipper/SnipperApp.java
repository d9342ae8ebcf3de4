/*
 * Builds one shared instance of each app-wide controller and helper when the process starts, and
 * hands them out through static getters. `onCreate` calls `initialize` with the application
 * itself. `initialize` builds each component in its own try/catch, so a constructor that throws
 * only logs its message and leaves that one field unassigned while the rest are still built. The
 * components are built in this order: cache manager, API retriever, Facebook, account, user
 * content, device content, network status, location and Twitter. `onLowMemory` stops location
 * updates if a location controller exists.
 */
package com.zenvevik.snipper;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.zenvevik.snipper.controllers.AccountController;
import com.zenvevik.snipper.controllers.CacheManager;
import com.zenvevik.snipper.controllers.DeviceContentController;
import com.zenvevik.snipper.controllers.FacebookController;
import com.zenvevik.snipper.controllers.LocationController;
import com.zenvevik.snipper.controllers.TwitterController;
import com.zenvevik.snipper.controllers.UserContentController;
import com.zenvevik.snipper.helpers.ApiV3Retriever;
import com.zenvevik.snipper.helpers.DBGConfig;
import com.zenvevik.snipper.helpers.NetworkStatusHelper;

public class SnipperApp extends MultiDexApplication {
	private static final String TAG = SnipperApp.class.getSimpleName();
	
	/**
	 * Static, so one instance is shared by the whole process. It is assigned only in `initialize`.
	 */
	private static AccountController mAccountController;

	private static UserContentController mUserContentController;
			
	private static DeviceContentController mDeviceContentController;
	
	private static NetworkStatusHelper mNetworkStatusHelper;
	
	private static CacheManager mCacheManager;
	
	private static FacebookController mFacebookController;
	
	private static TwitterController mTwitterController;

	private static ApiV3Retriever mApiV3Retriever;
	
	private static LocationController mLocationController;

    @Override
    public void onCreate() {
    	super.onCreate();
        // Debug log, written only when `DBGConfig.allowLogs` is true.
        if(DBGConfig.allowLogs) Log.d(TAG, "onCreate");

        // Passes the `Application` object as the `Context`, so every component receives the
        // application context rather than an activity.
        initialize(this);
    }

    @Override
    public void onLowMemory() {
    	super.onLowMemory();
    	// The field is null if the `LocationController` constructor threw during `initialize`, so
    	// it must be checked before use.
    	if(mLocationController != null) {
    		mLocationController.removeLocationUpdates();
    	}
    }

    /**
     * Each getter returns the current static field as is. It may be null if that component's
     * constructor threw.
     */
    public static UserContentController getUserContentController() {
        return mUserContentController;
    }
    
    public static DeviceContentController getDeviceContentController() {
    	return mDeviceContentController;
    }
    
    public static NetworkStatusHelper getNetworkStatusHelper() {
    	return mNetworkStatusHelper;
    }
      
    public static FacebookController getFacebookController() {
    	return mFacebookController;
    }
    
    public static TwitterController getTwitterController() {
    	return mTwitterController;
    }

    public static AccountController getAccountController() {
        return mAccountController;
    }
    
    public static CacheManager getCacheManager(){
        return mCacheManager;
    }
    
    public static ApiV3Retriever getApiV3Retriever () {
    	return mApiV3Retriever;
    }
    
    public static LocationController getLocationController() {
    	return mLocationController;
    }
    
    /**
     * Public and static, so it can be called again. Each call replaces every component whose
     * constructor succeeds. A component whose constructor throws keeps whatever value its field
     * held before.
     */
    public static void initialize(Context context) {
    	try {
    	    mCacheManager = new CacheManager(context);
    	} catch(Exception e) {
    		// Logged with `Log.e` regardless of `DBGConfig.allowLogs`, and only the exception
    		// message is written, not the stack trace.
    		Log.e(TAG, "CacheManager Error=" + e.getMessage());
    	}
    	
    	try {
        	mApiV3Retriever = new ApiV3Retriever(context);
    	} catch(Exception e) {
    		Log.e(TAG, "ApiV3Retriever Error=" + e.getMessage());
    	}
    	
    	try {
    		mFacebookController = new FacebookController(context);
    	} catch(Exception e) {
    		Log.e(TAG, "FacebookController Error=" + e.getMessage());
    	}

    	try {
    		mAccountController = new AccountController(context);
    	} catch(Exception e) {
    		Log.e(TAG, "AccountController Error=" + e.getMessage());
    	}

    	try {
    		mUserContentController = new UserContentController(context);
    	} catch(Exception e) {
    		Log.e(TAG, "UserContentController Error=" + e.getMessage());
    	}

    	try {
    		mDeviceContentController = new DeviceContentController(context);
    	} catch(Exception e) {
    		Log.e(TAG, "DeviceContentController Error=" + e.getMessage());
    	}

    	try {
    		mNetworkStatusHelper = new NetworkStatusHelper(context);
    	} catch(Exception e) {
    		Log.e(TAG, "NetworkStatusHelper Error=" + e.getMessage());
    	}

    	try {
    		mLocationController = new LocationController(context);
    	} catch(Exception e) {
    		Log.e(TAG, "LocationController Error=" + e.getMessage());
    	}
    	
    	try {
    		mTwitterController = new TwitterController(context);
    	} catch(Exception e) {
    		Log.e(TAG, "mTwitterController Error=" + e.getMessage());
    	}

    }

}
