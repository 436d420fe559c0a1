package ru.calrerel.library.rest.model.search;

import d.b.a.y.c_2;

import java.util.List;

/**
 * A search hit for one collection. The id comes from the JSON key "collectionId".
 */
public class LibraryFoundResponse {
	
	@c_2(value="collectionId")
	public Long id;
	
	@c_2(value="elements")
	public List<PrayerFoundResponse> mPrayersFound;
	public Integer allResultsCount;
}
