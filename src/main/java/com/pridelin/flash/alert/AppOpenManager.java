/*
 * Loads and shows a full-screen app-open ad whenever the app process comes to the foreground. The
 * constructor hooks into activity callbacks, which keep currentActivity on the last started or
 * resumed activity. It also hooks into the process lifecycle, whose ON_START calls
 * showAdIfAvailable. A loaded ad stays usable for four hours after loadTime; if none is usable or
 * one is already on screen, a new load starts instead. Dismissing a shown ad clears it and loads
 * the next one, so a fresh ad is normally ready for the next return to the app.
 */
package com.pridelin.flash.alert;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Class that implements Application Lifecycle observer.
 */
public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {

    /**
     * Static, so the flag is shared by every instance in the process; it is set when the ad
     * appears and cleared on dismiss.
     */
    private static boolean isShowingAd = false;
    private final AppController appController;
    private AppOpenAd appOpenAd = null;
    /**
     * Activity passed to show(); updated on start and resume, cleared on destroy.
     */
    private Activity currentActivity;
    /**
     * Epoch milliseconds of the last successful load; 0 until one completes.
     */
    private long loadTime = 0;


    /**
     * Registers for activity and process lifecycle callbacks.
     */
    public AppOpenManager(AppController appController) {
        this.appController = appController;
        this.appController.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Request Ad Specification
     *
     * @return adRequest
     */
    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * Utility method to check if ad was loaded less than n hours ago.
     */
    private boolean wasLoadedWithinHours(long numHours) {
        // Elapsed milliseconds since the last load are compared with numHours in milliseconds. For
        // 4 hours the limit is 14,400,000, so an ad loaded 14,000,000 ms ago still counts and one
        // loaded 15,000,000 ms ago does not.
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSeconds = numHours * 3600000L;
        return dateDifference < numMilliSeconds;
    }

    /**
     * Request an ad
     */
    public void loadAd() {
        // Skips the request while a usable ad is held; an expired ad falls through and is
        // replaced.
        if (isAdAvailable()) {
            return;
        }
        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error.
                        super.onAdFailedToLoad(loadAdError);
                    }

                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        super.onAdLoaded(ad);
                        // Stores the ad and stamps loadTime, which starts its four-hour window.
                        appOpenAd = ad;
                        loadTime = (new Date()).getTime();
                    }
                };
        AdRequest request = createAdRequest();
        // Requests a portrait app-open ad with the application, not an activity, as context.
        AppOpenAd.load(this.appController, "ca-app-pub-0000000000000000/0000000000", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /**
     * Check if ad exists and can be shown.
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithinHours(4);
    }

    /**
     * Shows the ad if one isn't already showing.
     */
    public void showAdIfAvailable() {

        // Either case starts a load instead of showing; loadAd returns early while an unexpired ad
        // is held, so this makes no request while the current ad is still within its window.
        if (isShowingAd || !isAdAvailable()) {
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
            return;
        }
        Log.d("AppOpenManager", "Will show ad.");

        // Set the full screen callback.
        FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        appOpenAd = null;
                        isShowingAd = false;
                        loadAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isShowingAd = true;
                    }
                };

        // Shows over the last tracked activity; the callback above later clears appOpenAd and the
        // showing flag.
        appOpenAd.show(currentActivity, fullScreenContentCallback);

    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Start and resume both record the activity, keeping currentActivity on the one most
        // recently brought forward.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Dropping the reference here keeps a destroyed activity from being held by this object.
        currentActivity = null;
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    /**
     * Fires when the whole app process moves to the foreground, not for each activity, so the ad
     * is offered once per return to the app.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        showAdIfAvailable();
        Log.d("AppOpenManager", "onStart");
    }
}
