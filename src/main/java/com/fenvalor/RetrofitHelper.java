/*
 * Builds the Retrofit service proxies for the core, app-inbox, analytics, data and delivery
 * endpoints and turns caller arguments into request bodies for them. The constructor picks the
 * host instances for the data and delivery services from the portal id. The other methods either
 * pass their arguments straight through or build a HashMap body and hand it to one service method.
 * Methods returning Single send nothing until subscribed, and those returning Call send nothing
 * until the caller executes or enqueues them. The auth token is mutable state read by customEvent
 * and registerUser, so setToken affects every later call of those two.
 */
package com.fenvalor;

import android.annotation.SuppressLint;
import android.os.Build;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit2.Call;

@SuppressWarnings("SpellCheckingInspection")
class RetrofitHelper {
    private final FenvalorApi fenvalorApi;
    /**
     * Not final because setToken replaces it; customEvent and registerUser read it when they are
     * called.
     */
    private String token;
    private final FenvalorAppInboxApi fenvalorAppInboxApi;
    private final FenvalorAnalyticApi fenvalorAnalyticApi;
    private final FenvalorDataApi fenvalorDataApi;
    private final FenvalorDeliveryApi fenvalorDeliveryApi;
    private final String portalId;
    private final String propsId;
    private String urlTracking;

    public RetrofitHelper(String portalId, String propsId, String token) {
        fenvalorApi = RetrofitClientInstance.getRetrofitInstance().create(FenvalorApi.class);
        fenvalorAppInboxApi = RetrofitClientInstance.getRetrofitAppInboxInstance().create(FenvalorAppInboxApi.class);
        fenvalorAnalyticApi = RetrofitClientInstance.getRetrofitAnalyticInstance().create(FenvalorAnalyticApi.class);
        this.portalId = portalId;
        this.propsId = propsId;
        this.token = token;
        // Throws NullPointerException if portalId is null. The id "33167" alone selects the
        // non-production data and delivery instances and the sandbox tracking host, and any other
        // id gets the production ones. The choice is made once, so the helper keeps these hosts
        // for its whole life.
        if (portalId.equals("33167")) {
            fenvalorDataApi = RetrofitClientInstance.getRetrofitDataInstance().create(FenvalorDataApi.class);
            fenvalorDeliveryApi = RetrofitClientInstance.getRetrofitDeliveryInstance().create(FenvalorDeliveryApi.class);
            urlTracking = "https://sandbox-a.cdp.asia/";
        } else {
            fenvalorDataApi = RetrofitClientInstance.getRetrofitDataProductionInstance().create(FenvalorDataApi.class);
            fenvalorDeliveryApi = RetrofitClientInstance.getRetrofitDeliveryProductionInstance().create(FenvalorDeliveryApi.class);
            urlTracking = "https://a.cdp.asia/";
        }
    }

    @SuppressLint("SimpleDateFormat")
    private String getTimestamp() {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe;
            // the pattern gives UTC time with milliseconds and a literal Z suffix.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.format(new Date());
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Reached only if formatting throws; the body then carries an empty timestamp instead of
        // failing.
        return "";
    }

    /**
     * Static form of the same host choice the constructor makes, for callers that have no helper
     * instance.
     */
    public static String getUrlTracking(String portalId) {
        if (portalId.equals("33167")) {
            return "https://sandbox-a.cdp.asia/";
        } else {
            return "https://a.cdp.asia/";
        }
    }

    /**
     * Changes and returns the map passed in, overwriting any existing platform, osVersion or
     * language keys. osVersion is the API level as text, so SDK_INT 33 gives "33". A null map
     * throws NullPointerException.
     */
    public HashMap<String, Object> addCustomData(HashMap<String, Object> customData) {
        customData.put("platform", "ANDROID");
        customData.put("osVersion", String.valueOf(Build.VERSION.SDK_INT));
        customData.put("language", Locale.getDefault().getLanguage());
        return customData;
    }

    public Single<JsonObject> customEvent(String eventName, HashMap<String, Object> eventPayload) {
        // Starts from the generic body, so each event carries the report timestamp and the stored
        // portal id.
        HashMap<String, Object> body = getGenericBody();
        body.put("eventName", eventName);
        body.put("eventData", eventPayload);
        return fenvalorApi.event(token, body);
    }

    /**
     * The portalId and propsId arguments are used as given, not the values stored in the
     * constructor.
     */
    public Single<JsonObject> fireEvent(String portalId, String propsId, HashMap<String, Object> payload) {
        return fenvalorDataApi.fireEvent(portalId, propsId, payload);
    }

    public Call<JsonObject> getAllLabels(String portalId, String lookupId, String lookupType, String destinationId) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        // Integer.parseInt throws NumberFormatException for a non-numeric id such as "12a" before
        // any request is built; the same holds in the other inbox methods.
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("portalId", Integer.parseInt(portalId));
        return fenvalorAppInboxApi.getListLabel(body);
    }

    public Call<JsonObject> getApplicationInfo(String portalId, String appId) {
        return fenvalorApi.getApplicationInfo(portalId, appId);
    }

    public Call<JsonObject> getCountNotificationUnread(String portalId, String lookupId, String lookupType, String destinationId) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("portalId", Integer.parseInt(portalId));
        return fenvalorAppInboxApi.getCountNotificationUnread(body);
    }

    /**
     * Here portalId is the stored string, whereas the inbox bodies send it parsed to an int.
     */
    public HashMap<String, Object> getGenericBody() {
        HashMap<String, Object> body = new HashMap<>();
        body.put("reportedDateTimeUtc", getTimestamp());
        body.put("portalId", portalId);
        return body;
    }

    /**
     * page and limit are passed through unchecked, and source is always "mobile".
     */
    public Call<JsonObject> getListNotification(String portalId, List<String> catalogs, String destinationId, String lookupId, String lookupType, int page, int limit) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("portalId", Integer.parseInt(portalId));
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("catalogs", catalogs);
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("page", page);
        body.put("limit", limit);
        body.put("source", "mobile");
        return fenvalorAppInboxApi.getListNotification(body);
    }

    public Call<JsonObject> getMediaJson(String portalId, String propsId, HashMap<String, Object> payload) {
        return fenvalorDeliveryApi.getMediaJson(portalId, propsId, payload);
    }

    public Call<JsonObject> getMessageDetail(String messageId, String portalId, String lookupId, String lookupType) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("portalId", Integer.parseInt(portalId));
        return fenvalorAppInboxApi.getMessageDetail(messageId, body);
    }

    public Call<JsonObject> getReaderSegment(String readerId) {
        return fenvalorAnalyticApi.getReaderSegment(readerId);
    }

    public Call<JsonObject> getTemplateInfo(HashMap<String, Object> payload) {
        return fenvalorDeliveryApi.getTemplateInfo(payload);
    }

    public Call<JsonObject> getViewInfo(String timestamp, String signature, String uid, HashMap<String, Object> payload) {
        return fenvalorDeliveryApi.getViewInfo(timestamp, signature, uid, payload);
    }

    /**
     * The token parameter hides the auth-token field: it is the push token, sent as identifier,
     * and no auth token goes with this request. The keys are snake_case, and the stored portal id
     * is parsed to an int.
     */
    public Single<JsonObject> identify(String token, String deviceId, String channel) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("portal_id", Integer.parseInt(portalId));
        body.put("identifier", token);
        body.put("channel", channel);
        body.put("device_id", deviceId);
        return fenvalorApi.identify(body);
    }

    public Call<JsonObject> markAllAsRead(String portalId, String customerId) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("customer_id", customerId);
        // Mixes a snake_case customer_id key with a camelCase portalId key.
        body.put("portalId", Integer.parseInt(portalId));
        return fenvalorAppInboxApi.markAllAsRead(body);
    }

    public Single<JsonObject> registerUser(String email, String phone, HashMap<String, Object> rawPayload) {
        final HashMap<String, Object> payload = getGenericBody();

        payload.put("email", email);
        payload.put("phone", phone);

        // customData is added only when given, while email and phone are put even when null.
        if (rawPayload != null) {
            payload.put("customData", rawPayload);
        }

        return fenvalorApi.registerUser(this.token, payload);
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Call<JsonObject> trackEvent(String portalId, String propsId, HashMap<String, Object> data) {
        return fenvalorDataApi.trackEvent(portalId, propsId, data);
    }

    public Call<JsonObject> trackEventDelivery(String portalId, String propsId, HashMap<String, Object> data) {
        return fenvalorDeliveryApi.trackEventDelivery(portalId, propsId, data);
    }

    /**
     * status is sent as given, and ids holds the target message ids.
     */
    public Call<JsonObject> updateNotification(String portalId, List<String> messageIds, int status, String destinationId, String lookupId, String lookupType) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("status", status);
        body.put("lookupId", lookupId);
        body.put("lookupType", lookupType);
        body.put("destinationId", Integer.parseInt(destinationId));
        body.put("portalId", Integer.parseInt(portalId));
        body.put("ids", messageIds);
        return fenvalorAppInboxApi.updateNotification(body);
    }
}
