/*
 * Retrofit endpoint returning a prayer's raw body, which RestClient decodes as UTF-8 text.
 */
package ru.calrerel.library.network.service;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PrayerService {
    @GET("/api/v2/prayer.php?id=[id]")
    Call<ResponseBody> getPrayer(@Query("id") String id);
}
