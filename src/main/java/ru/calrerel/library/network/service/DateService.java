package ru.calrerel.library.network.service;

import m.Call;
import m.q.d_2;

/**
 * Returns the server date that is used when building the audio auth key.
 */
public interface DateService {
    @d_2("/api/v2/getdate.php")
    Call<String> get();
}
