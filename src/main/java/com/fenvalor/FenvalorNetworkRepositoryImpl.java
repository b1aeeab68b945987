/*
 * Implements the network repository by delegating every call to one RetrofitHelper built from the
 * portal ID, property ID and token. Only customEvent adds behaviour: its Observable is wrapped so
 * that HTTP failures with retryable status codes are resubscribed after a delay. Attempt counts
 * live in retryMap, keyed by the wrapped Observable's hash code. Each count is created when the
 * wrapper is assembled and removed when the stream terminates or is disposed.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.HttpException;

class FenvalorNetworkRepositoryImpl implements FenvalorNetworkRepository {
    /**
     * updateToken passes a new token to setToken on this same helper rather than building a new
     * one.
     */
    private RetrofitHelper retrofitHelper;
    /**
     * Retry count for each wrapped stream; it is concurrent because retry callbacks run on the
     * timer's scheduler while other streams may be assembled.
     */
    ConcurrentHashMap<Integer,Integer> retryMap = new ConcurrentHashMap<>();

    public FenvalorNetworkRepositoryImpl(String portalId, String propsId, String token) {
        retrofitHelper = new RetrofitHelper(portalId, propsId, token);
    }

    /**
     * Status 200 and statuses 400 to 404 are final; every other status, such as 405, 429 or 500,
     * counts as retryable. Example: 503 gives true and 404 gives false.
     */
    private  Boolean codeToRepeat(int code) {
        if (code == 200 || (code >= 400 && code <= 404 )) {
            return false;
        }
        return true;
    }


    /**
     * Converts the Single to an Observable so both shapes share one retry path.
     */
    private <T> Observable<T> retryOnHttpError(Single<T> observable) {
        return retryOnHttpError(observable.toObservable());
    }

    /**
     * Default delay of 60 seconds between attempts.
     */
    private <T> Observable<T> retryOnHttpError(Observable<T> observable) {
        return retryOnHttpError(60L,observable);
    }


    // Retries retryable HTTP errors up to 3 times, waiting `delay` seconds between attempts
    private <T> Observable<T> retryOnHttpError(Long delay, Observable<T> observable) {

        // The counter starts at 0 when the wrapper is assembled, before any subscription; streams
        // with equal hash codes share one entry.
        retryMap.put(observable.hashCode(),0);

        return observable
                .retryWhen(
                        (Observable<Throwable> repeatError) ->
                                repeatError
                                        .flatMap( (Throwable error)->{
                                            // An absent entry counts as 3, which stops retrying,
                                            // so an error seen after doFinally has removed the
                                            // entry is passed straight on.
                                            int numberOfRetry = ( retryMap.get(observable.hashCode()) != null) ? retryMap.get(observable.hashCode()): 3;
                                                    Boolean repeat = false;
                                            // Only HttpException carries a status code; network or
                                            // parsing failures keep repeat false and fail at once.
                                            if (error instanceof HttpException) {
                                                HttpException ex = (HttpException) error;
                                                repeat = codeToRepeat(ex.code());
                                            }
                                            // Example: a stream that fails with 500 each time is
                                            // retried at counts 0, 1 and 2, waiting 60 seconds
                                            // before each, so there are four attempts in all; the
                                            // fourth error, seen with count 3, is emitted.
                                            if (numberOfRetry < 3 && repeat) {
                                                retryMap.put(observable.hashCode(), numberOfRetry + 1);
                                                // An emission from the timer tells retryWhen to
                                                // resubscribe to the source after the delay.
                                                return Observable.timer(delay, TimeUnit.SECONDS);
                                            }
                                            // Returning an error ends retryWhen and passes this
                                            // error downstream.
                                            return Observable.error(error);
                                        })
                )
                .doFinally(() -> retryMap.remove(observable.hashCode()));
    }

    @Override
    public Observable<JsonObject> customEvent(String eventName, HashMap<String, Object> body) {
        return retryOnHttpError(retrofitHelper.customEvent(eventName, body));
    }

    @Override
    public Call<JsonObject> getReaderSegment(String customerId) {
        return retrofitHelper.getReaderSegment(customerId);
    }

    @Override
    public Call<JsonObject> trackEventDelivery(String portalId, String propsId, HashMap<String, Object> body) {
        return retrofitHelper.trackEventDelivery(portalId, propsId, body);
    }

    @Override
    public Call<JsonObject> getMediaJson(String portalId, String propsId, HashMap<String, Object> body) {
        return retrofitHelper.getMediaJson(portalId, propsId, body);
    }

    @Override
    public void updateToken(String token) {
        retrofitHelper.setToken(token);
    }


    @Override
    public Single<JsonObject> fireEvent(String portalId, String propsId, HashMap<String, Object> eventBody) {
        // Returned as the helper builds it, with no retry wrapping.
        return retrofitHelper.fireEvent(portalId, propsId, eventBody);
    }

    @Override
    public Call<JsonObject> getViewInfo(String timestamp, String signature, String uid, HashMap<String, Object> body) {
        return retrofitHelper.getViewInfo(timestamp, signature, uid, body);
    }

    @Override
    public Call<JsonObject> getTemplateInfo(HashMap<String, Object> body) {
        return retrofitHelper.getTemplateInfo(body);
    }

    @Override
    public Call<JsonObject> trackEvent(String portalId, String propsId, HashMap<String, Object> body) {
        return retrofitHelper.trackEvent(portalId, propsId, body);
    }

    @Override
    public Call<JsonObject> getListNotification(String portalId, List<String> catalogs, String destinationId, String lookupId, String lookupType, int page, int limit) {
        return retrofitHelper.getListNotification(portalId, catalogs, destinationId, lookupId, lookupType, page, limit);
    }

    @Override
    public Call<JsonObject> getApplicationInfo(String portalId, String appId) {
        return retrofitHelper.getApplicationInfo(portalId, appId);
    }

    @Override
    public Call<JsonObject> getAllLabels(String portalId, String lookupId, String lookupType, String destinationId) {
        return retrofitHelper.getAllLabels(portalId, lookupId, lookupType, destinationId);
    }

    @Override
    public Single<JsonObject> identify(String token, String deviceId, String channel) {
        return retrofitHelper.identify(token, deviceId, channel);
    }

    @Override
    public Call<JsonObject> updateNotification(String portalId, List<String> messageIds, int status, String destinationId, String lookupId, String lookupType) {
        return retrofitHelper.updateNotification(portalId, messageIds, status, destinationId, lookupId, lookupType);
    }

    @Override
    public Call<JsonObject> markAllAsRead(String portalId, String customerId) {
        return retrofitHelper.markAllAsRead(portalId, customerId);
    }

    @Override
    public Call<JsonObject> getMessageDetail(String messageId, String portalId, String lookupId, String lookupType) {
        return retrofitHelper.getMessageDetail(messageId, portalId, lookupId, lookupType);
    }

    @Override
    public Call<JsonObject> getCountNotificationUnread(String portalId, String lookupId, String lookupType, String destinationId) {
        return retrofitHelper.getCountNotificationUnread(portalId, lookupId, lookupType, destinationId);
    }
}
