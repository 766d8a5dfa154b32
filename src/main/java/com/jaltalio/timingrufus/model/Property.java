/*
 * A key with its value and row id. FacadeTest shows that saving an existing key keeps this id and
 * replaces only the value.
 */
package com.jaltalio.timingrufus.model;

/**
 * A stored key and its value.
 */
public class Property {

	private long id;
	private String key;
	private String value;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "Property [id=" + id + ", key=" + key + ", value=" + value + "]";
	}
}
