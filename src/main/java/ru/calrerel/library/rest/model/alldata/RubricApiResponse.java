/*
 * Rubric entry with cover, ordering and color strings; Gson fills its libraries from the
 * collections key.
 */
package ru.calrerel.library.rest.model.alldata;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RubricApiResponse {
	public Long id;
	public String title;

	public Integer coverVersion;
	public Integer orderNumber;
    public String colorBackground;
    public String colorText;
    public String colorSubText;
    public Integer buyAll;

	@SerializedName(value="collections") public List<LibraryApiResponse> libraryApiList;
}
