package com.pridelin.flash.alert;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/**
 * Starts the flash service when a phone-state broadcast reports ringing. It checks the preference,
 * battery and ringer-mode gates first.
 */
public class MainBroadcastReceiver extends BroadcastReceiver {

    Context context;
    Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Kept in fields because checkAndStartFlash and startFlashService read them.
        this.context = context;
        this.intent = intent;

        if (intent != null && intent.getAction() != null)
            if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
                handlePhoneState(intent);
    }

    private void handlePhoneState(Intent intent) {

        // Only the RINGING state triggers a flash; off-hook and idle changes are ignored.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != null)
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                    .equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                checkAndStartFlash();
            }
    }

    private void checkAndStartFlash() {
        int i = getRingerMode();

        final SharedPreferences prefs = context.getSharedPreferences("FLASH_PREF", 0);
        String get_flash_status = prefs.getString("FLASH_APP_STATUS", "OFF"); //get 'FLASH STATUS' from the sharedPref
        // CALL_STATUS defaults to "ON", so calls flash unless the preference has been set
        // otherwise.
        String get_call_status = prefs.getString("CALL_STATUS", "ON"); //get 'CALL STATUS' from the sharedPref
        String get_manual_status = prefs.getString("PHONE_MODE", "NVS"); //get 'MANUAL STATUS' from the sharedPref
        // The default minimum battery level here is 0, unlike 20 in the notification listener, so
        // by default calls flash at any battery level.
        int get_battery_level = prefs.getInt("BATTERY_LEVEL", 0);

        if (get_flash_status.equals("ON") && get_call_status.equals("ON") && !get_manual_status.equals("null")) {

            // 333 means no ringer mode could be read, and it blocks flashing.
            if (get_battery_level <= BatteryHelper.getBatteryLevel(context) && i != 333) {
                // PHONE_MODE letters: N = normal (2), V = vibrate (1), S = silent (0) ringer mode
                if (get_manual_status.equals("N") && i == 2 || get_manual_status.equals("V") && i == 1 || get_manual_status.equals("S") && i == 0 || (get_manual_status.equals("NV") || get_manual_status.equals("VN")) && (i == 2 || i == 1) || (get_manual_status.equals("NS") || get_manual_status.equals("SN")) && (i == 2 || i == 0) || ((get_manual_status.equals("VS") || get_manual_status.equals("SV")) && (i == 1 || i == 0)) || (get_manual_status.contains("S") && get_manual_status.contains("V") && get_manual_status.contains("N")) && (i == 1 || i == 0 || i == 2)) {
                    startFlashService(context);
                }
            }
        }
    }


    // 333 marks an unavailable audio service
    private int getRingerMode() {
        AudioManager t = (AudioManager) (context.getSystemService(Context.AUDIO_SERVICE));
        return (t != null) ? t.getRingerMode() : 333;
    }

    private void startFlashService(Context context) {
        // The received PHONE_STATE intent itself, extras included, is handed to the service.
        SimplifiedService.startWork(context, intent);
    }
}
