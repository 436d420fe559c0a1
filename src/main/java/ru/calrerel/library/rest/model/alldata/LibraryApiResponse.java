package ru.calrerel.library.rest.model.alldata;

import d.b.a.y.c_2;

import java.util.List;

/**
 * A collection as sent by the server. The annotated fields take their JSON names from the
 * annotation, not from the field name.
 */
public class LibraryApiResponse {
    public Long id;
    public String title;
    public String description;
    public Integer orderNumber;

    public Integer coverVersion;
    public String signature;
    @c_2(value = "is_text_ready")
    public Integer isTextReady;
    @c_2(value = "product_id")
    public String productId;
    @c_2(value = "is_default_nonstop_play")
    public Integer isDefaultNonStopPlay;

    /**
     * The JSON key "elements" holds this collection's prayers.
     */
    @c_2(value = "elements")
    public List<PrayerApiResponse> prayerApiList;
}
