/*
 * Holds an HTTP response's body and status code. A new instance starts with an empty body and
 * status 0 until the setters fill it.
 */
package com.taldetia.college.common;

public class ServerResponse {
	private String body;
	private int statusCode;
	public ServerResponse() {
		body="";
		statusCode=0;
	}
    
    public String getBody() {
		return body;
	}
	public void setBody(String body) {
		this.body = body;
	}
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
}
