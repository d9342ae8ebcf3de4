package com.zenvevik.snipper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkReceiver extends BroadcastReceiver {

    public static final String TAG = "BroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        @SuppressWarnings("unused")
        boolean isOnline = SnipperApp.getNetworkStatusHelper().isOnline();

    }
}
