/*
 * Holds one checkpoint row: its local id, the id it has on the server, its name and the id of the
 * event it belongs to. toString leaves out eventId, so log lines do not show which event a
 * checkpoint belongs to.
 */
package com.jaltalio.timingrufus.model;

/**
 * A timing point of an event.
 */
public class Checkpoint {

	private long id;
	private long remoteId;
	private String name;
	private long eventId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(long remoteId) {
		this.remoteId = remoteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	@Override
	public String toString() {
		return "Checkpoint [id=" + id + ", remoteId=" + remoteId + ", name=" + name + "]";
	}
}
