/*
 * Decides which of four listener callbacks a runtime-permission check fires, combining the granted
 * state, the activity's rationale hint and a first-ask flag kept in SharedPrefsHelper. Each
 * checkPermission call fires exactly one callback.
 */
package com.fenvalor;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Utils Class to assist in handling system permission.
 */

public class PermissionUtils {
    /**
     * Runtime permissions exist from API 23; below it permissions are granted at install, so
     * nothing is asked.
     */
    public static boolean shouldAskPermission() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    private static boolean shouldAskPermission(Context context, String permissionName) {
        if (shouldAskPermission()) {
            int permissionResult = ContextCompat.checkSelfPermission(context, permissionName);
            return (permissionResult != PackageManager.PERMISSION_GRANTED);
        }
        return false;
    }

    public interface PermissionAskListener {
        void onPermissionAsk();

        void onPermissionPreviouslyDenied();

        void onPermissionGranted();

        void onPermissionDisabled();

    }


    /**
     * A granted permission, or any permission below API 23, goes to onPermissionGranted. Otherwise
     * a rationale hint means an earlier denial. Without one, the first call for a permission fires
     * onPermissionAsk and later calls fire onPermissionDisabled. When the context has no Activity
     * behind it, the rationale step is skipped.
     */
    public static void checkPermission(
            Context context, String permission,
            PermissionAskListener askListener) {
        if (shouldAskPermission(context, permission)) {
            if (shouldAskPermission()) {
                Activity currentActivity = Utils.getActivityFromContext(context);
                if (currentActivity != null) {
                    Log.d("currentActivity", "Alo Alo");
                }
                if ((currentActivity != null) && ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission)) {
                    askListener.onPermissionPreviouslyDenied();
                } else {
                    if (SharedPrefsHelper.isFirstTimeAskingPermission(context, permission)) {
                        // The flag is cleared before the listener runs, so the next check without
                        // a rationale hint lands in onPermissionDisabled.
                        SharedPrefsHelper.firstTimeAskingPermission(context, permission, false);
                        askListener.onPermissionAsk();
                    } else {
                        askListener.onPermissionDisabled();
                    }
                }

            }
        } else
            askListener.onPermissionGranted();
    }
}
