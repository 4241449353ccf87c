/*
 * Tests the app-open ad held by the AppOpenManager in a static field of AppController, reading its
 * private fields by reflection. One test sends the app to the background and back, and checks that
 * the ad held before was replaced by a new one. The other test moves the recorded load time to
 * check that an ad stays available for up to four hours after loading.
 */
package com.pridelin.flash.alert;

import static com.pridelin.flash.alert.Support.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Job 14: the app-open ad, shown when the app returns to the foreground and kept for four hours. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Returns a declared, possibly private, field made accessible; get(null) on it reads a static
     * field.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void appOpenAdShowsWhenTheAppReturnsToTheForeground() throws Exception {
        ActivityController<? extends Activity> shown = StartApp.launch();
        AppOpenManager manager = (AppOpenManager) field(AppController.class, "appOpenManager").get(null);
        assertTrue(manager.isAdAvailable());
        Object firstAd = field(AppOpenManager.class, "appOpenAd").get(manager);

        shown.pause().stop();
        // One second passes on the main looper between stop and start, as a spell in the
        // background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shown.start().resume();
        idle();
        Object nextAd = field(AppOpenManager.class, "appOpenAd").get(manager);
        assertNotNull(nextAd);
        assertNotSame("the first ad was shown and replaced", firstAd, nextAd);
        StartApp.close(shown);
    }

    @Test
    public void appOpenAdIsFreshForFourHours() throws Exception {
        AppOpenManager manager = (AppOpenManager) field(AppController.class, "appOpenManager").get(null);
        manager.loadAd();
        idle();
        assertTrue(manager.isAdAvailable());
        long hour = 3600000L;
        // Loaded four hours minus a minute ago is still available; four hours plus a second ago is
        // not.
        field(AppOpenManager.class, "loadTime").set(manager, System.currentTimeMillis() - 4 * hour + 60000);
        assertTrue(manager.isAdAvailable());
        field(AppOpenManager.class, "loadTime").set(manager, System.currentTimeMillis() - 4 * hour - 1000);
        assertFalse(manager.isAdAvailable());
    }
}
