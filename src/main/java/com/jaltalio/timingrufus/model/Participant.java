package com.jaltalio.timingrufus.model;

/**
 * A runner registered in an event: the bib number (-1 for none), name and category.
 */
public class Participant {

	private int number;
	private String name;
	private String category;

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
