/*
 * Wraps one SharedPreferences store behind typed getters and saveData overloads keyed by the
 * constants. The store is held in a static field that every constructor call overwrites, so all
 * instances and the static permission methods use whichever store was passed last. Calling any of
 * them before a constructor has run throws NullPointerException. For a missing key the getters
 * return fixed defaults (true, -0.31f, -31, -31L, ""), and callers compare against these to spot
 * an unset value.
 */
package com.fenvalor;

import android.content.Context;
import android.content.SharedPreferences;

@SuppressWarnings("WeakerAccess")
public class SharedPrefsHelper {

    public final static String KEY_PORTAL_ID = "atPortalId";
    public final static String KEY_PROPS_ID = "atPropsId";
    public final static String KEY_PUSH_TOKEN = "PushToken";
    public final static String KEY_PROCESS_PUSH_TOKEN = "PushTokenTime";
    public final static String KEY_UID_PUSH_TOKEN = "uidPushToken";
    public final static String KEY_CUSTOMER_ID = "atCustomerId";
    public static final String KEY_ASSOCIATE_UTM = "atAssociate";
    public static final String KEY_UTM = "atUTM";
    public static final String KEY_CLICK_BEACON = "atBeacon";
    public final static String KEY_OPENED_CALLBACK = "atNotificationOpenedCallback";
    public final static String KEY_DEFAULT_ICON_COLOR = "atDefaultIconColor";
    public final static String KEY_DEFAULT_ICON = "atDefaultIcon";
    public static final String KEY_SESSION_ID = "atSession";
    public static final String KEY_VISITOR_ID = "atVisitorId";


    public final static String KEY_TOKEN_REGISTERED = "TokenRegistered";
    public final static String KEY_SUBSCRIBED = "Subscribed";

    // first time run the app flag
    public final static String KEY_FIRST_TIME_RUN = "atFirstTimeRunApp";


    /**
     * Static and shared by all instances; the constructor overwrites it.
     */
    private static SharedPreferences sharedPreferences;


    private SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    public SharedPrefsHelper(SharedPreferences sharedPreferences) {
        SharedPrefsHelper.sharedPreferences = sharedPreferences;
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        // The permission string itself is the key, and it reads true until
        // firstTimeAskingPermission stores false.
        return sharedPreferences.getBoolean(permission, true);

    }

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        sharedPreferences.edit().putBoolean(permission, isFirstTime).apply();

    }

    public Boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, true);
    }


    /**
     * Rebuilds the handler by reflection from the stored class name, so that class needs an
     * accessible no-arg constructor. A failure is logged and returns null, as does a missing key.
     */
    public FenvalorSdk.OSNotificationOpenedHandler getCallback(String key) {
        String className = sharedPreferences.getString(key, null);
        if (className != null) {
            try {
                return (FenvalorSdk.OSNotificationOpenedHandler) Class.forName(className)
                        .newInstance();
            } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
                FenvalorSdk.logger.error(e, "Opened handler %s not created", className);
            }
        }

        return null;
    }

    public Float getFloat(String key) {
        return sharedPreferences.getFloat(key, -0.31f);
    }

    /**
     * Returned by getInteger for a missing key, so a stored -31 cannot be told apart from no
     * value.
     */
    public static final int NO_INTEGER = -31;

    public Integer getInteger(String key) {
        return sharedPreferences.getInt(key, NO_INTEGER);
    }

    public long getLong(String key) {
        return sharedPreferences.getLong(key, -31);
    }

    public String getString(String key) {
        return sharedPreferences.getString(key, "");
    }


    public void removeData(String key) {
        SharedPreferences.Editor editor = getEditor();
        editor.remove(key);
        // commit writes synchronously, and its boolean result is ignored.
        editor.commit();
    }

    public void saveData(String key, String data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putString(key, data);
        editor.commit();
    }

    /**
     * A null boxed value throws NullPointerException when unboxed, in this overload and in the
     * Boolean, Float and Long ones.
     */
    public void saveData(String key, Integer data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putInt(key, data);
        editor.commit();
    }

    public void saveData(String key, Boolean data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean(key, data);
        editor.commit();
    }

    public void saveData(String key, Float data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putFloat(key, data);
        editor.commit();
    }

    public void saveData(String key, FenvalorSdk.OSNotificationOpenedHandler data) {
        // Stores only the class name, which getCallback later uses to recreate the handler; apply
        // writes asynchronously, unlike the commit in the other overloads.
        getEditor().putString(key, data.getClass().getName()).apply();
    }

    public void saveData(String key, Long data) {
        SharedPreferences.Editor editor = getEditor();
        editor.putLong(key, data);
        editor.commit();
    }
}
