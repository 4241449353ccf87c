package com.pridelin.flash.alert;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the flash service when a notification arrives from a package stored in the repository. It
 * applies the same preference, battery and ringer-mode gates as incoming calls.
 */
public class AppNotificationListener extends NotificationListenerService {

    Context context;
    NotificationRepository repository;

    List<MonitoredApp> monitoredApps = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        repository = new NotificationRepository(context);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // The monitored list is re-read from the repository on every posted notification, so
        // changes take effect without restarting the listener.
        if (isMonitoredApp(sbn.getPackageName())) {
            checkAndStartFlash();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }


    private void checkAndStartFlash() {
        int i = getRingerMode();

        final SharedPreferences prefs = context.getSharedPreferences("FLASH_PREF", 0);
        String get_flash_status = prefs.getString("FLASH_APP_STATUS", "OFF"); //get 'FLASH STATUS' from the sharedPref
        String get_apps_status = prefs.getString("APPS_STATUS", "OFF"); //get 'APPS STATUS' from the sadharedPref
        String get_manual_status = prefs.getString("PHONE_MODE", "NVS"); //get 'MANUAL STATUS' from the sharedPref
        int get_battery_level = prefs.getInt("BATTERY_LEVEL", 20);

        String get_sms_status = prefs.getString("SMS_STATUS", "OFF");

        // Either the apps switch or the SMS switch set to "ON" enables flashing here. A PHONE_MODE
        // of the literal string "null" disables it.
        if (get_flash_status.equals("ON") && (get_apps_status.equals("ON") || get_sms_status.equals("ON")) && !get_manual_status.equals("null")) {

            // BATTERY_LEVEL is a minimum: with the default of 20, flashing needs a battery level
            // of at least 20.
            if (get_battery_level <= BatteryHelper.getBatteryLevel(context) && i != 333) {
                // PHONE_MODE letters: N = normal (2), V = vibrate (1), S = silent (0) ringer mode
                if (get_manual_status.equals("N") && i == 2 || get_manual_status.equals("V") && i == 1 || get_manual_status.equals("S") && i == 0 || (get_manual_status.equals("NV") || get_manual_status.equals("VN")) && (i == 2 || i == 1) || (get_manual_status.equals("NS") || get_manual_status.equals("SN")) && (i == 2 || i == 0) || ((get_manual_status.equals("VS") || get_manual_status.equals("SV")) && (i == 1 || i == 0)) || (get_manual_status.contains("S") && get_manual_status.contains("V") && get_manual_status.contains("N")) && (i == 1 || i == 0 || i == 2)) {
                    startFlashService(context);
                }
            }

        }

    }

    private boolean isMonitoredApp(String appPackageName) {
        if (repository == null)
            repository = new NotificationRepository(context);
        try {
            // An empty repository result becomes null, so the loop is skipped and false is
            // returned. A NullPointerException keeps the previously loaded list.
            monitoredApps = repository.getMonitoredApps().size() > 0 ? repository.getMonitoredApps() : null;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (monitoredApps != null && monitoredApps.size() > 0) {
            for (int i = 0; i < monitoredApps.size(); i++) {
                if (monitoredApps.get(i).getPackageName().equals(appPackageName))
                    return true;
            }
        }
        return false;
    }

    // 333 marks an unavailable audio service
    private int getRingerMode() {
        AudioManager t = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
        return (t != null) ? t.getRingerMode() : 333;
    }

    private void startFlashService(Context context) {
        // This intent names only the target service and carries no data from the notification.
        Intent intent = new Intent(AppNotificationListener.this, SimplifiedService.class);
        SimplifiedService.startWork(context, intent);
    }

}
