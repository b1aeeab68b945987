package com.fenvalor;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Conversions between bundles, maps and JSON, and the campaign parameters of a deep link. */
public class Utils {
    public static String convertHashMapToJson(Map<String, Object> map) {
        return new Gson().toJson(map);
    }

    public static Map<String, Object> convertJsonToHashMap(String json) {
        return new Gson().fromJson(json, new TypeToken<HashMap<String, Object>>() {}.getType());
    }

    public static HashMap<String, Object> convertBundleToMap(Bundle bundle) {
        HashMap<String, Object> map = new HashMap<>();
        if (bundle == null) return map;
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            map.put(key, value instanceof Bundle ? convertBundleToMap((Bundle) value) : value);
        }
        return map;
    }

    public static ArrayList<HashMap<String, Object>> convertArrayBundleToMap(ArrayList<Bundle> bundles) {
        ArrayList<HashMap<String, Object>> list = new ArrayList<>();
        if (bundles == null) return list;
        for (Bundle bundle : bundles) list.add(convertBundleToMap(bundle));
        return list;
    }

    /** The utm_* parameters of a query string; none when campaigns are not to be associated. */
    public static Map<String, String> getUTMMap(String query, Boolean associate) {
        Map<String, String> utm = new HashMap<>();
        if (Boolean.FALSE.equals(associate)) return utm;
        Uri uri = Uri.parse("?" + (query == null ? "" : query));
        for (String name : uri.getQueryParameterNames()) {
            if (name.startsWith("utm_")) utm.put(name, uri.getQueryParameter(name));
        }
        return utm;
    }

    public static String getClickBeacon(String query) {
        return Uri.parse("?" + (query == null ? "" : query)).getQueryParameter("click_bc");
    }
}
