/*
 * Retrofit endpoint fetching recommendation groups, which Gson parses into a ResponseData wrapper
 * of NecessaryGroupResponse items.
 */
package ru.calrerel.library.network.service;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.necessary.NecessaryGroupResponse;

public interface RecommendationService {
    @GET("/api/v2/recomendations.php")
    Call<ResponseData<NecessaryGroupResponse>> getRecommendations();
}
