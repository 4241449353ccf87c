/*
 * Tests the app picker screen and NotificationRepository under Robolectric. Fake packages are
 * installed through the shadow PackageManager. Saved choices are read back as package names
 * through a fresh repository. The picker test checks that system apps are left out, that an app
 * already saved is listed first and checked, and that a banner ad is placed. It also checks that
 * toggling the checks and pausing rewrites the repository.
 */
package com.pridelin.flash.alert;

import static com.pridelin.flash.alert.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** Job 10: the app picker, and the repository it saves to. */
@RunWith(RobolectricTestRunner.class)
public class AppListActivityTest {

    /**
     * The label comes from nonLocalizedLabel, so no resources are needed; flags decide whether the
     * package counts as a system app.
     */
    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private static List<String> monitoredPackages() {
        List<String> packages = new ArrayList<>();
        for (MonitoredApp app : new NotificationRepository(app()).getMonitoredApps()) {
            packages.add(app.getPackageName());
        }
        return packages;
    }

    /**
     * Searches only the rows the ListView has laid out as children, matching by label text, and
     * fails the test when no row matches.
     */
    private static CheckBox checkOfRow(ListView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.appLabel)).getText().toString().equals(label)) {
                return row.findViewById(R.id.appCheck);
            }
        }
        throw new AssertionError("no row " + label);
    }

    @Test
    public void pickerListsUserAppsMonitoredFirstAndSavesTheChecks() {
        install("com.example.alpha", "Alpha", 0);
        install("com.example.beta", "Beta", 0);
        install("com.example.gamma", "Gamma", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        // Gamma is saved with priority 1 before the screen opens, so it should come first and be
        // checked.
        new NotificationRepository(app()).addApp(new MonitoredApp("Gamma", "com.example.gamma", 1, null));

        ActivityController<AppListActivity> controller = Robolectric.buildActivity(AppListActivity.class).setup();
        idle();
        ListView list = controller.get().findViewById(R.id.AppListView);
        // The three user apps plus the app under test, which the shadow PackageManager also lists;
        // the system-flagged package is filtered out.
        assertEquals("three apps and this one, not the system app", 4, list.getAdapter().getCount());
        TextView firstLabel = list.getChildAt(0).findViewById(R.id.appLabel);
        assertEquals("Gamma", firstLabel.getText().toString());
        assertTrue(checkOfRow(list, "Gamma").isChecked());
        assertFalse(checkOfRow(list, "Alpha").isChecked());
        FrameLayout banner = controller.get().findViewById(R.id.ad_view_container);
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Each click toggles a box: Alpha becomes checked (priority 1) and Gamma unchecked
        // (priority 0). Pausing saves these priorities, leaving only Alpha in the repository.
        checkOfRow(list, "Alpha").performClick();
        checkOfRow(list, "Gamma").performClick();
        controller.pause();
        assertEquals(List.of("com.example.alpha"), monitoredPackages());
    }

    @Test
    public void repositoryKeepsOneRowPerPackageWithItsPosition() {
        NotificationRepository repository = new NotificationRepository(app());
        repository.addApp(new MonitoredApp("Chat", "com.example.chat", 1, null));
        // A second add for the same package, now at position 4, replaces the first row instead of
        // adding one, so the single row read back has position 4.
        MonitoredApp chat = new MonitoredApp("Chat", "com.example.chat", 1, null);
        chat.setPosition(4);
        repository.addApp(chat);
        assertEquals(4, new NotificationRepository(app()).getMonitoredApps().get(0).getPosition());

        repository.addApp(new MonitoredApp("Mail", "com.example.mail", 1, null));
        // Removal matches on package name alone, so a MonitoredApp with a null label and priority
        // 0 still deletes the Chat row.
        repository.removeApp(new MonitoredApp(null, "com.example.chat", 0, null));
        assertEquals(List.of("com.example.mail"), monitoredPackages());
    }
}
