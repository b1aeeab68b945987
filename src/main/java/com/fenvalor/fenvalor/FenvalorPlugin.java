/*
 * Connects the Dart side of a Flutter app to FenvalorSdk and its app-inbox instance over a method
 * channel named "fenvalor". onAttachedToEngine creates the channel and registers this object as
 * its handler. onMethodCall then sends each incoming call, by method name, to the SDK. Along the
 * way it turns Dart maps into Bundles, and it turns SDK results back into string maps or JSON
 * strings. Replies go through MethodResultWrapper, which posts them to the main looper, so SDK
 * callbacks on any thread can answer. Two calls register SDK listeners that push inbox messages
 * and deeplinks back to Dart through channel.invokeMethod on the main thread. The shared context
 * field follows the activity lifecycle and is read by "config".
 */
package com.fenvalor.fenvalor;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.fenvalor.APICallback;
import com.fenvalor.FenvalorSdk;
import com.fenvalor.FenvalorTrackEvent;
import com.fenvalor.AppInbox.Catalog;
import com.fenvalor.AppInbox.MessageInbox;
import com.fenvalor.AppInbox.OnNewMessageCallback;
import com.fenvalor.MediaJson;
import com.fenvalor.ReaderSegment;
import com.fenvalor.Utils;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Engine lifecycle (FlutterPlugin), activity tracking (ActivityAware) and call handling
 * (MethodCallHandler) all share the same two fields.
 */
public class FenvalorPlugin implements ActivityAware, FlutterPlugin, MethodCallHandler {
    /**
     * Null until onAttachedToEngine runs; the SDK listener callbacks registered later use it to
     * call into Dart.
     */
    private MethodChannel channel;
    /**
     * Holds the application context after engine attach, the activity while one is attached, and
     * the activity's application context after detach; only the "config" case passes it on.
     */
    private Context context;

    /**
     * Recursively copies a decoded Dart map into a Bundle by value type, and silently skips values
     * of any other type, including null. For example, {"a":"x","n":3,"m":{"b":true}} gives
     * putString("a"), putInt("n") and a nested Bundle under "m" holding putBoolean("b"). Flutter's
     * standard codec decodes Dart ints as Integer or Long depending on size, so both branches are
     * needed.
     */
    private Bundle convertMapToBundle(Map<String, Object> map) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Map) {
                // A nested map becomes a nested Bundle through the same conversion, so the depth
                // is limited only by the input.
                bundle.putBundle(key,
                        convertMapToBundle((Map<String, Object>) value));
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof ArrayList) {
                // Lists are stored as Serializable without converting their elements, so any maps
                // inside a list stay maps rather than becoming Bundles.
                bundle.putSerializable(key, (ArrayList<?>) value);
            }
        }

        return bundle;

    }


    /**
     * Registers an inbox callback, which is done each time Dart sends "newMessageReceived". Each
     * new message is flattened with toJsonInboxItem and sent to Dart as "onReceiveNewData" without
     * waiting for a reply.
     */
    private void onNewMessageReceive() {
        FenvalorSdk.getInstanceAppInbox().addOnNewMessageCallback(new OnNewMessageCallback() {
            @Override
            public void onNewMessage(MessageInbox message) {
                // channel.invokeMethod must run on the platform thread, and the SDK callback
                // thread is not known here, so the call is routed through runOnMainUIThread.
                runOnMainUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            channel.invokeMethod("onReceiveNewData", toJsonInboxItem(message), null);
                        } catch (JSONException e) {
                            // A conversion failure is rethrown unchecked inside the main-thread
                            // runnable, so nothing is delivered to Dart for that message.
                            throw new RuntimeException(e);
                        }
                    }
                });
            }

            // OnNewMessageCallback also declares run(), as the @Override shows; it is left empty
            // here.
            @Override
            public void run() {
            }
        });
    }

    /**
     * Runs the task right away when the caller is already on the main thread, which keeps the
     * order of work on that thread. From any other thread it posts the task to the main looper,
     * where it runs later.
     */
    private void runOnMainUIThread(Runnable runnable) {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }


    /**
     * Installs an SDK route-change handler. Each deeplink the SDK reports is forwarded to Dart as
     * "handleChangeRoute", with the deeplink string as the only argument.
     */
    private void setHandleChangeRouteTemplate() {
        FenvalorSdk.setHandleChangeRouteTemplate(new FenvalorSdk.OSHandleChangeRouteTemplate() {
            @Override
            public void callbackRoute(String deeplink) {
                runOnMainUIThread(new Runnable() {
                    @Override
                    public void run() {
                        channel.invokeMethod("handleChangeRoute", deeplink, null);
                    }
                });
            }
        });
    }

    /**
     * Flattens an inbox message into a String-to-String map with snake_case keys, which is the
     * shape Dart receives from getMessage, getMessageById and new-message events. Getters that
     * return null yield null values, which HashMap allows. Any JSONException raised while building
     * catalog_ids goes back to the caller.
     */
    private Map<String, String> toJsonInboxItem(MessageInbox item) throws JSONException {
        Map<String, String> itemJson = new HashMap<>();
        itemJson.put("button_app_url_2", item.getButtonAppUrl2());
        itemJson.put("button_app_url_1", item.getButtonAppUrl1());
        itemJson.put("content", item.getContent());
        itemJson.put("last_updated", item.getLastUpdated());
        itemJson.put("app_url", item.getAppUrl());
        itemJson.put("item_id", item.getItemId());
        itemJson.put("heading", item.getHeading());
        itemJson.put("date_created", item.getDateCreated());
        itemJson.put("image_url", item.getImageUrl());
        itemJson.put("button_label_1", item.getButtonLabel1());
        // catalog_ids is the one list field, so it is encoded as a JSON array string. Ids
        // ["a","b"] become "[\"a\",\"b\"]", and null ids become "[]", so Dart always gets a
        // parseable array.
        if (item.getCatalogIds() != null) {
            itemJson.put("catalog_ids", new JSONArray(item.getCatalogIds()).toString());
        } else {
            itemJson.put("catalog_ids", new JSONArray().toString());
        }
        itemJson.put("button_label_2", item.getButtonLabel2());
        itemJson.put("launch_url", item.getLaunchUrl());
        itemJson.put("button_launch_url_1", item.getButtonLaunchUrl1());
        itemJson.put("button_launch_url_2", item.getButtonLaunchUrl2());
        itemJson.put("lookup_type", item.getLookupType());
        itemJson.put("template_id", item.getTemplateId());
        itemJson.put("status", item.getStatus());
        itemJson.put("tracking_url", item.getTrackingUrl());
        return itemJson;
    }

    /**
     * Turns a catalog into one JSON object string with the keys catalogId and catalogName;
     * getAllLabels sends Dart a list of these strings.
     */
    private String toJsonStringCatalog(Catalog item) {
        Map<String, Object> itemJson = new HashMap<>();
        itemJson.put("catalogId", item.getCatalogId());
        itemJson.put("catalogName", item.getCatalogName());
        return Utils.convertHashMapToJson(itemJson);
    }

    /**
     * Serializes a MediaJson with Gson's default reflection, so the JSON keys follow the class's
     * field names. A new Gson instance is built on each call.
     */
    private String toJsonStringMediaJson(MediaJson item) {
        return new GsonBuilder().create().toJson(item);
    }
    /**
     * The channel name must match the one used on the Dart side. The context starts as the
     * application context, because no activity is known yet.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "fenvalor");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();
    }

    /**
     * Wraps the raw result so that every reply, including those from SDK callbacks on background
     * threads, reaches Flutter on the main thread. Each case reads its own named arguments, and an
     * unknown method name falls through to notImplemented.
     */
    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result rawResult) {
        MethodResultWrapper result = new MethodResultWrapper(rawResult);
        switch (call.method) {
            case "track": {
                // The event map carries the name under "en", property groups under "eventProps",
                // "customerProps", "objectProps" and "userProps", a product list under "items",
                // and an optional "propsId"; a null map tracks nothing.
                Map<String, Object> eventTrack = (Map<String, Object>) call.argument("event");

                if (eventTrack != null) {
                    Object enObj = eventTrack.get("en");
                    // Without a name, no event is built: the call logs a warning and returns
                    // before anything is tracked.
                    if (enObj == null) {
                        Log.w("EventName", "Event name cannot be null");
                        return;
                    }
                    String eventName = enObj.toString();
                    FenvalorTrackEvent event = new FenvalorTrackEvent(eventName);

                    Object eventProperties = eventTrack.get("eventProps");
                    Object customerProperties = eventTrack.get("customerProps");
                    Object objectProperties = eventTrack.get("objectProps");
                    Object userProperties = eventTrack.get("userProps");
                    Object items = eventTrack.get("items");
                    Object propsId = eventTrack.get("propsId");
                    // propsId is applied only when its string form is not empty, so a value of ""
                    // leaves the event's default in place.
                    if (propsId != null && !TextUtils.isEmpty(propsId.toString())) {
                        event.setPropsId(propsId.toString());
                    }
                    // Each property group is applied only when it decoded as a HashMap, which is
                    // what Flutter's standard codec produces for Dart maps; a missing or
                    // differently typed group leaves that group unset.
                    if (eventProperties instanceof HashMap<?, ?>) {
                        event.setEventProperties(convertMapToBundle((HashMap<String, Object>) eventProperties));
                    }

                    if (customerProperties instanceof HashMap<?, ?>) {
                        event.setCustomerProperties(convertMapToBundle((HashMap<String, Object>) customerProperties));
                    }

                    if (userProperties instanceof HashMap<?, ?>) {
                        event.setUserProperties(convertMapToBundle((HashMap<String, Object>) userProperties));
                    }

                    if (objectProperties instanceof HashMap<?, ?>) {
                        event.setObjectProperties(convertMapToBundle((HashMap<String, Object>) objectProperties));
                    }

                    // Items are converted only when the value is a list whose first element is a
                    // map, and every element is then cast to a map. Unlike convertMapToBundle,
                    // each item becomes a flat Bundle that drops nested maps and lists. For
                    // example, [{"id":"p1","qty":2,"price":9.5}] gives one Bundle with
                    // putString("id"), putInt("qty") and putDouble("price").
                    ArrayList<Bundle> listBundle = new ArrayList<>();
                    // check nullablity to prevent exception
                    if (items instanceof ArrayList<?>) {
                        ArrayList<?> genericList = (ArrayList<?>) items;
                        if (!genericList.isEmpty() && genericList.get(0) instanceof Map<?, ?>) {
                            for (Map<String, Object> item : ((ArrayList<Map<String, Object>>) genericList)) {
                                Bundle productItem = new Bundle();
                                for (Object entryObj : item.entrySet()) {
                                    // Keys are cast to String, so every item map must have string
                                    // keys.
                                    Map.Entry entry = (Map.Entry) entryObj;
                                    Object value = entry.getValue();

                                    if (value instanceof String) {
                                        productItem.putString((String) entry.getKey(), (String) value);
                                    } else if (value instanceof Integer) {
                                        productItem.putInt((String) entry.getKey(), (Integer) value);
                                    } else if (value instanceof Double) {
                                        productItem.putDouble((String) entry.getKey(), (Double) value);
                                    } else if (value instanceof Float) {
                                        productItem.putFloat((String) entry.getKey(), (Float) value);
                                    } else if (value instanceof Boolean) {
                                        productItem.putBoolean((String) entry.getKey(), (Boolean) value);
                                    } else if (value instanceof Long) {
                                        productItem.putLong((String) entry.getKey(), (Long) value);
                                    }
                                }

                                listBundle.add(productItem);
                            }
                            // setItems is reached only for a non-empty list of maps; an empty list
                            // leaves the event's items untouched, rather than setting them to an
                            // empty list.
                            event.setItems(listBundle);
                        }
                    }
                    // Sends the fully built event to the SDK singleton; all property groups have
                    // been applied before this point.
                    FenvalorSdk.getInstance().track(event);
                }
                break;
            }
            // Builds the SDK from the three string arguments and then fixes two defaults:
            // automatic screen-view tracking off and template display on. "setIsDelivery" can
            // change the second one later. Any exception from building or from the setters is
            // rethrown unchecked on the calling thread.
            case "config": {
                String portalId = call.argument("portalId");
                String propsId = call.argument("propsId");
                String applicationId = call.argument("applicationId");

                // context is the activity when one is attached at the time of the call, and an
                // application context otherwise.
                FenvalorSdk.Builder fenvalorSdkConfig = new FenvalorSdk.Builder(context, portalId, propsId, applicationId);

                try {
                    fenvalorSdkConfig.build();
                    FenvalorSdk.getInstance().setTrackingScreenView(false);
                    FenvalorSdk.getInstance().setIsShowTemplate(true);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                break;
            }
            case "appInboxInit": {
                String destinationId = call.argument("destinationId");
                String audienceType = call.argument("audienceType");
                // Both strings are passed to the inbox unchanged, including nulls when the
                // arguments are absent.
                FenvalorSdk.getInstanceAppInbox().init(destinationId, audienceType);
                break;
            }
            case "getMessage": {
                List<String> catalogId = call.argument("catalogId");
                // The page is unboxed into an int, so a missing "page" argument throws
                // NullPointerException before the SDK is called.
                int page = call.argument("page");
                // The reply arrives later through the wrapper. A failure is reported as an empty
                // list, so Dart sees a failed fetch the same way as an empty page.
                FenvalorSdk.getInstanceAppInbox().getListNotification(catalogId, page, new APICallback<List<MessageInbox>>() {
                    @Override
                    public void onFailure(Throwable e) {
                        ArrayList<Map<String, String>> listJson = new ArrayList<>();
                        result.success(listJson);
                    }

                    @Override
                    public void onResponse(List<MessageInbox> response) {
                        ArrayList<Map<String, String>> listJson = new ArrayList<>();
                        for (MessageInbox item : response) {
                            try {
                                listJson.add(toJsonInboxItem(item));
                            } catch (JSONException e) {
                                // One message that fails to convert discards the whole page: an
                                // empty list is sent and the method returns, so success is not
                                // sent a second time.
                                result.success(new ArrayList<Map<String, String>>());
                                return;
                            }
                        }
                        result.success(listJson);
                    }
                });
                // Leaves the switch at once; the result is answered only from the callback.
                break;
            }
            case "modifyAction": {
                ArrayList<String> messageId = call.argument("messageId");
                // The action code is unboxed, so it must be present. Codes matching MessageStatus
                // READ or DELETE update the listed messages; any other code changes nothing but is
                // still answered with true.
                int action = call.argument("action");
                if (action == MessageInbox.MessageStatus.READ.getValue()) {
                    FenvalorSdk.getInstanceAppInbox().updateMessage(messageId, MessageInbox.MessageStatus.READ);
                } else if (action == MessageInbox.MessageStatus.DELETE.getValue()) {
                    FenvalorSdk.getInstanceAppInbox().updateMessage(messageId, MessageInbox.MessageStatus.DELETE);
                }
                result.success(true);
                break;
            }
            case "setPageLimit": {
                // The limit is unboxed into an int, so the "limit" argument must be supplied; the
                // value is handed to the inbox as is.
                int pageLimit = call.argument("limit");
                FenvalorSdk.getInstanceAppInbox().setPageLimit(pageLimit);
                break;
            }
            case "getAllLabels": {
                // On success, each catalog becomes one JSON string, in the order the SDK returned
                // them; on failure, Dart gets an empty list.
                FenvalorSdk.getInstanceAppInbox().getAllLabels(new APICallback<List<Catalog>>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        ArrayList<String> catalogList = new ArrayList<>();
                        result.success(catalogList);
                    }

                    @Override
                    public void onResponse(List<Catalog> catalogList) {
                        ArrayList<String> catalogList2 = new ArrayList<>();
                        for (Catalog item : catalogList) {
                            catalogList2.add(toJsonStringCatalog(item));
                        }
                        result.success(catalogList2);
                    }
                });
                break;
            }
            case "handleDeeplinkUrl": {
                String url = call.argument("url");
                // The URL is passed to the SDK singleton unchecked.
                FenvalorSdk.getInstance().handleDeeplinkURL(url);
                break;
            }
            case "getUnreadMessageCount": {
                // A failed count request is reported to Dart as 0 unread, not as an error.
                FenvalorSdk.getInstanceAppInbox().getCountNotificationUnread(new APICallback<Integer>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        result.success(0);
                    }

                    @Override
                    public void onResponse(Integer unreadCount) {
                        result.success(unreadCount);
                    }
                });
                break;
            }
            case "getMessageById": {
                String messageId = call.argument("messageId");
                // A failed lookup answers with an empty map. A conversion failure in onResponse is
                // rethrown unchecked on the callback thread, and no reply is sent on that path.
                FenvalorSdk.getInstanceAppInbox().getDetailMessage(messageId, new APICallback<MessageInbox>() {
                    @Override
                    public void onFailure(Throwable throwable) {
                        Map<String, String> resultMap = new HashMap<>();
                        result.success(resultMap);
                    }

                    @Override
                    public void onResponse(MessageInbox message) {
                        Map<String, String> messageMap = null;
                        try {
                            messageMap = toJsonInboxItem(message);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                        result.success(messageMap);
                    }
                });
                break;
            }
            case "handleTrackingUrl": {
                String trackingUrl = call.argument("trackingUrl");
                // A static SDK call, so it does not go through the getInstance() singleton.
                FenvalorSdk.handleTrackingUrl(trackingUrl);
                break;
            }
            case "newMessageReceived": {
                // Registers the new-message listener described at onNewMessageReceive.
                onNewMessageReceive();
                break;
            }
            case "resetCustomer": {
                // The reply of true is sent after resetCustomer returns.
                FenvalorSdk.getInstance().resetCustomer();
                result.success(true);
                break;
            }
            case "getPortalId": {
                // Returns whatever the SDK currently holds, which may be null.
                result.success(FenvalorSdk.getInstance().getPortalId());
                break;
            }
            case "setCustomerProperties": {
                String customerId = call.argument("customerId");
                // Only "customerId" is read from the arguments and passed on.
                FenvalorSdk.getInstance().setCustomerId(customerId);
                break;
            }
            case "getCustomerId": {
                result.success(FenvalorSdk.getInstance().getCustomerId());
                break;
            }
            case "getUid": {
                result.success(FenvalorSdk.getInstance().getUid());
                break;
            }
            case "setUid": {
                String uid = call.argument("uid");
                // The uid string is passed to the SDK as given, without an empty check.
                FenvalorSdk.getInstance().setUid(uid);
                break;
            }
            case "resetUid": {
                // The reply of true is sent after resetUid returns.
                FenvalorSdk.getInstance().resetUid();
                result.success(true);
                break;
            }

            case "setIsDelivery": {
                // Boolean.TRUE.equals treats a missing or non-Boolean "value" as false. For
                // example, an absent argument turns template display off, where direct unboxing
                // would throw.
                boolean value = Boolean.TRUE.equals(call.argument("value"));
                FenvalorSdk.getInstance().setIsShowTemplate(value);
                break;
            }
            case "enableLogging": {
                // Direct unboxing: a missing "enable" throws NullPointerException. true selects
                // DEBUG logging, and false selects NONE.
                boolean enableLogging = call.argument("enable");
                FenvalorSdk sdk = FenvalorSdk.getInstance();
                if (enableLogging) {
                    sdk.setLogLevel(FenvalorSdk.LogLevel.DEBUG);
                } else {
                    sdk.setLogLevel(FenvalorSdk.LogLevel.NONE);
                }
                break;
            }
            case "trackScreen": {
                String name = call.argument("name");
                String title = call.argument("title");
                String type = call.argument("type");
                // The name, title and type are forwarded unchanged to the SDK's screen tracking.
                FenvalorSdk.getInstance().trackingScreen(name, title, type);
                break;
            }
            case "requestNotificationPermission": {
                // Replies true as soon as the request call returns, without reporting whether the
                // permission was granted.
                FenvalorSdk.getInstance().requestNotificationPermission();
                result.success(true);
                break;
            }
            case "setHandleChangeRouteTemplate": {
                // Installs the route-change handler from setHandleChangeRouteTemplate, which
                // forwards deeplinks to Dart.
                setHandleChangeRouteTemplate();
                break;
            }
            case "getDeviceId": {
                // A static SDK call, so it does not go through the getInstance() singleton.
                result.success(FenvalorSdk.getDeviceStringId());
                break;
            }
            case "getPropsId": {
                // Returns the SDK's current props id, which may be null.
                result.success(FenvalorSdk.getInstance().getPropsId());
                break;
            }
            case "getPushUid": {
                result.success(FenvalorSdk.getInstance().getUidPush());
                break;
            }
            case "getReaderSegment": {
                // TextUtils.isEmpty covers both null and "", so either one is rejected with
                // INVALID_EMAIL before the SDK is called.
                String email = call.argument("email");

                if (TextUtils.isEmpty(email)) {
                    result.error("INVALID_EMAIL", "Email cannot be null or empty", null);
                    return;
                }

                // On success, Dart receives the segment's JSON string; on failure, it receives
                // READER_SEGMENT_ERROR with the exception message as the details.
                FenvalorSdk.getInstance().getReaderSegment(email, new APICallback<ReaderSegment>() {
                    @Override
                    public void onResponse(ReaderSegment response) {
                        result.success(response.toJsonString());
                    }

                    @Override
                    public void onFailure(Throwable e) {
                        result.error("READER_SEGMENT_ERROR", "Failed to get reader segment", e.getMessage());
                    }
                });
                break;
            }
            case "getMediaJson": {
                // Builds the event the same way as "track", with two differences: "propsId" is
                // ignored, and a null event or missing name is answered with an INVALID_EVENT
                // error instead of being dropped silently.
                Map<String, Object> eventMedia = (Map<String, Object>) call.argument("event");
                String storyId = call.argument("storyId");
                if (eventMedia != null) {
                    Object enObj = eventMedia.get("en");
                    if (enObj == null) {
                        Log.w("EventName", "Event name cannot be null");
                        result.error("INVALID_EVENT", "Event name cannot be null", null);
                        return;
                    }
                    String eventName = enObj.toString();
                    FenvalorTrackEvent event = new FenvalorTrackEvent(eventName);

                    Object eventProperties = eventMedia.get("eventProps");
                    Object customerProperties = eventMedia.get("customerProps");
                    Object objectProperties = eventMedia.get("objectProps");
                    Object userProperties = eventMedia.get("userProps");
                    Object items = eventMedia.get("items");
                    if (eventProperties instanceof HashMap<?, ?>) {
                        event.setEventProperties(convertMapToBundle((HashMap<String, Object>) eventProperties));
                    }

                    if (customerProperties instanceof HashMap<?, ?>) {
                        event.setCustomerProperties(convertMapToBundle((HashMap<String, Object>) customerProperties));
                    }

                    if (userProperties instanceof HashMap<?, ?>) {
                        event.setUserProperties(convertMapToBundle((HashMap<String, Object>) userProperties));
                    }

                    if (objectProperties instanceof HashMap<?, ?>) {
                        event.setObjectProperties(convertMapToBundle((HashMap<String, Object>) objectProperties));
                    }

                    ArrayList<Bundle> listBundle = new ArrayList<>();
                    // check nullablity to prevent exception
                    if (items instanceof ArrayList<?>) {
                        ArrayList<?> genericList = (ArrayList<?>) items;
                        if (!genericList.isEmpty() && genericList.get(0) instanceof Map<?, ?>) {
                            for (Map<String, Object> item : ((ArrayList<Map<String, Object>>) genericList)) {
                                Bundle productItem = new Bundle();
                                for (Object entryObj : item.entrySet()) {
                                    Map.Entry entry = (Map.Entry) entryObj;
                                    Object value = entry.getValue();

                                    if (value instanceof String) {
                                        productItem.putString((String) entry.getKey(), (String) value);
                                    } else if (value instanceof Integer) {
                                        productItem.putInt((String) entry.getKey(), (Integer) value);
                                    } else if (value instanceof Double) {
                                        productItem.putDouble((String) entry.getKey(), (Double) value);
                                    } else if (value instanceof Float) {
                                        productItem.putFloat((String) entry.getKey(), (Float) value);
                                    } else if (value instanceof Boolean) {
                                        productItem.putBoolean((String) entry.getKey(), (Boolean) value);
                                    } else if (value instanceof Long) {
                                        productItem.putLong((String) entry.getKey(), (Long) value);
                                    }
                                }

                                listBundle.add(productItem);
                            }
                            event.setItems(listBundle);
                        }
                    }
                    // A non-empty storyId selects the SDK overload that takes the story id; a null
                    // or empty storyId selects the overload without it. Both overloads send Dart
                    // the Gson JSON string on success and MEDIA_JSON_ERROR on failure.
                    if (!TextUtils.isEmpty(storyId)) {
                        FenvalorSdk.getInstance().getMediaJson(event, storyId, new APICallback<MediaJson>() {
                            @Override
                            public void onResponse(MediaJson response) {
                                result.success(toJsonStringMediaJson(response));
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                result.error("MEDIA_JSON_ERROR", "Failed to get media json", e.getMessage());
                            }
                        });
                    } else {
                        FenvalorSdk.getInstance().getMediaJson(event, new APICallback<MediaJson>() {
                            @Override
                            public void onResponse(MediaJson response) {
                                result.success(toJsonStringMediaJson(response));
                            }

                            @Override
                            public void onFailure(Throwable e) {
                                result.error("MEDIA_JSON_ERROR", "Failed to get media json", e.getMessage());
                            }
                        });
                    }
                } else {
                    result.error("INVALID_EVENT", "Event cannot be null", null);
                }
                break;
            }
            case "getPlatformVersion":
                // Yields a string such as "Android 14", built from the device's release name.
                result.success("Android " + Build.VERSION.RELEASE);
                break;
            default:
                // Any method name without a case ends up here, so Dart receives a not-implemented
                // response.
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Detaching the handler stops further calls from being delivered to this object; the
        // channel field itself is kept.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // From here on, "config" builds the SDK with the activity instead of the application
        // context.
        this.context = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Replaces the activity with its application context, so the field does not keep the
        // activity while it is being recreated. onReattachedToActivityForConfigChanges switches it
        // back.
        this.context = context.getApplicationContext();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // Restores the recreated activity as the context that "config" uses.
        this.context = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivity() {
        // As with config changes, the field falls back to the application context once no activity
        // is attached.
        this.context = context.getApplicationContext();
    }

    /**
     * Posts every reply to the main looper, even when the caller is already on the main thread, so
     * the reply runs after the current main-thread message. This lets SDK callbacks on background
     * threads reply safely, since Flutter expects replies on the platform thread.
     */
    public static class MethodResultWrapper implements Result {
        /**
         * The original result, which receives the reply once the posted runnable runs.
         */
        private Result methodResult;
        /**
         * Bound to the main looper in the constructor, whatever thread creates the wrapper.
         */
        private Handler handler;

        public MethodResultWrapper(Result result) {
            methodResult = result;
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void success(final Object result) {
            // Captures the value and forwards it on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    methodResult.success(result);
                }
            });
        }

        @Override
        public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
            // All three error fields are captured and forwarded unchanged on the main thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    methodResult.error(errorCode, errorMessage, errorDetails);
                }
            });
        }

        @Override
        public void notImplemented() {
            // Posted like the other replies, so the not-implemented response arrives on the main
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    methodResult.notImplemented();
                }
            });
        }
    }

}
