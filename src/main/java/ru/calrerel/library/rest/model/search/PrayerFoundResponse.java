/*
 * One search hit in a prayer: elementID maps to id, with its context and word index.
 */
package ru.calrerel.library.rest.model.search;

import com.google.gson.annotations.SerializedName;

public class PrayerFoundResponse {
	
	@SerializedName(value="elementID")
	public Long id;
	public String context;
	public Integer wordIndex;
	public Integer allContextCount;
}
