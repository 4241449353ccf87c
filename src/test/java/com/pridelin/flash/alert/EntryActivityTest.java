/*
 * Tests the main screen reached through the splash screen, driving EntryActivity under Robolectric
 * and checking shared preferences, started intents, dialogs and toasts. It covers the defaults
 * written on first launch, the start and stop switch with its permission flow and denial count,
 * and the share, rate, more-apps, privacy and exit actions. Helpers such as prefs, app, idle and
 * freshJobQueue come from the static Support import.
 */
package com.pridelin.flash.alert;

import static com.pridelin.flash.alert.Support.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

/** Jobs 1-7: the start, the main switch, share, rate, more apps, privacy policy and exit. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    /**
     * The flash switch turns the flash on when all three are granted; with none granted it takes
     * the denial path.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.INTERNET};

    /**
     * Builds an EntryActivity through create, start and resume, and returns it.
     */
    private static EntryActivity entry() {
        return Robolectric.buildActivity(EntryActivity.class).setup().get();
    }

    /**
     * Pops the next start recorded by the shadow application, or null when none is left, so each
     * call uses up one start.
     */
    private static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void splashWritesDefaultsAndHandsOverToTheMainScreen() throws Exception {
        ActivityController<? extends Activity> shown = StartApp.launch();
        assertTrue(shown.get() instanceof EntryActivity);
        // First launch stores 8 flashes, a 50 ms interval, a 25 % battery floor, mode NVS (normal,
        // vibrate, silent) and the flash switched OFF.
        assertEquals(8, prefs().getInt("FLASH_COUNT", 0));
        assertEquals(50, prefs().getInt("FLASH_INTERVAL", 0));
        assertEquals(25, prefs().getInt("BATTERY_LEVEL", 0));
        assertEquals("NVS", prefs().getString("PHONE_MODE", null));
        assertEquals("OFF", prefs().getString("FLASH_APP_STATUS", null));
        assertEquals(1, prefs().getInt("FIRST_ENTRY", 0));
        TextView switchButton = shown.get().findViewById(R.id.appSwitchMain);
        assertEquals(app().getString(R.string.start_action), switchButton.getText().toString());
        StartApp.close(shown);
    }

    @Test
    public void splashRecreatedOrClosedOpensTheMainScreenOnce() throws Exception {
        // One splash is recreated, as after a rotation, and another is torn down before its delay
        // ends. Exactly one start of EntryActivity must be recorded, since the second nextStarted
        // returns null.
        ActivityController<SplashActivity> rotated = Robolectric.buildActivity(SplashActivity.class).setup();
        rotated.recreate();
        Robolectric.buildActivity(SplashActivity.class).setup().pause().stop().destroy();
        // Real time passes here, so the test depends on the splash delay ending within these five
        // seconds.
        Thread.sleep(5000);
        idle();
        assertEquals(EntryActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertNull(nextStarted());
    }

    @Test
    public void mainSwitchAndDoneButtonRunThePermissionFlowAtApiLevel21() throws Exception {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // FIRST_DIALOG at 1 skips the intro dialog, so a click on the switch goes straight to the
        // permission check.
        prefs().edit().putInt("FIRST_DIALOG", 1).commit();
        EntryActivity activity = entry();
        AdvanceSettingsActivity advanced = Robolectric.buildActivity(AdvanceSettingsActivity.class).setup().get();
        // The job queue is reset here and again in the finally block, so jobs from this test reach
        // no other test.
        freshJobQueue();
        // Runs the switch and the done button as on API level 21. The finally block sets the level
        // back to 35 for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 21);
        try {
            activity.findViewById(R.id.appSwitchMain).performClick();
            assertEquals("ON", prefs().getString("FLASH_APP_STATUS", null));
            advanced.findViewById(R.id.done_btn).performClick();
            // The done button on the advanced screen tests the flash and shows the testing toast.
            assertEquals(app().getString(R.string.testing), ShadowToast.getTextOfLatestToast());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
            freshJobQueue();
        }
    }

    @Test
    public void mainSwitchAsksOnceThenTurnsFlashOnAndOff() {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        EntryActivity activity = entry();
        Button switchButton = activity.findViewById(R.id.appSwitchMain);

        switchButton.performClick();
        // Without FIRST_DIALOG the first click shows an intro dialog, and its OK button turns both
        // the flash and call alerts on.
        AlertDialog intro = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        intro.findViewById(R.id.buttonOk).performClick();
        assertEquals("ON", prefs().getString("FLASH_APP_STATUS", null));
        assertEquals("ON", prefs().getString("CALL_STATUS", null));
        assertEquals(app().getString(R.string.stop_action), switchButton.getText().toString());
        assertEquals(ContextCompat.getColor(app(), R.color.red), switchButton.getCurrentTextColor());
        assertEquals(app().getString(R.string.start_toast), ShadowToast.getTextOfLatestToast());

        // The second click turns the flash off, and by then the intro dialog is closed.
        switchButton.performClick();
        assertFalse(intro.isShowing());
        assertEquals("OFF", prefs().getString("FLASH_APP_STATUS", null));
        assertEquals(app().getString(R.string.start_action), switchButton.getText().toString());
    }

    @Test
    public void deniedTwiceCountsThenSettingsDialogLeadsToAppDetails() {
        prefs().edit().putInt("FIRST_DIALOG", 1).commit();
        EntryActivity activity = entry();
        Button switchButton = activity.findViewById(R.id.appSwitchMain);

        // With no permission granted, each of the first two clicks only raises
        // IS_PERMISSION_DENIED, from 0 to 1 and then to 2, and shows no dialog.
        switchButton.performClick();
        assertEquals(1, prefs().getInt("IS_PERMISSION_DENIED", 0));
        switchButton.performClick();
        assertEquals(2, prefs().getInt("IS_PERMISSION_DENIED", 0));
        assertNull(ShadowAlertDialog.getLatestDialog());

        // With the count at 2, the third click shows the settings dialog. Its positive button
        // opens this app's details page with request code 101.
        switchButton.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(app().getString(R.string.permission_settings), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());
        assertEquals(Uri.fromParts("package", app().getPackageName(), null), details.intent.getData());
        assertEquals(101, details.requestCode);

        // A result with only READ_PHONE_STATE granted leaves the flash off; once CAMERA is also
        // granted, the same result turns it on.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_OK, null);
        assertEquals("OFF", prefs().getString("FLASH_APP_STATUS", "OFF"));
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_OK, null);
        assertEquals("ON", prefs().getString("FLASH_APP_STATUS", null));
    }

    @Test
    public void shareOpensAChooserWithTheStoreLink() {
        entry().findViewById(R.id.shareTV).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text starts with the share_state string, a newline and the app's web listing.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(app().getString(R.string.share_state)
                + "\nhttp://play.google.com/store/apps/details?id=com.pridelin.flash.alert"));
    }

    @Test
    public void rateOpensTheStoreApp() {
        entry().findViewById(R.id.rateTV).performClick();
        assertEquals(Uri.parse("market://details?id=com.pridelin.flash.alert"), nextStarted().getData());
    }

    @Test
    public void rateFallsBackToTheWebListingWithoutAStoreApp() {
        // A browser is registered only for the web listing of the app.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.pridelin.flash.alert"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // store-app intent fails and the web listing is what gets started.
        shadowOf(app()).checkActivities(true);

        EntryActivity activity = entry();
        shadowOf(activity).clickMenuItem(R.id.rate_us_meu);
        assertEquals(web.getData(), nextStarted().getData());
    }

    @Test
    public void moreAppsOpensTheDeveloperPage() {
        shadowOf(entry()).clickMenuItem(R.id.action_more_apps);
        assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"), nextStarted().getData());
    }

    @Test
    public void privacyPolicyOpensAndShowsThePolicy() {
        shadowOf(entry()).clickMenuItem(R.id.action_view_privacy);
        Intent intent = nextStarted();
        assertEquals(PrivacyPolicyActivity.class.getName(), intent.getComponent().getClassName());
        PrivacyPolicyActivity privacy = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        FrameLayout content = privacy.findViewById(android.R.id.content);
        // The policy TextView is the first child of the layout root inside the content frame.
        TextView policy = (TextView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(app().getString(R.string.privacy_policy), policy.getText().toString());
        assertTrue(policy.isShown());
    }

    @Test
    public void exitAsksFirstAndYesOrASecondBackExits() {
        // Turns System.exit into a SecurityException carrying the status, so an exit can be seen
        // without ending the test JVM; every other permission check passes.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            EntryActivity activity = entry();
            shadowOf(activity).clickMenuItem(R.id.log_off_menu);
            AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(app().getString(R.string.exit), shadowOf(confirm).getTitle().toString());
            assertTrue(exits(() -> {
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }));
            // Yes both finishes the activity and exits with status 0.
            assertTrue(activity.isFinishing());

            EntryActivity other = entry();
            // The first back press shows the exit dialog instead of exiting; a second press while
            // it is showing exits with status 0.
            assertFalse(exits(other::onBackPressed));
            assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
            assertTrue(exits(other::onBackPressed));
        } finally {
            // The previous manager is put back even when an assertion fails.
            System.setSecurityManager(previous);
        }
    }

    /**
     * True only when the action calls System.exit(0), whose exception carries the message exit 0.
     * It is false when nothing is thrown or the status differs; other exception types pass
     * through.
     */
    private static boolean exits(Runnable action) {
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return e.getMessage().equals("exit 0");
        }
    }
}
