/*
 * Settings screen where the user sets three stored values with seek bars: the flash count, the
 * interval in ms and the battery limit in percent. It then starts the flash service once
 * permissions are granted. onCreate sets up an interstitial ad and a native ad, then calls
 * initViews, which wires the bars and fills them from the "FLASH_PREF" store through
 * loadPreferences. While a bar is dragged, onProgressChanged copies its value into a field; only
 * onStopTrackingTouch writes that field to preferences and the label. The Done button shows a
 * one-time intro dialog, then requestPermissions; from the third denial on, a dialog sends the
 * user to the system app settings, and onActivityResult re-checks permissions on return.
 */
package com.pridelin.flash.alert;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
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

public class AdvanceSettingsActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {

    /**
     * Labels showing the current value of each seek bar, kept in step by updateLabels and
     * onStopTrackingTouch.
     */
    TextView flashesText;
    TextView intervalText;
    TextView batteryText;

    SeekBar flashCounterSeekBar;
    SeekBar flashIntervalSeekBar;
    SeekBar batteryLimitSeekBar;
    Button doneButton;

    /**
     * Set to this activity in onCreate; showFirstDialog and startFlashService depend on it being
     * assigned first.
     */
    Context context;
    /**
     * Working copies of the three bar values. onProgressChanged updates them on every move, and
     * they reach preferences only when a drag ends.
     */
    int flashCount = 0;
    int flashInterval = 0;
    int batteryLevel = 0;

    private InterstitialAd interstitialAd;
    AdLoader nativeAdLoader;

    SharedPreferences prefs;
    /**
     * Set to true just before the app details screen is opened from the permission dialog.
     */
    boolean returnedFromSettings;

    /**
     * Holds the builder of the most recent permission dialog; each call to showPermissionDialog
     * replaces it.
     */
    AlertDialog.Builder dialogBuilder = null;

    /**
     * The dialog cannot be cancelled, so the user must pick Grant or No. Grant opens this app's
     * details page in system settings, and No just closes it.
     */
    private void showPermissionDialog() {
        dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.permission_settings);
        dialogBuilder.setMessage(R.string.permission_title);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                returnedFromSettings = true;
                // The "package" URI built from this app's package name points the settings screen
                // at this app's own details page, where permissions can be granted by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                intent.setData(uri);
                // Request code 101 must match the check in onActivityResult, or nothing happens on
                // return.
                startActivityForResult(intent, 101);
            }
        });
        dialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        dialogBuilder.show();
    }

    /**
     * Uses the same keys that onStopTrackingTouch writes. When a key is not stored, count and
     * interval default to 0 and the battery limit defaults to 20.
     */
    private void loadPreferences() {
        prefs = getSharedPreferences("FLASH_PREF", Context.MODE_PRIVATE);
        flashCount = prefs.getInt("FLASH_COUNT", 0);
        flashInterval = prefs.getInt("FLASH_INTERVAL", 0);
        batteryLevel = prefs.getInt("BATTERY_LEVEL", 20);
        // updateLabels reads prefs again rather than the fields, so prefs must be assigned before
        // this call.
        updateLabels();
    }

    /**
     * Called by the native ad loader for each ad it receives. Each call clears the placeholder
     * first, so of the three requested ads only the last one to arrive stays on screen.
     */
    private void showNativeAd(UnifiedNativeAd nativeAd) {
        FrameLayout frameLayout = findViewById(R.id.fl_adplaceholder);
        UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater().inflate(R.layout.ad_unified_small, null);
        populateNativeAdView(nativeAd, adView);
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    /**
     * Registers each asset view with the ad view first, then fills each optional asset or hides it
     * when the ad lacks it. The headline is set without a null check. A missing icon uses GONE,
     * which removes its space, while the other missing assets use INVISIBLE, which keeps their
     * space in the layout.
     */
    private void populateNativeAdView(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        // Set the ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

        // Assets that are missing are hidden.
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
            ((ImageView) adView.getIconView()).setImageDrawable(
                    nativeAd.getIcon().getDrawable());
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

        // Called last, after every asset view has been registered and filled.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Called on creation and again after each close, so a fresh ad is ready for the next show.
     */
    private void loadInterstitialAd() {
       interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Must run after setContentView, because every lookup here needs the inflated layout.
     */
    private void initViews() {
        flashesText = findViewById(R.id.flashes_txt);
        intervalText = findViewById(R.id.interval_txt);
        batteryText = findViewById(R.id.batteryLimit);


        flashCounterSeekBar = findViewById(R.id.flashCounterSeekBar);
        flashCounterSeekBar.setOnSeekBarChangeListener(this);


        flashIntervalSeekBar = findViewById(R.id.flashIntervalSeekBar);
        flashIntervalSeekBar.setOnSeekBarChangeListener(this);

        batteryLimitSeekBar = findViewById(R.id.batteryLimitSeekBar);
        batteryLimitSeekBar.setOnSeekBarChangeListener(this);

        doneButton = findViewById(R.id.done_btn);
        doneButton.setOnClickListener(this);

        // Ranges are count 0–20, interval 0–500 ms and battery 0–100 %. They are set before
        // loadPreferences so stored values are not clamped to the default maximum of 100; for
        // example, a stored interval of 300 would otherwise show as 100.
        flashCounterSeekBar.setMax(20);
        flashIntervalSeekBar.setMax(500);
        batteryLimitSeekBar.setMax(100);

        // Runs last so the listeners and ranges are in place when the stored values are applied.
        loadPreferences();
    }

    /**
     * setProgress may fire onProgressChanged, which copies each value into its field. A SeekBar
     * clamps values above its maximum, and the count and interval labels read the clamped
     * progress.
     */
    private void updateLabels() {
        flashCounterSeekBar.setProgress(prefs.getInt("FLASH_COUNT", 0));
        flashIntervalSeekBar.setProgress(prefs.getInt("FLASH_INTERVAL", 0));
        batteryLimitSeekBar.setProgress(prefs.getInt("BATTERY_LEVEL", 20));

        flashesText.setText(String.valueOf(flashCounterSeekBar.getProgress()));

        intervalText.setText(flashIntervalSeekBar.getProgress() + " ms");


        // Unlike the other two labels, this one uses the batteryLevel field; loadPreferences has
        // just read that field from the same key.
        batteryText.setText(batteryLevel + " %");
    }

    /**
     * Reached only on the first Done press (see onClick). OK closes the dialog and continues to
     * the permission request.
     */
    private void showFirstDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.customDialogStyle);
        View view = LayoutInflater.from(context).inflate(R.layout.custom_dialog, null, false);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        Button btnOK = view.findViewById(R.id.buttonOk);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                requestPermissions();
            }
        });

        dialog.show();
    }

    /**
     * On grant, CALL_STATUS is stored as "ON" and the service starts. On denial,
     * IS_PERMISSION_DENIED steps from 0 to 1 and then to 2. The third denial, and every one after
     * it, shows the settings dialog without changing the counter.
     */
    public void requestPermissions() {
        // Runs from API 21, the app's lowest level, on.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            PermissionListener permissionListener = new PermissionListener() {
                @Override
                public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                    if (prefs.getInt("IS_PERMISSION_DENIED", 0) == 0) {
                        prefs.edit().putInt("IS_PERMISSION_DENIED", 1).apply();
                    } else if (prefs.getInt("IS_PERMISSION_DENIED", 0) == 1) {
                        prefs.edit().putInt("IS_PERMISSION_DENIED", 2).apply();
                    } else {
                        showPermissionDialog();
                    }
                }

                @Override
                public void onPermissionGranted() {
                    prefs.edit().putString("CALL_STATUS", "ON").apply();
                    startFlashService();
                }
            };

            // TedPermission reports the result for phone state, camera and internet through the
            // listener above.
            TedPermission.with(this)
                    .setPermissionListener(permissionListener)
                    .setPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA, Manifest.permission.INTERNET)
                    .check();
        }
    }


    /**
     * Starts SimplifiedService through its static startWork helper with an explicit intent, then
     * shows the "testing" toast.
     */
    public void startFlashService() {
        Intent intent = new Intent(this, SimplifiedService.class);
        SimplifiedService.startWork(context, intent);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.testing), Toast.LENGTH_LONG).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // INTERNET is not checked again here. The service starts only when both are granted.
        if (requestCode == 101) {
            int readPhoneStateStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
            int cameraStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

            // If either permission is still denied, the screen stays as it is with no message.
            if (readPhoneStateStatus == PackageManager.PERMISSION_GRANTED && cameraStatus == PackageManager.PERMISSION_GRANTED) {
                startFlashService();
            }
        }
    }

    /**
     * Only the Done button is handled. FIRST_DIALOG is set to 1 before the dialog is shown, so the
     * intro appears once across launches even if the user leaves without pressing OK.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.done_btn) {
            if (prefs.getInt("FIRST_DIALOG", 0) == 0) {
                prefs.edit().putInt("FIRST_DIALOG", 1).apply();
                showFirstDialog();
            } else {
                requestPermissions();
            }
        }
    }

    /**
     * Order matters: the layout comes first, then the action bar up button, ads, and initViews
     * last. The native ad failure listener is empty, so on failure the placeholder stays as laid
     * out.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_advance_settings);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        context = this;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
        // Reloads after each close so the next show has an ad ready.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();

        nativeAdLoader = new AdLoader.Builder(this, this.getResources().getString(R.string.admob_native_ad_id))
                .forUnifiedNativeAd(nativeAd -> {
                    // Show the ad.
                    showNativeAd(nativeAd);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                })
                .withNativeAdOptions(new NativeAdOptions.Builder()
                        .build())
                .build();
        // Requests three native ads; each one that arrives is passed to showNativeAd.
        nativeAdLoader.loadAds(new AdRequest.Builder().build(), 3);
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The up arrow behaves like back, and every selection returns true, so all menu items count as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Only copies the progress into the matching field. Saving and label updates wait for
     * onStopTrackingTouch, so preferences are not written on every step of a drag.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        switch (seekBar.getId()) {
            case R.id.flashCounterSeekBar:
                flashCount = progress;
                break;

            case R.id.flashIntervalSeekBar:
                flashInterval = progress;
                break;
            case R.id.batteryLimitSeekBar:
                batteryLevel = progress;
                break;
            default:
                break;
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves the value when a drag ends, with one apply per drag, and updates the label from the
     * field last set in onProgressChanged.
     */
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        switch (seekBar.getId()) {
            case R.id.flashCounterSeekBar:
                flashesText.setText(String.valueOf(flashCount));
                prefs.edit().putInt("FLASH_COUNT", flashCount).apply();
                break;
            case R.id.flashIntervalSeekBar:
                intervalText.setText(flashInterval + " ms");
                prefs.edit().putInt("FLASH_INTERVAL", flashInterval).apply();
                break;

            case R.id.batteryLimitSeekBar:
                batteryText.setText(batteryLevel + " %");
                prefs.edit().putInt("BATTERY_LEVEL", batteryLevel).apply();
                break;
            default:
                break;
        }

    }
}
