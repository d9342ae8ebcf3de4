package com.zenvevik.snipper.helpers;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores profile pictures where the profile screens keep them (profile_pic.jpg on the external
 * storage, the same file the crop step writes).
 */
public class ImageHelper {
    private static final String TAG = ImageHelper.class.getSimpleName();

    private static final String PROFILE_PICTURE_FILE = "profile_pic.jpg";
    private static final int JPEG_QUALITY = 90;

    /**
     * Writes the bitmap as a JPEG and returns the file, or null when it could not be written.
     */
    public static File saveImage(Bitmap bitmap) {
        File file = new File(Environment.getExternalStorageDirectory(), PROFILE_PICTURE_FILE);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
            return file;
        } catch (IOException e) {
            Log.e(TAG, "saveImage: " + e.getMessage());
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "saveImage: " + e.getMessage());
                }
            }
        }
    }
}
