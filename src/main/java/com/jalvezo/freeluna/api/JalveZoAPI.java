/*
 * Retrofit client for fetching a user. Every request it sends carries JSON:API content headers and
 * a token Authorization header. An OkHttp interceptor adds them, built around the token passed to
 * create.
 */
package com.jalvezo.freeluna.api;

import io.reactivex.Observable;

import com.jalvezo.freeluna.api.entities.JalveZoResponse;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface JalveZoAPI {

    // Companion instance, so callers can write JalveZoAPI.Factory.create(...)
    Factory Factory = JalveZoAPI.Factory.INSTANCE;

    /**
     * The id is inserted into the path as users/{id}.
     */
    @GET("users/{user_id}")
    @NotNull
    Observable<JalveZoResponse> getUser(@Path("user_id") @NotNull String id);

    // Kotlin callers write JalveZoAPI.create(...)
    @NotNull
    static JalveZoAPI create(@NotNull String apiEndpoint, @NotNull String jalveZoToken) throws Exception {
        return Factory.create(apiEndpoint, jalveZoToken);
    }

    final class Factory {

        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        @NotNull
        public final JalveZoAPI create(@NotNull String apiEndpoint,
                                      @NotNull final String jalveZoToken) throws Exception {
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

            // The interceptor runs on every request made through this client.
            clientBuilder.addInterceptor(new Interceptor() {
                @Override
                public final Response intercept(Interceptor.Chain chain) throws IOException {
                    Request request = chain.request();
                    // header replaces any existing value with the same name; method and body are
                    // carried over unchanged.
                    return chain.proceed(
                            request.newBuilder()
                                    .header("Content-Type", "application/vnd.api+json")
                                    .header("Authorization", "Token token=" + jalveZoToken)
                                    .header("Accept", "application/vnd.api+json")
                                    .method(request.method(), request.body())
                                    .build());
                }
            });

            // Passing the built client makes Retrofit send requests through the intercepting
            // OkHttp client instead of a default one.
            return new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(clientBuilder.build())
                    .baseUrl(apiEndpoint)
                    .build()
                    .create(JalveZoAPI.class);
        }
    }
}
