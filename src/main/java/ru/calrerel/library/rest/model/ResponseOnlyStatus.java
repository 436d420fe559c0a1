/*
 * Response body that carries only a status and a code string, with no data.
 */
package ru.calrerel.library.rest.model;

public class ResponseOnlyStatus {
	public String status;
	public String code;

}
