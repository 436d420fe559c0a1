package ru.calrerel.library.network.service;

import j.ResponseBody;

import m.Call;
import m.q.d_2;
import m.q.p;

public interface PrayerService {
    /**
     * The prayer id is passed as a string, and the response is read as a raw body.
     */
    @d_2("/api/v2/prayer.php?id=[id]")
    Call<ResponseBody> getPrayer(@p("id") String text);
}
