/*
 * Main screen that turns flash alerts on and off and hosts ads. The switch button flips
 * FLASH_APP_STATUS in the FLASH_PREF store, the flag the notification listener and the call
 * receiver read before flashing. The first click shows an explanation dialog, and every click runs
 * a permission check whose grant does the flip. Repeated denials lead to a dialog that opens the
 * app's system settings, and onActivityResult checks the result of that visit. An interstitial ad
 * gates the settings screen, a native ad fills a placeholder, and back presses or a menu item end
 * the whole process.
 */
package com.pridelin.flash.alert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EntryActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Set to this activity in onCreate; used for intents and the first-run dialog.
     */
    Context context;
    boolean returningFromSettings;

    /*UI*/
    Button appSwitchButton;
    TextView shareTextView, settingsTextView, rateTextView;

    SharedPreferences prefs;
    NotificationRepository repository;
    /**
     * Back presses so far; it is never reset, which onBackPressed relies on.
     */
    int backPressCount = 0;

    AlertDialog.Builder permissionDialog = null;

    List<MonitoredApp> apps = new ArrayList<>();

    /*Admob*/
    private InterstitialAd interstitialAd; // The Interstitial ad that the app will display.
    AdLoader nativeAdLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new);

        context = EntryActivity.this;

        repository = new NotificationRepository(EntryActivity.this);

        // Must run after setContentView, since it looks up views in that layout, and before any
        // click can arrive, because it also loads prefs, which onClick reads.
        initViews();

        /*INTERSTITIAL AD*/
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
        // On close, a load of the next ad starts so one is ready for a later click; this listener
        // is replaced the first time the settings item is clicked.
        interstitialAd.setAdListener(new AdListener() {
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();

        /*NATIVE AD*/
        nativeAdLoader = new AdLoader.Builder(this, getResources().getString(R.string.admob_native_ad_id))
                .forUnifiedNativeAd(this::showNativeAd).withAdListener(new AdListener() {

                    @Override
                    public void onAdFailedToLoad(int iErrorCode) {
                    }
                }).withNativeAdOptions(new NativeAdOptions.Builder().build()).build();
        // Asks for up to 3 native ads. Each one that loads goes to showNativeAd, which replaces
        // the placeholder's content, so the last ad to arrive is the one left on screen.
        nativeAdLoader.loadAds(new AdRequest.Builder().build(), 3);


    }


    private void initViews() {
        appSwitchButton = findViewById(R.id.appSwitchMain);
        appSwitchButton.setOnClickListener(this);

        shareTextView = findViewById(R.id.shareTV);
        shareTextView.setOnClickListener(this);

        settingsTextView = findViewById(R.id.settingsTV);
        settingsTextView.setOnClickListener(this);

        rateTextView = findViewById(R.id.rateTV);
        rateTextView.setOnClickListener(this);

        // Same store and keys the listener and receiver read, so the button reflects the state
        // they act on.
        prefs = getSharedPreferences("FLASH_PREF", MODE_PRIVATE);
        String flashStatus = prefs.getString("FLASH_APP_STATUS", "OFF");

        // Text and color show the action the next click takes: "ON" offers stop in red, and any
        // other value, including a missing one, offers start in white.
        if (Objects.equals(flashStatus, "ON")) {
            appSwitchButton.setText(getResources().getString(R.string.stop_action));
            appSwitchButton.setTextColor(getResources().getColor(R.color.red));
        } else {
            appSwitchButton.setText(getResources().getString(R.string.start_action));
            appSwitchButton.setTextColor(getResources().getColor(R.color.white));
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.appSwitchMain:
                // FIRST_DIALOG is written before the dialog shows, so the explanation appears only
                // on the first click ever; later clicks go straight to the permission check.
                if (prefs.getInt("FIRST_DIALOG", 0) == 0) {
                    prefs.edit().putInt("FIRST_DIALOG", 1).apply();
                    showFirstDialog();
                } else requestPermissions();
                break;

            case R.id.shareTV:
                shareTextView.setTextColor(Color.BLACK);
                shareApp();
                break;

            case R.id.settingsTV:
                settingsTextView.setTextColor(Color.BLACK);

                // When an interstitial is loaded it shows, and SettingsActivity opens from the
                // close listener set below; otherwise settings opens at once and a new load
                // starts.
                if (interstitialAd.isLoaded() && interstitialAd != null) {
                    interstitialAd.show(); // Shows the ad.
                } else {
                    loadInterstitialAd(); // Prepares the next interstitial ad.
                    Intent intent = new Intent(context, SettingsActivity.class);
                    startActivity(intent); // Opens the settings activity.
                }

                // Replaces the listener from onCreate, so from now on closing the interstitial
                // both reloads it and opens SettingsActivity.
                interstitialAd.setAdListener(new AdListener() {
                    public void onAdClosed() {

                        loadInterstitialAd();
                        Intent intent = new Intent(context, SettingsActivity.class);
                        startActivity(intent); // Opens the settings activity.
                    }
                });

                break;

            case R.id.rateTV:
                openPlayStoreListing();
                break;

            default:
                break;
        }
    }

    private void shareApp() {

        // The shared text is the share_state string, a newline, the store URL built from this
        // package name and a closing line, sent as plain text through a chooser.
        String link = "http://play.google.com/store/apps/details?id=" + this.getPackageName();
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_state) + "\n" + link + "\nGive it a Try");
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_with)));
    }

    public void confirmExit() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(getResources().getString(R.string.exit));
        b.setMessage(getResources().getString(R.string.confirm));
        // Yes ends the activity and the process through exitApp; No only dismisses the dialog.
        b.setPositiveButton(getResources().getString(R.string.yes), (dialogInterface, i) -> exitApp(dialogInterface, i));
        b.setNegativeButton(getResources().getString(R.string.no), (dialogInterface, i) -> dialogInterface.dismiss());
        b.show();
    }

    private void exitApp(DialogInterface dialogInterface, int i) {
        finish();
        // System.exit(0) ends the whole process, so every component running in it stops too, not
        // just this activity.
        System.exit(0);
    }

    /**
     * Every click on the switch comes through here, and only a grant calls toggleFlashStatus, so
     * turning flashing off also needs the permissions granted. Below API 21 the method does
     * nothing.
     */
    public void requestPermissions() {
        // Permissions are requested from API 21, the app's lowest level, on.
        if (Build.VERSION.SDK_INT >= 21) {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    // IS_PERMISSION_DENIED counts denials. The first moves it from 0 to 1 and the
                    // second from 1 to 2; the third and later ones, with the value at 2, open the
                    // settings dialog instead.
                    int isPermissionDenied = prefs.getInt("IS_PERMISSION_DENIED", 0);

                    if (isPermissionDenied == 0) {
                        prefs.edit().putInt("IS_PERMISSION_DENIED", 1).apply();
                    } else if (isPermissionDenied == 1) {
                        prefs.edit().putInt("IS_PERMISSION_DENIED", 2).apply();
                    } else {
                        showPermissionDeniedDialog();
                    }
                }

                @Override
                public void onPermissionGranted() {
                    // A grant also turns on call alerts, the flag the call receiver checks, before
                    // the master switch flips.
                    prefs.edit().putString("CALL_STATUS", "ON").apply();
                    toggleFlashStatus();
                }
            };
            TedPermission.with(this)
                    .setPermissionListener(permissionListener)
                    .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.INTERNET)
                    .check();
        }
    }


    private void showPermissionDeniedDialog() {

        // Build the permission settings dialog
        permissionDialog = new AlertDialog.Builder(this);
        permissionDialog.setTitle(R.string.permission_settings);
        permissionDialog.setMessage(R.string.permission_title);

        // Not cancelable, so the user must pick grant or no to close it.
        permissionDialog.setCancelable(false);
        permissionDialog.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                returningFromSettings = true;

                // Open up app settings if user wants to grant permissions
                // from settings themselves
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                // Request code 101 is what onActivityResult matches to re-check permissions when
                // the user comes back.
                startActivityForResult(intent, 101);
            }
        });
        permissionDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        permissionDialog.show();
    }


    public void toggleFlashStatus() {
        // Decides from the stored value, not the button text. ON becomes OFF with start shown in
        // white, and any other value becomes ON with stop shown in red.
        if (Objects.equals(prefs.getString("FLASH_APP_STATUS", "OFF"), "ON")) {
            appSwitchButton.setText(getResources().getString(R.string.start_action));
            appSwitchButton.setTextColor(getResources().getColor(R.color.white));
            // apply() updates the in-memory value at once and writes it to disk in the background.
            prefs.edit().putString("FLASH_APP_STATUS", "OFF").apply();
            Toast.makeText(EntryActivity.this, R.string.stop_toast, Toast.LENGTH_SHORT).show();
        } else {
            appSwitchButton.setText(getResources().getString(R.string.stop_action));
            appSwitchButton.setTextColor(getResources().getColor(R.color.red));
            prefs.edit().putString("FLASH_APP_STATUS", "ON").apply();
            Toast.makeText(EntryActivity.this, R.string.start_toast, Toast.LENGTH_SHORT).show();
        }
    }


    /*Code to Exit From App*/
    @Override
    public void onBackPressed() {
        // The first press shows the confirm dialog and raises the count to 1. Because the count is
        // never reset, any later press exits the process without asking, even after the user chose
        // No.
        if (backPressCount == 1) {
            finish();
            System.exit(0);
        } else {
            backPressCount += 1;
            confirmExit();
        }
    }

    private void showFirstDialog() {
        // Create custom dialog object
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customDialogStyle);
        // Inflate the custom dialog layout
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the dialog supplies its own window.
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.custom_dialog, null, false);
        builder.setView(v);
        // Created from the builder so the OK handler can dismiss this exact dialog.
        final AlertDialog dialogInformation = builder.create();

        /* Declare the dialog box components */
        Button buttonOk = v.findViewById(R.id.buttonOk);
        // OK closes the dialog and continues to the permission check, the same path later clicks
        // take directly.
        buttonOk.setOnClickListener(view -> {
            dialogInformation.dismiss();
            requestPermissions();
        });
        dialogInformation.show();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the settings visit from the denied-permission dialog uses 101; resultCode is not
        // used, and the current permission state is read instead.
        if (requestCode == 101) {
            int permissionReadPhoneState = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int permissionCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            // Phone-state and camera must both be granted now before the switch flips; INTERNET is
            // not checked here.
            if (permissionReadPhoneState == PackageManager.PERMISSION_GRANTED && permissionCamera == PackageManager.PERMISSION_GRANTED)
                toggleFlashStatus();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.privacy, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.rate_us_meu:
                openPlayStoreListing();
                break;
            case R.id.share_menu:
                shareApp();
                break;
            case R.id.action_view_privacy:
                startActivity(new Intent(context, PrivacyPolicyActivity.class));
                break;

            case R.id.action_more_apps:
                openDeveloperPage();
                break;

            case R.id.log_off_menu:
                confirmExit();
                break;

        }
        // Returns true for every item, whether or not a case matched.
        return true;
    }

    private void openDeveloperPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio"));
        startActivity(intent);
    }

    private void openPlayStoreListing() {
        final String appPackageName = this.getPackageName();
        try {
            // The market: scheme opens an installed store app. Without one, startActivity throws
            // ActivityNotFoundException and the web listing opens instead.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /*LOAD FULL SCREEN AD*/
    private void loadInterstitialAd() {
        // Create ad request.
        AdRequest adRequest = new AdRequest.Builder().build();
        // Begin loading your interstitial.
        interstitialAd.loadAd(adRequest);
    }

    /*show admob native ad*/
    private void showNativeAd(UnifiedNativeAd unifiedNativeAd) {

        // Placeholder in the activity layout; earlier ad views are removed before the new one is
        // added.
        FrameLayout frameLayout =
                findViewById(R.id.fl_adplaceholder);

        // Inflated with no parent, so it is attached only by the addView call below.
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
                .inflate(R.layout.native_add_small, null);
        populateNativeAdView(unifiedNativeAd, adView);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }


    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Each asset view is registered with the ad view before its content is set, so the ad view
        // knows which child shows which asset.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Missing optional assets are hidden. INVISIBLE keeps their space in the layout, while the
        // icon uses GONE and gives up its space.
        if (nativeAd.getBody() == null) {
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
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called last, once every asset view is filled, to bind the ad to this view.
        adView.setNativeAd(nativeAd);
    }

}
