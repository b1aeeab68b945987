package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;

public interface FenvalorNetworkRepository {
    Observable<JsonObject> customEvent(String propsId, HashMap<String, Object> body);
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

    void updateToken(String token);


    Single<JsonObject> fireEvent(
            String portalId,
            String propsId,
            HashMap<String, Object> eventBody);

    Call<JsonObject> getViewInfo(String ts, String sn, String ri, HashMap<String, Object> body);


    Call<JsonObject> getTemplateInfo(HashMap<String, Object> body);

    Call<JsonObject> trackEvent(
            String portalId,
            String propsId,
            HashMap<String, Object> eventBody);

    Call<JsonObject> getListNotification(String portalId, List<String> appIds, String type, String categories, String accountId, int status, int page);

    Call<JsonObject> getApplicationInfo(String portalId, String appId);

    Call<JsonObject> getAllLabels(String portalId, String type, String accountId, String appId);

    Single<JsonObject> identify(String token, String portalId, String appId);

    Call<JsonObject> updateNotification(String type, List<String> labels, int status, String messageId, String portalId, String appUserId);

    Call<JsonObject> markAllAsRead(String appId, String userId);

    Call<JsonObject> getMessageDetail(String messageId, String portalId, String type, String accountId);

    Call<JsonObject> getCountNotificationUnread(String portalId, String type, String acList, String accountId);
}
