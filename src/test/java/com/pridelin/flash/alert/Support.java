package com.pridelin.flash.alert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

/** What the tests share: the app, its preferences, the main looper, the battery and the job queue. */
final class Support {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences("FLASH_PREF", 0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void battery(int level) {
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * JobIntentService caches its job queue per service in a static map, which outlives a test's
     * application here (one class loader), where Android starts a new process.
     */
    static void freshJobQueue() throws Exception {
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** Flash jobs enqueued, then cleared for the next case. */
    static int takeFlashJobs() {
        JobScheduler scheduler = app().getSystemService(JobScheduler.class);
        int jobs = scheduler.getAllPendingJobs().size();
        scheduler.cancelAll();
        return jobs;
    }
}
