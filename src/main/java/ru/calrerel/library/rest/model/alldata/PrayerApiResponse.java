package ru.calrerel.library.rest.model.alldata;

import d.b.a.y.c_2;

/**
 * One prayer entry. Boxed types let a missing JSON field stay null rather than zero.
 */
public class PrayerApiResponse {
	public Long id;
	public String title;

	public Integer audioVersion;
	public Integer textVersion;
	public Integer orderNumber;

	public Long audioSize;
	public Long textSize;
	/**
	 * The JSON key is "audioLength", while the field is named audioDuration.
	 */
	@c_2(value="audioLength") public Integer audioDuration;
	@c_2(value="is_free") public Integer isFree;
	@c_2(value="groupID") public Integer groupId;
	@c_2(value="is_group") public Integer isGroup;
}
