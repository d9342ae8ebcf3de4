/*
 * Builds a timestamp title and a ".mp4" display name once, at construction. It then resolves and
 * caches an output file under a Snipper folder in the public DCIM directory. Any later call reuses
 * that cached file.
 */
package com.zenvevik.snipper.helpers;

import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.Serializable;

public class VideoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public final Long mDateTaken;
    public final String mTitle;
    public final String mDisplayName;

    public File mOutputFile;

    public VideoInfo() {
        mDateTaken = System.currentTimeMillis();

        mTitle = DateFormat.format("yyyy-MM-dd kk.mm.ss", mDateTaken).toString();

        mDisplayName = mTitle + ".mp4";
    }

    /**
     * The path is built only on the first call and cached in mOutputFile, so it stays tied to the
     * construction-time title. A file assigned to mOutputFile beforehand is returned unchanged.
     */
    public File getFile() {
        if (mOutputFile == null) {
            File outputDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM).toString() +
                    "/Snipper");

            outputDir.mkdirs();

            mOutputFile = new File(outputDir, "Snipper_" + mTitle + ".mp4");
        }
        return mOutputFile;
    }
}
