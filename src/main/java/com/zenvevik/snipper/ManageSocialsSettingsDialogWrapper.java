package com.zenvevik.snipper;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ManageSocialsSettingsDialogWrapper extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // After a rotation the fragment manager shows the dialog again itself
            return;
        }

        ManageSocialsSettingsDialog dialog = new ManageSocialsSettingsDialog();
        dialog.show(getSupportFragmentManager(), "manage socials");
    }
}
