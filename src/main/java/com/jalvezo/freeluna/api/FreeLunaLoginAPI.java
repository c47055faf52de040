/*
 * Retrofit interface for the logon call, which posts the same request type used by the
 * double-speed call and returns an RxJava2 Observable. Its Factory builds the client against a
 * given base URL.
 */
package com.jalvezo.freeluna.api;

import io.reactivex.Observable;

import com.jalvezo.freeluna.api.entities.FreeLunaDoubleSpeedRequest;
import com.jalvezo.freeluna.api.entities.FreeLunaResponse;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface FreeLunaLoginAPI {

    // Companion instance, so callers can write FreeLunaLoginAPI.Factory.create(...)
    Factory Factory = FreeLunaLoginAPI.Factory.INSTANCE;

    @POST("auth/logon")
    @NotNull
    Observable<FreeLunaResponse> logon(@Body @NotNull FreeLunaDoubleSpeedRequest request);

    final class Factory {

        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        @NotNull
        public final FreeLunaLoginAPI create(@NotNull String apiEndpoint) {
            // Retrofit uses the first converter that accepts a type, so the scalars converter
            // handles String and primitive bodies as plain text and everything else falls through
            // to Gson.
            return new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(apiEndpoint)
                    .build()
                    .create(FreeLunaLoginAPI.class);
        }
    }
}
