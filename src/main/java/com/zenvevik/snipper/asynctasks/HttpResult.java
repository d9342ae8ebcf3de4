/*
 * Coarse outcome of an API call, with a mapping from HTTP status codes.
 */
package com.zenvevik.snipper.asynctasks;

import org.apache.http.HttpStatus;

public enum HttpResult {
	OK,
	UNAUTHORIZED,
	BAD_REQUEST,
	FORBIDDEN,
	CONFLICT,	
	SERVER_ERROR,
	NOT_FOUND,
	CANNOT_REACH;
	
	/**
	 * Maps six known codes one to one and every other code to SERVER_ERROR, so 201 or 204 also
	 * give SERVER_ERROR. CANNOT_REACH is never returned here; callers that got no response keep it
	 * as their default.
	 */
	public static HttpResult fromHttpCode(int code) {
		HttpResult result;
		switch(code){
			case HttpStatus.SC_OK:
				result = OK;
				break;
			case HttpStatus.SC_BAD_REQUEST:
				result = BAD_REQUEST;
				break;
			case HttpStatus.SC_UNAUTHORIZED:
				result = UNAUTHORIZED;
				break;
			case HttpStatus.SC_FORBIDDEN:
				result = FORBIDDEN;
				break;
			case HttpStatus.SC_NOT_FOUND:
				result = NOT_FOUND;
				break;
			case HttpStatus.SC_CONFLICT:
				result = CONFLICT;	
				break;
			default:
				result = SERVER_ERROR;
				break;
		}
		return result;
	}
}
