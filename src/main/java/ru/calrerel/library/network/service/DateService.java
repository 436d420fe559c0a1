/*
 * Retrofit endpoint returning the server date as a string, used for the audio auth key.
 */
package ru.calrerel.library.network.service;

import retrofit2.Call;
import retrofit2.http.GET;

public interface DateService {
    @GET("/api/v2/getdate.php")
    Call<String> get();
}
