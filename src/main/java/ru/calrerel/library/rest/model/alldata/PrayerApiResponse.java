/*
 * One prayer entry inside a library response. Gson maps audioLength, is_free, groupID and is_group
 * to their fields, and all numbers are boxed, so absent keys stay null.
 */
package ru.calrerel.library.rest.model.alldata;

import com.google.gson.annotations.SerializedName;

public class PrayerApiResponse {
	public Long id;
	public String title;

	public Integer audioVersion;
	public Integer textVersion;
	public Integer orderNumber;

	public Long audioSize;
	public Long textSize;
	@SerializedName(value="audioLength") public Integer audioDuration;
	@SerializedName(value="is_free") public Integer isFree;
	@SerializedName(value="groupID") public Integer groupId;
	@SerializedName(value="is_group") public Integer isGroup;
}
