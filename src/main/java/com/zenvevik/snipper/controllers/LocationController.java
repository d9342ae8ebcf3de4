package com.zenvevik.snipper.controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.zenvevik.snipper.helpers.DBGConfig;

import java.util.Locale;

/**
 * Keeps the user's last known position, taken from Android's LocationManager, for geo-tagging
 * clips and for localising suggestions. Nothing is requested when the app holds no location
 * permission; the getters then return null.
 */
public class LocationController {
    private static final String TAG = LocationController.class.getSimpleName();

    private static final String PARAM_LATITUDE = "latitude";
    private static final String PARAM_LONGITUDE = "longitude";
    private static final String PARAM_LOCALE = "locale";

    private final LocationManager mLocationManager;
    private Location mLocation;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (DBGConfig.allowLogs) Log.d(TAG, "onLocationChanged: " + location);
            mLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationController(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Takes the newest last-known fix of any enabled provider and asks the network provider for
     * one fresh fix, so that suggestions can be localised soon after the first start.
     */
    public void getFirstTimeUserLocation(Context context) {
        if (!hasPermission(context)) {
            if (DBGConfig.allowLogs) Log.d(TAG, "getFirstTimeUserLocation: no location permission");
            return;
        }
        updateFromLastKnownLocations();
        if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, mLocationListener,
                    Looper.getMainLooper());
        }
    }

    /**
     * Starts listening to every enabled provider (e.g. while a clip is recorded) until
     * {@link #removeLocationUpdates()} is called.
     */
    public void getUserLocation(Context context) {
        if (!hasPermission(context)) {
            if (DBGConfig.allowLogs) Log.d(TAG, "getUserLocation: no location permission");
            return;
        }
        updateFromLastKnownLocations();
        for (String provider : mLocationManager.getProviders(true)) {
            mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener,
                    Looper.getMainLooper());
        }
    }

    public void removeLocationUpdates() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    public String getLatitude() {
        return mLocation == null ? null : String.valueOf(mLocation.getLatitude());
    }

    public String getLongitude() {
        return mLocation == null ? null : String.valueOf(mLocation.getLongitude());
    }

    /**
     * The query string that GET requests append to their path: "?locale=en_US", preceded by
     * "latitude=..&longitude=..&" when a position is known.
     */
    public String returnLocationWithLocaleForGet() {
        Uri.Builder builder = new Uri.Builder();
        if (mLocation != null) {
            builder.appendQueryParameter(PARAM_LATITUDE, getLatitude());
            builder.appendQueryParameter(PARAM_LONGITUDE, getLongitude());
        }
        builder.appendQueryParameter(PARAM_LOCALE, Locale.getDefault().toString());
        return "?" + builder.build().getEncodedQuery();
    }

    private boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void updateFromLastKnownLocations() {
        for (String provider : mLocationManager.getProviders(true)) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            if (location != null && (mLocation == null || location.getTime() > mLocation.getTime())) {
                mLocation = location;
            }
        }
    }
}
