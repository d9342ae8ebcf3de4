/*
 * Opens the user search screen: the "query" extra of the launching intent is handed to
 * SearchUsersFragment.create, and the fragment built from it fills the container.
 */
package com.zenvevik.snipper;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.zenvevik.snipper.baseclasses.BaseFragmentActivity;
import com.zenvevik.snipper.fragment.SearchUsersFragment;

public class SearchUsersFragmentActivity extends BaseFragmentActivity {

    private final String TAG = SearchUsersFragmentActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.basic_fragment_container_layout);

        // getStringExtra gives null when the intent has no "query" extra, and that null is passed
        // on as is.
        String query = getIntent().getStringExtra("query");

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        Fragment fragment = SearchUsersFragment.create(query);
        ft.replace(R.id.container, fragment);
        ft.commit();
    }
}
