/*
 * A Retrofit service with a single form-encoded POST.
 */
package com.by.happypig.api;

import com.by.happypig.bean.FeedBack;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Posts the settings screen's feedback form.
 */
public interface FeedBackApi {

    /**
     * Each map entry is sent as one form field, and the response body is read as FeedBack.
     */
    @FormUrlEncoded
    @POST("feedback")
    Observable<FeedBack> postFeedback(@FieldMap Map<String, String> map);
}
