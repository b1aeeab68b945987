/*
 * Small helpers for running work on the main thread and for checking resource names.
 */
package com.fenvalor;

import android.os.Handler;
import android.os.Looper;

import java.util.regex.Pattern;

public class OSUtils {
    private static final Pattern RESOURCE_NAME = Pattern.compile("^[a-z_][a-z0-9_]*$");

    public static void runOnMainUIThread(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            // Off the main thread, the runnable is queued and the caller returns without waiting
            // for it.
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** A resource name aapt accepts, such as a raw sound's. */
    public static boolean isValidResourceName(String name) {
        return name != null && RESOURCE_NAME.matcher(name).matches();
    }
}
