package ru.calrerel.library.network.service;

import m.Call;
import m.q.d_2;
import m.q.p;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.search.PrayerFoundResponse;

public interface PrayerSearchService {
    /**
     * This uses the same endpoint as the library search. The extra library id narrows results to
     * prayers within one library.
     */
    @d_2("api/v2/methods/search.php?searchString=[searchString]&libraryID=[libraryId]")
    Call<ResponseData<PrayerFoundResponse>> searchPrayers(@p("searchString") String searchString, @p("libraryID") Long libraryId);
}
