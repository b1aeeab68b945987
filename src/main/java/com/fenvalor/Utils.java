/*
 * Static helpers that turn Android bundles into maps, convert maps to and from JSON text through
 * Gson or org.json, and pull utm_ parameters and the click_bc value out of a deep link's query
 * string. Other helpers hash a string to SHA-256 hex, find the Activity behind a Context, and read
 * the screen and status-bar heights. Calls share no state: each method builds its own Gson, Uri or
 * digest, so they can be called in any order.
 */
package com.fenvalor;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Conversions between bundles, maps and JSON, and the campaign parameters of a deep link. */
public class Utils {
    public static String convertHashMapToJson(Map<String, Object> map) {
        return new Gson().toJson(map);
    }

    public static Map<String, Object> convertJsonToHashMap(String json) {
        // The anonymous TypeToken subclass keeps the HashMap<String, Object> type at runtime.
        // Gson's default then reads JSON numbers as Double, so {"qty":2} comes back with qty =
        // 2.0.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
    }

    public static HashMap<String, Object> convertBundleToMap(Bundle bundle) {
        HashMap<String, Object> map = new HashMap<>();
        if (bundle == null) return map;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Nested bundles are converted recursively and any other value is kept as it is, so
            // {a=1, b=Bundle{c=x}} becomes {a=1, b={c=x}}.
            map.put(key, value instanceof Bundle ? convertBundleToMap((Bundle) value) : value);
        }
        return map;
    }

    public static ArrayList<HashMap<String, Object>> convertArrayBundleToMap(ArrayList<Bundle> bundles) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        if (bundles == null) return list;
        // Order is kept. A null element becomes an empty map, because convertBundleToMap returns
        // one for null.
        for (Bundle bundle : bundles) list.add(convertBundleToMap(bundle));
        return list;
    }

    /** The utm_* parameters of a query string; none when campaigns are not to be associated. */
    public static Map<String, String> getUTMMap(String query, Boolean associate) {
        Map<String, String> utm = new HashMap<>();
        // Only an explicit FALSE turns the lookup off; a null associate is treated like TRUE.
        if (Boolean.FALSE.equals(associate)) return utm;
        // The leading "?" makes the string the query of a relative Uri, so
        // "utm_source=zalo&click_bc=b-3" yields {utm_source=zalo}. A null query parses to no
        // parameters.
        Uri uri = Uri.parse("?" + (query == null ? "" : query));
        for (String name : uri.getQueryParameterNames()) {
            if (name.startsWith("utm_")) utm.put(name, uri.getQueryParameter(name));
        }
        return utm;
    }

    public static String getClickBeacon(String query) {
        // Returns null when the query has no click_bc parameter; for
        // "utm_source=zalo&click_bc=b-3" it gives "b-3".
        return Uri.parse("?" + (query == null ? "" : query)).getQueryParameter("click_bc");
    }

    /** JSON of a map whose values may be maps and lists in turn. */
    public static String convertNestedMapToJson(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    public static JSONObject toJsonObject(String json) throws JSONException {
        return new JSONObject(json);
    }

    public static String getSha256ForString(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8))) {
                // %02x on a Byte prints its unsigned value, so -1 becomes "ff" and the 32 digest
                // bytes give 64 lowercase hex digits. A null value throws NullPointerException.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this wraps a checked exception that is
            // not expected at runtime.
            throw new IllegalStateException(e);
        }
    }

    public static Activity getActivityFromContext(Context context) {
        // Activity is itself a ContextWrapper, so it is checked before unwrapping. The walk ends
        // at the first context that is not a wrapper, and a null context, or an Application whose
        // base is not a wrapper, returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /** The whole screen's height, system bars included. */
    public static float getBestScreenHeight(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From API 30 this reads the current window's bounds. Earlier versions use
            // getRealMetrics, which, unlike getMetrics, does not subtract system decorations.
            return windowManager.getCurrentWindowMetrics().getBounds().height();
        }
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the framework has no status_bar_height dimension, and this
        // method then returns 0.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
