package ru.calrerel.library.rest.model.search;

import d.b.a.y.c_2;

public class PrayerFoundResponse {
	
	/**
	 * The JSON key is "elementID", mapped to id.
	 */
	@c_2(value="elementID")
	public Long id;
	public String context;
	public Integer wordIndex;
	public Integer allContextCount;
}
