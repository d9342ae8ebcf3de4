package com.zenvevik.snipper.helpers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Looks up media files through the MediaStore.
 */
public class MediaStoreHelper {

    /**
     * Returns the file behind a content:// Uri of the MediaStore, or null when the store does not
     * know it.
     */
    public static File fetchFileFromMediaStore(ContentResolver resolver, Uri uri) {
        Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                if (path != null) {
                    return new File(path);
                }
            }
            return null;
        } finally {
            cursor.close();
        }
    }
}
