package com.zenvevik.snipper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.helpers.VideoInfo;

import java.io.File;

public class NativeCameraAppWrapperActivity extends BaseFragmentActivity {

    private static final String TAG                 = NativeCameraAppWrapperActivity.class.getSimpleName();
    private static int TAKE_VIDEO_REQUEST_CODE = 1;
    private File mFile;
    private final static String FILE_PATH_SAVE_KEY = "file_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restore(savedInstanceState);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mFile != null) {
            outState.putString(FILE_PATH_SAVE_KEY, mFile.toString());
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        restore(savedInstanceState);
    }

    private void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String path = (String) savedInstanceState.get(FILE_PATH_SAVE_KEY);

            if (path != null) {
                mFile = new File(path);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mFile != null) {
            // A capture is under way already: its result comes to onActivityResult
            return;
        }
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra(MediaStore.EXTRA_SHOW_ACTION_ICONS, true);

        VideoInfo videoInfo = new VideoInfo();
        mFile = videoInfo.getFile();

        if (mFile != null) {
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
        }

        startActivityForResult(takeVideoIntent, TAKE_VIDEO_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int result, Intent data) {
        super.onActivityResult(requestCode, result, data);

        if (requestCode == TAKE_VIDEO_REQUEST_CODE) {
            if (result == RESULT_OK) {
                Intent intent = new Intent(this, BroadcastActivity.class);

                if (data != null && data.getData() != null && !TextUtils.isEmpty(data.getData().toString())) {
                    intent.setData(data.getData());
                } else {
                    if (mFile != null) {
                        intent.setData(Uri.fromFile(mFile));
                    }
                }

                startActivity(intent);
            } else {
                // If the video capture was not successful, delete the file
                if (mFile != null) {
                    mFile.delete();
                }
            }
        }

        finish();
    }
}
