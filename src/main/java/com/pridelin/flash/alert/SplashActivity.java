package com.pridelin.flash.alert;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class SplashActivity extends AppCompatActivity {
    int firstEntry = 0;
    private int progress = 0;
    ProgressBar progressBar;
    boolean splashDone = false;
    private final Handler handler = new Handler();

    // Initialise preferences and other work
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Load the layout
        setContentView(R.layout.splash_activity);

        //***Obtain the first entry variable for our first entry into application
        prefs = this.getSharedPreferences("FLASH_PREF", MODE_PRIVATE);
        // A stored 0 means the defaults have not been written yet. Setting the value to 1 makes
        // the block run once per preferences store.
        firstEntry = prefs.getInt("FIRST_ENTRY", 0);

        //***Update some key variables upon first entry
        if (firstEntry == 0) {
            // Defaults are 8 flashes, 50 ms between toggles, battery level 25, and all three phone
            // modes enabled. SMS_STATUS is not written, so SettingsActivity falls back to "OFF".
            prefs.edit().putInt("FIRST_ENTRY", 1).apply();
            prefs.edit().putInt("FLASH_COUNT", 8).apply();
            prefs.edit().putInt("FLASH_INTERVAL", 50).apply();
            prefs.edit().putInt("BATTERY_LEVEL", 25).apply();
            prefs.edit().putString("CALL_STATUS", "OFF").apply();
            prefs.edit().putString("APPS_STATUS", "OFF").apply();
            prefs.edit().putString("PHONE_MODE", "NVS").apply();
            prefs.edit().putString("FLASH_APP_STATUS","OFF").apply();
        } //end-if first entry

        progressBar = findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        // Start splash drawing thread and inside Handler update the progress bar
        Thread splashThread = new Thread(new Runnable() {
            public void run() {
                progress = 0;
                while (progress <= 100) {
                    // Update the progress bar and display the current value
                    handler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progress);
                        }
                    });

                    // Sleep for 30 milliseconds
                    try {
                        Thread.sleep(30);
                    } catch (Exception e) {
                    }
                    progress++;
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A splash closed or recreated meanwhile opens nothing.
                        if (isDestroyed()) return;
                        //Intent to switch to the entry activity
                        Intent i = new Intent(SplashActivity.this, EntryActivity.class);
                        startActivity(i);
                        // Finishing keeps the splash screen off the back stack.
                        finish();
                    }
                });
            }
            //end splashThread
        });
        splashThread.start();
    }
}
