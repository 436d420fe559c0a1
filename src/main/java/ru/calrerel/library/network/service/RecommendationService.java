package ru.calrerel.library.network.service;

import m.Call;
import m.q.d_2;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.necessary.NecessaryGroupResponse;

public interface RecommendationService {
    /**
     * The leading slash resolves from the host root, which matches API_URL because it has no path.
     */
    @d_2("/api/v2/recomendations.php")
    Call<ResponseData<NecessaryGroupResponse>> getRecommendations();
}
