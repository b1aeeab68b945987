/*
 * Shows at most one WebviewPopupWindow at a time through a lazily created singleton. showTemplate
 * resolves a usable Activity, marks a template as showing, and then builds the popup and starts
 * processTemplate on it. The flag blocks further calls until hideTemplate dismisses the current
 * popup and clears it. An Activity that is not yet attached to a window stops the call, while a
 * context that is not an Activity falls back to the current Activity tracked by
 * ActivityLifecycleCallbacks.
 */
package com.fenvalor.MediaTemplate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;

import com.fenvalor.ActivityLifecycleCallbacks;
import com.fenvalor.FenvalorNetworkRepository;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.Logger;
import com.google.gson.JsonObject;

import java.util.HashMap;

public class MediaTemplate {
    private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());
    @SuppressLint("StaticFieldLeak")
    static WebviewPopupWindow webviewPopupWindow;
    /**
     * Becomes true when a popup is created and goes back to false only in hideTemplate, and only
     * when a popup exists.
     */
    boolean isShowingTemplate = false;

    @SuppressLint("StaticFieldLeak")
    private static MediaTemplate instance;

    public static synchronized MediaTemplate getInstance() {
        if (instance != null) {
            return instance;
        } else {
            instance = new MediaTemplate();
            return instance;
        }
    }

    /**
     * Requires the decor view to have a window token. From API 23 onward it also needs root window
     * insets, a method that exists only from that level, so older versions check the token alone.
     */
    public static boolean isActivityFullyReady(@NonNull Activity activity) {
        IBinder windowToken = activity.getWindow().getDecorView().getApplicationWindowToken();
        boolean hasWindowToken = windowToken != null;
    
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return hasWindowToken;
    
        boolean hasInsets = activity.getWindow().getDecorView().getRootWindowInsets() != null;
    
        return hasWindowToken && hasInsets;
    }

    public void hideTemplate() {
        if (webviewPopupWindow != null) {
            webviewPopupWindow.dismissPopup();
            isShowingTemplate = false;
        }
    }

    public synchronized void showTemplate(Context context, JsonObject json, HashMap<String, Object> eventProps, FenvalorNetworkRepository networkRepository) {
        // Reads the singleton's flag, so a template shown through the shared instance blocks every
        // later call until hideTemplate runs.
        if (instance.isShowingTemplate) return;

        Context finalContext = null;

        // An Activity that is not ready ends the call here with no fallback, so only contexts that
        // are not Activities can reach the current-activity branch below.
        if (context instanceof Activity && !isActivityFullyReady((Activity) context)) return;
        
        logger.debug("ActivityLifecycleCallbacks.getCurrentActivity %s", ActivityLifecycleCallbacks.getCurrentActivity());

        if (context instanceof Activity && isActivityFullyReady((Activity) context)) {
            logger.debug("isActivityFullyReady %s", ActivityLifecycleCallbacks.getCurrentActivity());
            finalContext = context; 
        } else if (ActivityLifecycleCallbacks.getCurrentActivity() != null) {
            logger.debug("ActivityLifecycleCallbacks.getCurrentActivity %s", ActivityLifecycleCallbacks.getCurrentActivity());
            finalContext = ActivityLifecycleCallbacks.getCurrentActivity();
        }

        if (finalContext == null) {
            logger.debug("Popup context is null.");
            return;
        }

        // Set before the popup is built so that any further calls are rejected while it is on
        // screen.
        isShowingTemplate = true;

        webviewPopupWindow = new WebviewPopupWindow(finalContext, json, eventProps, networkRepository);
        webviewPopupWindow.processTemplate();
    }
}
