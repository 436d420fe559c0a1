/*
 * Retrofit endpoint for the global library search. Retrofit sends searchString as a query
 * parameter, and the reply parses into a ResponseData of library results.
 */
package ru.calrerel.library.network.service;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.search.LibraryFoundResponse;

public interface LibrarySearchService {
    @GET("api/v2/methods/search.php?searchString=[searchString]")
    Call<ResponseData<LibraryFoundResponse>> searchLibraries(@Query("searchString") String searchString);
}
