package com.zenvevik.snipper;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ManageSocialsSettingsDialogWrapper extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ManageSocialsSettingsDialog dialog = new ManageSocialsSettingsDialog();
        dialog.show(getSupportFragmentManager(), "manage socials");
    }
}
