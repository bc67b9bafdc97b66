package com.by.happypig.api;

import com.by.happypig.bean.Update;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * The app's current version on the server.
 */
public interface UpdateApi {

    @GET("happydog/version.json")
    Observable<Update> getVerison();
}
