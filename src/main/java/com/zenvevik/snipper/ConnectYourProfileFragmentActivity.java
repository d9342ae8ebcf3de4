/*
 * Shows the last registration step, with the step counter fixed at "4/4", on a portrait-only
 * screen with the action bar hidden. Pages come from ConnectYourProfileAdapter in a ViewPager, and
 * a TabPageIndicator is bound to that pager. Tapping the next-step area returns RESULT_OK to the
 * caller and closes the screen.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvevik.snipper.adapters.ConnectYourProfileAdapter;
import com.zenvevik.snipper.slider.TabPageIndicator;

public class ConnectYourProfileFragmentActivity extends AppCompatActivity{

    private TextView fractionProcessView;
    private LinearLayout nextStepLayout;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Devices below Honeycomb get the _low layout. Both layouts must contain the pager,
        // indicator, step text and next-step ids looked up below.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            setContentView(R.layout.register_connect_your_profile_fragment_activity_low);
        else
            setContentView(R.layout.register_connect_your_profile_fragment_activity);
        setTheme(R.style.AppBaseTheme);
        findViews();
        FragmentPagerAdapter adapter = new ConnectYourProfileAdapter(getSupportFragmentManager(),this);

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);

        TabPageIndicator indicator = (TabPageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(pager);

    }

    private void findViews() {
        fractionProcessView = (TextView)findViewById(R.id.register_step_text);
        fractionProcessView.setText("4/4");
        nextStepLayout = (LinearLayout)findViewById(R.id.next_step_layout);
        nextStepLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No data intent is returned, so the caller can only check the result code.
                setResult(Activity.RESULT_OK,null);
                finish();
            }
        });
    }
}
