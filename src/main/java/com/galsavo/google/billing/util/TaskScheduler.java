/*
 * One shared instance posts each task to the main looper, building a new Handler per call. A delay
 * of 0 simply moves the task onto the main thread.
 */
package com.galsavo.google.billing.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs delayed tasks on the main thread.
 */
public class TaskScheduler {
    private static final TaskScheduler instance = new TaskScheduler();

    private TaskScheduler() {
    }

    public static TaskScheduler getInstance() {
        return instance;
    }

    public void postDelayed(Runnable task, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMillis);
    }
}
