/*
 * Retrofit declarations for interaction endpoints: tracking a delivery event, fetching media JSON,
 * and fetching media template view info and template info. The first two take portal and property
 * IDs as query parameters, and getViewInfo passes its ts, sn and ri query values as given. All
 * four send a map body and return unexecuted Calls.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface FenvalorDeliveryApi {

    @POST("interaction/v2")
    Call<JsonObject> trackEventDelivery(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> body);

    @POST("interaction/app")
    Call<JsonObject> getMediaJson(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> body);

    @POST("interaction/media-template/view-info")
    Call<JsonObject> getViewInfo(@Query("ts") String ts,
                                 @Query("sn") String sn,
                                 @Query("ri") String ri,
                                 @Body HashMap<String, Object> body);

    @POST("interaction/media-template/info")
    Call<JsonObject> getTemplateInfo(@Body HashMap<String, Object> body);
}
