/*
 * Boots the app under Robolectric as a device would: it resolves the launcher activity from the
 * package's manifest, sets it up, then polls the main looper until that activity starts another,
 * which it builds and returns. The test prints the shown screen's class name and the non-empty
 * text of each TextView reachable through visible views. It then tears the screen down. launch
 * must run before close, which also lets the looper run for a second so delayed work finishes.
 */
package com.pridelin.flash.alert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Starts the app as a phone would, with Robolectric as the host: the Application from the
 * manifest, its lifecycle provider, then the launcher activity, until the splash hands over.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** Does the host's part of a start and returns the activity the splash handed over to. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The process lifecycle provider is set up by hand so it exists before the launcher
        // activity is created.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // If the manifest declares no launcher activity for this package, info is null and the
        // next statement throws.
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        ActivityController<? extends Activity> splash = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup();

        // Polls every 50 ms for up to 15 seconds, running due main-looper tasks each pass so the
        // splash's posted work can start the next activity; if none starts, next stays null and
        // building it throws.
        long deadline = System.currentTimeMillis() + 15000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        // The splash is destroyed before the next activity is built, so only one activity is alive
        // at a time.
        splash.pause().stop().destroy();
        ActivityController<? extends Activity> shown = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    /** Ends the process lifecycle, which outlives a test. */
    static void close(ActivityController<? extends Activity> shown) {
        shown.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> shown = launch();
        Activity activity = shown.get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
        close(shown);
    }

    private static void print(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
