package com.zenvevik.snipper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.fragment.NewsFragment;

public class NewsFragmentActivity extends BaseFragmentActivity {

    private final String TAG = NewsFragmentActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.basic_fragment_container_layout);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = NewsFragment.create();
        ft.replace(R.id.container, fragment);
        ft.commit();
    }
}
