/*
 * Listens to posted status-bar notifications and starts SimplifiedService to flash when the
 * posting app is in the repository's monitored list and the stored settings allow it. Each posted
 * notification reloads the monitored list. A match runs checkAndStartFlash, which reads FLASH_PREF
 * and checks the master switch, the app or SMS switch, a minimum battery level and the current
 * ringer mode against the allowed PHONE_MODE letters. onCreate must run first, since context is
 * set there and every helper reads it.
 */
package com.pridelin.flash.alert;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

public class AppNotificationListener extends NotificationListenerService {

    Context context;
    NotificationRepository repository;

    /**
     * Holds the list loaded by the last isMonitoredApp call; it becomes null when the repository
     * returns an empty list.
     */
    List<MonitoredApp> monitoredApps = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        repository = new NotificationRepository(context);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (isMonitoredApp(sbn.getPackageName())) {
            checkAndStartFlash();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }


    private void checkAndStartFlash() {
        int ringerMode = getRingerMode();

        final SharedPreferences prefs = context.getSharedPreferences("FLASH_PREF", Context.MODE_PRIVATE);
        String flashStatus = prefs.getString("FLASH_APP_STATUS", "OFF");
        String appsStatus = prefs.getString("APPS_STATUS", "OFF");
        String phoneMode = prefs.getString("PHONE_MODE", "NVS");
        int batteryLevel = prefs.getInt("BATTERY_LEVEL", 20);

        String smsStatus = prefs.getString("SMS_STATUS", "OFF");

        // FLASH_APP_STATUS and at least one of APPS_STATUS or SMS_STATUS must be "ON"; all default
        // to "OFF", so nothing flashes until the user enables them. The literal string "null" in
        // PHONE_MODE turns flashing off.
        if (flashStatus.equals("ON") && (appsStatus.equals("ON") || smsStatus.equals("ON")) && !phoneMode.equals("null")) {

            // BATTERY_LEVEL is a minimum: with the default 20, a current level of 15 skips the
            // flash and 20 or more lets it proceed. The 333 value from getRingerMode stops the
            // flash here when no audio service was found.
            if (batteryLevel <= BatteryHelper.getBatteryLevel(context) && ringerMode != 333) {
                // PHONE_MODE letters: N = normal, V = vibrate, S = silent ringer mode
                if (phoneMode.equals("N") && ringerMode == RINGER_MODE_NORMAL || phoneMode.equals("V") && ringerMode == RINGER_MODE_VIBRATE || phoneMode.equals("S") && ringerMode == RINGER_MODE_SILENT || (phoneMode.equals("NV") || phoneMode.equals("VN")) && (ringerMode == RINGER_MODE_NORMAL || ringerMode == RINGER_MODE_VIBRATE) || (phoneMode.equals("NS") || phoneMode.equals("SN")) && (ringerMode == RINGER_MODE_NORMAL || ringerMode == RINGER_MODE_SILENT) || ((phoneMode.equals("VS") || phoneMode.equals("SV")) && (ringerMode == RINGER_MODE_VIBRATE || ringerMode == RINGER_MODE_SILENT)) || (phoneMode.contains("S") && phoneMode.contains("V") && phoneMode.contains("N")) && (ringerMode == RINGER_MODE_VIBRATE || ringerMode == RINGER_MODE_SILENT || ringerMode == RINGER_MODE_NORMAL)) {
                    // Reached only when the ringer mode matches a letter in PHONE_MODE. For
                    // example, "NV" matches on vibrate but not on silent, and any string holding
                    // N, V and S, such as the default "NVS", matches all three modes.
                    startFlashService(context);
                }
            }

        }

    }

    private boolean isMonitoredApp(String appPackageName) {
        // Recreated here if null, so a lookup still works when onCreate has not set it.
        if (repository == null)
            repository = new NotificationRepository(context);
        try {
            // An empty list becomes null so the loop below is skipped; if the repository call
            // throws NullPointerException, the list from the previous call is kept.
            monitoredApps = repository.getMonitoredApps().size() > 0 ? repository.getMonitoredApps() : null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (monitoredApps != null && monitoredApps.size() > 0) {
            for (int i = 0; i < monitoredApps.size(); i++) {
                // Exact package-name comparison; the first hit returns true.
                if (monitoredApps.get(i).getPackageName().equals(appPackageName))
                    return true;
            }
        }
        return false;
    }

    // 333 marks an unavailable audio service
    private int getRingerMode() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager != null) ? audioManager.getRingerMode() : 333;
    }

    private void startFlashService(Context context) {
        // Explicit intent addressed to SimplifiedService, built from this service and passed with
        // the application context to startWork.
        Intent intent = new Intent(AppNotificationListener.this, SimplifiedService.class);
        SimplifiedService.startWork(context, intent);
    }

}
