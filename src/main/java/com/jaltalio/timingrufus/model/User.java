/*
 * Holds the email, first name and last name of a signed-in user. All three are set once in the
 * constructor, and there are no setters.
 */
package com.jaltalio.timingrufus.model;

/**
 * A user signed in through a social provider.
 */
public class User {

	private String email;
	private String name;
	private String lastname;

	public User(String email, String name, String lastname) {
		this.email = email;
		this.name = name;
		this.lastname = lastname;
	}

	public String getEmail() {
		return email;
	}

	public String getName() {
		return name;
	}

	public String getLastname() {
		return lastname;
	}
}
