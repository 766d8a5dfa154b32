/*
 * Carries the result code and message of an operation. isOK reads a code of 0 as success, and the
 * no-argument constructor leaves errCode at 0, so a fresh instance reports success until a code is
 * set.
 */
package com.jaltalio.timingrufus.model;

/**
 * Outcome of a call: errCode 0 means success, any other code carries errMessage.
 */
public class BaseResponse {

	private int errCode;
	private String errMessage;

	public BaseResponse() {
	}

	public BaseResponse(int errCode, String errMessage) {
		this.errCode = errCode;
		this.errMessage = errMessage;
	}

	public boolean isOK() {
		return errCode == 0;
	}

	public int getErrCode() {
		return errCode;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public String getErrMessage() {
		return errMessage;
	}

	public void setErrMessage(String errMessage) {
		this.errMessage = errMessage;
	}

	@Override
	public String toString() {
		return "[errCode=" + errCode + ", errMessage=" + errMessage + "]";
	}
}
