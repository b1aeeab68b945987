/*
 * Retrofit declarations for user and push endpoints: registerUser and event put the push token in
 * the path, while pushEvent and identify post a map body. getApplicationInfo adds portalId and
 * appId to a path that already fixes type=apppush. Every method except getApplicationInfo returns
 * an RxJava Single, which sends nothing until it is subscribed.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

interface FenvalorApi {

    @PUT("users/{pushToken}/data")
    Single<JsonObject> registerUser(@Path("pushToken") String token, @Body HashMap<String, Object> params);

    @POST("users/{pushToken}/event")
    Single<JsonObject> event(@Path("pushToken") String token, @Body HashMap<String, Object> params);

    @POST ("messages/events")
    Single<JsonObject> pushEvent(@Body HashMap<String, Object> params);

    @GET("application?type=apppush")
    Call<JsonObject> getApplicationInfo(@Query("portalId") String portalId, @Query("appId") String appId);

    @POST("app/identify")
    Single<JsonObject> identify(@Body HashMap<String, Object> body);
}
