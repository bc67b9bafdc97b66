/*
 * A Retrofit service that fetches happydog/zhufu.json, relative to its base URL, as ZhuFu.
 */
package com.by.happypig.api;

import com.by.happypig.bean.ZhuFu;

import io.reactivex.Observable;
import retrofit2.http.GET;

/**
 * The daily blessings.
 */
public interface ZhufuApi {

    @GET("happydog/zhufu.json")
    Observable<ZhuFu> getZhuFu();
}
