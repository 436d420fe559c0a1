/*
 * Library entry as parsed by Gson. Snake_case keys are mapped through SerializedName, and the
 * library's prayers arrive under the elements key. Flags such as isTextReady are integers, not
 * booleans.
 */
package ru.calrerel.library.rest.model.alldata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LibraryApiResponse {
    public Long id;
    public String title;
    public String description;
    public Integer orderNumber;

    public Integer coverVersion;
    public String signature;
    @SerializedName(value = "is_text_ready")
    public Integer isTextReady;
    @SerializedName(value = "product_id")
    public String productId;
    @SerializedName(value = "is_default_nonstop_play")
    public Integer isDefaultNonStopPlay;

    @SerializedName(value = "elements")
    public List<PrayerApiResponse> prayerApiList;
}
