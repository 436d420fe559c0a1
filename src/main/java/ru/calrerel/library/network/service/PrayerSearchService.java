/*
 * Retrofit endpoint for the prayer search, sending the text and library id as searchString and
 * libraryID query parameters. Retrofit omits libraryID when the id is null.
 */
package ru.calrerel.library.network.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.search.PrayerFoundResponse;

public interface PrayerSearchService {
    @GET("api/v2/methods/search.php?searchString=[searchString]&libraryID=[libraryId]")
    Call<ResponseData<PrayerFoundResponse>> searchPrayers(@Query("searchString") String searchString, @Query("libraryID") Long libraryId);
}
