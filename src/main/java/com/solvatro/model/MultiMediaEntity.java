package com.solvatro.model;

public class MultiMediaEntity {
	/**
	 * The ID is the construction time in milliseconds, moved past the previous ID when needed so
	 * that it stays unique. The constructor always replaces this -1 default.
	 */
	private long UniqueID = -1;
	private static long lastUniqueID = -1;
	private int type;

	public MultiMediaEntity(int type) {
		UniqueID = nextUniqueID();
		this.type = type;
	}

	private static synchronized long nextUniqueID() {
		lastUniqueID = Math.max(System.currentTimeMillis(), lastUniqueID + 1);
		return lastUniqueID;
	}

	public long getUniqueID() {
		return UniqueID;
	}

	public void setUniqueID(long uniqueID) {
		UniqueID = uniqueID;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
