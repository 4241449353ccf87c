/*
 * Starts SimplifiedService when the phone starts ringing and the stored settings allow flashing.
 * onReceive stores the context and intent in fields, filters for the PHONE_STATE action and hands
 * the ringing state to checkAndStartFlash. That method applies the master switch, the call switch,
 * a battery minimum and the PHONE_MODE ringer match. The helpers read those fields, so they must
 * run after onReceive sets them.
 */
package com.pridelin.flash.alert;

import static android.media.AudioManager.RINGER_MODE_NORMAL;
import static android.media.AudioManager.RINGER_MODE_SILENT;
import static android.media.AudioManager.RINGER_MODE_VIBRATE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

public class MainBroadcastReceiver extends BroadcastReceiver {

    Context context;
    Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;

        // The intent and its action are both checked for null before comparing; other actions are
        // ignored.
        if (intent != null && intent.getAction() != null)
            if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
                handlePhoneState(intent);
    }

    private void handlePhoneState(Intent intent) {

        // Only the ringing state leads to a flash; other call states pass through with no action.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != null)
            if (intent.getStringExtra(TelephonyManager.EXTRA_STATE)
                    .equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                checkAndStartFlash();
            }
    }

    private void checkAndStartFlash() {
        int ringerMode = getRingerMode();

        final SharedPreferences prefs = context.getSharedPreferences("FLASH_PREF", Context.MODE_PRIVATE);
        String flashStatus = prefs.getString("FLASH_APP_STATUS", "OFF");
        // CALL_STATUS defaults to "ON", so a missing value does not block call alerts;
        // FLASH_APP_STATUS defaults to "OFF" and must be set first.
        String callStatus = prefs.getString("CALL_STATUS", "ON");
        String phoneMode = prefs.getString("PHONE_MODE", "NVS");
        // With the default 0 and no stored minimum, any battery reading of 0 or more passes the
        // check below.
        int batteryLevel = prefs.getInt("BATTERY_LEVEL", 0);

        if (flashStatus.equals("ON") && callStatus.equals("ON") && !phoneMode.equals("null")) {

            if (batteryLevel <= BatteryHelper.getBatteryLevel(context) && ringerMode != 333) {
                // PHONE_MODE letters: N = normal, V = vibrate, S = silent ringer mode
                if (phoneMode.equals("N") && ringerMode == RINGER_MODE_NORMAL || phoneMode.equals("V") && ringerMode == RINGER_MODE_VIBRATE || phoneMode.equals("S") && ringerMode == RINGER_MODE_SILENT || (phoneMode.equals("NV") || phoneMode.equals("VN")) && (ringerMode == RINGER_MODE_NORMAL || ringerMode == RINGER_MODE_VIBRATE) || (phoneMode.equals("NS") || phoneMode.equals("SN")) && (ringerMode == RINGER_MODE_NORMAL || ringerMode == RINGER_MODE_SILENT) || ((phoneMode.equals("VS") || phoneMode.equals("SV")) && (ringerMode == RINGER_MODE_VIBRATE || ringerMode == RINGER_MODE_SILENT)) || (phoneMode.contains("S") && phoneMode.contains("V") && phoneMode.contains("N")) && (ringerMode == RINGER_MODE_VIBRATE || ringerMode == RINGER_MODE_SILENT || ringerMode == RINGER_MODE_NORMAL)) {
                    // Same ringer match as for notifications: "S" flashes only in silent mode,
                    // while "NVS" flashes in all three modes.
                    startFlashService(context);
                }
            }
        }
    }


    // 333 marks an unavailable audio service
    private int getRingerMode() {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (audioManager != null) ? audioManager.getRingerMode() : 333;
    }

    private void startFlashService(Context context) {
        // Passes on the PHONE_STATE broadcast intent kept by onReceive rather than building a new
        // one.
        SimplifiedService.startWork(context, intent);
    }
}
