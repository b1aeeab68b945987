/*
 * Declares the same event endpoint twice, once as an RxJava Single and once as a Retrofit Call;
 * the path fixes resp_type=json, and the portal and property IDs go as query parameters.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

interface FenvalorDataApi {

    @POST("event?resp_type=json")
    Single<JsonObject> fireEvent(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> eventBody);

    @POST("event?resp_type=json")
    Call<JsonObject> trackEvent(
            @Query("portal_id") String portalId,
            @Query("prop_id") String propsId,
            @Body HashMap<String, Object> eventBody);

}
