package com.jalvezo.freeluna.api;

import a.b.k;

import c.aa;
import c.ac;
import c.u;
import c.x;

import com.jalvezo.freeluna.api.entities.JalveZoResponse;

import java.io.IOException;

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
     * The id is URL-encoded into the path segment.
     */
    @GET("users/{user_id}")
    @NotNull
    k<JalveZoResponse> getUser(@Path("user_id") @NotNull String id);

    final class Factory {

        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        /**
         * Every call through this client sends the JSON:API content and accept types plus the
         * token header.
         */
        @NotNull
        public final JalveZoAPI create(@NotNull String apiEndpoint,
                                      @NotNull final String jalveZoToken) throws Exception {
            x.a_2 clientBuilder = new x.a_2();

            // The token is captured when the client is created, so a new token needs a new client.
            clientBuilder.a(new u() {
                @Override
                public final ac intercept(u.a_2 chain) throws IOException {
                    aa request = chain.a();
                    // A token "abc" produces the header "Authorization: Token token=abc".
                    return chain.a(
                            request.e()
                                    .a("Content-Type", "application/vnd.api+json")
                                    .a("Authorization", "Token token=" + jalveZoToken)
                                    .a("Accept", "application/vnd.api+json")
                                    .a(request.b(), request.d())
                                    .a());
                }
            });

            JalveZoAPI api = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(clientBuilder.a())
                    .baseUrl(apiEndpoint)
                    .build()
                    .create(JalveZoAPI.class);
            return api;
        }
    }
}
