package com.zalmetec.lumina.utils;

import android.app.Application;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * The main Application class for the Lumina app. Extends the base {@link Application}
 * to provide a single, centralized point for handling initial app setup.
 *
 */
public class LuminaApplication extends Application {

    /**
     * Called once when the entire application process is first created.
     * This is the ideal place for app-wide, one-time setup operations.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Create the notification channel for the Word of the Day feature.
        NotificationHelper.createNotificationChannel(this);

        scheduleWordOfTheDayWorker();
    }

    /**
     * Sets up a periodic background task that wakes up every 2 hours to show the word of the day.
     */
    private void scheduleWordOfTheDayWorker() {
        PeriodicWorkRequest dailyWorkRequest =
                new PeriodicWorkRequest.Builder(WordOfTheDayWorker.class, 2, TimeUnit.HOURS)
                        .build();

        // KEEP leaves an existing "WordOfTheDayWork" schedule untouched and drops this request, so
        // calling this on every process start never resets the 2-hour period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
                "WordOfTheDayWork",
                ExistingPeriodicWorkPolicy.KEEP,
                dailyWorkRequest);
    }

}
