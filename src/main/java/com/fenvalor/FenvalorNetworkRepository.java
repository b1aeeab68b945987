/*
 * Contract through which the SDK reaches its remote endpoints, grouping event, segment, delivery,
 * media template and app inbox operations behind one type. Return types differ: customEvent gives
 * an Observable, fireEvent and identify give Singles, and the rest give Retrofit Calls that the
 * caller must execute or enqueue. The inbox methods take plain arguments instead of a prepared
 * body.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public interface FenvalorNetworkRepository {
    /**
     * In FenvalorNetworkRepositoryImpl this is the only method wrapped in HTTP-error retries.
     */
    Observable<JsonObject> customEvent(String eventName, HashMap<String, Object> body);
    Call<JsonObject> getReaderSegment(String customerId);
    Call<JsonObject> trackEventDelivery(
            String portalId,
            String propsId,
            HashMap <String, Object> body
    );

    Call<JsonObject> getMediaJson(
            String portalId,
            String propsId,
            HashMap <String, Object> body);

    /**
     * In FenvalorNetworkRepositoryImpl this only forwards the new token to the existing
     * RetrofitHelper.
     */
    void updateToken(String token);


    Single<JsonObject> fireEvent(
            String portalId,
            String propsId,
            HashMap<String, Object> eventBody);

    Call<JsonObject> getViewInfo(String timestamp, String signature, String uid, HashMap<String, Object> body);


    Call<JsonObject> getTemplateInfo(HashMap<String, Object> body);

    Call<JsonObject> trackEvent(
            String portalId,
            String propsId,
            HashMap<String, Object> eventBody);

    Call<JsonObject> getListNotification(String portalId, List<String> catalogs, String destinationId, String lookupId, String lookupType, int page, int limit);

    Call<JsonObject> getApplicationInfo(String portalId, String appId);

    Call<JsonObject> getAllLabels(String portalId, String lookupId, String lookupType, String destinationId);

    /**
     * Returns a Single, so nothing is sent until someone subscribes; the implementation adds no
     * retries.
     */
    Single<JsonObject> identify(String token, String deviceId, String channel);

    Call<JsonObject> updateNotification(String portalId, List<String> messageIds, int status, String destinationId, String lookupId, String lookupType);

    Call<JsonObject> markAllAsRead(String portalId, String customerId);

    Call<JsonObject> getMessageDetail(String messageId, String portalId, String lookupId, String lookupType);

    Call<JsonObject> getCountNotificationUnread(String portalId, String lookupId, String lookupType, String destinationId);
}
