package ru.calrerel.library.network.service;

import m.Call;
import m.q.d_2;
import m.q.p;

import ru.calrerel.library.rest.model.ResponseData;
import ru.calrerel.library.rest.model.search.LibraryFoundResponse;

public interface LibrarySearchService {
    /**
     * This path has no leading slash, so it is resolved relative to the base URL.
     */
    @d_2("api/v2/methods/search.php?searchString=[searchString]")
    Call<ResponseData<LibraryFoundResponse>> searchLibraries(@p("searchString") String searchString);
}
