package ru.calrerel.library.network.service;

import m.Call;
import m.q.d_2;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.alldata.RubricApiResponse;

public interface LibraryService {
    /**
     * The platform is fixed in the query, so only the Android catalogue is requested.
     */
    @d_2("/api/v2/libraries.php?platform=android")
    Call<ResponseData<RubricApiResponse>> getLibraries();
}
