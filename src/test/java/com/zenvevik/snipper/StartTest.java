/*
 * Launches the activity that the package manager reports as the launcher entry, with no user
 * signed in, and checks the intro screen. The screen must show a visible pager with four pages,
 * its circle indicator, and both the register and login entries. Clicking each entry must record a
 * start of the matching activity, read back in order from the Robolectric shadow.
 */
package com.zenvevik.snipper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.zenvevik.snipper.slider.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void signedOutStartShowsTheIntroPagerWithItsEntries() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launch intent instead of naming a class ties the test to the manifest's
        // launcher entry. Class.forName on the intent's component then gives the class that
        // Robolectric builds and sets up.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertTrue(pager.isShown());
        assertEquals(4, pager.getAdapter().getCount());
        assertTrue(((CirclePageIndicator) activity.findViewById(R.id.indicator)).isShown());

        View register = activity.findViewById(R.id.register_layout);
        View login = activity.findViewById(R.id.login_layout);
        assertTrue(register.isShown() && login.isShown());
        register.performClick();
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        login.performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
