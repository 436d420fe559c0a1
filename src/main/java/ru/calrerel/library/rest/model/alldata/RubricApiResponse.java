package ru.calrerel.library.rest.model.alldata;

import d.b.a.y.c_2;

import java.util.List;

/**
 * A rubric groups collections, which arrive under the JSON key "collections".
 */
public class RubricApiResponse {
	public Long id;
	public String title;

	public Integer coverVersion;
	public Integer orderNumber;
    public String colorBackground;
    public String colorText;
    public String colorSubText;
    public Integer buyAll;

	@c_2(value="collections") public List<LibraryApiResponse> libraryApiList;
}
