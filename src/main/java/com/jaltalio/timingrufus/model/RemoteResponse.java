/*
 * Adds the HTTP status code, reason phrase and body text of a server reply to the inherited
 * errCode and errMessage. The HTTP status is kept apart, so isOK still depends on errCode alone.
 */
package com.jaltalio.timingrufus.model;

/**
 * A server reply: its HTTP status, reason phrase and body text.
 */
public class RemoteResponse extends BaseResponse {

	private int responseCode;
	private String reasonPhrase;
	private String responseText;

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public void setReasonPhrase(String reasonPhrase) {
		this.reasonPhrase = reasonPhrase;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}
}
