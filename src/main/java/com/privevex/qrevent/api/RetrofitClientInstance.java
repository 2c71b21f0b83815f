package com.privevex.qrevent.api;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/* The one Retrofit client for QREventAPI */
public class RetrofitClientInstance {
    /**
     * The API server's address: the system property qrevent.api.url, by default the server on this
     * machine.
     */
    private static final String BASE_URL = System.getProperty("qrevent.api.url", "http://127.0.0.1:8086/");

    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofitInstance() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }
}
