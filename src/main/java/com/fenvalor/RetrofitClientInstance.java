package com.fenvalor;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit client per CDP service. Every service is reached under the server named by the
 * setting "fenvalor.server" (a system property, default http://localhost:8089/), each under its
 * own path: the SDK calls no fixed host. Answers reach their callbacks on the main thread, where
 * the SDK shows its views.
 */
class RetrofitClientInstance {
    static final String SERVER_SETTING = "fenvalor.server";

    static String server() {
        String server = System.getProperty(SERVER_SETTING, "http://localhost:8089/");
        return server.endsWith("/") ? server : server + "/";
    }

    private static Retrofit build(String path) {
        return new Retrofit.Builder()
                .baseUrl(server() + path)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    static Retrofit getRetrofitInstance() {
        return build("api/");
    }

    static Retrofit getRetrofitAppInboxInstance() {
        return build("inbox/");
    }

    static Retrofit getRetrofitAnalyticInstance() {
        return build("analytic/");
    }

    static Retrofit getRetrofitDataInstance() {
        return build("sandbox/data/");
    }

    static Retrofit getRetrofitDeliveryInstance() {
        return build("sandbox/delivery/");
    }

    static Retrofit getRetrofitDataProductionInstance() {
        return build("data/");
    }

    static Retrofit getRetrofitDeliveryProductionInstance() {
        return build("delivery/");
    }
}
