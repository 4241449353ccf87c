/*
 * Lists the installed non-system apps so the user can mark which ones to monitor, merging in the
 * choices saved in NotificationRepository. onCreate loads the saved selection, builds and sorts
 * the MonitoredApp list, and hands it to AppListAdapter. Changes made through the adapter are
 * written back in onPause by comparing each item's priority with the saved set. A banner ad is
 * loaded after layout, and an interstitial ad is shown on some taps.
 */
package com.pridelin.flash.alert;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AppListActivity extends AppCompatActivity {

    Context context;
    ListView appListView;
    List<ApplicationInfo> installedApps = null;
    AppListAdapter adapter;
    List<MonitoredApp> appList = new ArrayList<>();
    /**
     * The persistent store behind selectedApps; selectedApps is a snapshot taken from it in
     * onCreate.
     */
    NotificationRepository selectionStore;
    List<MonitoredApp> selectedApps = new ArrayList<>();

    AdView bannerAd;
    private InterstitialAd interstitialAd;
    private FrameLayout adContainer;


    /**
     * Matches on package name only, with a linear scan of the saved list.
     */
    private boolean isSelected(MonitoredApp app) {
        for (int j = 0; j < selectedApps.size(); j++) {
            if (selectedApps.get(j).getPackageName().equals(app.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The adaptive banner needs its width in dp, which is the container width in pixels divided by
     * the screen density. For example, 1080 px at density 3.0 gives 360 dp.
     */
    private AdSize createAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;
        float adWidth = adContainer.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidth == 0) {
            adWidth = outMetrics.widthPixels;
        }

        int adWidthInt = (int) (adWidth / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidthInt);
    }

    /**
     * Every app starts with priority 0; saved apps are then given priority 1 and their saved
     * position. The nested loop compares package names, so its cost is saved × installed. The sort
     * uses MonitoredApp's own ordering.
     */
    private List<MonitoredApp> buildAppList(List<ApplicationInfo> installedApps) {

        List<MonitoredApp> listApps = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();

        for (int i = 0; i < installedApps.size(); i++) {

            ApplicationInfo appInfo = installedApps.get(i);
            if (appInfo != null) {
                String name = appInfo.loadLabel(packageManager).toString();
                String packageName = appInfo.packageName;
                Drawable icon = appInfo.loadIcon(packageManager);
                MonitoredApp app = new MonitoredApp(name, packageName, 0, icon);
                listApps.add(app);
            }

        }

        if (selectedApps.size() > 0) {
            for (int i = 0; i < selectedApps.size(); i++) {
                for (int j = 0; j < listApps.size(); j++) {
                    if (selectedApps.get(i).getPackageName().equals(listApps.get(j).getPackageName())) {
                        listApps.get(j).setPriority(1);
                        listApps.get(j).setPosition(selectedApps.get(i).getPosition());
                    }
                }
            }
        }


        Collections.sort(listApps);

        return listApps;
    }

    /**
     * Removes apps flagged as system in place. Removing through the iterator lets the list shrink
     * during the loop without a ConcurrentModificationException.
     */
    private List<ApplicationInfo> getInstalledApps(Context context) {

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        Iterator<ApplicationInfo> li = packages.iterator();
        while (li.hasNext()) {
            ApplicationInfo appInfo = li.next();
            if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                li.remove();
            }
        }

        return packages;
    }

    /**
     * Taps at positions 0, 3, 6 and so on show the interstitial if one is loaded; other taps do
     * nothing here. Each such tap sets the listener again so the ad reloads after it is closed.
     */
    private void onItemClicked(AdapterView<?> parent, View view, int position, long id) {
        if (position % 3 == 0) {
            if (interstitialAd.isLoaded()) {
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    loadInterstitialAd();
                }
            });
        }
    }

    /**
     * Runs through post from onCreate, so the container has been measured by then. Each call
     * creates a new AdView and replaces whatever the container held.
     */
    private void loadBannerAd() {
        bannerAd = new AdView(this);
        bannerAd.setAdUnitId(getString(R.string.banner));
        adContainer.removeAllViews();
        adContainer.addView(bannerAd);

        AdSize adSize = createAdSize();
        bannerAd.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
    }

    private void loadInterstitialAd() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_app_list);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        context = this;

        appListView = findViewById(R.id.AppListView);

        // start bannerAd loading
        adContainer = findViewById(R.id.ad_view_container);
        // Posting waits until after layout, so createAdSize reads the real container width rather
        // than 0.
        adContainer.post(() -> loadBannerAd());

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.interstitial));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });

        loadInterstitialAd();

        // The selection must be loaded before buildAppList, which uses it to mark the saved apps.
        selectionStore = new NotificationRepository(context);
        selectedApps = selectionStore.getMonitoredApps();



        installedApps = getInstalledApps(context);
        appList = buildAppList(installedApps);

        adapter = new AppListAdapter(context, appList);
        appListView.setAdapter(adapter);

        appListView.setOnItemClickListener(
                (parent, view, position, id) -> onItemClicked(parent, view, position, id));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null) {
            bannerAd.destroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Runs on every pause, so leaving or backgrounding the screen saves the current selection of
     * each adapter item.
     */
    @Override
    protected void onPause() {
        if (bannerAd != null) {
            bannerAd.pause();
        }
        for (int i = 0; i < adapter.getItems().size(); i++) {
            updateSelection(adapter.getItems().get(i).getPriority(), adapter.getItems().get(i));
        }

        super.onPause();
    }

    /**
     * Adds an app newly marked with priority 1 and removes a saved app now at priority 0; in every
     * other case the store already matches, so nothing changes.
     */
    private void updateSelection(int priority, MonitoredApp app) {
        if (!isSelected(app) && priority == 1)
            selectionStore.addApp(app);
        else if (isSelected(app) && priority == 0) {
            selectionStore.removeApp(app);
        }
    }

    /**
     * Resumes the banner that onPause paused, if one exists.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bannerAd != null) {
            bannerAd.resume();
        }
    }
}
