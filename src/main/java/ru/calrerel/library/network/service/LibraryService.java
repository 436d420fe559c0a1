/*
 * Retrofit endpoint fetching the full rubric and library data for the Android platform in one
 * request.
 */
package ru.calrerel.library.network.service;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.alldata.RubricApiResponse;

public interface LibraryService {
    @GET("/api/v2/libraries.php?platform=android")
    Call<ResponseData<RubricApiResponse>> getLibraries();
}
