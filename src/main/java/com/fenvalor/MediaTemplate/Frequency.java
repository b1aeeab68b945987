/*
 * Enforces frequency caps for templates at three levels, story, destination and zone, using event
 * counters stored per id as JSON strings in shared preferences. getFrequency loads all three
 * stores and drops every entry whose timeExpire has passed, then returns them under "story",
 * "destination" and "zone". checkFrequencyTemplate compares those counters against the cap setups
 * carried in a template's JSON and passes only if no level has reached its limit.
 * processIncreaseFreq bumps one event's counter at each level that has a setup and writes each
 * level back under its own key. The window for a counter is set once, from getTimeExpire, when its
 * entry is first created.
 */
package com.fenvalor.MediaTemplate;

import android.text.TextUtils;

import com.fenvalor.FenvalorSdk;
import com.fenvalor.SharedPrefsHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Frequency {
    public static final String KEY_SUBMIT = "submit_optin";
    public static final String KEY_CLICK = "click";
    public static final String KEY_IMPRESSION = "impression";

    /**
     * Each key holds one level's map from id to counters, for example
     * {"12":{"click":2,"timeExpire":1700000000000}}, where every event for that id shares the
     * single timeExpire.
     */
    private static final String KEY_FREQ_CAPPING = "at_freq_capping";
    private static final String KEY_FREQ_CAPPING_DEST = "at_freq_capping_destination";
    private static final String KEY_FREQ_CAPPING_ZONE = "at_freq_capping_zone";

    /**
     * Looked up once, when a Frequency is constructed, from the context of the current FenvalorSdk
     * instance.
     */
    private final SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(FenvalorSdk.getInstance().getContext());

    /**
     * Returns false when the cached counter for this id has reached its limit. When a V2 array is
     * given, only the array is checked and freqObj is ignored; when the id has no cached entry,
     * the check passes.
     */
    private boolean checkLimit(JsonObject freqCache, String key, int id, JsonObject freqObj, JsonArray freqCapArray) {
        FenvalorSdk.logger.debug("freq cached %s", freqCache);

        if (freqCapArray != null && freqCapArray.isJsonArray()) {
            // Handle frequencyCappingV2 array: any reached limit blocks the template
            JsonObject freqMap = freqCache.getAsJsonObject(key);
            if (freqMap != null && freqMap.has(String.valueOf(id))) {
                JsonObject cached = freqMap.getAsJsonObject(String.valueOf(id));

                // Any one item at its limit blocks the template. For example, a setup of
                // {"event":"impression","value":3} with a cached impression count of 3 gives 3 >=
                // 3, so the method returns false, while a count of 2 lets the loop continue.
                for (JsonElement el : freqCapArray) {
                    if (el.isJsonObject()) {
                        JsonObject item = el.getAsJsonObject();

                        // An item without "event" looks up the "" counter, which is normally
                        // absent and so counts as 0; an item without "value" has limit 0, so it
                        // blocks as soon as the id has any cached entry.
                        String event = "";
                        int value = 0;

                        if (item.has("event")) {
                            event = item.get("event").getAsString();
                        }
                        if (item.has("value")) {
                            value = item.get("value").getAsInt();
                        }
                        int cached_value = 0;
                        if (cached.has(event)) {
                            cached_value = cached.get(event).getAsInt();
                        }
        
                        if (cached_value >= value) {
                            FenvalorSdk.logger.debug("Frequency V2 limit reached in %s: setup=%s, cached=%s", key, value, cached_value);
                            return false;
                        }
                    }
                }
            }
        } else if (freqObj != null && freqObj.has("value")) {
            // Single frequency capping object as fallback
            JsonObject freq = freqCache.getAsJsonObject(key);
            if (freq != null && freq.has(String.valueOf(id))) {
                JsonObject cached = freq.getAsJsonObject(String.valueOf(id));

                String event = "";
                if (freqObj.has("event")) {
                    event = freqObj.get("event").getAsString();
                }

                int value = 0;
                if (freqObj.has("value")) {
                    value = freqObj.get("value").getAsInt();
                }

                int cached_value = 0;
                if (cached.has(event)) {
                    cached_value = cached.get(event).getAsInt();
                }

                if (cached_value >= value) {
                    FenvalorSdk.logger.debug("Frequency limit reached in %s: setup=%s, cached=%s", key, value, cached_value);
                    return false;
                }
            }
        }
        
        return true;
    }

    /**
     * Parses one level's stored JSON and drops every entry that has no timeExpire or whose
     * timeExpire is at or before now. With now = 1000, an entry with timeExpire 1000 is dropped
     * and one with 1001 is kept. Text that is not a JSON object, or an entry that is not an
     * object, throws JSONException.
     */
    private JsonObject cleanExpired(String payload, long systemTimeNow) throws JSONException {
        if (TextUtils.isEmpty(payload)) {
            // A missing or empty preference is read as an empty map, so a first run yields {}
            // rather than an exception.
            payload = "{}";
        }

        JSONObject freqJson = new JSONObject(payload);
        Iterator<String> keys = freqJson.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject obj = freqJson.getJSONObject(key);
            if (!obj.has("timeExpire") || obj.getLong("timeExpire") <= systemTimeNow) {
                keys.remove();
            }
        }

        // Converts the org.json result into a Gson tree by printing it and parsing it again, since
        // the rest of this class works with Gson types.
        return new JsonParser().parse(freqJson.toString()).getAsJsonObject();
    }

    /**
     * Yields null unless the key is present and holds an array, so a malformed V2 field falls back
     * to the single-object check.
     */
    private JsonArray getOptionalArray(JsonObject node, String key) {
        return node.has(key) && node.get(key).isJsonArray() ? node.getAsJsonArray(key) : null;
    }

    /**
     * Yields null both for a missing key and for an explicit JSON null, which makes the matching
     * level skip its check and its update.
     */
    private JsonObject getOptionalObject(JsonObject node, String key) {
        return node.has(key) && !node.get(key).isJsonNull() ? node.getAsJsonObject(key) : null;
    }

    /**
     * Returns the end of the current capping window in local time, as epoch milliseconds with
     * seconds set to 59 and milliseconds to 0. timeUnitSetup must not be null, because a switch on
     * a null String throws NullPointerException. An unknown timeUnit, or "every" with a missing or
     * non-positive count or an unknown unit, leaves the time at roughly now, so cleanExpired drops
     * that entry on the next load.
     */
    public static long getTimeExpire(String timeUnitSetup, Integer timeValueSetup, String unitValueSetup) {
        Calendar now = Calendar.getInstance();
        Calendar calTimeToDay = (Calendar) now.clone();

        switch (timeUnitSetup) {
        case "hourly":
            calTimeToDay.set(Calendar.MINUTE, 59);
            calTimeToDay.set(Calendar.SECOND, 59);
            break;

        case "daily":
            calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
            calTimeToDay.set(Calendar.MINUTE, 59);
            calTimeToDay.set(Calendar.SECOND, 59);
            break;

        case "weekly":
            // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so adding 8 minus that value
            // always lands on the coming Sunday. Wednesday (4) adds 4 days, Saturday (7) adds 1,
            // and Sunday (1) adds 7, which moves to the following Sunday.
            calTimeToDay.add(Calendar.DATE, 8 - now.get(Calendar.DAY_OF_WEEK));
            calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
            calTimeToDay.set(Calendar.MINUTE, 59);
            calTimeToDay.set(Calendar.SECOND, 59);
            break;

        case "monthly":
            // getActualMaximum picks the real last day of the month, for example 28 or 29 in
            // February, 30 in April and 31 in January.
            calTimeToDay.set(Calendar.DAY_OF_MONTH, calTimeToDay.getActualMaximum(Calendar.DAY_OF_MONTH));
            calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
            calTimeToDay.set(Calendar.MINUTE, 59);
            calTimeToDay.set(Calendar.SECOND, 59);
            break;

        case "yearly":
            calTimeToDay.set(Calendar.MONTH, 11);
            calTimeToDay.set(Calendar.DAY_OF_MONTH, 31);
            calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
            calTimeToDay.set(Calendar.MINUTE, 59);
            calTimeToDay.set(Calendar.SECOND, 59);
            break;

        // The current unit counts as the first of N. Every 3 days on the 10th ends on the 12th at
        // 23:59:59, and every 2 hours at 14:20 ends at 15:59:59.
        case "every":
            if (timeValueSetup == null || timeValueSetup <= 0) break;

            // unitValueSetup must not be null when the time unit is "every", for the same
            // switch-on-null reason.
            switch (unitValueSetup) {
            case "hour":
                if (timeValueSetup > 1) {
                    calTimeToDay.add(Calendar.HOUR_OF_DAY, timeValueSetup - 1);
                }
                calTimeToDay.set(Calendar.MINUTE, 59);
                calTimeToDay.set(Calendar.SECOND, 59);
                break;

            case "day":
                if (timeValueSetup > 1) {
                    calTimeToDay.add(Calendar.DAY_OF_MONTH, timeValueSetup - 1);
                }
                calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
                calTimeToDay.set(Calendar.MINUTE, 59);
                calTimeToDay.set(Calendar.SECOND, 59);
                break;

            case "week":
                if (timeValueSetup > 1) {
                    // For more than one week, the window runs from today rather than from a week
                    // boundary. Two weeks starting on the 10th adds 13 days and ends on the 23rd;
                    // a single week ends on the coming Sunday instead.
                    calTimeToDay.add(Calendar.DAY_OF_MONTH, timeValueSetup * 7 - 1);
                } else {
                    calTimeToDay.add(Calendar.DATE, 8 - now.get(Calendar.DAY_OF_WEEK));
                }
                calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
                calTimeToDay.set(Calendar.MINUTE, 59);
                calTimeToDay.set(Calendar.SECOND, 59);
                break;

            case "month":
                if (timeValueSetup > 1) {
                    // Moves N-1 months ahead before snapping to that month's last day, so every 2
                    // months from 15 January ends on the last day of February.
                    calTimeToDay.add(Calendar.MONTH, timeValueSetup - 1);
                }
                calTimeToDay.set(Calendar.DAY_OF_MONTH, calTimeToDay.getActualMaximum(Calendar.DAY_OF_MONTH));
                calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
                calTimeToDay.set(Calendar.MINUTE, 59);
                calTimeToDay.set(Calendar.SECOND, 59);
                break;

            case "year":
                if (timeValueSetup > 1) {
                    calTimeToDay.add(Calendar.YEAR, timeValueSetup - 1);
                }
                calTimeToDay.set(Calendar.MONTH, 11);
                calTimeToDay.set(Calendar.DAY_OF_MONTH, 31);
                calTimeToDay.set(Calendar.HOUR_OF_DAY, 23);
                calTimeToDay.set(Calendar.MINUTE, 59);
                calTimeToDay.set(Calendar.SECOND, 59);
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }

        calTimeToDay.set(Calendar.MILLISECOND, 0);
        return calTimeToDay.getTimeInMillis();
    }

    private void updateFreq(JsonObject freqCache, String key, String storageKey, int id, String event, JsonObject freqCappingSetup) {
        // A level without a setup, or with a setup that has no timeUnit, is neither counted nor
        // saved.
        if (freqCappingSetup == null || !freqCappingSetup.has("timeUnit")) return;

        // freqCache must come from a successful getFrequency; it already lacks expired entries, so
        // the map saved below also removes them from storage.
        JsonObject keyCache = freqCache.getAsJsonObject(key);
        JsonObject item = keyCache.has(String.valueOf(id)) ? keyCache.getAsJsonObject(String.valueOf(id)) : new JsonObject();

        // The first event for an id starts at 1. An item {"click":2} that receives another click
        // becomes {"click":3}.
        int countData = item.has(event) ? item.get(event).getAsInt() + 1 : 1;

        // The defaults, 0 and "day", matter only for "every". There a count of 0 makes
        // getTimeExpire return roughly now, so the new entry expires almost at once.
        int timeValue = 0;
        String unitValue = "day";
        if (freqCappingSetup.has("timeValue")) {
            timeValue = freqCappingSetup.get("timeValue").getAsInt();
        }
        if (freqCappingSetup.has("unitValue")) {
            unitValue = freqCappingSetup.get("unitValue").getAsString();
        }
        
        String timeUnit = "";
        if (freqCappingSetup.has("timeUnit")) {
            timeUnit = freqCappingSetup.get("timeUnit").getAsString();
        }
        
        long newTimeExpire = getTimeExpire(timeUnit, timeValue, unitValue);

        // Keep the expiry of an existing counter window
        long timeExpireProcess = item.has("timeExpire") ? item.get("timeExpire").getAsLong() : newTimeExpire;

        item.addProperty(event, countData);
        item.addProperty("timeExpire", timeExpireProcess);

        keyCache.add(String.valueOf(id), item);
        // Writes the whole level map, not just this id, under its own preference key, so each
        // level is stored independently.
        sharedPrefsHelper.saveData(storageKey, keyCache.toString());
    }

    /**
     * jsonData must contain storyId, destinationId and zoneId; a missing one makes get return
     * null, and the call then throws. The levels are checked story first, then destination, then
     * zone, and the first one that blocks ends the check. Only the story level takes a
     * frequencyCappingV2 array.
     */
    public boolean checkFrequencyTemplate(JsonObject jsonData) {
        int storyId = jsonData.get("storyId").getAsInt();
        int destId = jsonData.get("destinationId").getAsInt();
        int zoneId = jsonData.get("zoneId").getAsInt();

        JsonObject freqCapStory = getOptionalObject(jsonData, "frequencyCapping");
        JsonArray freqCapStoryArray = getOptionalArray(jsonData, "frequencyCappingV2");
        JsonObject freqCapDest = getOptionalObject(jsonData, "destinationFrequencyCapping");
        JsonObject freqCapZone = getOptionalObject(jsonData, "zoneFrequencyCapping");

        JsonObject freqCache = getFrequency();
    
        return checkLimit(freqCache, "story", storyId, freqCapStory, freqCapStoryArray)
                && checkLimit(freqCache, "destination", destId, freqCapDest, null)
                && checkLimit(freqCache, "zone", zoneId, freqCapZone, null);
    }

    public JsonObject getFrequency() {
        // A single timestamp is used for all three stores, so they expire against the same
        // instant.
        long systemTimeNow = System.currentTimeMillis();
        FenvalorSdk.logger.debug("system time now %s", systemTimeNow);

        try {
            JsonObject result = new JsonObject();
            result.add("story", cleanExpired(sharedPrefsHelper.getString(KEY_FREQ_CAPPING), systemTimeNow));
            result.add("destination", cleanExpired(sharedPrefsHelper.getString(KEY_FREQ_CAPPING_DEST), systemTimeNow));
            result.add("zone", cleanExpired(sharedPrefsHelper.getString(KEY_FREQ_CAPPING_ZONE), systemTimeNow));
            return result;
        } catch (JSONException e) {
            FenvalorSdk.logger.debug("Error parsing frequency JSON %s", e);
            return null;
        }
    }

    /**
     * Reloads the stored counters so the increment starts from current, unexpired data. Each level
     * is updated on its own, and a null setup simply skips that level.
     */
    public void processIncreaseFreq(
        int storyId,
        int destId,
        int zoneId,
        String event,
        JsonObject freqCapStory,
        JsonObject freqCapDest,
        JsonObject freqCapZone
    ) {
        JsonObject freqCache = getFrequency();
        updateFreq(freqCache, "story", KEY_FREQ_CAPPING, storyId, event, freqCapStory);
        updateFreq(freqCache, "destination", KEY_FREQ_CAPPING_DEST, destId, event, freqCapDest);
        updateFreq(freqCache, "zone", KEY_FREQ_CAPPING_ZONE, zoneId, event, freqCapZone);
    }
}
