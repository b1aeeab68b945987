/*
 * Sends a named custom event with its property map through the network repository, but only after
 * a push token has been stored in shared preferences. The request runs on a new thread and its
 * result arrives on the Android main thread, where success and failure are only logged; nothing is
 * returned to the caller.
 */
package com.fenvalor;

import android.annotation.SuppressLint;

import com.google.gson.JsonObject;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import retrofit2.HttpException;

class CustomEventUseCase extends BaseUC {
    private static final Logger logger = Logger.with(FenvalorSdk.getInstance().getLogLevel());

    public CustomEventUseCase(HelpersPackage helpersPackage) {
        super(helpersPackage);
    }

    @SuppressLint("CheckResult")
    public void run(String eventName, HashMap<String, Object> properties) {
        String token = sharedPrefsHelper.getString(SharedPrefsHelper.KEY_PUSH_TOKEN);
        // An empty stored token skips the request entirely, so an event raised before a token is
        // registered is not sent.
        if (token.length() > 0) {
            trackSubscription(networkRepository
                    .customEvent(eventName, properties)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> logSuccess(eventName, response),
                            throwable -> {
                                // HTTP errors are described by the inherited getErrorMessage; any
                                // other failure logs the event name directly followed by the
                                // exception message.
                                if (throwable instanceof HttpException) {
                                    logger.error(throwable, "%s", getErrorMessage(eventName, (HttpException) throwable));
                                } else {
                                    logger.error(throwable, "%s%s", eventName, throwable.getMessage());
                                }
                            }));
        } else {
            logger.debug("can't send custom event -> token not registered");
        }
    }

    private static void logSuccess(String eventName, JsonObject response) {
        logger.debug(eventName + response);
    }
}
