package com.quaritec.massagechair.feature.network;

import io.reactivex.schedulers.Schedulers;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One shared Retrofit for OsimApi. Every endpoint is absolute, so the base URL only has to be
 * valid. Calls subscribe on io because the TokenAuth chains call the API inside flatMap without
 * subscribeOn.
 */
public class RetrofitInstance {

    /** System property naming the server (e.g. http://127.0.0.1:8099) that replaces the API hosts. */
    public static final String API_URL = "api.url";

    private static Retrofit retrofit;

    public static synchronized Retrofit getRetrofitInstance() {
        // Built once under the class lock, so every caller shares one client and its redirect
        // interceptor.
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .addInterceptor(chain -> chain.proceed(redirect(chain.request())))
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://prod.api.chair-cloud.example/")
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build();
        }
        return retrofit;
    }

    /**
     * Sends the request to the server named by the api.url property, keeping path and query; read
     * on each request so the setting can change while the app runs.
     */
    private static Request redirect(Request request) {
        String apiUrl = System.getProperty(API_URL);
        // An unset or unparsable property leaves the request unchanged, because HttpUrl.parse
        // returns null for bad input.
        HttpUrl target = apiUrl == null ? null : HttpUrl.parse(apiUrl);
        if (target == null) return request;
        HttpUrl url = request.url().newBuilder()
                .scheme(target.scheme()).host(target.host()).port(target.port()).build();
        return request.newBuilder().url(url).build();
    }
}
