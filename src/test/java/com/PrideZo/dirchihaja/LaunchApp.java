package com.PrideZo.dirchihaja;

import android.app.Application;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host here (not a test; the test run leaves it out):
 * opens every launcher screen as the launcher does, runs the service intents that the screen
 * starts as an IntentService's worker would, and prints each screen with the titles it lists.
 * Run it with {@code mvn -B -q test -Dtest=LaunchApp}.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // One screen per launcher entry. The cast assumes each is a ListActivity.
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            @SuppressWarnings("unchecked")
            Class<? extends ListActivity> screen =
                    (Class<? extends ListActivity>) Class.forName(entry.activityInfo.name);
            Intent start = Intent.makeMainActivity(new ComponentName(app, screen));
            // setup takes the activity through create, start and resume.
            ListActivity activity = Robolectric.buildActivity(screen, start).setup().get();
            // Drains every started service intent, so the screen's playlist is in place before its
            // titles are read.
            PlayerScreensTest.runManager();
            System.out.println(screen.getName() + ": " + PlayerScreensTest.titles(activity));
        }
    }
}
