/*
 * Settings screen that shows and stores flash-alert choices in the FLASH_PREF preferences: call,
 * SMS and app alerts as ON/OFF strings, and the ringer modes as a string of the letters N, V and
 * S. Each onResume binds the views, reads the preferences and sets the switches to match. User
 * changes then flow through onCheckedChanged back into the preferences, and the SMS switch also
 * adds or removes the default SMS app in the repository's monitored list. The SMS and app rows
 * appear only while this package holds notification listener access. onCreate also loads an
 * interstitial ad, shown before the advanced settings, and native ads for a placeholder.
 */
package com.pridelin.flash.alert;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"deprecation", "BooleanMethodIsAlwaysInverted"})
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    //***Variable for various usages
    SharedPreferences prefs;
    // Set to this activity in loadPreferences, and must be set before the repository and the SMS
    // helpers use it.
    Context context;
    // Created again in loadPreferences on every onResume.
    NotificationRepository repository;
    // Starts empty and is read again from the repository before each SMS check.
    List<MonitoredApp> monitoredApps = new ArrayList<>();

    //***Variables for user interface
    Button otherNotificationButton;
    Button advanceSettingsButton;
    LinearLayout smsLayout;
    LinearLayout appsLayout;

    SwitchCompat phoneSwitch;
    SwitchCompat smsSwitch;
    SwitchCompat appsSwitch;
    SwitchCompat normalModeSwitch;
    SwitchCompat vibrateModeSwitch;
    SwitchCompat silentModeSwitch;
    // Holds the letters N, V and S in the order they were turned on, for example "VN". It is read
    // in loadPreferences and is not updated by onCheckedChanged.
    String phoneMode;
    // Holds "ON" or "OFF" as read in loadPreferences. onCheckedChanged writes the preferences
    // without updating these fields.
    String callStatus ;
    String smsStatus ;
    String appsStatus;
    // Created and first loaded in onCreate, then loaded again after each close so that a click can
    // find a ready ad.
    private InterstitialAd interstitialAd;

    // Native ad loader
    AdLoader adLoader;

    // Method to handle the listener dialog
    private void showNotificationListenerDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.notification_listener_service);
        dialogBuilder.setMessage(R.string.notification_listener_service_explanation);
        // Yes opens the system listener settings and No only closes the dialog. Access is checked
        // again by onResume when the user returns.
        dialogBuilder.setPositiveButton(R.string.alert_yes, (dialog, which) -> openNotificationSettings(dialog,which));
        dialogBuilder.setNegativeButton(R.string.alert_no, (dialog, which) -> {});
        dialogBuilder.show();
    }

    // True when a monitored app's package name exactly equals the current default SMS package. The
    // list is read again from the repository, so changes made on this visit count.
    private boolean isDefaultSmsAppListed() {
        boolean defaultSmsAppListed = false;
        monitoredApps = repository.getMonitoredApps();
        // With no default SMS app this is null, so equals gives false for each listed entry and
        // the method returns false.
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

        for (int i = 0; i < monitoredApps.size(); i++) {
            // Case-sensitive match, while buildDefaultSmsAppList compares with equalsIgnoreCase.
            if (monitoredApps.get(i).getPackageName().equals(defaultSmsPackageName)) {
                defaultSmsAppListed = true;
                break;
            }
        }

        return defaultSmsAppListed;
    }

    // Returns one "Messages" entry with priority 1 for each installed app whose package matches
    // the default SMS package, ignoring case. The list is empty when none matches, as when there is
    // no default SMS app.
    private List<MonitoredApp> buildDefaultSmsAppList() {
        List<ApplicationInfo> packages = BatteryHelper.getInstalledApps(this.context, false);
        List<MonitoredApp> apps = new ArrayList<>();

        PackageManager pm = this.context.getPackageManager();

        //***Get the default SMS package
        String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(context);

        for(int i = 0; i < packages.size(); i++) {
            ApplicationInfo applicationInfo = packages.get(i);
            // Null entries in the installed list are skipped.
            if (applicationInfo != null) {
                if (applicationInfo.packageName.equalsIgnoreCase(defaultSmsPackageName)) {
                    Drawable ic = applicationInfo.loadIcon(pm);
                    // The stored package name is the default-SMS string rather than
                    // applicationInfo.packageName, and the two can differ only in letter case.
                    final MonitoredApp app = new MonitoredApp("Messages", defaultSmsPackageName, 1, ic);

                    apps.add(app);
                }
            }
        }

        return apps;
    }
    //***InitialiseVariables
    private void loadPreferences() {
        // Must run before NotificationRepository is built and before any SMS check, since both use
        // context.
        context = this;

        repository = new NotificationRepository(this.context);
        //***Initialize the preferences
        prefs = getSharedPreferences("FLASH_PREF", MODE_PRIVATE );
        // The default "" equals none of the cases in refreshSwitches, so the three mode switches
        // keep their current state.
        phoneMode = prefs.getString("PHONE_MODE", "");
        callStatus = prefs.getString("CALL_STATUS", "OFF");
        smsStatus = prefs.getString("SMS_STATUS", "OFF");
        appsStatus = prefs.getString("APPS_STATUS", "OFF");

        //***Update with current app list
        if(repository.getMonitoredApps() != null)
            if(repository.getMonitoredApps().size() > 0)
                monitoredApps = repository.getMonitoredApps();

        //***Refresh user interface
        refreshSwitches();
    }

    //***Get list of active notification listeners, if app name is not in the list then return true
    private boolean isNotificationAccessMissing() {
        String pkgName = getPackageName();
        // The setting joins flattened component names with ':', so two listeners give two parts,
        // and each part is unflattened and its package compared with ours. A null or empty setting
        // returns true, and a part that cannot be parsed gives null and is skipped.
        final String flat = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (!TextUtils.isEmpty(flat)) {
            final String[] names = flat.split(":");
            for (String name : names) {
                final ComponentName cn = ComponentName.unflattenFromString(name);
                if (cn != null) {
                    if (TextUtils.equals(pkgName, cn.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    //***Open notification setting and give permission to access notification
    private void openNotificationSettings(DialogInterface dialog, int which) {
        // Opens the system list of notification listeners, where the user grants access to this
        // app.
        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
    }

    private void populateNativeAd(UnifiedNativeAd nativeAd) {
        FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
        // The inflated view has no parent yet, and it gets one when it is added to the placeholder
        // below.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_small, null);
        this.bindNativeAdView(nativeAd, adView);
        // Clearing first makes each delivered ad replace the previous one. With three ads
        // requested in onCreate, the last one delivered stays on screen.
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    private void bindNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // The headline is always set.
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // The remaining assets are hidden when missing.
        if (nativeAd.getBody() == null) {
            // INVISIBLE keeps the missing asset's space so the layout does not shift. Only the
            // icon uses GONE and gives its space up.
            adView.getBodyView().setVisibility(View.INVISIBLE);
        } else {
            adView.getBodyView().setVisibility(View.VISIBLE);
            ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        }

        if (nativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            adView.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
        }

        if (nativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Assign native ad object to the native view.
        adView.setNativeAd(nativeAd);
    }

    // Builds a fresh request each time. It runs at creation, after each close and when a click
    // finds no loaded ad.
    private void loadInterstitialAd() {
        //Interstitial Ad
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    //***Add User Interface
    private void bindViews() {
        //Initialize id and add event listeners for the items
        //***Update toggle buttons
        phoneSwitch = findViewById(R.id.PhoneSwitch);
        // Listeners are attached before loadPreferences, so each setChecked in refreshSwitches
        // that changes a switch's state fires onCheckedChanged. The same values are written back,
        // and checking SMS runs the default-SMS add step.
        phoneSwitch.setOnCheckedChangeListener(this);
        smsSwitch = findViewById(R.id.SMSSwitch);
        smsSwitch.setOnCheckedChangeListener(this);
        appsSwitch = findViewById(R.id.AppsSwitch);
        appsSwitch.setOnCheckedChangeListener(this);
        normalModeSwitch = findViewById(R.id.normal_mode);
        normalModeSwitch.setOnCheckedChangeListener(this);
        vibrateModeSwitch = findViewById(R.id.vibrate_mode);
        vibrateModeSwitch.setOnCheckedChangeListener(this);
        silentModeSwitch = findViewById(R.id.silent_mode);
        silentModeSwitch.setOnCheckedChangeListener(this);

        // Listen for button clicks on the button page items
        advanceSettingsButton = findViewById(R.id.advanceSettingsButton);
        advanceSettingsButton.setOnClickListener(this);
        otherNotificationButton = findViewById(R.id.otherNotificationButton);
        otherNotificationButton.setOnClickListener(this);
        appsLayout = findViewById(R.id.appsLayout);
        smsLayout = findViewById(R.id.smsLayout);

        //***Initialise and load all the variables, then refresh the switches
        loadPreferences();
    }

    private void refreshSwitches() {
        // The literal string "null" clears all three switches. The checks are not chained with
        // else, but each stored string equals at most one pair case.
        if (phoneMode.equals("null")) {
            normalModeSwitch.setChecked(false);
            vibrateModeSwitch.setChecked(false);
            silentModeSwitch.setChecked(false);
        }

        if (phoneMode.equals("N")) {
            normalModeSwitch.setChecked(true);
            vibrateModeSwitch.setChecked(false);
            silentModeSwitch.setChecked(false);
        }

        if (phoneMode.equals("V")) {
            normalModeSwitch.setChecked(false);
            vibrateModeSwitch.setChecked(true);
            silentModeSwitch.setChecked(false);
        }

        if (phoneMode.equals("S")) {
            normalModeSwitch.setChecked(false);
            vibrateModeSwitch.setChecked(false);
            silentModeSwitch.setChecked(true);
        }

        // Letters are appended in the order they were switched on, so each pair has two spellings.
        // For example, turning V on and then N gives "VN".
        if (phoneMode.equals("NV") || phoneMode.equals("VN")) {
            normalModeSwitch.setChecked(true);
            vibrateModeSwitch.setChecked(true);
            silentModeSwitch.setChecked(false);
        }

        if (phoneMode.equals("NS") || phoneMode.equals("SN")) {
            normalModeSwitch.setChecked(true);
            vibrateModeSwitch.setChecked(false);
            silentModeSwitch.setChecked(true);
        }

        if (phoneMode.equals("VS") || phoneMode.equals("SV")) {
            normalModeSwitch.setChecked(false);
            vibrateModeSwitch.setChecked(true);
            silentModeSwitch.setChecked(true);
        }

        // contains accepts all three letters in any order, such as the first-entry "NVS" or "SNV",
        // and none of the exact-match cases above equals a three-letter string.
        if (phoneMode.contains("N")  && phoneMode.contains("S") && phoneMode.contains("V")) {
            normalModeSwitch.setChecked(true);
            vibrateModeSwitch.setChecked(true);
            silentModeSwitch.setChecked(true);
        }

        // Only "ON" changes the switch. Any other value leaves it as it is.
        if(callStatus.equals("ON")) {
            phoneSwitch.setChecked(true);
        }

        // Without listener access the SMS and app rows are hidden and their stored statuses are
        // not applied to the switches.
        if(isNotificationAccessMissing()) {
            //***Display change in user interface
            otherNotificationButton.setText(getResources().getString(R.string.other_notification));

            appsLayout.setVisibility(View.GONE);
            smsLayout.setVisibility(View.GONE);
        } else {
            otherNotificationButton.setText(getResources().getString(R.string.apps_settings));
            appsLayout.setVisibility(View.VISIBLE);
            smsLayout.setVisibility(View.VISIBLE);

            if(appsStatus.equals("ON")) {
                appsSwitch.setChecked(true);
            }

            if(smsStatus.equals("ON")) {
                smsSwitch.setChecked(true);
            }
        }
    }

    //***Toggle Button - Activate/DeActivate the event listeners
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        //***Get the phone mode current state
        String newMode = prefs.getString("PHONE_MODE","");

        // newMode comes from the stored preference, not the phoneMode field, so toggles made
        // during one visit build on each other. For example, with "N" stored, turning V on gives
        // "NV", and then turning N off gives "V".
        switch (buttonView.getId()) {
            case R.id.PhoneSwitch:
                if(isChecked) {
                    prefs.edit().putString("CALL_STATUS", "ON").apply();
                } else {
                    prefs.edit().putString("CALL_STATUS", "OFF").apply();
                }
                break;
            case R.id.SMSSwitch:
                if(isChecked) {
                    // The status is stored before the repository is touched.
                    prefs.edit().putString("SMS_STATUS", "ON").apply();

                    // Adds the default SMS app only if it is installed and absent from
                    // monitoredApps, which avoids a duplicate entry.
                    List<MonitoredApp> defaultSmsApps = buildDefaultSmsAppList();
                    // isDefaultSmsAppListed reloads the repository list, so an app added during
                    // this visit is seen and is not added twice.
                    if(!isDefaultSmsAppListed() && !defaultSmsApps.isEmpty()) {
                        repository.addApp(defaultSmsApps.get(0));
                    }
                } else {
                    if(isDefaultSmsAppListed()) {
                        // Removal passes a fresh entry from buildDefaultSmsAppList, not the object
                        // held in monitoredApps.
                        repository.removeApp(buildDefaultSmsAppList().get(0));
                    }
                    prefs.edit().putString("SMS_STATUS", "OFF").apply();
                }
                break;
            case R.id.AppsSwitch:
                if(isChecked) {
                    prefs.edit().putString("APPS_STATUS", "ON").apply();
                } else {
                    prefs.edit().putString("APPS_STATUS", "OFF").apply();
                }
                break;
            case R.id.normal_mode:
                if(isChecked) {
                    // add normal mode
                    if(!newMode.contains("N")) {
                        // The contains guard keeps each letter at most once.
                        newMode += "N";
                    }
                } else {
                    // replace removes every N, for example "VNS" becomes "VS".
                    newMode = newMode.replace("N", "");
                }
                // The whole mode string is written back each time, so the preference always holds
                // the latest combination.
                prefs.edit().putString("PHONE_MODE", newMode).apply();
                break;
            case R.id.vibrate_mode:
                if(isChecked) {
                    // add vibrate mode
                    if(!newMode.contains("V")) {
                        newMode += "V";
                    }
                } else {
                    newMode = newMode.replace("V", "");
                }
                prefs.edit().putString("PHONE_MODE", newMode).apply();
                break;
            case R.id.silent_mode:
                if(isChecked) {
                    // add silent mode
                    if(!newMode.contains("S")) {
                        newMode += "S";
                    }
                } else {
                    newMode = newMode.replace("S", "");
                }

                prefs.edit().putString("PHONE_MODE", newMode).apply();
                break;
        }
    }

    //***Button click is consumed in this function and it will be handled based on the caller
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.advanceSettingsButton:
                // If an ad is loaded it is shown, and the listener set below opens the advanced
                // settings when it closes. If not, a new ad is requested and the advanced settings
                // open at once.
                if (interstitialAd.isLoaded() ) {
                    if(interstitialAd != null) {
                        interstitialAd.show();
                    }
                } else {
                    loadInterstitialAd();

                    Intent intent = new Intent(this, AdvanceSettingsActivity.class);
                    startActivity(intent);
                }

                // The listener reloads the ad and opens the advanced settings
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        loadInterstitialAd();

                        Intent intent = new Intent(SettingsActivity.this, AdvanceSettingsActivity.class);
                        startActivity(intent);
                    }
                });
                break;
            case R.id.otherNotificationButton:
                // Access is checked each time, so granting it in system settings changes what the
                // next click does.
                if(isNotificationAccessMissing()) {
                    showNotificationListenerDialog();

                    // Change button label
                    otherNotificationButton.setText(getResources().getString(R.string.other_notification));
                } else {
                    otherNotificationButton.setText(getResources().getString(R.string.apps_settings));
                    // Shows the apps row before opening the app list.
                    appsLayout.setVisibility(View.VISIBLE);

                    //***Open the app list
                    Intent intent = new Intent(this, AppListActivity.class);
                    startActivity(intent);
                }
                break;
        }
    }

    //***API override functions
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set the Content View
        setContentView(R.layout.activity_settings);

        //***Load back button in Action Bar
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //***Interstitial Ad Work
        //-------------------------------------------------------------------------------------
        // Create the InterstitialAd and set the adUnitId (interstitial ad unit ID).
        interstitialAd = new InterstitialAd(this);
        // The ad unit id comes from the string resources.
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
        // Reloads after each close so the next click on the advanced button can find a ready ad.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();

        //***Native Ad Work
        //--------------------------------------------------------------------------------------
        adLoader = new AdLoader.Builder(this, getResources().getString(R.string.admob_native_ad_id))
                .forUnifiedNativeAd(nativeAd -> populateNativeAd(nativeAd))
                .withAdListener(new AdListener() {
                    // Failures are ignored, and the placeholder keeps whatever it already shows.
                    @Override
                    public void onAdFailedToLoad(int error) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder().build())
                .build();

        // Number of ads to load
        adLoader.loadAds(new AdRequest.Builder().build(), 3);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow closes the screen. true is returned for every item, so no item is passed
        // on.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        //***Add the interface, load the variables and refresh the toggle buttons based on mode
        bindViews();

        // Turn SMS and apps on once Notification Service is first given permission, before the
        // user has chosen; later visits keep the user's choice
        if(!isNotificationAccessMissing() && !prefs.contains("SMS_STATUS")) {
            // Runs only while access is granted and SMS_STATUS has never been stored. setChecked
            // fires onCheckedChanged, which stores SMS_STATUS and APPS_STATUS as ON and adds the
            // default SMS app. From then on the key exists, so this block does not run again.
            smsStatus = "ON";
            smsSwitch.setChecked(true);

            appsStatus = "ON";
            appsSwitch.setChecked(true);
        }
    }
}
