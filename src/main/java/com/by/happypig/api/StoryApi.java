package com.by.happypig.api;

import com.by.happypig.bean.OnlineMusic;

import io.reactivex.Observable;
import retrofit2.http.GET;
import retrofit2.http.Path;

/**
 * The story list of a day of the month.
 */
public interface StoryApi {

    @GET("happydog/story/{id}.json")
    Observable<OnlineMusic> getStroyList(@Path("id") int id);
}
