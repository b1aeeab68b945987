/*
 * Collects the property bundles and items of one analytics event and turns them into a request
 * body map. getEventBody merges them with SDK-wide values, namely the portal, property and user
 * IDs and the tracking context. It also adds the UTM, click beacon, session and customer ID saved
 * in shared prefs, and marks the customer identity as exact or predicted. The delivery variant
 * adds a format key. Building the body writes into the event's own bundles, so those changes stay
 * on the event and on any bundle passed to a setter.
 */
package com.fenvalor;

import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FenvalorTrackEvent {

    private static final Logger logger = Logger.with(FenvalorSdk.LogLevel.DEBUG);

    /**
     * Sent as the extra map; getEventBody adds identify_type, UTM keys, click_bc, session_id and
     * visitor_type to it.
     */
    private Bundle eventProperties = new Bundle();

    /**
     * When non-empty, sent as dims.customers with identify_type exact.
     */
    private Bundle customerProperties = new Bundle();

    /**
     * Sent as dims.users only when non-empty, after user_id is set to the SDK uid.
     */
    private Bundle userProperties = new Bundle();
    /**
     * Base of the dims map; the customers and users bundles are put into this same object.
     */
    private Bundle objectProperties = new Bundle();
    /**
     * Overrides the SDK property ID when not null.
     */
    private  String propsId;

    public Bundle getCustomerProperties() {
        return customerProperties;
    }

    public Bundle getEventProperties() {
        return eventProperties;
    }

    public Bundle getUserProperties() {
        return userProperties;
    }

    public Bundle getObjectProperties() {
        return objectProperties;
    }

    public String getPropsId() {
        return propsId;
    }

    /**
     * Unlike the two-argument constructor, this setter also pushes a customer_id string to the
     * SDK, where getEventBody can read it back for later events that have no customer properties.
     */
    public void setCustomerProperties(Bundle customerProperties) {
        this.customerProperties = customerProperties;
        if (customerProperties.getString("customer_id") != null) {
            FenvalorSdk.getInstance().setCustomerId(customerProperties.getString("customer_id"));
        }
    }

    public void setEventProperties(Bundle eventProperties) {
        this.eventProperties = eventProperties;
    }

    public void setUserProperties(Bundle userProperties) {
        this.userProperties = userProperties;
    }

    public void setObjectProperties(Bundle objectProperties) {
        this.objectProperties = objectProperties;
    }

    public void setPropsId(String propsId) {
        this.propsId = propsId;
    }

    /**
     * Sent unchanged under the body key en; ActivityLifecycleCallbacks passes EVENT_SCREEN_VIEW
     * here.
     */
    private final String en;
    /**
     * Stays null when a constructor without items is used, and getEventBody hands it to Utils as
     * it is.
     */
    private ArrayList<Bundle> items;


    public FenvalorTrackEvent(String en) {
        this.en = en;
    }

    /**
     * Stores the bundle without forwarding customer_id to the SDK, unlike setCustomerProperties.
     */
    public FenvalorTrackEvent(String en, Bundle customerProperties) {
        this.en = en;
        this.customerProperties = customerProperties;
    }

    public FenvalorTrackEvent(String en, ArrayList<Bundle> items) {
        this.en = en;
        this.items = items;
    }

    public FenvalorTrackEvent(String en, ArrayList<Bundle> items, Bundle eventProperties) {
        this.en = en;
        this.items = items;
        this.eventProperties = eventProperties;
    }

    public ArrayList<Bundle> getItems() {
        return items;
    }

    public void setItems(ArrayList<Bundle> items) {
        this.items = items;
    }

    /**
     * Package-private event names; ActivityLifecycleCallbacks uses EVENT_SCREEN_VIEW for screen
     * tracking.
     */
    static final String EVENT_APP_INSTALL = "app_install";
    static final String EVENT_APP_PUSH_SUBSCRIBE = "app_push_subscribe";
    static final String EVENT_SCREEN_VIEW = "view_screenview";

    public HashMap<String, Object> getEventBody() {
        FenvalorSdk sdkInstance =  FenvalorSdk.getInstance();
        String portalId = sdkInstance.getPortalId();
        String propsId = sdkInstance.getPropsId();
        // Example: SDK property ID p1 with event property ID p2 gives prop_id p2; a null event
        // value keeps p1.
        propsId = (this.propsId != null) ? this.propsId: propsId;
        String uid = sdkInstance.getUid();

        SharedPrefsHelper sharedPrefsHelper = FenvalorSdk.getSharedPrefsHelper(sdkInstance.getContext());
        String UTM = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_UTM);
        String session = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_SESSION_ID);
        String beacon = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_CLICK_BEACON);
        String customerId = sdkInstance.getCustomerId();
        // The in-memory SDK customer ID wins; the prefs copy is the fallback when it is null or
        // empty.
        if (TextUtils.isEmpty(customerId)) {
            customerId = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_CUSTOMER_ID);
        }

        // Not a copy: the puts below change the event's own objectProperties.
        Bundle objectBundle = this.objectProperties;

        // Explicit customer properties take precedence; only without them is a stored customer ID
        // sent, marked predict. With neither, no customers entry and no identify_type are added.
        if (!customerProperties.isEmpty()) {
            objectBundle.putBundle("customers", customerProperties);
            eventProperties.putString("identify_type","exact");
        } else if (!TextUtils.isEmpty(customerId)){
            Bundle customerBundle = new Bundle();
            customerBundle.putString("customer_id", customerId);
            objectBundle.putBundle("customers", customerBundle);
            eventProperties.putString("identify_type","predict");
        }


        if (!userProperties.isEmpty()){
            // user_id overwrites any caller value; an empty userProperties is left out, though uid
            // is still sent at the top level.
            userProperties.putString("user_id", uid);
            objectBundle.putBundle("users", userProperties);
        }

        Bundle contextProperties = sdkInstance.getTrackingContext();

        // The UTM JSON saved by ActivityLifecycleCallbacks is flattened into extra with each value
        // stringified, overwriting any same-named key already there.
        if (!TextUtils.isEmpty(UTM)) {
            Map<String, ?> UTMMap = Utils.convertJsonToHashMap(UTM);
            for (Map.Entry<String, ?> entry : UTMMap.entrySet()) {
                eventProperties.putString(entry.getKey(), entry.getValue().toString());
            }
        }

        if (!TextUtils.isEmpty(beacon)){
            eventProperties.putString("click_bc", beacon);
        }

        if (!TextUtils.isEmpty(session)){
            eventProperties.putString("session_id", session);
        }

        // Defaults to return only when the caller gave no visitor_type or an empty one.
        if (TextUtils.isEmpty(eventProperties.getString("visitor_type"))) {
            eventProperties.putString("visitor_type", "return");
        }



        Date now = new Date();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        HashMap<String, Object> bodyEvent = new HashMap<>();
        // Nine keys in all; Utils converts items, dims, extra and context from bundles to maps.
        bodyEvent.put("en", this.en);
        bodyEvent.put("portal_id", portalId);
        bodyEvent.put("prop_id", propsId);
        bodyEvent.put("resp_type", "json");
        bodyEvent.put("items", Utils.convertArrayBundleToMap(items));
        bodyEvent.put("dims", Utils.convertBundleToMap(objectBundle));
        bodyEvent.put("extra", Utils.convertBundleToMap(eventProperties));
        bodyEvent.put("uid", uid);
        bodyEvent.put("context", Utils.convertBundleToMap(contextProperties));
        return bodyEvent;
    }

    /**
     * Same body plus format=json; because it calls getEventBody, it has the same side effects on
     * the bundles.
     */
    public HashMap<String, Object> getEventDeliveryBody() {
        HashMap<String, Object> bodyEvent = this.getEventBody();
        bodyEvent.put("format","json");
        return bodyEvent;
    }
}
