/*
 * Refers to a library by id, with its position in the group.
 */
package ru.calrerel.library.rest.model.necessary;

public class NecessaryLibraryResponse {
	public Long id;
	public Integer orderNumber;

}
