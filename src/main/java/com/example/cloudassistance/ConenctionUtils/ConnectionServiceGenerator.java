package com.example.cloudassistance.ConenctionUtils;

import android.os.Handler;
import android.os.Looper;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit services. The backend's address is the setting "cloud.base.url" (a system
 * property), by default the backend stand-in on this machine. Callbacks run on the main thread.
 */
public class ConnectionServiceGenerator {
    public static final String BASE_URL_SETTING = "cloud.base.url";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    public static <S> S createService(Class<S> serviceClass) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_SETTING, DEFAULT_BASE_URL))
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .build();
        return retrofit.create(serviceClass);
    }
}
