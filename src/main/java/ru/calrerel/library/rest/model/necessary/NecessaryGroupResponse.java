/*
 * Titled, ordered group that lists its libraries by id and order.
 */
package ru.calrerel.library.rest.model.necessary;

import java.util.List;

public class NecessaryGroupResponse {
	public Long id;
	
	public String title;
	public Integer orderNumber;
	public List<NecessaryLibraryResponse> collections;

}
