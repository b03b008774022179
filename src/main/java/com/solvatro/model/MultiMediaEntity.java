package com.solvatro.model;

public class MultiMediaEntity {
	/**
	 * The ID is the construction time in milliseconds. The constructor always replaces this -1
	 * default.
	 */
	private long UniqueID = -1;
	private int type;

	public MultiMediaEntity(int type) {
		UniqueID = System.currentTimeMillis();
		this.type = type;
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
