package com.zenvevik.snipper.helpers;

import android.os.Environment;

/**
 * Questions about the device's external storage.
 */
public class StorageHelper {

    public static boolean isSdPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
