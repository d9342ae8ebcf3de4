/*
 * Host stand-in: starts the backend and Twitter stand-ins (stubs/backend) and points the app at them through
 * their api_base settings, and the Gravatar stand-in, which points the JVM's HTTP proxy setting at itself,
 * then starts the app as Android would (its Application, then the launcher activity of its manifest)
 * under Robolectric, prints the visible text of the screen and saves a PNG screenshot of it.
 * Run it with the README's start command.
 */
package com.zenvevik.snipper.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvevik.snipper.SnipperApp;
import com.zenvevik.snipper.backend.BackendServer;
import com.zenvevik.snipper.backend.GravatarStandIn;
import com.zenvevik.snipper.backend.TwitterStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer backend = new BackendServer();
        String baseUrl = backend.start();
        SnipperApp.getApiV3Retriever().setBaseUrl(baseUrl);
        System.out.println("== Backend stand-in: " + baseUrl);
        Context context = RuntimeEnvironment.getApplication();
        TwitterStandIn twitter = new TwitterStandIn();
        context.getSharedPreferences("TwitterController", Context.MODE_PRIVATE).edit()
                .putString("api_base", twitter.start()).commit();
        GravatarStandIn gravatar = new GravatarStandIn();
        gravatar.start();

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();

        View screen = activity.getWindow().getDecorView();
        System.out.println("== Screen of " + launcher.getSimpleName() + ":");
        printText(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screenshot: " + file.getAbsolutePath());
        backend.stop();
        twitter.stop();
        gravatar.stop();
    }

    private static void printText(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
