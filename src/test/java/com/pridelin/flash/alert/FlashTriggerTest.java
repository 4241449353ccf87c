/*
 * Tests when a call or a notification queues the flash job, and that the flash job turns the torch
 * on and then off. Each test starts armed: every switch on, mode NVS, a 25 % floor, an 80 %
 * battery and Chat monitored. Calls arrive as PHONE_STATE broadcasts, and notifications are posted
 * straight to a created AppNotificationListener. Both helpers return the count from takeFlashJobs
 * for that one trigger.
 */
package com.pridelin.flash.alert;

import static com.pridelin.flash.alert.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Jobs 11-13: a ringing call or a monitored app's notification starts the flash, which toggles the torch. */
@RunWith(RobolectricTestRunner.class)
public class FlashTriggerTest {
    /**
     * All eight subsets of the three letters, including the empty mode.
     */
    private static final String[] MODES = {"N", "V", "S", "VN", "NS", "SV", "NVS", ""};
    private static final String[] RINGER_LETTERS = {"S", "V", "N"}; // ringer modes 0, 1, 2

    @Before
    public void armed() throws Exception {
        freshJobQueue();
        prefs().edit().putString("FLASH_APP_STATUS", "ON").putString("CALL_STATUS", "ON")
                .putString("APPS_STATUS", "ON").putString("PHONE_MODE", "NVS").putInt("BATTERY_LEVEL", 25).commit();
        battery(80);
        new NotificationRepository(app()).addApp(new MonitoredApp("Chat", "com.example.chat", 1, null));
    }

    private int ring(String state) {
        app().sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
        idle();
        return takeFlashJobs();
    }

    private int notify(String packageName) {
        AppNotificationListener listener = Robolectric.buildService(AppNotificationListener.class).create().get();
        listener.onNotificationPosted(new StatusBarNotification(packageName, packageName, 1, null, Process.myUid(), 0,
                new Notification(), Process.myUserHandle(), null, 0));
        return takeFlashJobs();
    }

    @Test
    public void ringingCallStartsTheFlash() {
        assertEquals(1, ring(TelephonyManager.EXTRA_STATE_RINGING));
    }

    @Test
    public void monitoredAppNotificationStartsTheFlash() {
        assertEquals(1, notify("com.example.chat"));
    }

    @Test
    public void flashTogglesTheTorchOnThenOff() throws Exception {
        CameraManager cameras = app().getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        cameras.setTorchMode("0", false);
        // One flash at a 400 ms interval keeps the run short, yet long enough to see the torch go
        // on and then off.
        prefs().edit().putInt("FLASH_COUNT", 1).putInt("FLASH_INTERVAL", 400).commit();

        SimplifiedService service = Robolectric.buildService(SimplifiedService.class).create().get();
        // onHandleWork runs on its own thread so the test can poll the torch while the flash
        // sequence runs.
        Thread work = new Thread(() -> service.onHandleWork(new Intent(app(), SimplifiedService.class)));
        work.start();

        assertTrue("torch on", waitForTorch(cameras, true));
        assertTrue("torch off", waitForTorch(cameras, false));
        // The work thread must still be running after the torch goes off, so the sequence
        // continues past that point.
        assertTrue("the work lasts the whole sequence", work.isAlive());
        work.join();
    }

    private static boolean waitForTorch(CameraManager cameras, boolean on) throws Exception {
        // Polls every 20 ms, for at most 3 seconds of real time, until the shadow reports camera 0
        // in the wanted torch state.
        for (long deadline = System.currentTimeMillis() + 3000; System.currentTimeMillis() < deadline; Thread.sleep(20)) {
            if (shadowOf(cameras).getTorchMode("0") == on) return true;
        }
        return false;
    }

    @Test
    public void ringerModeMustBeAllowedByPhoneMode() {
        AudioManager audio = app().getSystemService(AudioManager.class);
        for (String mode : MODES) {
            prefs().edit().putString("PHONE_MODE", mode).commit();
            for (int ringer = 0; ringer <= 2; ringer++) {
                audio.setRingerMode(ringer);
                // A trigger flashes only when the ringer's letter is in PHONE_MODE. For example,
                // mode SV with ringer 2 (letter N) expects 0 from a call and 0 from a
                // notification.
                int expected = mode.contains(RINGER_LETTERS[ringer]) ? 1 : 0;
                assertEquals("call, mode " + mode + ", ringer " + ringer, expected, ring(TelephonyManager.EXTRA_STATE_RINGING));
                assertEquals("notification, mode " + mode + ", ringer " + ringer, expected, notify("com.example.chat"));
            }
        }
    }

    @Test
    public void callFlashesOnlyWhenRingingSwitchedOnAndCharged() {
        // Only the ringing state flashes. The battery must reach the 25 % floor: 24 gives no flash
        // and 25 gives one. CALL_STATUS and FLASH_APP_STATUS must both be ON.
        assertEquals(0, ring(TelephonyManager.EXTRA_STATE_OFFHOOK));
        battery(24);
        assertEquals(0, ring(TelephonyManager.EXTRA_STATE_RINGING));
        battery(25);
        assertEquals(1, ring(TelephonyManager.EXTRA_STATE_RINGING));
        prefs().edit().putString("CALL_STATUS", "OFF").commit();
        assertEquals(0, ring(TelephonyManager.EXTRA_STATE_RINGING));
        prefs().edit().putString("CALL_STATUS", "ON").putString("FLASH_APP_STATUS", "OFF").commit();
        assertEquals(0, ring(TelephonyManager.EXTRA_STATE_RINGING));
    }

    @Test
    public void notificationFlashesOnlyForMonitoredAppsWhenSwitchedOnAndCharged() {
        // A package that is not in the repository never flashes.
        assertEquals(0, notify("com.example.other"));
        prefs().edit().putString("APPS_STATUS", "OFF").commit();
        assertEquals(0, notify("com.example.chat"));
        // With APPS_STATUS off, SMS_STATUS on still lets Chat flash. BATTERY_LEVEL is removed, so
        // the default floor applies, and a 19 % battery is below it.
        prefs().edit().putString("SMS_STATUS", "ON").remove("BATTERY_LEVEL").commit();
        assertEquals(1, notify("com.example.chat"));
        battery(19);
        assertEquals(0, notify("com.example.chat"));
        // Once Chat leaves the repository, its notification does not flash even at 20 %.
        new NotificationRepository(app()).removeApp(new MonitoredApp(null, "com.example.chat", 0, null));
        battery(20);
        assertEquals(0, notify("com.example.chat"));
    }
}
