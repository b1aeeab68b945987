/*
 * Decides whether a push token needs registering with the backend and, if so, sends an identify
 * request off the main thread. processToken compares the new token with the stored token, the
 * stored uid and the time of the last successful identify. On success, handleIdentifyResponse
 * tracks an app_push_subscribe event and stores the returned uid and time, which the next
 * processToken call reads.
 */
package com.fenvalor;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Date;

class SaveTokenUseCase extends BaseUC {
    static final int PERMISSION_REQUEST_CODE = 112;
    private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());
    private String deviceId;
    private HelpersPackage hp;
    private String identifyLogPrefix = "Identify => ";
    private Context ctx;
    private FenvalorSdk instance;

    public SaveTokenUseCase(Context ctx, HelpersPackage hp, String deviceId, FenvalorSdk instance) {
        super(hp);
        this.hp = hp;
        this.deviceId = deviceId;
        this.ctx = ctx;
        this.instance = instance;
    }

    /**
     * Expects response.data.uid. The uid goes into the user properties, and also into the customer
     * properties with update_mode "1" when a customer id is known.
     */
    private void handleIdentifyResponse(JsonObject response) {
        logger.debug(identifyLogPrefix + response.toString());
        JsonObject data = response.getAsJsonObject("data");
        JsonElement customerId = data.get("uid");
        FenvalorTrackEvent event = new FenvalorTrackEvent("app_push_subscribe");
        Bundle userPropertiesBundle = new Bundle();
        userPropertiesBundle.putString("fenvalor_apppush_uid", customerId.getAsString());
        event.setUserProperties(userPropertiesBundle);

        if (instance.getCustomerId() != null) {
            Bundle customerPropertiesBundle = new Bundle();
            customerPropertiesBundle.putString("customer_id", instance.getCustomerId());
            customerPropertiesBundle.putString("fenvalor_apppush_uid", customerId.getAsString());
            customerPropertiesBundle.putString("update_mode", "1");
            event.setCustomerProperties(customerPropertiesBundle);
        }

        FenvalorSdk.getInstance().track(event);

        sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_UID_PUSH_TOKEN, customerId.getAsString());
        // The time is written only here, after a successful response, so a failed identify does
        // not refresh the five-minute window.
        sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_PROCESS_PUSH_TOKEN, new Date().getTime());
    }

    private static void logIdentifyError(Throwable throwable) {
        logger.error(throwable, "Unable to fire event to CDP");
    }

    /**
     * Subscribes on a new thread and delivers the result on the Android main thread; the
     * disposable goes to the inherited trackSubscription.
     */
    public void identify(String token) {
        trackSubscription(networkRepository.identify(token, this.deviceId, "fcm")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleIdentifyResponse, SaveTokenUseCase::logIdentifyError));
    }

    public void processToken(String token) {
        String user = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_UID_PUSH_TOKEN);
        String oldToken = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_PUSH_TOKEN);
        long timeSave = sharedPrefsHelper.getLong(SharedPrefsHelper.KEY_PROCESS_PUSH_TOKEN);
        long timeNow = new Date().getTime();
        // Skips identify only when a uid and an old token are stored, the token is unchanged, and
        // the last success was under 300000 ms ago. For example, saved at t, a call at t+200000
        // skips and a call at t+400000 identifies. Unset values read as "" and -31, so the first
        // run always identifies.
        if (!user.equals("") && !oldToken.equals("") && oldToken.equals(token) && timeNow < (timeSave + 5 * 60 * 1000)) {
            logger.debug("uid exist, don't need to fetch new uid");
            logger.debug("uid: " + user);
            logger.debug("Token: " + token);
        } else {
            identify(token);
            // The token is stored as soon as identify starts, before its response arrives.
            sharedPrefsHelper.saveData(SharedPrefsHelper.KEY_PUSH_TOKEN, token);
            logger.debug("Push token persisted\n" + token);
        }
    }

    @Override
    public void run(String token) {
        processToken(token);
    }
}
