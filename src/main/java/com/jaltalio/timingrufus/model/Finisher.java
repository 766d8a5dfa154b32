package com.jaltalio.timingrufus.model;

/**
 * A participant's stored row: where and when the runner crossed, and whether the time has been
 * sent to the server. A time of 0 means not finished yet.
 */
public class Finisher extends Participant {

	private long id;
	private int position;
	private long time;
	private boolean synced;
	private long eventId;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean getSynced() {
		return synced;
	}

	public void setSynced(boolean synced) {
		this.synced = synced;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	@Override
	public String toString() {
		return "Finisher [id=" + id + ", number=" + getNumber() + ", name=" + getName() + ", category="
				+ getCategory() + ", position=" + position + ", time=" + time + ", synced=" + synced + "]";
	}
}
