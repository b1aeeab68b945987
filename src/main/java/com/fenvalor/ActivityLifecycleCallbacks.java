/*
 * Tracks which activity is current as Android lifecycle callbacks arrive, and reacts to those
 * callbacks for the SDK. Only the first registration creates and registers an instance. The class
 * keeps static references to the current and last-foreground activities, plus pause and foreground
 * flags. On create it saves deep-link UTM values and the click beacon to shared prefs. On start it
 * may track a screen-view event, on resume it opens a push payload from the launching intent once
 * per push ID, and on destroy it hides the media template.
 */
package com.fenvalor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ParseException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fenvalor.MediaTemplate.MediaTemplate;

import java.util.Map;

import org.json.JSONObject;

public class ActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by onStop only when the stopped activity was still current; onDestroy clears it only
     * while isActivityPaused is true.
     */
    private static Activity lastForegroundActivity;
    /**
     * Static and shared by all callers; set on create, start and resume, and cleared when that
     * same activity is paused, stopped or destroyed, so getCurrentActivity can return null between
     * those events.
     */
    private static Activity currentActivity;

    /**
     * Instance flag, true from onActivityResumed until onActivityPaused.
     */
    private boolean isForeground = false;
    /**
     * Push ID last opened from a resumed intent; it starts empty and empty IDs are never opened,
     * so the first real ID always passes the check.
     */
    private String lastNotificationId = "";



    /**
     * Reads the static flag that onActivityPaused sets and onResume clears; it is false until the
     * first pause.
     */
    public static boolean isActivityPaused() {
        return isActivityPaused;
    }

    static boolean isActivityPaused;

    private static boolean registeredCallbacks = false;

    private static ActivityLifecycleCallbacks instance;

    private static final Logger logger = Logger.with(FenvalorSdk.LogLevel.DEBUG);

    /**
     * Private, so an instance can only come from registerActivityLifecycleCallbacks.
     */
    private ActivityLifecycleCallbacks() {
        super();
    }


    /**
     * The check is on the static instance, so later calls are ignored, even with another
     * Application.
     */
    public static void registerActivityLifecycleCallbacks(@NonNull Application context) {
        if (instance == null ) {
            instance = new ActivityLifecycleCallbacks();
            context.registerActivityLifecycleCallbacks(instance);
        }
    }


    private static void onDestroy(Activity activity) {
        logger.debug("onDestroy %s", activity.getComponentName());

        // lastForegroundActivity is released only when a pause has been seen since the last resume
        // and it is the activity being destroyed.
        if (isActivityPaused) {
            if (lastForegroundActivity != null && lastForegroundActivity.equals(activity)) {
                lastForegroundActivity = null;
            }
        }

        // hideTemplate is called for every destroyed activity, whether or not it was the current
        // one.
        MediaTemplate.getInstance().hideTemplate();

        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    private static void onStop(Activity activity) {

        // Moves the activity from current to last-foreground only if currentActivity still refers
        // to it when the stop arrives.
        if (currentActivity != null && currentActivity.equals(activity)) {
            lastForegroundActivity = currentActivity;
            currentActivity = null;
        }
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /** The activity the SDK is built from (as the Flutter plug-in builds it) is current until the callbacks hear otherwise. */
    static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    /**
     * Clears the paused flag and makes the activity current before looking at its intent extras
     * for a push payload.
     */
    private void onResume(Activity activity) {
        isActivityPaused = false;
        currentActivity = activity;

        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {

            Bundle bundle = activity.getIntent().getExtras();

            // An empty extras bundle ends the check early; currentActivity and the paused flag
            // have already been updated.
            if (bundle.isEmpty()) return;

            // A missing pushId yields the empty default, which the check below rejects.
            String pushId = bundle.getString("pushId", "");

            // Open each push notification payload only once
            if (!lastNotificationId.equals(pushId)
                    && !pushId.equals("")
                    && bundle.getString("pushId") != null )
            {
                // Recorded before the open is queued, so resumes with push IDs a, a, b, a open a,
                // b and a: only an immediate repeat of the same ID is skipped.
                lastNotificationId = pushId;
                // The open is handed to OperationQueue as a parallel operation instead of running
                // inside the lifecycle callback; it captures the extras bundle read above.
                OperationQueue.sharedInstance().addParallelOperation(()-> {
                    openResumedNotification(activity, bundle);

                });
            }
        }
    }

    private void openResumedNotification(Activity activity, Bundle bundle) {
        handleNotificationPayload(activity.getApplicationContext(), bundle);
    }

    /**
     * Catches any Throwable, Errors included, and prints it, so a failing open does not propagate
     * out of the queued operation.
     */
    public void handleNotificationPayload(Context applicationContext, Bundle payload) {
        try {
            FenvalorSdkPushService.openNotification(applicationContext, payload);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public boolean isForeground() {
        return isForeground;
    }

    /**
     * Uses Activity.getReferrer on API 22 (LOLLIPOP_MR1) and up; older versions read the intent
     * extras directly, and either path can return null.
     */
    public static Uri getReferrer(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return activity.getReferrer();
        } else {
            return getReferrerCompatible(activity);
        }
    }

    /**
     * Prefers the Uri in EXTRA_REFERRER, then parses the EXTRA_REFERRER_NAME string; it returns
     * null when neither extra is present.
     */
    private static Uri getReferrerCompatible(Activity activity) {
        Intent intent = activity.getIntent();

        Uri referrer = intent.getParcelableExtra(Intent.EXTRA_REFERRER);
        if (referrer != null) {
            return referrer;
        } else {
            String referrerName = intent.getStringExtra(Intent.EXTRA_REFERRER_NAME);
            if (referrerName != null) {
                try {
                    return Uri.parse(referrerName);
                } catch (ParseException e) {
                    return null;
                }
            }

            return null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // The activity becomes current at creation, before start or resume.
        currentActivity = activity;
        logger.debug("onActivityCreated %s", activity.getComponentName());
        Intent intent = activity.getIntent();
        if (intent != null) {
            // Only intents carrying a data URI are inspected; its query string is the source of
            // both the UTM map and the click beacon.
            if (intent.getData() != null) {
                Uri uri = intent.getData();
                // Prefs are read through the SDK singleton's context, not the activity's.
                SharedPrefsHelper prefsHelper = FenvalorSdk.getSharedPrefsHelper(FenvalorSdk.getInstance().getContext());
                Boolean associate = prefsHelper.getBoolean(SharedPrefsHelper.KEY_ASSOCIATE_UTM);
                Map<String, String> UTM = Utils.getUTMMap(uri.getQuery(), associate);
                String click_bc = Utils.getClickBeacon(uri.getQuery());
                // Each value is saved only when new data is found, so an intent without UTM
                // parameters keeps the UTM saved earlier; FenvalorTrackEvent.getEventBody later
                // copies both saved values into the event's extra map.
                if (!UTM.isEmpty()) {
                    JSONObject utmJson = new JSONObject(UTM);
                    prefsHelper.saveData(SharedPrefsHelper.KEY_UTM, utmJson.toString());
                }
                if (!TextUtils.isEmpty(click_bc)) {
                    prefsHelper.saveData(SharedPrefsHelper.KEY_CLICK_BEACON, click_bc);
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
        logger.debug("onActivityStarted %s", activity.getComponentName());

        PackageManager pm = activity.getPackageManager();

        try {
            // Runs only when screen-view tracking is enabled on the SDK; screen_label is the label
            // loaded from ActivityInfo and screen_name is ActivityInfo.name, the activity's class
            // name.
            if (FenvalorSdk.getInstance().getTrackingScreenView()) {
                ActivityInfo activityInfo = pm.getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
                CharSequence screenLabel = activityInfo.loadLabel(pm);
                String screenKey = activityInfo.name;
                FenvalorTrackEvent trackEvent = new FenvalorTrackEvent(FenvalorTrackEvent.EVENT_SCREEN_VIEW);
                Bundle bundle = new Bundle();
                bundle.putString("screen_label", screenLabel.toString());
                bundle.putString("screen_name", screenKey);
                trackEvent.setEventProperties(bundle);
                FenvalorSdk.getInstance().track(trackEvent);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A started activity is expected to resolve through PackageManager, so a miss is
            // raised as an AssertionError, which the Exception clause below does not catch; other
            // failures are only logged.
            throw new AssertionError("Activity Not Found: " + e.toString());
        } catch (Exception e) {
            logger.error(e, "Unable to track screen view for %s", activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Set before onResume, so the flag is already true while the push payload is checked.
        isForeground = true;
        onResume(activity);
        logger.debug("onActivityStarted %s", activity.getComponentName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logger.debug("onActivityPaused %s", activity.getComponentName());
        // currentActivity is dropped at pause, so getCurrentActivity returns null until another
        // activity is created, started or resumed.
        isActivityPaused = true;
        isForeground = false;
        if (activity == currentActivity) {
            currentActivity = null;
        }

    }

    @Override
    public void onActivityStopped(Activity activity) {
        onStop(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onDestroy(activity);
    }
}
