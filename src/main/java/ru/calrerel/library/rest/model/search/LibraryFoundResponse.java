/*
 * Search hits for one library: collectionId maps to id, elements maps to the prayer hits, and a
 * total result count is included.
 */
package ru.calrerel.library.rest.model.search;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LibraryFoundResponse {
	
	@SerializedName(value="collectionId")
	public Long id;
	
	@SerializedName(value="elements")
	public List<PrayerFoundResponse> mPrayersFound;
	public Integer allResultsCount;
}
