/*
 * Retrofit declarations for app inbox messages: listing messages and catalog labels, updating
 * message status, marking all as read, reading one message by ID and counting unread messages.
 * Every call sends a map as its request body, so even the read-only lookups use POST or PUT. Each
 * method returns an unexecuted Call.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

interface FenvalorAppInboxApi {
    @POST("access/api/app-inbox/message/performance")
    Call<JsonObject> getListNotification(@Body HashMap<String, Object> body);

    @POST("access/api/app-inbox/catalog/performance")
    Call<JsonObject> getListLabel(@Body HashMap<String, Object> body);

    @PUT("access/api/app-inbox/message")
    Call<JsonObject> updateNotification(@Body HashMap<String, Object> body);

    @PUT("access/api/app-inbox/message/mark-all-as-read")
    Call<JsonObject> markAllAsRead(@Body HashMap<String, Object> body);

    @POST("access/api/app-inbox/message/{messageId}")
    Call<JsonObject> getMessageDetail(@Path("messageId") String messageId, @Body HashMap<String, Object> body);

    @POST("access/api/app-inbox/message/count-unread")
    Call<JsonObject> getCountNotificationUnread(@Body HashMap<String, Object> body);
}
