package com.fenvalor;

import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/** Version rules for the notification's pending intents. */
class BuildUtil {
    /** Android 12 blocks starting an activity from a broadcast trampoline for apps that target it. */
    static boolean shouldDisableTrampolines(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S;
    }

    /** Android 12 requires every pending intent to say whether it is mutable. */
    static int createIntentFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
