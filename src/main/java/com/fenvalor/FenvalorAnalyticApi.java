/*
 * Retrofit declaration of one GET call that fetches a customer's reader segment.
 */
package com.fenvalor;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

interface FenvalorAnalyticApi {
  @GET("thestar/customer/{customerId}")
  Call<JsonObject> getReaderSegment(@Path("customerId") String customerId);
}
