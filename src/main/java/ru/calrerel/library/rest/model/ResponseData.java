/*
 * Response wrapper that carries a list of items along with status and code strings.
 */
package ru.calrerel.library.rest.model;

import java.util.List;

public class ResponseData<T> {
	public List<T> data;
	public String status;
	public String code;
}
