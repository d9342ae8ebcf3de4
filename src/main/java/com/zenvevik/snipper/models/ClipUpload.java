/*
 * Mutable holder pairing an API clip with its local file, share settings and upload percentage.
 */
package com.zenvevik.snipper.models;

import com.zenvevik.snipper.models.api.Clip;
import com.zenvevik.snipper.models.api.SocialShareContainer;

import java.io.File;

public class ClipUpload {

    public Clip mClipInfo;
    public int mPercentageUploaded;
    public File mFile;
    public SocialShareContainer mShareContainer;
}
