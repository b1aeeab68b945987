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
    private RetrofitHelper retrofitHelper;
    ConcurrentHashMap<Integer,Integer> retryMap = new ConcurrentHashMap<>();

    public FenvalorNetworkRepositoryImpl(String eventKey, String token, String identifier) {
        retrofitHelper = new RetrofitHelper(eventKey, token,identifier);
    }

    private  Boolean codeToRepeat(int code) {
        if (code == 200 || (code >= 400 && code <= 404 )) {
            return false;
        }
        return true;
    }


    private <T> Observable<T> retryOnHttpError(Single<T> observable) {
        return retryOnHttpError(observable.toObservable());
    }

    private <T> Observable<T> retryOnHttpError(Observable<T> observable) {
        return retryOnHttpError(60L,observable);
    }


    // Retries retryable HTTP errors up to 3 times, waiting `delay` seconds between attempts
    private <T> Observable<T> retryOnHttpError(Long delay, Observable<T> observable) {

        retryMap.put(observable.hashCode(),0);

        return observable
                .retryWhen(
                        (Observable<Throwable> repeatError) ->
                                repeatError
                                        .flatMap( (Throwable error)->{
                                            int numberOfRetry = ( retryMap.get(observable.hashCode()) != null) ? retryMap.get(observable.hashCode()): 3;
                                                    Boolean repeat = false;
                                            if (error instanceof HttpException) {
                                                HttpException ex = (HttpException) error;
                                                repeat = codeToRepeat(ex.code());
                                            }
                                            if (numberOfRetry < 3 && repeat) {
                                                retryMap.put(observable.hashCode(), numberOfRetry + 1);
                                                return Observable.timer(delay, TimeUnit.SECONDS);
                                            }
                                            return Observable.error(error);
                                        })
                )
                .doFinally(() -> retryMap.remove(observable.hashCode()));
    }

    @Override
    public Observable<JsonObject> customEvent(String propsId, HashMap<String, Object> body) {
        return retryOnHttpError(retrofitHelper.customEvent(propsId, body));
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
        return retrofitHelper.fireEvent(portalId, propsId, eventBody);
    }

    @Override
    public Call<JsonObject> getViewInfo(String ts, String sn, String ri, HashMap<String, Object> body) {
        return retrofitHelper.getViewInfo(ts, sn, ri,body);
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
    public Call<JsonObject> getListNotification(String appIds, List<String> labels, String type, String categories, String accountId, int status, int page) {
        return retrofitHelper.getListNotification(appIds, labels, type, categories, accountId, status, page);
    }

    @Override
    public Call<JsonObject> getApplicationInfo(String portalId, String appId) {
        return retrofitHelper.getApplicationInfo(portalId, appId);
    }

    @Override
    public Call<JsonObject> getAllLabels(String type, String accountId, String appId, String appIds) {
        return retrofitHelper.getAllLabels(type, accountId, appId, appIds);
    }

    @Override
    public Single<JsonObject> identify(String appUserId, String appId, String customerId) {
        return retrofitHelper.identify(appUserId, appId, customerId);
    }

    @Override
    public Call<JsonObject> updateNotification(String type, List<String> labels, int status, String messageId, String portalId, String appUserId) {
        return retrofitHelper.updateNotification(type, labels, status, messageId, portalId, appUserId);
    }

    @Override
    public Call<JsonObject> markAllAsRead(String appId, String userId) {
        return retrofitHelper.markAllAsRead(appId, userId);
    }

    @Override
    public Call<JsonObject> getMessageDetail(String messageId, String portalId, String type, String acList) {
        return retrofitHelper.getMessageDetail(messageId, portalId, type, acList);
    }

    @Override
    public Call<JsonObject> getCountNotificationUnread(String portalId, String type, String acList, String accountId) {
        return retrofitHelper.getCountNotificationUnread(portalId, type, acList, accountId);
    }
}
