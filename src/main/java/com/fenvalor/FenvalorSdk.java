/*
 * Building the SDK sets the static instance; getInstance fails until that has happened. The
 * constructor saves the portal and property ids, creates a visitor id on first run, builds the
 * network repository, registers the activity callbacks and asks for a push token. The preferences
 * helper is static and can be opened lazily from any context, which lets the notification hooks
 * called by receivers work without a built instance. The push events those hooks send are dropped
 * while no instance exists. Every request hands its Retrofit answer through answer, which parses a
 * successful body for an APICallback, or through logged when nobody waits for the result.
 */
package com.fenvalor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.fenvalor.AppInbox.AppInbox;
import com.fenvalor.MediaTemplate.Frequency;
import com.fenvalor.MediaTemplate.MediaTemplate;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The CDP SDK: configured once through its Builder, it keeps the portal, property, customer and
 * visitor ids in its preferences and sends tracked events, screen views, reader-segment and media
 * requests to the CDP through the network repository. Its app inbox is reached through
 * getInstanceAppInbox.
 */
public class FenvalorSdk {
    public enum LogLevel { NONE, INFO, DEBUG, VERBOSE }

    public interface OSNotificationOpenedHandler {
        void notificationOpened(String data);
    }

    public interface OSHandleChangeRouteTemplate {
        void callbackRoute(String deeplink);
    }

    private static final String PREFS = "fenvalor_sdk";
    /**
     * Set only by Builder.build, and each build replaces it with a new instance.
     */
    private static FenvalorSdk instance;
    /**
     * Created with the class and shared by every instance. Its destination and audience come only
     * from its own init, not from the Builder.
     */
    private static final AppInbox appInbox = new AppInbox();
    public static OSHandleChangeRouteTemplate osHandleChangeRouteTemplate;
    /**
     * Filled by the constructor or, earlier, by getSharedPrefsHelper. Both open the same
     * preferences file, so either helper sees the same data.
     */
    private static SharedPrefsHelper sharedPrefsHelper;

    private final Context context;
    private final String portalId;
    private final String propsId;
    private final String applicationId;
    private final FenvalorNetworkRepository networkRepository;
    private final Bundle trackingContext = new Bundle();
    /**
     * Static, and replaced whole by setLogLevel; it stays at LogLevel.NONE until then.
     */
    public static Logger logger = Logger.with(LogLevel.NONE);
    private boolean trackingScreenView = true;
    /**
     * False by default, so track sends no delivery request until setIsShowTemplate(true) is
     * called.
     */
    private boolean showTemplate;

    private FenvalorSdk(Builder builder) {
        // Only the application context is kept, so the SDK outlives any Activity that built it.
        // The Application cast below relies on this.
        context = builder.context.getApplicationContext();
        portalId = builder.portalId;
        propsId = builder.propsId;
        applicationId = builder.applicationId;
        // The static helper is replaced here, so later static calls read through the same
        // preferences this instance writes.
        SharedPrefsHelper prefs = sharedPrefsHelper = openPrefs(context);
        prefs.saveData(SharedPrefsHelper.KEY_PORTAL_ID, portalId);
        prefs.saveData(SharedPrefsHelper.KEY_PROPS_ID, propsId);
        // The visitor id is made once and kept across launches, and an empty stored id counts as
        // none. setUid and resetUid replace it later.
        if (TextUtils.isEmpty(prefs.getString(SharedPrefsHelper.KEY_VISITOR_ID))) {
            prefs.saveData(SharedPrefsHelper.KEY_VISITOR_ID, UUID.randomUUID().toString());
        }
        // The repository receives whatever push token is stored at this moment.
        networkRepository = new FenvalorNetworkRepositoryImpl(portalId, propsId, prefs.getString(SharedPrefsHelper.KEY_PUSH_TOKEN));
        trackingContext.putString("platform", "android");
        trackingContext.putString("application_id", applicationId);
        ActivityLifecycleCallbacks.registerActivityLifecycleCallbacks((Application) context);
        // The Activity handed to the Builder is recorded directly, since it may already be running
        // when the callbacks are registered.
        if (builder.context instanceof Activity) ActivityLifecycleCallbacks.setCurrentActivity((Activity) builder.context);
        // The token is requested last, once the repository and preferences that the token use case
        // needs are in place.
        requestPushToken();
    }

    /** Asks Firebase for the device's push token and identifies it with the CDP. */
    private void requestPushToken() {
        try {
            // getToken answers asynchronously, and only success is listened for.
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token ->
                    new SaveTokenUseCase(context, helpers(), getDeviceStringId(), this).run(token));
        } catch (IllegalStateException e) {
            // FirebaseMessaging.getInstance throws this when no default Firebase app is
            // initialised, and the SDK then carries on without a push token.
            Log.w("FenvalorSdk", "no push token: Firebase is not set up", e);
        }
    }

    public static class Builder {
        private final Context context;
        private final String portalId;
        private final String propsId;
        private final String applicationId;

        public Builder(Context context, String portalId, String propsId, String applicationId) {
            this.context = context;
            this.portalId = portalId;
            this.propsId = propsId;
            this.applicationId = applicationId;
        }

        /**
         * Each call builds and installs a new instance and repeats all of the constructor's work,
         * including the lifecycle registration and the token request.
         */
        public FenvalorSdk build() {
            instance = new FenvalorSdk(this);
            return instance;
        }
    }

    public static FenvalorSdk getInstance() {
        if (instance == null) throw new IllegalStateException("FenvalorSdk is not configured: build it first");
        return instance;
    }

    public static AppInbox getInstanceAppInbox() {
        return appInbox;
    }

    public static SharedPrefsHelper getSharedPrefsHelper(Context context) {
        // Opened lazily so receivers and services can reach the preferences before, or without, a
        // built instance. The constructor later replaces this helper with its own.
        if (sharedPrefsHelper == null) sharedPrefsHelper = openPrefs(context);
        return sharedPrefsHelper;
    }

    private static SharedPrefsHelper openPrefs(Context context) {
        // Always opened through the application context, into the one private preferences file.
        return new SharedPrefsHelper(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE));
    }

    public static String getDeviceStringId() {
        // Needs a built instance, because getInstance throws otherwise.
        return Settings.Secure.getString(getInstance().context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static void setHandleChangeRouteTemplate(OSHandleChangeRouteTemplate handler) {
        osHandleChangeRouteTemplate = handler;
    }

    /** Reports a click on a tracking link (such as an inbox message's) by requesting it. */
    public static void handleTrackingUrl(String trackingUrl) {
        // A null or empty link is ignored. Otherwise only the request is made, and the answer's
        // body is never read.
        if (TextUtils.isEmpty(trackingUrl)) return;
        new OkHttpClient().newCall(new Request.Builder().url(trackingUrl).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                logger.error(e, "tracking url failed");
            }

            @Override
            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // Closing the response frees its connection.
                response.close();
            }
        });
    }

    /** Reports that a media template was seen by requesting its impression or viewable link. */
    public static void handleViewTrackingUrl(String trackingUrl) {
        // Views are reported the same way as clicks, by a plain GET of the link.
        handleTrackingUrl(trackingUrl);
    }

    /** Names the class, with a no-argument constructor, that hears of opened notifications. */
    public void setNotificationOpenedHandler(Class<? extends OSNotificationOpenedHandler> handler) {
        // Only the class name is stored, so the choice lives in the preferences rather than in
        // this instance.
        getSharedPrefsHelper(context).saveData(SharedPrefsHelper.KEY_OPENED_CALLBACK, handler.getName());
    }

    public static void fireNotificationReceivedHandler(Context context, Bundle extras) {
        firePushEvent("received", extras);
    }

    /** Reports the opening and hands the notification's data, as JSON, to the opened handler. */
    public static void fireNotificationOpenedHandler(Context context, Bundle extras) {
        // The opened event is sent first, and the handler is then looked up from its stored class
        // name on every call.
        firePushEvent("opened", extras);
        OSNotificationOpenedHandler handler = getSharedPrefsHelper(context).getCallback(SharedPrefsHelper.KEY_OPENED_CALLBACK);
        // The extras are flattened to a map and then to a JSON string. When no handler is saved,
        // nothing more happens.
        if (handler != null) handler.notificationOpened(Utils.convertNestedMapToJson(Utils.convertBundleToMap(extras)));
    }

    private static void firePushEvent(String event, Bundle extras) {
        // Push hooks run from receivers, possibly before the SDK is built in this process, and
        // with no instance the event is dropped.
        if (instance == null) return;
        HashMap<String, Object> body = Utils.convertBundleToMap(extras);
        // event and uid are put after the extras, so they replace any extras with the same names.
        // For example, extras holding event=x are sent with event=opened.
        body.put("event", event);
        body.put("uid", instance.getUid());
        new PushEventUseCase(instance.helpers(), instance.portalId, instance.propsId).run(body);
    }

    /**
     * A new package is made on every call, but it always holds this instance's repository and the
     * static preferences helper.
     */
    private HelpersPackage helpers() {
        HelpersPackage helpers = new HelpersPackage();
        helpers.setNetworkRepository(networkRepository);
        helpers.setSharedPrefsHelper(getSharedPrefsHelper(context));
        return helpers;
    }

    public Context getContext() {
        return context;
    }

    public FenvalorNetworkRepository getNetworkRepository() {
        return networkRepository;
    }

    public LogLevel getLogLevel() {
        return logger.logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        logger = Logger.with(logLevel);
    }

    public Bundle getTrackingContext() {
        return trackingContext;
    }

    public boolean getTrackingScreenView() {
        return trackingScreenView;
    }

    public void setTrackingScreenView(boolean trackingScreenView) {
        this.trackingScreenView = trackingScreenView;
    }

    public boolean getIsShowTemplate() {
        return showTemplate;
    }

    public void setIsShowTemplate(boolean showTemplate) {
        this.showTemplate = showTemplate;
    }

    public String getPortalId() {
        return portalId;
    }

    public String getPropsId() {
        return propsId;
    }

    public String getCustomerId() {
        String customerId = getSharedPrefsHelper(context).getString(SharedPrefsHelper.KEY_CUSTOMER_ID);
        // An empty stored id reads as null, which lets the app inbox fall back to the visitor id.
        return TextUtils.isEmpty(customerId) ? null : customerId;
    }

    public void setCustomerId(String customerId) {
        getSharedPrefsHelper(context).saveData(SharedPrefsHelper.KEY_CUSTOMER_ID, customerId);
    }

    public void resetCustomer() {
        // After removal, getCustomerId returns null.
        getSharedPrefsHelper(context).removeData(SharedPrefsHelper.KEY_CUSTOMER_ID);
    }

    /** The visitor id sent with every event as uid. */
    public String getUid() {
        return getSharedPrefsHelper(context).getString(SharedPrefsHelper.KEY_VISITOR_ID);
    }

    public void setUid(String uid) {
        getSharedPrefsHelper(context).saveData(SharedPrefsHelper.KEY_VISITOR_ID, uid);
    }

    public void resetUid() {
        // A new random UUID replaces the visitor id, while the push token's uid, kept under its
        // own key, is left as it is.
        setUid(UUID.randomUUID().toString());
    }

    /** The uid the CDP gave this device's push token, empty until the token is identified. */
    public String getUidPush() {
        return getSharedPrefsHelper(context).getString(SharedPrefsHelper.KEY_UID_PUSH_TOKEN);
    }

    public void track(FenvalorTrackEvent event) {
        // The event's own property id wins, and null falls back to the one given to the Builder.
        String eventPropsId = event.getPropsId() != null ? event.getPropsId() : propsId;
        networkRepository.trackEvent(portalId, eventPropsId, event.getEventBody()).enqueue(logged("track"));
        // The delivery request is sent right after the tracking request without waiting for its
        // answer.
        if (showTemplate) deliver(event.getEventDeliveryBody());
    }

    /** Asks the CDP which media templates the event brings and shows the first that its frequency caps allow. */
    private void deliver(HashMap<String, Object> body) {
        networkRepository.trackEventDelivery(portalId, propsId, body).enqueue(answer(new APICallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                // An answer without a data array shows nothing.
                if (!response.has("data") || !response.get("data").isJsonArray()) return;
                for (JsonElement template : response.getAsJsonArray("data")) {
                    // Templates are tried in the order the CDP sent them. The first one that
                    // passes its frequency check is shown, and the rest are skipped.
                    if (new Frequency().checkFrequencyTemplate(template.getAsJsonObject())) {
                        // The same delivery body that was sent is handed on to the template.
                        MediaTemplate.getInstance().showTemplate(context, template.getAsJsonObject(), body, networkRepository);
                        return;
                    }
                }
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.error(throwable, "delivery failed");
            }
        }, json -> json));
    }

    public void trackingScreen(String name, String title, String type) {
        // The tracking context keeps only the latest screen, overwritten on each call. The event
        // itself carries the name, the title as screen_label, and the type.
        trackingContext.putString("screen_name", name);
        trackingContext.putString("screen_title", title);
        trackingContext.putString("screen_type", type);
        FenvalorTrackEvent event = new FenvalorTrackEvent(FenvalorTrackEvent.EVENT_SCREEN_VIEW);
        Bundle properties = new Bundle();
        properties.putString("screen_name", name);
        properties.putString("screen_label", title);
        properties.putString("screen_type", type);
        event.setEventProperties(properties);
        track(event);
    }

    /** Keeps a deep link's campaign parameters and click beacon for the events that follow. */
    public void handleDeeplinkURL(String url) {
        if (TextUtils.isEmpty(url)) return;
        String query = Uri.parse(url).getQuery();
        SharedPrefsHelper prefs = getSharedPrefsHelper(context);
        Map<String, String> utm = Utils.getUTMMap(query, prefs.getBoolean(SharedPrefsHelper.KEY_ASSOCIATE_UTM));
        // Saved only when some parameters were found, so a link without campaign parameters keeps
        // those from the last link. They are stored as one JSON object string.
        if (!utm.isEmpty()) prefs.saveData(SharedPrefsHelper.KEY_UTM, new JSONObject(utm).toString());
        String beacon = Utils.getClickBeacon(query);
        // The same goes for the click beacon: an empty one leaves the stored beacon in place.
        if (!TextUtils.isEmpty(beacon)) prefs.saveData(SharedPrefsHelper.KEY_CLICK_BEACON, beacon);
    }

    public void requestNotificationPermission() {
        Activity activity = ActivityLifecycleCallbacks.getCurrentActivity();
        // Only Android 13 and newer have this runtime permission, and a current Activity is needed
        // to ask for it. Otherwise the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && activity != null) {
            // The result comes back to that Activity's onRequestPermissionsResult under this
            // request code.
            activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, SaveTokenUseCase.PERMISSION_REQUEST_CODE);
        }
    }

    public void getReaderSegment(String email, APICallback<ReaderSegment> callback) {
        networkRepository.getReaderSegment(email).enqueue(answer(callback, ReaderSegment::fromJson));
    }

    public void getMediaJson(FenvalorTrackEvent event, APICallback<MediaJson> callback) {
        getMediaJson(event, null, callback);
    }

    public void getMediaJson(FenvalorTrackEvent event, String storyId, APICallback<MediaJson> callback) {
        HashMap<String, Object> body = event.getEventDeliveryBody();
        // story_id is added to the event's delivery body only when the id is non-empty.
        if (!TextUtils.isEmpty(storyId)) body.put("story_id", storyId);
        networkRepository.getMediaJson(portalId, propsId, body).enqueue(answer(callback, MediaJson::fromJson));
    }

    public interface Parser<T> {
        T parse(JsonObject json);
    }

    /** Hands a successful response, parsed, to the callback; an HTTP error or a failure to onFailure. */
    public static <T> Callback<JsonObject> answer(APICallback<T> callback, Parser<T> parser) {
        return new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // A 2xx answer with an empty body also counts as a failure.
                if (response.isSuccessful() && response.body() != null) {
                    callback.onResponse(parser.parse(response.body()));
                } else {
                    // The HttpException keeps the Response, so the caller can read its status
                    // code.
                    callback.onFailure(new retrofit2.HttpException(response));
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable throwable) {
                // Network and conversion failures arrive here, and no response exists for them.
                callback.onFailure(throwable);
            }
        };
    }

    /** Logs the answer to a request whose caller waits for none. */
    public static Callback<JsonObject> logged(String what) {
        // Both outcomes only log, at debug and error level, through whichever static logger is
        // current when the answer arrives.
        return answer(new APICallback<JsonObject>() {
            @Override
            public void onResponse(JsonObject response) {
                logger.debug("%s -> %s", what, response);
            }

            @Override
            public void onFailure(Throwable throwable) {
                logger.error(throwable, "%s failed", what);
            }
        }, json -> json);
    }
}
