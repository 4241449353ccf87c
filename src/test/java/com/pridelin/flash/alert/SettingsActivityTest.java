/*
 * Tests the settings and advanced settings screens against shared preferences and
 * NotificationRepository. Each screen is reached by a click that first passes an interstitial, and
 * native ad placeholders are checked for the test headline. Notification access is granted by
 * writing this app's listener into the enabled_notification_listeners secure setting. That access
 * shows the SMS row and changes what the SMS, apps and access controls do.
 */
package com.pridelin.flash.alert;

import static com.pridelin.flash.alert.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 9: the settings and advanced settings screens, opened past their interstitials. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void defaults() {
        // Both alert switches start off, with mode NVS and the default 8 flashes, 50 ms and 25 %.
        prefs().edit().putString("CALL_STATUS", "OFF").putString("APPS_STATUS", "OFF").putString("PHONE_MODE", "NVS")
                .putInt("FLASH_COUNT", 8).putInt("FLASH_INTERVAL", 50).putInt("BATTERY_LEVEL", 25).commit();
    }

    /**
     * Pops the next recorded activity start, or null when none is left.
     */
    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    private static SettingsActivity settings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /**
     * Runs pending work first so the native ad is bound, then reads its headline from the
     * placeholder inside the given view.
     */
    private static String headlineIn(View screen) {
        idle();
        FrameLayout placeholder = screen.findViewById(R.id.fl_adplaceholder);
        return ((TextView) placeholder.findViewById(R.id.ad_headline)).getText().toString();
    }

    @Test
    public void settingsOpenAfterTheInterstitialAndSaveTheSwitches() {
        EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
        assertEquals("Test ad", headlineIn(entry.getWindow().getDecorView()));
        entry.findViewById(R.id.settingsTV).performClick();
        // Nothing starts right after the click; the settings screen opens only after the pending
        // work for the interstitial has run.
        assertNull(nextStarted());
        idle();
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertEquals("Test ad", headlineIn(activity.getWindow().getDecorView()));
        // Without notification access, the SMS and apps rows are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.smsLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.appsLayout).getVisibility());
        activity.findViewById(R.id.PhoneSwitch).performClick();
        assertEquals("ON", prefs().getString("CALL_STATUS", null));

        Button access = activity.findViewById(R.id.otherNotificationButton);
        assertEquals(app().getString(R.string.other_notification), access.getText().toString());
        // Without access, the button opens a dialog whose positive button leads to the
        // notification listener settings.
        access.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, nextStarted().getAction());

        // The action bar home button finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withNotificationAccessSmsSwitchAddsAndRemovesTheDefaultSmsApp() {
        PackageInfo sms = new PackageInfo();
        sms.packageName = "com.example.sms";
        sms.applicationInfo = new ApplicationInfo();
        sms.applicationInfo.packageName = sms.packageName;
        // The SMS app is flagged as a system app, so it is found only when system apps stay in the
        // listing.
        sms.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app().getPackageManager()).installPackage(sms);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(sms.packageName);
        // Listing this app's listener component marks notification access as granted.
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "com.pridelin.flash.alert/com.pridelin.flash.alert.AppNotificationListener");
        NotificationRepository repository = new NotificationRepository(app());

        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smsLayout).getVisibility());
        // With access, opening the screen turns SMS and apps ON and saves the default SMS app as
        // the single repository row.
        assertEquals("ON", prefs().getString("SMS_STATUS", null));
        assertEquals("ON", prefs().getString("APPS_STATUS", null));
        assertEquals(1, repository.getMonitoredApps().size());
        assertEquals(sms.packageName, repository.getMonitoredApps().get(0).getPackageName());

        // Turning SMS off deletes the SMS app's row, and turning apps off stores OFF.
        activity.findViewById(R.id.SMSSwitch).performClick();
        activity.findViewById(R.id.AppsSwitch).performClick();
        assertEquals("OFF", prefs().getString("SMS_STATUS", null));
        assertTrue(repository.getMonitoredApps().isEmpty());

        // With access, the same button opens the app picker instead of a dialog.
        activity.findViewById(R.id.otherNotificationButton).performClick();
        assertEquals(AppListActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Coming back from the picker must not turn SMS back on or re-add its app, and apps stays
        // OFF.
        controller.pause().stop().restart().start().resume();
        assertFalse(((SwitchCompat) activity.findViewById(R.id.SMSSwitch)).isChecked());
        assertEquals("OFF", prefs().getString("APPS_STATUS", null));
        assertTrue(repository.getMonitoredApps().isEmpty());
    }

    @Test
    public void smsSwitchTurnsOnWithoutADefaultSmsApp() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners",
                "com.pridelin.flash.alert/com.pridelin.flash.alert.AppNotificationListener");
        // With access but no default SMS app, the SMS switch still turns ON and the repository
        // stays empty.
        assertTrue(((SwitchCompat) settings().findViewById(R.id.SMSSwitch)).isChecked());
        assertEquals("ON", prefs().getString("SMS_STATUS", null));
        assertTrue(new NotificationRepository(app()).getMonitoredApps().isEmpty());
    }

    @Test
    public void modeSwitchesAddAndRemoveTheirLetters() {
        SettingsActivity activity = settings();
        // Each click flips one letter: removing deletes it and adding appends it at the end. For
        // example, NVS without V gives NS, then without N gives S, then adding V gives SV.
        String[][] steps = {{"vibrate", "NS"}, {"normal", "S"}, {"vibrate", "SV"}, {"silent", "V"}, {"normal", "VN"}};
        for (String[] step : steps) {
            // Switch ids are looked up by name, as normal_mode, vibrate_mode or silent_mode.
            int id = app().getResources().getIdentifier(step[0] + "_mode", "id", app().getPackageName());
            activity.findViewById(id).performClick();
            assertEquals(step[1], prefs().getString("PHONE_MODE", null));
        }

        // A new screen reads VN back, so normal and vibrate are checked and silent is not.
        SettingsActivity reopened = settings();
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.normal_mode)).isChecked());
        assertTrue(((SwitchCompat) reopened.findViewById(R.id.vibrate_mode)).isChecked());
        assertFalse(((SwitchCompat) reopened.findViewById(R.id.silent_mode)).isChecked());
    }

    @Test
    public void advancedSettingsShowAndSaveTheBarsAndTestTheFlash() throws Exception {
        freshJobQueue();
        settings().findViewById(R.id.advanceSettingsButton).performClick();
        idle();
        Intent intent = nextStarted();
        assertEquals(AdvanceSettingsActivity.class.getName(), intent.getComponent().getClassName());

        AdvanceSettingsActivity activity = Robolectric.buildActivity(AdvanceSettingsActivity.class, intent).setup().get();
        assertEquals("Test ad", headlineIn(activity.getWindow().getDecorView()));
        SeekBar count = activity.findViewById(R.id.flashCounterSeekBar);
        SeekBar interval = activity.findViewById(R.id.flashIntervalSeekBar);
        SeekBar battery = activity.findViewById(R.id.batteryLimitSeekBar);
        // The bars run up to 20 flashes, 500 ms and 100 %, and the labels show the stored 8, 50 ms
        // and 25 %.
        assertEquals(20, count.getMax());
        assertEquals(500, interval.getMax());
        assertEquals(100, battery.getMax());
        assertEquals("8", ((TextView) activity.findViewById(R.id.flashes_txt)).getText().toString());
        assertEquals("50 ms", ((TextView) activity.findViewById(R.id.interval_txt)).getText().toString());
        assertEquals("25 %", ((TextView) activity.findViewById(R.id.batteryLimit)).getText().toString());

        interval.setProgress(320);
        // Values are saved when tracking stops, so onStopTrackingTouch is called by hand after
        // each setProgress.
        activity.onStopTrackingTouch(interval);
        battery.setProgress(40);
        activity.onStopTrackingTouch(battery);
        assertEquals(320, prefs().getInt("FLASH_INTERVAL", 0));
        assertEquals(40, prefs().getInt("BATTERY_LEVEL", 0));
        assertEquals("40 %", ((TextView) activity.findViewById(R.id.batteryLimit)).getText().toString());

        // With all three permissions granted, done shows a dialog whose OK button queues exactly
        // one flash job and shows the testing toast.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        activity.findViewById(R.id.done_btn).performClick();
        ShadowAlertDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        assertEquals(1, takeFlashJobs());
        assertEquals(app().getString(R.string.testing), ShadowToast.getTextOfLatestToast());
    }
}
