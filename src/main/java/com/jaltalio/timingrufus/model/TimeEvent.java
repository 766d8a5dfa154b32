/*
 * Describes one timed event: its id, name, chosen checkpoint, type and start and end times.
 * Equality and hash code rest only on id and type, so two instances with the same pair are equal
 * whatever their names or times.
 */
package com.jaltalio.timingrufus.model;

import java.io.Serializable;

/**
 * An event being timed: type 10 is an event from the server, 11 a quick timing. Times are
 * milliseconds since the epoch, and an end time of 0 means not finished.
 */
public class TimeEvent implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String checkpointName;
	private int type;
	private long startTime;
	private long endTime;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCheckpointName() {
		return checkpointName;
	}

	public void setCheckpointName(String checkpointName) {
		this.checkpointName = checkpointName;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public boolean equals(Object o) {
		// Compares id and type, so a quick timing (type 11) and a server event (type 10) that both
		// have id 101 count as different events.
		return o instanceof TimeEvent && ((TimeEvent) o).id == id && ((TimeEvent) o).type == type;
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields that equals compares: id 101 with type 10 gives 31 * 101 + 10
		// = 3141.
		return 31 * Long.valueOf(id).hashCode() + type;
	}

	@Override
	public String toString() {
		return "TimeEvent [id=" + id + ", name=" + name + ", checkpoint=" + checkpointName + ", type=" + type
				+ ", start=" + startTime + ", end=" + endTime + "]";
	}
}
