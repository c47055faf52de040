/*
 * Declares REST calls as a Retrofit interface whose methods return RxJava2 Observables. Nothing is
 * sent until an Observable is subscribed. Factory builds the implementation against a given base
 * URL, with Gson handling JSON, and the static create delegates to it.
 */
package com.jalvezo.freeluna.api;

import io.reactivex.Observable;

import com.jalvezo.freeluna.api.entities.FreeLunaDoubleSpeedRequest;
import com.jalvezo.freeluna.api.entities.FreeLunaHotspotsResponse;
import com.jalvezo.freeluna.api.entities.FreeLunaResponse;

import org.jetbrains.annotations.NotNull;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FreeLunaAPI {

    // Companion instance, so callers can write FreeLunaAPI.Factory.create(...)
    Factory Factory = FreeLunaAPI.Factory.INSTANCE;

    @GET("user/me")
    @NotNull
    Observable<FreeLunaResponse> whoAmI();

    /**
     * The coordinates are put into the path as decimal text, e.g. 45.1 and 9.2 give
     * open/nas/map/45.1/9.2.
     */
    @GET("open/nas/map/{lat}/{lng}")
    @NotNull
    Observable<FreeLunaHotspotsResponse> getHotspots(@Path("lat") double lat,
                                            @Path("lng") double lng);

    /**
     * Gson serializes the request object as the JSON body.
     */
    @POST("user/account/double-speed")
    @NotNull
    Observable<FreeLunaResponse> doubleSpeed(@Body @NotNull FreeLunaDoubleSpeedRequest request);

    // Kotlin callers write FreeLunaAPI.create(...)
    @NotNull
    static FreeLunaAPI create(@NotNull String apiEndpoint) {
        return Factory.create(apiEndpoint);
    }

    final class Factory {

        static final Factory INSTANCE = new Factory();

        private Factory() {
        }

        @NotNull
        public final FreeLunaAPI create(@NotNull String apiEndpoint) {
            // Each call builds a new Retrofit instance; Retrofit rejects a base URL that is
            // malformed or whose path does not end in a slash.
            return new Retrofit.Builder()
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(apiEndpoint)
                    .build()
                    .create(FreeLunaAPI.class);
        }
    }
}
