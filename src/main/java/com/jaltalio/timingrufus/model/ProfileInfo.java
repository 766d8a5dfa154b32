package com.jaltalio.timingrufus.model;

/**
 * Result of a login call, with the names of the user it logged in.
 */
public class ProfileInfo extends BaseResponse {

	private String firstName;
	private String lastName;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
